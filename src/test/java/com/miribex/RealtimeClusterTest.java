package com.miribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.miribex.client.AbstractKeyValueStore;
import com.miribex.client.DistributedRegistryClient;
import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueStore;
import com.miribex.store.SetValueTask;
import com.miribex.store.raft.Client;
import com.miribex.store.raft.DistributedClient;
import com.miribex.store.raft.KeyValueLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The realtime cluster: J6, the client's leader guess, and J17.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RealtimeClusterTest {

	private static final DataStoreURI URI = new DataStoreURI("RealtimeTestDS");

	/** The node ID each running realtime process took from the config. */
	private static short nodeID(Cluster.Node n) throws Exception {
		int i = n.waitFor("Starting real-time-layer node-ID ", 90000);
		return Short.parseShort(n.log().substring(i).trim().split("\\s")[0]);
	}

	/** Waits until '?' shows the connections to the two other nodes. */
	private static void waitConnected(Cluster.Node n) throws Exception {
		for (int tries = 0;; tries++) {
			int from = n.log().length();
			n.send("?");
			n.waitFor("Connected to node", n.waitFor("Connected to node", from, 10000), 10000);
			String s = n.log().substring(from);
			if (!s.contains("? false")) return;
			assertTrue(s, tries < 30);
			Thread.sleep(1000);
		}
	}

	private static String refs(KeyValueStore kvs, String key, boolean forward, long start) throws Exception {
		ConstantKeyValueIterator it = kvs.getKeyValues(key, forward, start, Long.MAX_VALUE);
		StringBuilder sb = new StringBuilder();
		for (KeyValue kv; (kv = it.next()) != null;) sb.append(kv.reference).append(' ');
		it.close();
		return sb.toString().trim();
	}

	private static List<Cluster.Node> startNodes(Cluster c, String name, int count) throws Exception {
		List<Cluster.Node> nodes = new ArrayList<>();
		for (int i = 0; i < count; i++) nodes.add(c.startRealtime(new File(c.root, name + i)));
		for (Cluster.Node n : nodes) nodeID(n);
		return nodes;
	}

	/**
	 * J6: three realtime nodes on the registries' realtime config carry the key-value store; a
	 * stopped leader's bins go on, and shutdown saves the state a restarted cluster goes on from.
	 */
	@Test
	public void a_keyValueStoreThroughRealtimeNodes() throws Exception {
		Cluster c = Cluster.realtime();
		List<Cluster.Node> nodes = new ArrayList<>(c.realtimeNodes);
		Set<Short> ids = new HashSet<>();
		for (Cluster.Node n : nodes) ids.add(nodeID(n));
		assertEquals(3, ids.size());
		for (Cluster.Node n : nodes) waitConnected(n);

		long start = System.currentTimeMillis() << 20;
		String k = "/realtime/" + System.nanoTime(), k2 = k + "/other";
		KeyValueStore kvs = MiribexConnectionFactory.createKeyValueStore(c.registries, (File) null, 1);
		long t1 = kvs.setValue(k, 0, URI, 1);
		long t2 = kvs.setValue(k, 0, URI, 2);
		long t3 = kvs.setValueNull(k, 0);
		SetValueTask[] tasks = { new SetValueTask(k, 0, URI, 4), new SetValueTask(k2, 0, URI, 5) };
		kvs.setValues(tasks, 0, tasks.length);
		long t4 = tasks[0].getNanoTimeResult();
		assertTrue(start < t1 && t1 < t2 && t2 < t3 && t3 < t4);
		assertEquals("1 2 0 4", refs(kvs, k, true, start));
		assertEquals("4 0 2 1", refs(kvs, k, false, start));
		assertEquals(2, kvs.getStateBefore(k, start, t3).keyValue.reference);
		assertEquals(t2, kvs.getStateAfter(k, t1, Long.MAX_VALUE).keyValue.nanoTime);
		assertEquals(5, kvs.getStateBefore(k2, start, Long.MAX_VALUE).keyValue.reference);
		Set<String> keys = new HashSet<>();
		KeyIterator ki = kvs.getKeys(start, Long.MAX_VALUE);
		for (String s; (s = ki.next()) != null;) keys.add(s);
		assertTrue(keys.contains(k) && keys.contains(k2));
		assertTrue(kvs.getCommitTime(k) >= t4);
		assertTrue(kvs.getGlobalCommitTime() > t1);

		// stop the process that leads k's bin: another node takes the bin and writes go on
		short bin = (short) (AbstractKeyValueStore.stringHash(k) & 15);
		DistributedClient dc = new DistributedClient(c.registries);
		short leader = dc.submitRequest(KeyValueLog.markerData(), 0, 64, bin).leaderID();
		for (Cluster.Node n : nodes)
			if (nodeID(n) == leader) n.process.destroyForcibly().waitFor();
		kvs.setValue(k, 0, URI, 6);
		assertEquals(6, kvs.getStateBefore(k, start, Long.MAX_VALUE).keyValue.reference);
		assertNotEquals(leader, dc.submitRequest(KeyValueLog.markerData(), 0, 64, bin).leaderID());
		dc.close();
		kvs.close();
		nodes.removeIf(n -> !n.process.isAlive());
		nodes.addAll(startNodes(c, "realtime-back", 1));
		for (Cluster.Node n : nodes) waitConnected(n);

		// shutdown on a console closes every bin and saves the state to the registries
		nodes.get(0).send("shutdown");
		for (Cluster.Node n : nodes) assertTrue(n.process.waitFor(60, TimeUnit.SECONDS));
		DistributedRegistryClient registry = new DistributedRegistryClient(c.registries);
		assertNotNull(registry.getRaftStateFromRegistry(registry.getClusterConfigFromRegistry().getServerInfo((short) 0)));

		// a restarted cluster goes on: the earlier values now come from the tablets
		startNodes(c, "realtime-again", 3);
		kvs = MiribexConnectionFactory.createKeyValueStore(c.registries, (File) null, 1);
		assertEquals("1 2 0 4 6", refs(kvs, k, true, start));
		kvs.setValue(k, 0, URI, 7);
		assertEquals("7 6 4 0 2 1", refs(kvs, k, false, start));
		kvs.close();
	}

	/** When the leader guess has lost its connection, the request goes to the new guess at once. */
	@Test
	public void b_clientFollowsTheNewLeaderGuess() throws Exception {
		DistributedClient dc = new DistributedClient(Cluster.realtime().registries);
		byte[] marker = KeyValueLog.markerData();
		Field clientsField = DistributedClient.class.getDeclaredField("clients");
		Field leadersField = DistributedClient.class.getDeclaredField("leaderIDs");
		clientsField.setAccessible(true);
		leadersField.setAccessible(true);
		try {
			long fastest = Long.MAX_VALUE;
			for (int tries = 0; tries < 3 && fastest >= 1500; tries++) {
				short leader = dc.submitRequest(marker, 0, marker.length, (short) 0).leaderID();
				Client[] clients = (Client[]) clientsField.get(dc);
				// only the leader stays connected; the guess names a node whose connection is closed
				for (int i = 0; i < clients.length; i++)
					if (i != leader && clients[i] != null) clients[i].close();
				((short[]) leadersField.get(dc))[0] = (short) ((leader + 1) % clients.length);
				long t = System.currentTimeMillis();
				dc.submitRequest(marker, 0, marker.length, (short) 0);
				fastest = Math.min(fastest, System.currentTimeMillis() - t);
			}
			// a retry would first sleep two seconds
			assertTrue("took " + fastest + " ms", fastest < 1500);
		} finally {
			dc.close();
		}
	}

	/**
	 * J17: the load generator prints its operations per second against a realtime cluster of its
	 * own, since its load can leave bins without a working leader on a small machine.
	 */
	@Test
	public void c_loadGeneratorPrintsItsRate() throws Exception {
		Cluster c = new Cluster("load", true);
		Cluster.Node n = Cluster.start(new File(c.root, "load"), "256m", DistributedClient.class.getName(),
				"-distributedRegistryAddresses", c.registryList);
		try {
			int i = n.waitFor(" ops/sec.", n.waitFor("submitted ", 120000), 10000);
			assertTrue(n.log().substring(0, i).matches("(?s).*submitted [1-9][0-9]* ops/sec."));
		} finally {
			n.process.destroyForcibly().waitFor();
			c.close();
		}
	}
}
