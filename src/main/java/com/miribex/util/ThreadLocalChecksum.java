package com.miribex.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * Container class for thread local instances of checksum classes Used to
 * alleviate overhead from creation of CRC32/MD5 instances
 */
public class ThreadLocalChecksum extends ThreadLocal {

	/**
	 * Instances of checksums to be created in ThreadLocal
	 */
	public class Checksums {
		/**
		 * CRC32 and MessageDigest keep state between calls and are not thread-safe, so each thread
		 * gets its own pair through initialValue.
		 */
		CRC32 crc32 = new CRC32();

		MessageDigest md5;

		public Checksums() {
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (Exception e) {
				// MD5 must be available in the JVM, otherwise the first get() on a thread throws.
				throw new IllegalStateException("Failed to find MD5");
			}
		}

		public MessageDigest getMD5() {
			return md5;
		}

		public int generate32bitChecksum(byte[] data, int offset, int length) {
			// Reset first because this instance is reused by every call on the thread.
			crc32.reset();
			crc32.update(data, offset, length);
			// For example, a CRC of 0xFFFFFFFFL becomes -1.
			return ((int) crc32.getValue()); // Safe cast truncates 64 bits to lowest 32
		}

		/**
		 * Generate a MD5 Checksum of an input ByteBuffer
		 */
		public long[] generateMD5Checksum(ByteBuffer bb) {
			md5.reset();
			// Consumes the buffer's remaining bytes, leaving its position at its limit.
			md5.update(bb);
			return digestToLongs(md5.digest());
		}

		/**
		 * Generate a MD5 Checksum
		 */
		public long[] generateMD5Checksum(byte[] data, int offset, int length) {
			md5.reset();
			md5.update(data, offset, length);
			return digestToLongs(md5.digest());
		}

		/**
		 * Splits the 16-byte MD5 digest into two big-endian longs: bytes 0..7 form msw and bytes
		 * 8..15 form lsw.
		 */
		private long[] digestToLongs(byte[] digest) {
			long msw = 0;
			for (int i = 0; i < 8; i++) {
				msw <<= 8;
				msw |= 0x00FF & digest[i];
			}

			long lsw = 0;
			for (int i = 8; i < 16; i++) {
				lsw <<= 8;
				lsw |= 0x00FF & digest[i];
			}

			return new long[] { msw, lsw };
		}
	}

	protected Object initialValue() {
		return new Checksums();
	}

	/**
	 * Generate an arbitrary (non cryptographic) 32-bit checksum Useful for
	 * integrity purposes
	 */
	public int generate32bitChecksum(byte[] data) {
		return generate32bitChecksum(data, 0, data.length);
	}

	public int generate32bitChecksum(byte[] data, int offset, int length) {
		return ((Checksums) get()).generate32bitChecksum(data, offset, length);
	}

	/**
	 * Generate a MD5 Checksum of an input ByteBuffer
	 */
	public long[] generateMD5Checksum(ByteBuffer bb) {
		return ((Checksums) get()).generateMD5Checksum(bb);
	}

	/**
	 * Generate a MD5 Checksum
	 */
	public long[] generateMD5Checksum(byte[] data) {
		return generateMD5Checksum(data, 0, data.length);
	}

	/**
	 * Generate a MD5 Checksum of a portion of an byte array
	 */
	public long[] generateMD5Checksum(byte[] data, int offset, int length) {
		return ((Checksums) get()).generateMD5Checksum(data, offset, length);
	}

	/**
	 * Returns this thread's shared digest. Any generateMD5Checksum call on the same thread resets
	 * it.
	 */
	public MessageDigest getMD5() {
		return ((Checksums) get()).getMD5();
	}

	/**
	 * Big-endian, so buf needs room for four bytes from index i.
	 */
	public static void writeInt(int v, byte[] buf, int i) {
		buf[i++] = (byte) (v >> 24);
		buf[i++] = (byte) (v >> 16);
		buf[i++] = (byte) (v >> 8);
		buf[i++] = (byte) (v);
	}

	/**
	 * Eight bytes in the same order, readable by extractLongFromBytes with length 8.
	 */
	public static void writeLong(long v, byte[] buf, int i) {
		buf[i++] = (byte) (v >> 56);
		buf[i++] = (byte) (v >> 48);
		buf[i++] = (byte) (v >> 40);
		buf[i++] = (byte) (v >> 32);
		buf[i++] = (byte) (v >> 24);
		buf[i++] = (byte) (v >> 16);
		buf[i++] = (byte) (v >> 8);
		buf[i++] = (byte) (v);
	}
}
