/*
 * Writes one key-value entry 8 bytes into an array and checks that readers built with that offset
 * find it.
 */
package com.miribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class KeyValueByteBufferTest {

	@Test
	public void entriesStartAtTheOffset() {
		byte[] data = new byte[8 + KeyValueByteBuffer.ENTRY_SIZE + 8];
		ByteBuffer b = ByteBuffer.wrap(data, 8, KeyValueByteBuffer.ENTRY_SIZE);
		// Seven fields, then their XOR, 928 here, make an entry of eight longs. Index 2 is read
		// back as the key hash and index 6 as the nano time.
		long[] fields = { 5, 0, 77, 1, 2, 3, 1000 };
		long sum = 0;
		for (long f : fields) {
			b.putLong(f);
			sum ^= f;
		}
		b.putLong(sum);
		KeyValueByteBuffer whole = new KeyValueByteBuffer(data, 8);
		KeyValueByteBuffer part = new KeyValueByteBuffer(data, 8, KeyValueByteBuffer.ENTRY_SIZE);
		for (KeyValueByteBuffer k : new KeyValueByteBuffer[] { whole, part }) {
			assertEquals(1, k.entryCount());
			assertTrue(k.entryValid(0));
			assertEquals(77, k.getKeyHash(0));
			assertEquals(1000, k.getNanoTime(0));
		}
	}
}
