/*
 * Checks that MemoryDataStore gives every stored buffer a reference that reads back the same
 * bytes, reports their length and is found again by content, both for byte arrays and for
 * ByteBuffer slices.
 */
package com.miribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.miribex.store.DataStoreURI;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MemoryDataStoreTest {

	@Test
	public void storesReadsAndLooksUpSeveralBuffers() throws Exception {
		MemoryDataStore ds = new MemoryDataStore(new DataStoreURI("mem:test"), 1024);
		byte[][] data = { "alpha".getBytes(), "beta".getBytes(), new byte[300] };
		long[] refs = ds.storeData(data);
		for (int i = 0; i < data.length; i++) {
			assertArrayEquals(data[i], ds.readData(refs[i]));
			assertEquals(data[i].length, ds.getDataSize(refs[i]));
			// A clone is looked up, so the match has to be made on content and not on the identity
			// of the array.
			assertEquals(refs[i], ds.lookupData(data[i].clone()));
		}
		// Storing content the store already holds answers its existing reference, and content that
		// was never stored looks up as 0.
		assertEquals(refs[1], ds.storeData("beta".getBytes()));
		assertEquals(0, ds.lookupData("gamma".getBytes()));
	}

	@Test
	public void storesReadsAndLooksUpSlicedBuffers() throws Exception {
		MemoryDataStore ds = new MemoryDataStore(new DataStoreURI("mem:test"), 1024);
		ByteBuffer whole = ByteBuffer.wrap("xxhello".getBytes());
		// A slice taken at position 2 has the 'h' at its index 0, so the store must start from the
		// slice and not from the backing array.
		whole.position(2);
		long ref = ds.storeData(whole.slice());
		assertArrayEquals("hello".getBytes(), ds.readData(ref));
		assertEquals(ref, ds.lookupData(whole.slice()));
		byte[] back = new byte[8];
		ByteBuffer into = ByteBuffer.wrap(back);
		into.position(3);
		// The target slice starts at index 3 of back, so the five bytes fill indices 3 to 7 and
		// the first three bytes stay zero.
		assertEquals(5, ds.readData(ref, into.slice()));
		assertArrayEquals("\0\0\0hello".getBytes(), back);
	}
}
