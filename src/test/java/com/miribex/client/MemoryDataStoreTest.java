package com.miribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.miribex.store.DataStoreURI;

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
			assertEquals(refs[i], ds.lookupData(data[i].clone()));
		}
		assertEquals(refs[1], ds.storeData("beta".getBytes()));
		assertEquals(0, ds.lookupData("gamma".getBytes()));
	}
}
