/*
 * Drives a RaftNodeClient and a ConfigPeer on node 0 against a stub connection that only records
 * what is sent. Assertions count or inspect those recorded PDUs in send order.
 */
package com.miribex.store.raft;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.miribex.store.raft.ClusterConfig.ServerInfo;
import com.miribex.store.raft.pdu.NodeClientResponse;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.StatusUpdate;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientResponse;
import com.miribex.store.raft.protocol.MemoryLogEntry;

/** A node's own client follows leader hints, and the config group's leader ticks, on node 0 of 0..2. */
public class RaftNodeClientTest {

    /**
     * Every PDU sent through the stub connection is recorded here in order, so sent.get(n) is the
     * n-th send.
     */
    private final List<NodeProtocolDataUnit> sent = new ArrayList<>();
    private final short[] ids = {0, 1, 2};
    /**
     * The stub claims every node, serves only group 0, and ignores incoming requests.
     */
    private final NodeConnection connection = new NodeConnection() {
        public boolean containsNode(short nodeID) { return true; }
        public short[] groupIDs() { return new short[] {0}; }
        public void handleRequest(NodeProtocolDataUnit request) {}
        public void sendRequest(NodeProtocolDataUnit request) { sent.add(request); }
        public void close() {}
    };

    @Test
    public void aFollowersHintAddressesTheRetry() throws Exception {
        RaftNodeClient client = new RaftNodeClient(connection, (short) 0, (short) 0, ids);
        // The first submission is recorded as sent.get(0).
        client.submitRequest(client.createRequest(new byte[64], 0, 64));
        // Node 1 answers FAILURE_FOLLOWER with 2 as its hint argument.
        client.handleResponse(new NodeClientResponse((short) 1, client.clientID(), (short) 0, 1, (short) 2,
                ClientResponse.Status.FAILURE_FOLLOWER, 0));
        // The retry is the second send, and it must go to the hinted node 2 rather than back to
        // node 1.
        assertEquals(2, sent.get(1).targetID());
    }

    @Test
    public void configLeaderTicksForAStoreThatReported() throws Exception {
        ServerInfo[] infos = new ServerInfo[3];
        for (short i = 0; i < 3; i++)
            infos[i] = new ServerInfo("127.0.0.1", (short) (7001 + i), i);
        // The config is stamped with the current time and serialized, so it can be handed to the
        // peer as a log entry's payload.
        byte[] config = new ClusterConfig("RealTime", 3, 2, System.currentTimeMillis(), Long.MAX_VALUE, infos).toByteArray();
        ConfigPeer peer = new ConfigPeer(connection, new RaftNodeClient(connection, (short) 0, (short) 0, ids),
                (short) 0, (short) 0, 500, 1000, ids, null);
        // Applying the config entry gives the peer its three-node view of ports 7001 to 7003.
        peer.processLogEntry(new MemoryLogEntry(1, 1, config, 0, config.length, ClientID.getClientID(0, 0), 1));
        Map<String, String> params = new HashMap<>();
        params.put("storeURI", "RealTime");
        params.put("nodeID", "1");
        params.put("time", "" + System.currentTimeMillis());
        params.put("address", "127.0.0.1");
        params.put("port", "7002");
        // Node 1 reports its address, port 7002 and current time for store "RealTime".
        peer.processIncomingPDU(new StatusUpdate((short) 1, (short) 0, (short) 0, params));

        ((ConfigPeer.ConfigLeadershipActor) peer.createLeadershipActor()).leaderTickAction();
        // a tick to each of the other two nodes
        assertEquals(2, sent.size());
    }
}
