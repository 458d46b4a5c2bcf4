package com.miribex.store.raft;

import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.RaftPeer;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link ConfigProcess} hosts the member of the config group and routes config PDUs to
 * that member's peer. All other requests are handled by {@link RaftProcess}.
 */
public class ConfigProcess extends RaftProcess {

    private final ConfigMember member;

    public ConfigProcess(short nodeID, short groupID, ClusterConfig config, InputStream logInput) throws IOException {
        super(nodeID, config, null);
        // For this to function as a config peer, it must be a member of the config group.
        // Create the log entries and initialize the assoc. peer.
        LogEntry[] log = RaftPeer.deserializeLog(logInput);
        // The config process is responsible for starting the member's peer.
        short[] groupNodeIDs = config.nodeIDs();
        // Randomised between 1000 and 1499 ms so group members do not time out at the same moment.
        int timeoutMillis = 1000 + random.nextInt(500);
        member = new ConfigMember(this, nodeID(), groupID, HEARTBEAT, timeoutMillis, groupNodeIDs, log);
        addMember(member);
        // The member is registered before its peer starts.
        member.peer().start();
    }

    @Override
    public void handleRequest(NodeProtocolDataUnit pdu) throws IOException {
        // Config PDUs go straight to the member's peer and skip the RaftProcess routing.
        if (pdu.isConfigPDU()) {
            member.peer().processIncomingPDU(pdu);
        } else {
            super.handleRequest(pdu);
        }
    }
}
