/*
 * Wraps a fixed one-entry TabletStore in TabletDataStore and checks that batch reads answer an
 * entry missing from the store with null (when arrays are answered) or with -1 (when the read
 * fills arrays the caller passes). OneEntryStore is shared with TabletKeyValueStoreTest.
 */
package com.miribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.miribex.store.DataStoreURI;
import com.miribex.util.ReferenceTools;

import org.junit.Test;

public class TabletDataStoreTest {

	/** Holds "abc" at reference 1 and nothing else. */
	static class OneEntryStore extends TabletStore {
		final byte[] abc = "abc".getBytes();
		public String getName() { return "one"; }
		public long getStoreUID() { return 1; }
		public long getCreationTime() { return 1; }
		public long generateUniqueCounter() { return 1; }
		/**
		 * -1 is the size reported for any reference other than 1.
		 */
		public int getDataSize(long ref) { return ref == 1 ? 3 : -1; }
		public int readData(long ref, byte[] data, int offset, long[] md5) {
			if (ref != 1) return -1;
			System.arraycopy(abc, 0, data, offset, 3);
			// md5 may be null. When it is given, its first two slots receive the digest of the
			// three bytes that are returned.
			if (md5 != null) System.arraycopy(ReferenceTools.generateMD5(abc, 0, 3), 0, md5, 0, 2);
			return 3;
		}
		/**
		 * Writes and lookups answer 0, and confirmations answer false for every reference, so this
		 * store serves reads only.
		 */
		public long storeData(long flags, long m0, long m1, byte[] data, int offset, int len) { return 0; }
		public long lookupData(int level, int replicas, long m0, long m1, byte[] data, int offset, int len) { return 0; }
		public boolean[] confirmDataReferences(long[] refs, int offset, int len) { return new boolean[len]; }
	}

	@Test
	public void checkedBatchReadsAnswerMissingEntries() throws Exception {
		TabletDataStore ds = new TabletDataStore(new OneEntryStore(), new DataStoreURI("mem:one"));
		byte[][] read = ds.readData(new long[] { 1, 2 });
		assertArrayEquals("abc".getBytes(), read[0]);
		// Reference 2 is unknown to the store, so its slot is null while the read of reference 1
		// still succeeds.
		assertNull(read[1]);
		byte[][] into = { new byte[3], new byte[3] };
		// The second buffer has room for three bytes, yet the missing entry is reported as -1
		// rather than as a length.
		assertArrayEquals(new int[] { 3, -1 }, ds.readData(new long[] { 1, 2 }, into, new int[] { 0, 0 }));
		assertArrayEquals("abc".getBytes(), into[0]);
	}
}
