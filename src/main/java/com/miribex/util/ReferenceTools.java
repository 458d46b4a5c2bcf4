package com.miribex.util;

import java.util.Date;

/**
 * Bit layout built by formatDataReference: bits 61..63 replica count, bits 30..60 counter block,
 * bits 24..29 count within bin, bits 0..23 hash. Both hash bin getters read the low hash bits, so
 * the external bin is the low 10 bits of the internal one.
 */
public class ReferenceTools {

	public static final int EXTERNAL_HASH_BIN_COUNT = 1024;

	public static final int INTERNAL_HASH_BIN_COUNT = 16777216;

	public static final int PRIMARY_HASH_BIN_COUNT = 16;

	public static final int MAX_REPLICAS = 8;

	public static final int MAX_BIN_COUNT_IN_BLOCK = 64;

	public static final long MAX_REFERENCE_BLOCK_COUNTER = 2147483648l;

	public static final int MAX_STORE_ID = 65536;

	private static final int EXTERNAL_HASH_BIN_MASK = EXTERNAL_HASH_BIN_COUNT - 1;

	private static final int INTERNAL_HASH_BIN_MASK = INTERNAL_HASH_BIN_COUNT - 1;

	/**
	 * Times called "nanos" here are milliseconds shifted left by 20 (times 1024*1024), so a minute
	 * is 60000 << 20 in these units.
	 */
	private static final long MINUTE_IN_NANOS = 60000L * 1024L * 1024L;

	private static final long REFERENCE_BLOCK_MASK = MAX_REFERENCE_BLOCK_COUNTER - 1;

	private static final int BIN_COUNT_IN_BLOCK_MASK = MAX_BIN_COUNT_IN_BLOCK - 1;

	public static final int getNumberOfReplicas(long reference) {
		// The unsigned shift yields the top three bits as 0..7 instead of sign-extending them.
		return (int) (reference >>> 61);
	}

	/**
	 * Number of replicas in the reference, or the given default if the
	 * reference holds none
	 */
	public static final int getNumberOfReplicas(long reference, int defaultReplicas) {
		int replicas = getNumberOfReplicas(reference);
		if (replicas == 0) return defaultReplicas;
		return replicas;
	}

	public static final boolean referenceNeedsSetting(long reference) {
		// True when no bit below 58 is set. For example, formatSettableReference(3) gives 3L <<
		// 61, which passes.
		long mask = 0x03FFFFFFFFFFFFFFl; // all bits apart from the top 6

		return ((reference & mask) == 0);
	}

	/**
	 * Generate a MD5 Checksum
	 */
	public static final long[] generateMD5(byte[] data) {
		return generateMD5(data, 0, data.length);
	}

	private static ThreadLocalChecksum checksums = new ThreadLocalChecksum();

	public static final long[] generateMD5(byte[] data, int offset, int length) {
		return checksums.generateMD5Checksum(data, offset, length);
	}

	public static final int getExternalHashBin(long reference) {
		return (int) (reference & EXTERNAL_HASH_BIN_MASK);
	}

	public static final int getInternalHashBin(long reference) {
		return (int) (reference & INTERNAL_HASH_BIN_MASK);
	}

	public static final int getCounterBlockValue(long reference) {
		// Reads the 31 bits 30..60 that formatDataReference filled from counterBlock.
		return (int) (REFERENCE_BLOCK_MASK & (reference >>> 30));
	}

	public static final int getCountInBin(long reference) {
		return (int) (BIN_COUNT_IN_BLOCK_MASK & (reference >>> 24));
	}

	public static final long getCombinedCounterValue(long reference) {
		// 37 bits: counter block and count within bin read together, equal to (counterBlock << 6) |
		// countInBin.
		long mask = 0x1FFFFFFFFFl;

		return (mask & (reference >> 24)); // combined Counter Value now has no
											// Hash contribution
	}

