/*
 * Checks a data store client built from the cluster's registries. One test stores three items,
 * then checks each reference's replica count, reads, sizes and content lookups. One has sixteen
 * threads store the same new bytes and expects them all to get a single reference. One writes a
 * batch straight to one storage node's handler, with skipped entries and a buffer offset. Each
 * test builds its own client and closes it in a finally block, so a failed assertion still
 * releases its connections.
 */
package com.miribex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.miribex.client.DistributedTabletStore;
import com.miribex.client.NetworkTabletStore;
import com.miribex.store.DataStore;
import com.miribex.util.ReferenceTools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** J4: the distributed data store on three registries and two storage nodes. */
public class DataStoreClusterTest {

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void storeReadLookUpAndSize() throws Exception {
		Cluster c = Cluster.plain();
		DataStore ds = MiribexConnectionFactory.createDataStore(c.registries, null, 2, 4, true);
		try {
			// The third item is 70000 zero bytes with a 7 in its last byte, so a read that drops
			// or zero-fills the tail fails the array comparison.
			byte[][] data = { bytes("first item " + System.nanoTime()), bytes("second, longer item " + System.nanoTime()),
					new byte[70000] };
			data[2][69999] = 7;
			long[] refs = ds.storeData(data);
			for (int i = 0; i < data.length; i++) {
				// Each reference must carry two replicas, and reading, sizing and looking up by
				// content must all lead back to the same item.
				assertEquals(2, ReferenceTools.getNumberOfReplicas(refs[i]));
				assertArrayEquals(data[i], ds.readData(refs[i]));
				assertEquals(data[i].length, ds.getDataSize(refs[i]));
				assertEquals(refs[i], ds.lookupData(data[i], 0, data[i].length));
			}
			byte[][] batch = ds.readData(refs);
			for (int i = 0; i < data.length; i++) assertArrayEquals(data[i], batch[i]);
			// Content made unique with nanoTime, looked up over its first 20 bytes, must answer 0,
			// the value used for not found.
			assertEquals(0, ds.lookupData(bytes("never stored " + System.nanoTime()), 0, 20));
			// the same content stored again is found, not stored twice
			assertEquals(refs[0], ds.storeData(data[0]));
		} finally {
			ds.close();
		}
	}

	/** Threads storing the same new content at once all get one reference, which reads it back. */
	@Test
	public void concurrentStoresOfOneContentAgree() throws Exception {
		Cluster c = Cluster.plain();
		DataStore ds = MiribexConnectionFactory.createDataStore(c.registries, null, 2, 4, true);
		// Sixteen threads for sixteen tasks, so every store of a round can be in flight at once.
		ExecutorService pool = Executors.newFixedThreadPool(16);
		try {
			for (int round = 0; round < 5; round++) {
				byte[] data = bytes("shared content " + round + " " + System.nanoTime());
				List<Callable<Long>> stores = new ArrayList<>();
				for (int i = 0; i < 16; i++) stores.add(() -> ds.storeData(data));
				Set<Long> refs = new HashSet<>();
				for (Future<Long> f : pool.invokeAll(stores))
					refs.add(f.get());
				// invokeAll returns only when every task has finished; a set of two would mean the
				// same bytes got two references.
				assertEquals(1, refs.size());
				assertArrayEquals(data, ds.readData(refs.iterator().next()));
			}
		} finally {
			pool.shutdown();
			ds.close();
		}
	}

	/** Request 12: skipped entries (-1, 0) answer 0 and a buffer's offset is honoured. */
	@Test
	public void batchWriteWithSkippedEntriesAndOffsets() throws Exception {
		Cluster c = Cluster.plain();
		DistributedTabletStore dts = new DistributedTabletStore(c.registries, 1);
		try {
			dts.waitForNodes(2, 30000);
			NetworkTabletStore store = dts.getCurrentStoreHandlers()[0];
			byte[] buf = bytes("##payload with an offset " + System.nanoTime());
			byte[] other = bytes("another payload " + System.nanoTime());
			long settable = ReferenceTools.formatSettableReference(1);
			// Entries 1 and 3 carry the settable reference and are stored. Entries with -1 and 0
			// must answer 0, even though entry 2 still carries a buffer and a length.
			long[] refs = store.storeData(new long[] { -1, settable, 0, settable }, new byte[][] { null, buf, other, other },
					new int[] { 0, 2, 0, 0 }, new int[] { 0, buf.length - 2, other.length, other.length });
			assertEquals(0, refs[0]);
			assertEquals(0, refs[2]);
			assertNotEquals(0, refs[1]);
			// Entry 1 starts at offset 2 with length buf.length - 2, so the two leading '#' bytes
			// are left out of what is read back.
			assertArrayEquals(Arrays.copyOfRange(buf, 2, buf.length), store.readData(refs[1], null));
			assertArrayEquals(other, store.readData(refs[3], null));
			// the connection is still in step
			assertEquals(other.length, store.getDataSize(refs[3]));
		} finally {
			dts.close();
		}
	}
}
