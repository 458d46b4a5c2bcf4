/*
 * Runs a registry process and a storage-node process and drives them through their consoles. It
 * waits for the storage node to register, checks that the registry lists the node's UID, checks
 * unknown-command, flush and help output, and restarts the node on the same directory to confirm
 * that the same store UID is reopened. Each wait reads the process logs, and some waits start from
 * an offset so that earlier output does not match.
 */
package com.miribex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miribex.Cluster;
import com.miribex.Cluster.Node;

import java.io.File;

import org.junit.Test;

/** J2 and J3: a registry and a storage node as a user runs them, through their consoles. */
public class NodeConsoleTest {

	@Test
	public void registryAndStorageNodeConsoles() throws Exception {
		File root = Cluster.newDir("consoles");
		String registry = "127.0.0.1:" + Cluster.freePort();
		Node reg = Cluster.start(new File(root, "registry"), "256m", "com.miribex.server.DistributedRegistry",
				"-miribexID", Cluster.MIRIBEX_ID, "-created", "2026/01/01", "-distributedRegistryAddresses", registry,
				"-registryNodeNumber", "0");
		Node store = null;
		try {
			// The registry must be listening before the storage node is started against it.
			reg.waitFor("listening on /127.0.0.1", 60000);
			int port = Cluster.freePort();
			String[] storeArgs = { "-miribexID", Cluster.MIRIBEX_ID, "-distributedRegistryAddresses", registry,
					"-listenAddress", "127.0.0.1:" + port, "-storeDir", "data" };
			File storeDir = new File(root, "store");
			store = Cluster.start(storeDir, "512m", "com.miribex.server.MiribexTabletServer", storeArgs);
			int at = store.waitFor("Server listening on /127.0.0.1:" + port, 60000);
			// The whole log is replaced by the hex digits that follow the last "Store UID: '" in
			// it.
			String uid = store.log().replaceAll("(?s).*Store UID: '([0-9a-f]+).*", "$1");

			// registered: the storage node reports it and the registry lists it
			long end = System.currentTimeMillis() + 30000;
			// Sends "?" and looks for the OK line, retrying every half second for up to 30
			// seconds.
			while (!store.log().contains("Registration status: OK") && System.currentTimeMillis() < end) {
				store.send("?");
				Thread.sleep(500);
			}
			assertTrue(store.log(), store.log().contains("Listening on /127.0.0.1:" + port));
			reg.send("?");
			// The registry's status names the node's address together with the same UID, so the
			// node that registered is the one that was started.
			reg.waitFor("Allocated to /127.0.0.1:" + port + " UID=" + uid, 10000);
			reg.send("status");
			reg.send("nonsense");
			reg.waitFor("Command 'nonsense' not understood", 10000);

			store.send("flush");
			// Starting from at means only output printed after the node came up can satisfy these
			// waits.
			at = store.waitFor("Flush Complete", at, 10000);
			store.send("help");
			store.waitFor("'flush'      Force a flush", at, 10000);
			// Exit code 0 and the closing line show an orderly shutdown.
			assertEquals(0, store.shutdown());
			assertTrue(store.log().contains("Storage Node closed"));

			// the next start opens the same store
			store = Cluster.start(storeDir, "512m", "com.miribex.server.MiribexTabletServer", storeArgs);
			store.waitFor("Server listening on", 60000);
			// The trailing space makes the UID match whole rather than as a prefix of a longer
			// one.
			assertTrue(store.log(), store.log().contains("Store UID: '" + uid + " "));
		} finally {
			// In finally, the storage node's exit code is not checked. The registry's exit code
			// is.
			if (store != null) store.shutdown();
			assertEquals(0, reg.shutdown());
			assertTrue(reg.log().contains("Miribex Distributed Registry Closed"));
		}
	}
}
