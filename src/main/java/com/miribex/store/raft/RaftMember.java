/*
 * Wires one Raft group member together: the constructor stores identity and membership, then
 * builds a client and a peer through overridable factory methods. The client is built first
 * because createPeer hands it to the peer. The default createPeer initialises its peer from the
 * recovery entries before returning it, and subclasses override it to supply a specialised peer.
 */
package com.miribex.store.raft;

import com.miribex.store.raft.protocol.LogEntry;

import java.io.IOException;

public class RaftMember {

    protected final short nodeID;
    protected final short groupID;
    protected final RaftNodePeer peer;
    protected final RaftNodeClient client;
    protected final NodeConnection connection;
    protected final short[] groupMembers;

    public RaftMember(NodeConnection connection, short nodeID, short groupID,
               int heartBeat, int timeout, short[] groupMembers,
               LogEntry[] recoveryLogEntries) throws IOException {
        this.nodeID = nodeID;
        this.groupID = groupID;
        this.connection = connection;
        this.groupMembers = groupMembers;
        // These factory calls run while the constructor is still executing, so an override sees
        // the fields assigned above but not the subclass's own instance fields.
        this.client = createClient();
        this.peer = createPeer(heartBeat, timeout, recoveryLogEntries);
    }

    protected RaftNodeClient createClient() {
        return new RaftNodeClient(connection, nodeID, groupID, groupMembers);
    }

    protected RaftNodePeer createPeer(int heartBeat, int timeout,
                                      LogEntry[] recoveryLogEntries) throws IOException {
        RaftNodePeer peer = new RaftNodePeer(connection, client, nodeID, groupID,
                heartBeat, timeout, groupMembers);
        peer.init(recoveryLogEntries);
        return peer;
    }

    public RaftNodePeer peer() {
        return peer;
    }
    public RaftNodeClient client() {
        return client;
    }
    public short nodeID() {
        return nodeID;
    }
    public short groupID() {
        return groupID;
    }
}
