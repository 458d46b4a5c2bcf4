/*
 * Checks that when TabletKeyValueStore.setValues rejects every task of a block, each task carries
 * its error and nothing is appended to the KeyValueLog.
 */
package com.miribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.miribex.store.SetValueTask;

import org.junit.Test;

public class TabletKeyValueStoreTest {

	@Test
	public void aBlockOfRejectedTasksLogsNothing() throws Exception {
		KeyValueLog log = new KeyValueLog(16);
		TabletKeyValueStore kv = new TabletKeyValueStore(0, 3, 0, log, new TabletDataStoreTest.OneEntryStore());
		// The key of 1024 NUL characters is one that the store refuses, as the error check below
		// shows.
		SetValueTask task = new SetValueTask(new String(new char[1024]), 0, null, 7);
		kv.setValues(new SetValueTask[] { task }, 0, 1);
		assertNotNull(task.getError());
		// The log stays empty, so a block whose tasks all fail leaves no entry at all.
		assertEquals(0, log.getAllEntries().length);
	}
}
