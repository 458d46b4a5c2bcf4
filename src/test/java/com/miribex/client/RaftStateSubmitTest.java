/*
 * Starts three DistributedRegistry instances that share a realtime config naming three nodes, and
 * submits one raft State through DistributedRegistryClient. Submitted as node 1, the state is
 * stored and read back. Submitted for an address outside the config, it is refused. With two of
 * the three registries closed, the submission fails. submitStateToRegistry reports each refusal as
 * an IOException.
 */
package com.miribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.miribex.Cluster;
import com.miribex.server.DistributedRegistry;
import com.miribex.store.raft.ClusterConfig;
import com.miribex.store.raft.State;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

/** Request 104: a raft state is taken from a realtime node of the config and refused from any other. */
public class RaftStateSubmitTest {

	@Test
	public void refusedSubmitIsReportedAsRefused() throws Exception {
		File dir = Cluster.newDir("raftstate");
		File cfg = new File(dir, "MiribexRealtime.cfg");
		// The config names nodes on ports 7001 to 7003. The port 7009 used further down is not
		// among them.
		Files.write(cfg.toPath(), "groupSize = 3\nstorageReplicas = 2\nnode = 127.0.0.1:7001\nnode = 127.0.0.1:7002\nnode = 127.0.0.1:7003\n".getBytes());
		long id = 0x5EED, created = 1767225600000L;
		DistributedRegistry[] registries = new DistributedRegistry[3];
		InetSocketAddress[] addresses = new InetSocketAddress[3];
		try {
			for (int i = 0; i < 3; i++) {
				// Every registry gets its own number i out of 3 and the same id and created
				// values, and all of them read the same config file.
				registries[i] = new DistributedRegistry(new File(dir, "registry" + i), cfg, i, 3, id, created);
				// The registries listen on free ports of their own. The node ports in the config
				// only identify nodes and are not listened on here.
				addresses[i] = new InetSocketAddress("127.0.0.1", Cluster.freePort());
				registries[i].listenOn(addresses[i].getPort(), InetAddress.getLoopbackAddress());
			}
			DistributedRegistryClient client = new DistributedRegistryClient(addresses);
			ClusterConfig config = ClusterConfig.fromFile(cfg);
			LogEntry[] entries = new LogEntry[16];
			// Only slot 3 holds an entry, and its index 5 differs from the slot, so the read-back
			// check proves that this entry came back.
			entries[3] = new MemoryLogEntry(5, 2, new byte[] { 1, 2, 3 }, 0, 3, ClientID.getClientID(0, 0), 1);
			State state = new State(entries, config);
			client.submitStateToRegistry(id, created, config.getServerInfo((short) 1), state);
			assertEquals(5, client.getRaftStateFromRegistry(config.getServerInfo((short) 1)).entries()[3].index());
			try {
				// This ServerInfo has node number 1 but a port the config does not list, so the
				// number alone is not enough for the state to be taken.
				client.submitStateToRegistry(id, created, new ClusterConfig.ServerInfo("127.0.0.1", (short) 7009, (short) 1), state);
				fail("a node outside the realtime config was accepted");
			} catch (IOException expected) {
			}
			// Only registry 0 is left open.
			registries[1].close();
			registries[2].close();
			try {
				client.submitStateToRegistry(id, created, config.getServerInfo((short) 1), state);
				// With one registry of three left, the client must report a failure and not a
				// save.
				fail("a state that one registry of three took was reported as saved");
			} catch (IOException expected) {
			}
		} finally {
			// Null slots are those whose construction never ran.
			for (DistributedRegistry r : registries) if (r != null) r.close();
		}
	}
}