	/**
	 * Format a reference from a replica count, counter block, count within
	 * bin and hash
	 */
	public static final long formatDataReference(int replicas, long counterBlock, int countInBin, long hash) {
		if ((replicas >= MAX_REPLICAS) || (replicas < 0))
			throw new IllegalArgumentException("Replicas must be less than " + MAX_REPLICAS);
		if ((countInBin >= MAX_BIN_COUNT_IN_BLOCK) || (countInBin < 0))
			throw new IllegalArgumentException("Count within bin must be less than " + MAX_BIN_COUNT_IN_BLOCK);
		if ((counterBlock >= MAX_REFERENCE_BLOCK_COUNTER) || (counterBlock < 0))
			throw new IllegalArgumentException(
					"Counter block must be less than " + MAX_REFERENCE_BLOCK_COUNTER);

		// Replicas start at bit 37 of the counter part and the 24-bit shift moves them to bit 61.
		// Example: (2, 1, 3, 0x1234567) gives (2L << 61) | (1L << 30) | (3L << 24) | 0x234567, and
		// hash bits above 24 are dropped.
		return ((((long) replicas) << 37) | ((counterBlock << 6) | countInBin)) << 24 | (hash & INTERNAL_HASH_BIN_MASK);
	}

	public static final boolean isValidReference(long reference) {
		// Zero and -1 (all bits set) both count as not a reference.
		return (reference != 0l) && (reference != -1l);
	}

	public static final String formatReferenceInfo(long reference) {
		return "[Repl " + getNumberOfReplicas(reference) + "  ExBin " + getCounterBlockValue(reference) + "  InBin "
				+ getCountInBin(reference) + "  Hash " + Long.toHexString(getInternalHashBin(reference)) + "]";
	}

	public static final long formatSettableReference(int replicas) {
		return ((long) replicas) << 61;
	}

	/**
	 * Extract a long from a portion of a byte array
	 */
	public static long extractLongFromBytes(byte[] bs, int offset, int length) {
		// Big-endian, so the first byte ends up most significant. The 0xFF mask stops negative
		// bytes from sign-extending. Example: {0x01, 0xFF} gives 0x01FF. With more than 8 bytes
		// the leading ones shift out.
		long accum = 0;
		int end = offset + length;
		for (int j = offset; j < end; j++) {
			accum <<= 8;
			accum |= 0x00FF & bs[j];
		}
		return accum;
	}

	/**
	 * Format a long value as bytes in a byte array
	 */
	public static void formatLongIntoBytes(long value, byte[] bs, int offset, int length) {
		// Inverse of extractLongFromBytes. It fills from the last byte backwards, so only the low
		// length bytes of value are kept.
		for (int k = offset + length - 1; k >= offset; k--) {
			bs[k] = (byte) value;
			value >>= 8;
		}
	}

	// Time related methods

	public static final long toMinutes(long milliseconds) {
		// Integer division truncates toward zero.
		return (milliseconds / 60000);
	}

	public static final long nanosToMinutes(long nanoseconds) {
		return nanoseconds / MINUTE_IN_NANOS;
	}

	public static final long minutesToNanos(long minutes) {
		return minutes * MINUTE_IN_NANOS;
	}

	/**
	 * Converts nanoseconds to (approx) milliseconds
	 * 
	 * Uses dubious binary fixed point arithmetic to avoid costly integer
	 * division
	 */
	public static final long nanosToMillis(long nanos) {
		// Exact inverse of the shift in toNanos, so a value from nowNanos converts back to whole
		// milliseconds.
		return nanos >> 20;
	}

	public static String nanoDate(long nanos) {
		if (nanos == Long.MAX_VALUE) return "<end of time>";
		if (nanos == 0) return "<start of time>";
		if (nanos < 0) return ("<start of time (" + nanos + ")>");

		return (new Date(nanosToMillis(nanos))).toString();
	}

	public static String minuteDate(long timeMinutes) {
		if (timeMinutes == Long.MAX_VALUE) return "<end of time>";
		if (timeMinutes == 0) return "<start of time>";
		if (timeMinutes < 0) return ("<start of time (" + timeMinutes + ")>");
		// Sentinels are handled before conversion, so Long.MAX_VALUE is never multiplied.
		return nanoDate(minutesToNanos(timeMinutes));
	}

	public static long nowMins() {
		return toMinutes(System.currentTimeMillis());
	}

	public static long nowNanos() {
		return toNanos(System.currentTimeMillis());
	}

	public static long toNanos(long timestamp) {
		// Non-positive timestamps map to 0, which nanoDate shows as start of time. Long.MAX_VALUE
		// passes through unchanged as the end-of-time marker.
		if (timestamp <= 0) return 0L;
		if (timestamp == Long.MAX_VALUE) return timestamp;

		// multiplication by 1024*1024 to convert from ms to nanos, expressed as
		// shift; the cap of Long.MAX_VALUE / (1024*1024) keeps the shift from
		// overflowing
		return Math.min((timestamp), 8796093022207l) << 20;
	}
}
