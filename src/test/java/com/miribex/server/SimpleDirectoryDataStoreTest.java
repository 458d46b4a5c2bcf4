/*
 * Stores three buffers through one SimpleDirectoryDataStore and reads them through a second
 * instance opened on the same directory, so the data has to come from the directory itself.
 */
package com.miribex.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleDirectoryDataStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsDataAcrossAReopen() throws Exception {
		File dir = new File(tmp.getRoot(), "store");
		byte[][] data = { "alpha".getBytes(), "beta".getBytes(), new byte[5000] };
		// The storing instance is dropped without any close call. The second instance must still
		// find, size and look up every buffer.
		long[] refs = new SimpleDirectoryDataStore(dir).storeData(data);
		SimpleDirectoryDataStore ds = new SimpleDirectoryDataStore(dir);
		for (int i = 0; i < data.length; i++) {
			assertArrayEquals(data[i], ds.readData(refs[i]));
			assertEquals(data[i].length, ds.getDataSize(refs[i]));
			assertEquals(refs[i], ds.lookupData(data[i]));
		}
	}
}
