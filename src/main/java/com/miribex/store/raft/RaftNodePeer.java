/*
 * Implements a Raft peer that reaches the rest of its group through a NodeConnection and keeps its
 * log in a RaftLog ring of HISTORY_SIZE entries. The base RaftPeer drives the protocol and calls
 * back here to send PDUs, to store, fetch and search log entries, to build entries and responses
 * for client requests, and to move the horizon; the log accessors synchronize on this peer.
 * indexFactory assigns log indices to new entries and is reset to the last applied index on
 * construction, in init and on becoming leader, so numbering continues after what has been
 * applied.
 */
package com.miribex.store.raft;

import com.miribex.store.raft.pdu.AppendEntriesCommand;
import com.miribex.store.raft.pdu.NodeClientResponse;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientRequest;
import com.miribex.store.raft.protocol.ClientResponse;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;
import com.miribex.store.raft.protocol.RaftPeer;
import com.miribex.store.raft.util.Log;

import java.io.IOException;

class RaftNodePeer extends RaftPeer {

    public static final int HISTORY_SIZE = 100000;

    private short[] peerIDs;
    protected RaftLog entryHistory;
    protected long indexFactory;
    private volatile boolean isAlive;
    private long resurrectTime;
    protected final short nodeID;
    protected final short groupID;
    protected final NodeConnection connection;
    protected final RaftNodeClient client;


    public RaftNodePeer(NodeConnection connection, RaftNodeClient client, short peerID, short groupID,
                        int heartBeat, int timeout, short[] peerIDs) throws IOException {
        super(peerID, heartBeat, timeout);
        this.nodeID = peerID;
        this.groupID = groupID;
        // Accepts group IDs from 0 to 16 inclusive.
        if (groupID < 0 || groupID > 16) {
            throw new IllegalArgumentException("groupID must be 0 < groupID < 16 : " + groupID + " specified.");
        }
        this.client = client;
        // Created here because updateHorizonIndex at the end of the constructor truncates it.
        this.entryHistory = raftLogFactory();
        this.isAlive = true;
        this.indexFactory = lastAppliedIndex();
        this.peerIDs = new short[peerIDs.length];
        System.arraycopy(peerIDs, 0, this.peerIDs, 0, peerIDs.length);
        this.connection = connection;
        // Truncates the new log up to the current horizon so lowestIndex starts just past it; e.g.
        // a horizon of 0 leaves lowestIndex at 1.
        updateHorizonIndex(horizonIndex());
    }

    @Override
    public void init(LogEntry[] recoveryLogEntries) throws IOException {
        super.init(recoveryLogEntries);
        // Taken again after super.init has handled the recovery entries, so new indices follow
        // whatever lastAppliedIndex is at that point.
        this.indexFactory = lastAppliedIndex();
    }

    protected RaftLog raftLogFactory() {
        return new RaftLog(HISTORY_SIZE, 0);
    }

    @Override
    protected boolean sendPDU(NodeProtocolDataUnit pdu, short target) throws IOException {
        // Modifies the PDU itself, so broadcastPDU sends one object readdressed for each target in
        // turn.
        pdu.setGroupID(groupID);
        pdu.setTargetID(target);
        try {
            connection.sendRequest(pdu);
        } catch (IOException e) {
            // A send failure is reported as false rather than thrown; broadcastPDU ignores the
            // result, so one unreachable peer does not stop the sends to the others.
            return false;
        }
        return true;
    }

    @Override
    public void broadcastPDU(NodeProtocolDataUnit pdu) throws IOException {
        for (Short peerID : peerIDs) {
            // Skips this node's own ID; the Short is unboxed for the comparison.
            if (peerID == nodeID) {
                continue;
            }
            sendPDU(pdu, peerID);
        }
    }

    @Override
    public short[] findRaftPeers(){
        return peerIDs;
    }

    @Override
    protected synchronized boolean appendOrReplaceEntry(LogEntry sourceEntry) {
        // Overwrites whatever occupies the slot for the entry's index; put throws if the index
        // lies outside the log window.
        entryHistory.put(sourceEntry);
        return true;
    }

    @Override
    public void submitClientRequest(ClientRequest clientRequest) throws IOException {
        handleClientRequest(clientRequest);
    }

