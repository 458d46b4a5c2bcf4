/*
 * Checks the key-value store client against a plain cluster. writeAndRead gives three keys under a
 * unique prefix a short history, then checks timed reads, iteration in both directions, key
 * listing, full scans and commit times. Other tests reopen a store from its cache directory, have
 * one client read what another set later, and run the key-value test tool as its own process. Keys
 * carry a nanoTime, and listings are checked with containsAll or filtered by prefix, so other
 * entries in the cluster do not disturb the counts.
 */
package com.miribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueIterator;
import com.miribex.store.KeyValueStore;
import com.miribex.store.SetValueTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** J5: the distributed key-value store on three registries and two storage nodes, no realtime config. */
public class KeyValueStoreClusterTest {

	static final DataStoreURI URI = new DataStoreURI("test:values");

	static List<Long> references(ConstantKeyValueIterator it) throws IOException {
		List<Long> r = new ArrayList<>();
		// Draws entries until next returns null and keeps only their references, in the iterator's
		// order.
		for (KeyValue kv = it.next(); kv != null; kv = it.next()) r.add(kv.reference);
		return r;
	}

	/** Writes and reads the values of a few keys; used for the realtime store too. */
	static void writeAndRead(KeyValueStore kvs, String prefix) throws Exception {
		String a = prefix + "/a", b = prefix + "/b", c = prefix + "/c";
		long t1 = kvs.setValue(a, 0, URI, 101);
		long t2 = kvs.setValue(a, 0, URI, 102);
		long t3 = kvs.setValueNull(a, 0);
		SetValueTask[] tasks = { new SetValueTask(b, 0, URI, 201), new SetValueTask(c, 0, URI, 301),
				new SetValueTask(b, 0, URI, 202) };
		kvs.setValues(tasks, 0, tasks.length);
		long t4 = tasks[2].getNanoTimeResult();
		// Timestamps rise in call order, through the batch too, which fixes where each bound below
		// falls.
		assertTrue(t1 < t2 && t2 < t3 && t3 < t4);

		// The upper bound is exclusive: before t2 gives 101, set at t1, not 102, which was set at
		// t2.
		assertEquals(101, kvs.getValueBefore(a, 0, t2).reference);
		assertEquals(102, kvs.getValueBefore(a, 0, t3).reference);
		assertEquals(KeyValue.NULL, kvs.getValueBefore(a, 0, Long.MAX_VALUE).reference);
		// The lower bound is exclusive as well: after t1 skips 101 and finds 102.
		assertEquals(102, kvs.getValueAfter(a, t1, Long.MAX_VALUE).reference);
		assertEquals(t2, kvs.getStateAfter(a, t1, Long.MAX_VALUE).keyValue.nanoTime);
		// b was set twice in one batch, and the later task, 202, is its state.
		assertEquals(202, kvs.getStateBefore(b, 0, Long.MAX_VALUE).keyValue.reference);
		// Nothing lies strictly before t1, so the answer is null, not an entry holding the NULL
		// marker.
		assertNull(kvs.getValueBefore(a, 0, t1));
		assertNull(kvs.getValueBefore(prefix + "/never set", 0, Long.MAX_VALUE));

		// Starting at t1 - 1 takes in the write at t1; forward gives oldest first, backward newest
		// first.
		assertEquals(List.of(101L, 102L, KeyValue.NULL), references(kvs.getKeyValues(a, true, t1 - 1, Long.MAX_VALUE)));
		assertEquals(List.of(KeyValue.NULL, 102L, 101L), references(kvs.getKeyValues(a, false, t1 - 1, Long.MAX_VALUE)));
		assertEquals(List.of(201L, 202L), references(kvs.getKeyValues(b, true, t1 - 1, Long.MAX_VALUE)));
		ConstantKeyValueIterator closed = kvs.getKeyValues(a, true, t1 - 1, Long.MAX_VALUE);
		closed.close();
		try {
			// next on a closed iterator must throw IOException; if it returns, fail ends the test.
			closed.next();
			fail("a closed iterator went on");
		} catch (IOException expected) {
		}

		Set<String> keys = new HashSet<>();
		KeyIterator ki = kvs.getKeys(t1 - 1, Long.MAX_VALUE);
		for (String k = ki.next(); k != null; k = ki.next()) keys.add(k);
		assertTrue(keys.toString(), keys.containsAll(List.of(a, b, c)));
		keys.clear();
		// a last changed at t3, and the start bound is exclusive, so a must drop out while b and
		// c, changed at t4, stay.
		ki = kvs.getKeys(t3, Long.MAX_VALUE);
		for (String k = ki.next(); k != null; k = ki.next()) keys.add(k);
		assertTrue(keys.toString(), keys.containsAll(List.of(b, c)) && !keys.contains(a));

		int values = 0;
		KeyValueIterator all = kvs.getAllValues(t1 - 1, Long.MAX_VALUE);
		for (KeyValue kv = all.next(); kv != null; kv = all.next()) if (kv.key.startsWith(prefix)) values++;
		// Six entries under the prefix: three for a, two for b, one for c.
		assertEquals(6, values);
		assertTrue(kvs.getCommitTime(a) >= t3);
		assertTrue(kvs.getGlobalCommitTime() >= t4);
	}

