/*
 * Checks that a cache over a memory store keeps what is read through it.
 */
package com.miribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miribex.store.DataStoreURI;

import org.junit.Test;

public class DataStoreCacheTest {

	@Test
	public void servesRepeatedReadsFromTheCache() throws Exception {
		MemoryDataStore under = new MemoryDataStore(new DataStoreURI("mem:test"), 1024);
		DataStoreCache cache = new DataStoreCache(under, 1 << 20);
		long[] refs = cache.storeData(new byte[][] { "one".getBytes(), "two".getBytes() });
		// Storing through the cache leaves nothing in it; the first read puts the entry there.
		assertFalse(cache.isInCache(refs[0]));
		assertArrayEquals("one".getBytes(), cache.readData(refs[0]));
		assertArrayEquals("two".getBytes(), cache.readData(refs[1]));
		assertTrue(cache.isInCache(refs[0]));
		under.close();
		// the underlying store is closed, so these reads can only come from the cache
		assertArrayEquals("one".getBytes(), cache.readData(refs[0]));
		assertArrayEquals("two".getBytes(), cache.readData(refs[1]));
	}
}