    @Override
    protected void sendClientResponse(ClientResponse clientResponse) throws IOException {
        if (clientResponse instanceof NodeClientResponse) {
            connection.sendRequest((NodeClientResponse) clientResponse);
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    protected synchronized LogEntry[] getLogEntries(long startIndex, long lastIndex) {
        return entryHistory.getEntries(startIndex, lastIndex);
    }

    protected synchronized LogEntry getLogEntry(long index) {
        return getLogEntry(index, -1);
    }

    @Override
    protected synchronized LogEntry getLogEntry(long index, long previousTerm) {
        // previousTerm is not consulted: the lookup is by index only and yields null outside the
        // log window.
        return entryHistory.get(index);
    }

    @Override
    protected synchronized LogEntry getPreviousLogEntry(long index) {
        LogEntry entry = null;
        long horizonIndex = horizonIndex();
        // Scans backwards from index - 1 past empty slots and stops below the horizon; e.g. index
        // 10 with horizon 7 checks 9, 8 and 7 and returns null if all are empty.
        while (entry == null && --index >= horizonIndex) {
            entry = entryHistory.get(index);
        }
        return entry;
    }

    private synchronized String logInfo() {
        StringBuilder templog = new StringBuilder();
        templog.append(
                "num entries: " + entryHistory.size());
        return templog.toString();
    }

    protected synchronized boolean canProcessAppendEntriesCommand(AppendEntriesCommand command)
            throws IOException {
        boolean canProcess = canProcessAppendEntriesCommand(
                command.currentTerm(),
                command.leaderID(),
                command.previousIndex(),
                command.previousTerm(),
                command.horizonIndex());
        if (!canProcess) {
            Log.log("Cannot process AppendEntries command " + command + " with horizon-index, commit-index, lastAppliedIndex = "
                            + horizonIndex() + ", " +
                            commitIndex() + ", " +
                            lastAppliedIndex(),
                    Log.Level.DEBUG);
        }
        return canProcess;
    }

    @Override
    protected synchronized LogEntry getNextLogEntry(long index) {
        LogEntry entry = null;
        long lastAppliedIndex = lastAppliedIndex();
        // Scans forward from index + 1 up to lastAppliedIndex, returning the first stored entry or
        // null.
        while (entry == null && ++index <= lastAppliedIndex) {
            entry = entryHistory.get(index);
        }
        return entry;
    }

    @Override
    protected synchronized void ascendToLeader() {
        super.ascendToLeader();
        this.indexFactory = lastAppliedIndex();
    }

    @Override
    protected LeadershipActor createLeadershipActor() {
        return new LeadershipActor();
    }

    @Override
    protected LogEntry createLogEntry(ClientRequest request) throws IOException {
        long index = 0;
        synchronized (this) {
            // Incremented under the lock so concurrent requests get distinct, increasing indices;
            // e.g. after a reset to 41 the next two entries get 42 and 43.
            index = ++indexFactory;
        }
        return new MemoryLogEntry(
                index,
                currentTerm(),
                request.data(),
                request.offset(),
                request.length(),
                request.clientID(),
                request.requestID());
    }

    /**
     * Does nothing here beyond logging in verbose mode.
     */
    protected void processLogEntry(LogEntry entry) throws IOException {
        if (Log.isVerbose()) {
            Log.log("peer " + this + " processed log entry " + entry);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id: " + peerID());
        builder.append(", state:\t" + RaftPeer.State.valueOf(getState()) );
        builder.append(", leader ID: " + leaderID());
        builder.append(", currentTerm: " + currentTerm());
        builder.append(", lastIndex: " + lastAppliedIndex());
        builder.append(", horizonIndex: " + getHorizonIndex());
        return builder.toString();
    }

    @Override
    public synchronized void updateHorizonIndex(long horizonIndex) {
        super.updateHorizonIndex(horizonIndex);
        // After the base class records the horizon, the log clears every slot up to it and moves
        // lowestIndex to horizonIndex + 1.
        entryHistory.truncate(horizonIndex);
    }

    @Override
    public ClientResponse createClientResponse(ClientID clientID, int requestID,
                                               ClientResponse.Status status, long index) {
        // Carries this node as sender and the current leader ID, which RaftNodeClient uses on
        // FAILURE_FOLLOWER to pick the next target.
        return new NodeClientResponse(nodeID, clientID, groupID(),
                requestID, leaderID(), status, index);
    }

    public short groupID() {
        return groupID;
    }
}