	@Test
	public void setReadAndReopen() throws Exception {
		Cluster c = Cluster.plain();
		File cache = Cluster.newDir("kvcache");
		String prefix = "/job5/" + System.nanoTime();
		KeyValueStore kvs = MiribexConnectionFactory.createKeyValueStore(c.registries, cache, 2);
		try {
			writeAndRead(kvs, prefix);
		} finally {
			kvs.close();
		}
		// After close, the cache directory must hold exactly one .xkle file, longer than 16 bytes.
		File[] logCache = cache.listFiles((d, n) -> n.endsWith(".xkle"));
		assertEquals(1, logCache.length);
		assertTrue("key cache records saved", logCache[0].length() > 16);

		// another client, from the registries' log and the cache files
		KeyValueStore again = MiribexConnectionFactory.createKeyValueStore(c.registries, cache, 2);
		try {
			// The reopened client must give a's whole history, newest first, as the first client
			// wrote it.
			List<Long> refs = references(again.getKeyValues(prefix + "/a", false, 0, Long.MAX_VALUE));
			assertEquals(List.of(KeyValue.NULL, 102L, 101L), refs);
			assertEquals(202, again.getValueBefore(prefix + "/b", 0, Long.MAX_VALUE).reference);
		} finally {
			again.close();
		}
	}

	@Test
	public void aRunningStoreReadsWhatAnotherSetsLater() throws Exception {
		Cluster c = Cluster.plain();
		String key = "/job5/later/" + System.nanoTime();
		KeyValueStore first = MiribexConnectionFactory.createKeyValueStore(c.registries, Cluster.newDir("kvfirst"), 2);
		KeyValueStore second = MiribexConnectionFactory.createKeyValueStore(c.registries, Cluster.newDir("kvsecond"), 2);
		try {
			// first reads the key before it exists, then must see second's write without being
			// reopened.
			assertNull(first.getValueBefore(key, 0, Long.MAX_VALUE));
			second.setValue(key, 0, URI, 401);
			assertEquals(401, first.getValueBefore(key, 0, Long.MAX_VALUE).reference);
		} finally {
			first.close();
			second.close();
		}
	}

	@Test
	public void keyValueStoreTestToolRunsItsKeyTest() throws Exception {
		Cluster c = Cluster.plain();
		Cluster.Node n = Cluster.start(Cluster.newDir("kvtest"), "2g", "com.miribex.test.KeyValueStoreTest",
				"-distributedRegistryAddresses", c.registryList);
		// Waits up to 120 s for the tool to exit. A nonzero exit fails with the log as the
		// message, and the log must reach iteration 9.
		assertTrue(n.process.waitFor(120, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(n.log(), 0, n.process.exitValue());
		assertTrue(n.log().contains("**** ITERATION 9"));
	}
}
