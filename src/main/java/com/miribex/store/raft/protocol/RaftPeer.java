package com.miribex.store.raft.protocol;

import com.miribex.store.raft.pdu.AppendEntriesAck;
import com.miribex.store.raft.pdu.AppendEntriesCommand;
import com.miribex.store.raft.pdu.AppendMultipleEntriesCommand;
import com.miribex.store.raft.pdu.NodeClientRequest;
import com.miribex.store.raft.pdu.NodeClientResponse;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.RequestVoteAck;
import com.miribex.store.raft.pdu.RequestVoteCommand;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

public abstract class RaftPeer {

    /**
     * The first int of every serialized log. deserializeLog rejects a stream that does not start
     * with it, so changing the value makes earlier logs unreadable.
     */
    private static final int MAGIC_NUMBER = 51914;

    /*
     * Thread to watch leader ping time-out
     */
    class TimeoutWatcher implements Runnable {
        /*
         * Set when the peer times out, cleared by the
         * leadership actor's follower tick.
         */
        private volatile boolean notifiedLeader;

        /**
         * Runs in every state, the leader included. After each timeout with no recorded activity,
         * the peer becomes a candidate and wakes the leadership actor. Activity during a wait buys
         * only one more period, since the flag is cleared here.
         */
        @Override
        public void run() {
            while(!isFinished){
                try {
                    synchronized (this){
                        this.wait(timeout());
                    }
                    // The peer's lock is released before the actor's monitor is taken, so this
                    // thread never holds both at once.
                    synchronized (RaftPeer.this) {
                        if (isActive) {
                            /*
                             * received message since last timeout,
                             * keep the current state.
                             */
                            isActive = false;
                            continue;
                        }
                        setState(State.CANDIDATE);
                    }

                    // Both followerTickAction and the actor's heart-beat wait in run() wait on the
                    // actor object, so this notifyAll wakes either of them.
                    synchronized (leadershipActor) {
                        notifiedLeader = true;
                        leadershipActor.notifyAll();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Leadership actor thread which calls elections if it starts as
     * a candidate or times out receiving append entries, and sends
     * ping of type AppendEntriesCommand while it is the leader.
     *
     * This can be overridden by sub-types.
     */
    public class LeadershipActor implements Runnable {
        /*
         * Pending client-request status per client.
         */
        private final Map<ClientID, PendingRequestStatus> pendingRequests;
        /*
         * Match indices, or last-applied index on peers.
         */
        protected long[] matchIndices;

        public LeadershipActor() {
            pendingRequests = new HashMap<>();
        }

        /**
         * Majority is a strict count over peerCount; for example, 5 peers need 3. A majority of
         * failures also returns true, so the caller learns the request is decided either way. A
         * different request ID or index returns false.
         */
        private synchronized boolean hasMajorityConsensus(ClientID clientID, int requestID, long index){
            PendingRequestStatus status = pendingRequests.get(clientID);
            if (status.requestID != requestID) {
                return false;
            }

            if (status.index != index) {
                return false;
            }

            if (status.nSucceeded > peerCount/2) {
                return true;
            }

            if (status.nFailed > peerCount/2) {
                return true;
            }

            return false;
        }

        private synchronized void removePendingIndex(ClientID clientID){
            pendingRequests.get(clientID).reset();
        }

        private synchronized boolean hasPendingRequest(ClientID clientID){
            PendingRequestStatus request = pendingRequests.get(clientID);
            if (request == null) {
                return false;
            }

            if (request.isPending()){
                return true;
            }else {
                return false;
            }
        }

        /**
         * Counts an ack only for the request currently pending for the client. A reset status or
         * an older request ID is ignored, and a newer one than the pending one throws.
         */
        private synchronized void updatePendingRequest(ClientID clientID, int requestID, long index, boolean status)
        {
            PendingRequestStatus pendingStatus = pendingRequests.get(clientID);
            if (pendingStatus == null) {
                throw new IllegalStateException("no pending request for clientID " + clientID +
                        " to update");
            }

            if (pendingStatus.requestID < 0) {
                /*
                 * not pending, from futile request or re-request.
                 */
                return;
            }

            if (requestID < pendingStatus.requestID) {
                /*
                 * expected case from re/futile request.
                 */
                return;
            }

            if (pendingStatus.requestID < requestID) {
                /*
                 * not expected for pending.
                 */
                throw new IllegalStateException("cannot update request" + requestID + " for client " + clientID +
                        ", request  " + pendingStatus.requestID + " is still pending.");
            }

            if (status) {
                pendingStatus.nSucceeded ++;
            } else {
                pendingStatus.nFailed ++;
            }
        }

        /**
         * The status object is reused for each client; reset clears the counts left by the
         * previous request before the new ID and index are set.
         */
        private synchronized void addPendingRequest(ClientID clientID, int requestID, long index){
            if (!pendingRequests.containsKey(clientID)) {
                pendingRequests.put(clientID, new PendingRequestStatus());
            }

            PendingRequestStatus status = pendingRequests.get(clientID);
            status.reset();
            status.requestID = requestID;
            status.index = index;
        }

        /*
         * May be overridden by sub-types.
         */
        protected void leaderTickAction() throws Exception {
            // The tick carries no entry and a toPeer of -1. A follower that accepts it acks with
            // index 0 and success, and handleAppendEntriesAck sends it the entries above its match
            // index.
            synchronized (RaftPeer.this){
                if (Log.isVerbose()) {
                    Log.log("leader sending tick with horizon-index, commit-index, last-applied-index  " +
                            horizonIndex() + ", " + commitIndex() + ", " + lastAppliedIndex(), Log.Level.DEBUG);
                }
                /*
                 * "empty" message, sending current-term, last applied index/term,
                 * leaderCommitIndex.
                 * For follower to keep up-to-date of above info, and avoid
                 * starting a new election.
                 */
                AppendEntriesCommand tick = new AppendEntriesCommand(peerID,
                        currentTerm(),
                        lastAppliedIndexTerm(),
                        lastAppliedIndex(),
                        null,
                        commitIndex(),
                        horizonIndex(),
                        (short) -1);

                broadcastPDU(tick);
            }
        }

        @Override
        public void run() {
            // Each pass waits up to one heart-beat, or less if the watcher notifies. A candidate
            // therefore re-broadcasts its vote request every heart-beat until its state changes.
            while(!isFinished) {
                try {
                    synchronized (this){
                        try {
                            this.wait(heartBeat());
                        }catch (InterruptedException ie){}
                    }
                    if (Log.isVerbose()) {
                        Log.log(RaftPeer.this + " deciding leadership action.");
                    }
                    switch (getState()) {
                        case LEADER:
                            leaderTickAction();
                            break;
                        case CANDIDATE:
                            RaftPeer.this.callElection();
                            break;
                        case FOLLOWER:
                            followerTickAction();
                            break;
                        default:
                            break;
                    }
                }catch (Throwable t){
                    t.printStackTrace();
                }
            }
        }

        /**
         * Blocks the actor while it is a follower and returns only once the watcher has flagged a
         * timeout. The bounded one-second wait re-checks the flag, so a notify sent before this
         * wait began is not lost.
         */
        protected synchronized void followerTickAction() throws Exception{
            while (!watcher.notifiedLeader){
                this.wait(1_000L);
            }

            watcher.notifiedLeader = false;
        }
    }

    public enum State {
        FOLLOWER("follower"),
        CANDIDATE("candidate"),
        LEADER("leader");

        final String val;

        State(String val){
            this.val = val;
        }

        /**
         * A static overload taking a State, distinct from the inherited valueOf(String); it
         * returns the lower-case label.
         */
        public static String valueOf(State state){
            return state.val;
        }
    }

    /**
     * Stored for each voter: +1 for granted, -1 for denied, 0 for not yet answered.
     * handleRequestVoteAck counts the grants.
     */
    private static final int VOTE_GRANTED_BIN = 1;

    private static final int VOTE_DENIED_BIN = -1;

    /**
     * The fixed seed makes election timeouts repeat between runs unless setSeed is called. The
     * instance is shared, so peers built one after another draw different values.
     */
    private static final Random random = new Random(666);

    class PendingRequestStatus {
        int requestID;
        /*
         * index in log.
         */
        long index;
        /*
         * # succeeded.
         */
        int nSucceeded;
        /*
         * # failed.
         */
        int nFailed;

        /**
         * A request ID of -1 marks that nothing is pending, for isPending and
         * updatePendingRequest.
         */
        void reset(){
            requestID = -1;
            index = -1;
            nFailed = nSucceeded = 0;
        }

        boolean isPending() {
            return requestID >=0;
        }

        @Override
        public String toString(){
            return "requestID, index, nSuccess, nFail "+requestID+", "+index+", "+nSucceeded+", "+nFailed;
        }
    }

    class RequestStatus {
        int requestID;
        long index;
        boolean committed;
        long time;

        RequestStatus(int requestID, long index, boolean committed, long time){
            this.requestID = requestID;
            this.index = index;
            this.committed = committed;
            this.time = time;
        }

        void set(int requestID, long index, boolean committed, long time){
            this.requestID = requestID;
            this.index = index;
            this.committed = committed;
            this.time = time;
        }
    }

    /*
     * Check for leader ping, times out starts election.
     */
    private TimeoutWatcher watcher;

    /*
     * Latest request status per client.
     */
    private Map<ClientID, RequestStatus> lastRequests = new HashMap<>();

    /*
     * unique ID of this peer.
     */
    protected final short peerID;

    /*
     * Election timeout and leader heart-beat interval, in millis.
     */
    protected final int timeout;
    protected final int heartBeat;

    /*
     * State of this peer.
     */
    private volatile State state;

    /*
     * set on activity since the last timeout,
     * cleared by the timeout watcher.
     */
    private boolean isActive;

    /*
     * Leadership actor, upon startup, each peer is follower;
     * starts and act as a candidate if Leader times out.
     */
    protected final LeadershipActor leadershipActor;

    /*
     * leader for this term or so its believed before
     * peer becomes leader, and self peerID if it becomes
     * the leader.
     * -1 upon startup and during election.
     */
    private short leaderID;

    /*
     * Last voted candidate.
     * -1 when no vote cast.
     */
    private int lastVotedFor;

    /*
     * Keeps last successful high-water mark in log.
     * Initialized to 0.
     */
    private long commitIndex;

    /*
     * log entry-indices already committed, but still
     * needed for reply to clients or updating follower log
     * entries.
     * Those indices <= horizonIndex can be safely pruned from
     * volatile storage.
     */
    private long horizonIndex;

    /*
     * last log entry index applied to in-memory log.
     */
    private long lastAppliedIndex;

    /*
     * term of last applied entry.
     */
    private long lastAppliedIndexTerm;

    /*
     * current election term.
     */
    private long currentTerm;

    /*
     * Keeps record of peer votes for an election,
     * set to yea/nay. Call for a new
     * term if a record is missing.
     */
    private Map<Short, Integer> peerVoteResults;

    /*
     * last voting term, for which this peer
     * could broadcast.
     */
    private long votingTerm;

    /*
     * # of raft peers, set before elections.
     */
    private int peerCount;

    /*
     * set upon startup, initialized to start as follower.
     */
    private volatile boolean isStarted;

    /*
     * set to stop the worker threads.
     */
    protected volatile boolean isFinished;

    /*
     * Create a peer with an election timeout randomized
     * between two and three heart-beat intervals.
     */
    public RaftPeer(short peerID, int heartBeat) throws IOException {
        // For example, a heart-beat of 100 gives a timeout from 200 to 299 ms. heartBeat must be
        // positive, because nextInt rejects zero or less.
        this(peerID, heartBeat, 2*heartBeat + random.nextInt(heartBeat));

    }

    public RaftPeer(short peerID, int heartBeat, int timeout) throws IOException {
        this.peerID = peerID;

        /*
         * default.
         */
        lastVotedFor = leaderID = -1;

        state = State.FOLLOWER;

        this.heartBeat = heartBeat;

        this.timeout = timeout;

        leadershipActor = createLeadershipActor();

        // peerCount is still 0 here; it only sizes the map's initial capacity.
        peerVoteResults = new HashMap<>(peerCount);
        watcher = new TimeoutWatcher();
    }

    /*
     * Null entries are skipped.
     */
    public synchronized void init(LogEntry[] entries) throws IOException {
        // A null array leaves every index at its zero default.
        if (entries == null) {
            return;
        }

        long commitIndex = 0;
        long lastApplied = 0;
        long lastAppliedTerm = 0;
        long horizonIndex = -1;
        long currentTerm = 0;

        LogEntry[] copy = new LogEntry[entries.length];
        System.arraycopy(entries, 0, copy, 0, entries.length);
        for (int i = 0; i < copy.length; i++) {
            LogEntry next = copy[i];
            if (next == null) {
                continue;
            }

            // Commit and last-applied both become the highest index seen, and the term becomes the
            // highest term, so the entries may arrive in any order.
            commitIndex = Math.max(commitIndex, next.index());
            currentTerm = Math.max(currentTerm, next.term());
            lastApplied = Math.max(lastApplied, next.index());
            lastAppliedTerm = Math.max(lastAppliedTerm, next.term());

            // The horizon ends one below the lowest index; -1 means no entry yet. For example,
            // indices 5, 6 and 7 give a horizon of 4 and a commit index of 7.
            if (horizonIndex >= 0) {
                horizonIndex = Math.min(horizonIndex, next.index()-1);
            } else {
                horizonIndex = next.index() -1;
            }

            appendOrReplaceEntry(next);
        }
        // With no entry the horizon stays 0.
        horizonIndex = Math.max(horizonIndex, 0);
        // The fields are set before updateHorizonIndex, whose checks compare against them; passing
        // the same horizon keeps those checks from failing.
        this.commitIndex = commitIndex;
        this.horizonIndex = horizonIndex;
        this.currentTerm = currentTerm;

        this.lastAppliedIndex = lastApplied;
        this.lastAppliedIndexTerm = lastAppliedTerm;


        StringBuilder sb = new StringBuilder();
        sb.append("Init with " + copy.length + " entries\n");
        sb.append("horizon / commitIndex "+horizonIndex+"/"+commitIndex+"\n");
        sb.append("currentTerm "+currentTerm +"\n");
        sb.append("lastApplied index/term " + lastAppliedIndex + "/"+lastAppliedIndexTerm+"\n");
        updateHorizonIndex(horizonIndex);

        Log.log(sb.toString(), Log.Level.DEBUG);
    }

    protected LeadershipActor createLeadershipActor() {
        return new LeadershipActor();
    }

    public void start() throws IOException {
        if (isStarted) {
            throw new IOException("Cannot start: already started.");
        }

        isStarted = true;

        // Both loops run until setFinished is called, and start may succeed only once.
        new Thread(watcher, peerID+" timeout-watcher").start();
        new Thread(leadershipActor, peerID +" leadership").start();
    }

    private synchronized void updateLastRequest(ClientID id, int requestID, long index, boolean committed, long time) {
        RequestStatus status = lastRequests.get(id);
        if (status == null) {
            lastRequests.put(id, new RequestStatus(requestID, index, committed, time));
            return;
        }

        status.set(requestID, index, committed, time);
    }

    /**
     * Only peers seeded by resetVotes may vote; any other ID throws.
     */
    private synchronized void addVote(short peerID, boolean vote){
        if (!peerVoteResults.containsKey(peerID)) {
            throw new IllegalStateException("peer " + peerID + " cannot vote in election.");
        }
        int voteCode = 0;
        if (vote) {
            voteCode |= VOTE_GRANTED_BIN;
        } else {
            voteCode |= VOTE_DENIED_BIN;
        }

        peerVoteResults.put(peerID, voteCode);
    }

    /*
     * Whether the next election needs a new term.
     */
    private synchronized boolean shouldIncrementTerm(){
        // A new term is needed unless this term's election is still open. That means the votes
        // were reset for this term, every peer has a slot, and at least one has not answered. Once
        // all have answered without a win, the next call moves to a new term.
        if (votingTerm != currentTerm) {
            /*
             * between elections.
             */
            return true;
        }

        short[] raftPeerIDs = findRaftPeers();

        if (peerVoteResults.size() < raftPeerIDs.length) {
            return true;
        }

        for (int i = 0; i < raftPeerIDs.length; i++) {
            if (peerVoteResults.get(raftPeerIDs[i]) == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Seeds a 0 slot for every peer, this one included, which is what lets addVote accept their
     * votes. It also records the term the tally belongs to.
     */
    private synchronized void resetVotes(){
        votingTerm = currentTerm();
        peerVoteResults.clear();
        short[] raftPeerIDs = findRaftPeers();
        for (int i = 0; i < raftPeerIDs.length; i++) {
            peerVoteResults.put(raftPeerIDs[i], 0);
        }
    }

    public synchronized State getState(){
        return state;
    }

    public int timeout(){
        return timeout;
    }

    public int heartBeat(){
        return heartBeat;
    }

    public synchronized short leaderID(){
        return leaderID;
    }

    public short peerID(){
        return peerID;
    }

    public synchronized long currentTerm(){
        return currentTerm;
    }

    public synchronized long commitIndex(){
        return commitIndex;
    }

    /*
     * Ping/Ack carries this log entry index.
     */
    public synchronized long lastAppliedIndex(){
        return lastAppliedIndex;
    }

    public synchronized long lastAppliedIndexTerm(){
        return lastAppliedIndexTerm;
    }

    /*
     * lowest index to be kept
     */
    public synchronized long horizonIndex(){
        return horizonIndex;
    }

    /*
     * Log index is monotonically increasing.
     */
    private synchronized void updateLastAppliedIndex(long index, long term){
        // Index and term each only move forward; an older value is ignored.
        if (index > lastAppliedIndex()) {
            lastAppliedIndex = index;
        }

        if (term > lastAppliedIndexTerm()) {
            lastAppliedIndexTerm = term;
        }
    }

    /*
     * Returns whether an append-entries command from the sender
     * can be applied to the local log.
     */
    protected synchronized boolean canProcessAppendEntriesCommand(long term, short senderID,
                                             long previousIndex, long previousIndexTerm,
                                             long horizonIndex) throws IOException {
        // A higher term always turns this peer into a follower of the sender before the log checks
        // below run.
        if (currentTerm() < term) {
            descendToFollower(term, senderID);
            /*
             * Set follower to proceed to check previous index.
             */
        } else {

            switch (getState()){
                case LEADER:
                    // A second leader in the same term is treated as a broken invariant and
                    // throws.
                    if (term < currentTerm()) {
                        /*
                         * Sender is expiring current term.
                         */
                        return false;
                    }else {
                        throw new IllegalStateException("peer " + peerID + " (leader for term " +
                                currentTerm() + ") received append-entries command with term " + term);
                    }
                case CANDIDATE:
                    /*
                     * Turn into follower, then check validity.
                     */
                    descendToFollower(term, senderID);
                    break;
                case FOLLOWER:
                    // A follower with no known leader adopts the sender for this term; a different
                    // leader for the same term throws.
                    if (term == currentTerm()) {
                        if (leaderID() == senderID) {
                            break;
                        }

                        if (leaderID() < 0) {
                            // descend also updates and sets leaderID.
                            descendToFollower(term, senderID);
                            break;
                        }else {
                            /*
                             * Another leader for the same term.
                             */
                            throw new IllegalStateException(getState() + " peer " + peerID + " is following "+ leaderID() +
                                    " in term " + currentTerm() + " but asked to process command from "+ senderID +" for term " + term);
                        }
                    } else if (term < currentTerm) {
                        return false;
                    } else {
                        descendToFollower(term, senderID);
                    }
                    break;
                default:
                    break;
            }
        }

        /*
         * Check if entry already in log.
         */
        if (getLogEntry(previousIndex, previousIndexTerm) != null) {
            return true;
        }

        /*
         * Otherwise the previous index must immediately follow
         * the leader's horizon.
         */
        if (previousIndex != 0 && horizonIndex +1 != previousIndex) {
            return false;
        }

        /*
         * Reject if this peer has applied past the leader's horizon.
         */
        if (lastAppliedIndex() > horizonIndex) {
            return false;
        }

        // For example, with a leader horizon of 10, a previous index of 11 and no matching local
        // entry, the command is accepted only if this peer has applied no further than 10.
        return true;
    }

    /*
     * May override to persist.
     */
    protected synchronized void updateCommitIndex(long leaderCommitIndex) throws IOException {
        // Overwrites unconditionally, so the commit index follows whatever value the leader sends,
        // lower ones included.
        commitIndex = leaderCommitIndex;
    }

    private long lastEntryIndex = 0;
    private long lastHorizonIndex = 0;

    protected synchronized void handleAppendEntries(AppendEntriesCommand pdu) throws IOException {
        /*
         * Receiving ping from leader, should proceed at least to ack, and may
         * set leader.
         */
        boolean canAppend = canProcessAppendEntriesCommand(pdu.currentTerm(),
                pdu.leaderID(),
                pdu.previousIndex(),
                pdu.previousTerm(),
                pdu.horizonIndex());

        LogEntry logEntry = pdu.entry();

        // Order matters here. The commit index is updated before the horizon because
        // updateHorizonIndex throws when the horizon exceeds the commit index. It also throws if
        // the leader's horizon is below the local one. Both updates run even when the entry is
        // rejected, but not for a command of an earlier term, from a deposed leader.
        if (pdu.currentTerm() == currentTerm()) {
            updateCommitIndex(pdu.leaderCommitIndex());

            updateHorizonIndex(pdu.horizonIndex());
        }

        if (!canAppend || logEntry == null) {
            /*
             * nothing to add.
             */
        } else {
            boolean success = false;
            try {
                success = appendOrReplaceEntry(logEntry);
            }catch (IOException ioe){
                ioe.printStackTrace();
            } finally {
                if (success) {

                    // The last-applied term is the entry's own, which may be older than the
                    // command's.
                    updateLastAppliedIndex(logEntry.index(), logEntry.term());
                }
            }
            // A write that failed is acked as a failure, so the leader does not count it.
            canAppend = success;

            /*
             * Record request status.
             */
            long time = Utils.toLong(logEntry.data(), logEntry.offset()+48);
            // The long at offset+48 of the entry data is recorded as the request time. It is
            // recorded even when the append failed.
            updateLastRequest(logEntry.clientID(), logEntry.requestID(), logEntry.index(), success, time);
        }

        // Stays zero for a tick, which tells the leader that no entry is acked.
        long lastIndex = 0;
        if (logEntry != null) {
            lastIndex = logEntry.index();
        }

        NodeProtocolDataUnit ack = new AppendEntriesAck(pdu.senderID(), peerID(), currentTerm(),
                canAppend, lastIndex, lastAppliedIndex(), lastAppliedIndexTerm());

        if (!canAppend) {
            Log.log("sending append-ack status  " + canAppend + " for command " + pdu + " ::: " + "receiver " + getState() +
                    " last applied index " + lastAppliedIndex() +" and term " + currentTerm(), Log.Level.DEBUG);
        }

        sendPDU(ack, pdu.senderID());
    }

    protected synchronized void handleMultipleAppendEntries(AppendMultipleEntriesCommand pdu) throws IOException {

        Log.log("handling multi-append "+pdu+":::, lastApplied index " + lastAppliedIndex(), Log.Level.DEBUG);

        /*
         * Receiving ping from leader, should proceed at least to ack, and may
         * set leader.
         */
        boolean canAppend = canProcessAppendEntriesCommand(pdu.currentTerm(),
                pdu.leaderID(),
                pdu.previousIndex(),
                pdu.previousTerm(),
                pdu.horizonIndex());

        LogEntry[] logEntries = pdu.entries();

        // As in handleAppendEntries, a command of an earlier term moves neither index.
        if (pdu.currentTerm() == currentTerm()) {
            updateCommitIndex(pdu.leaderCommitIndex());

            updateHorizonIndex(pdu.horizonIndex());
        }

        if (canAppend) {
            for (int i = 0; i < logEntries.length; i++) {
                LogEntry next = logEntries[i];
                boolean success = false;
                try {
                    success = appendOrReplaceEntry(next);
                }catch (IOException ioe){
                    ioe.printStackTrace();
                } finally {
                    if (success) {

                        updateLastAppliedIndex(next.index(), next.term());
                    }
                }

                /*
                 * Record request status.
                 */
                long time = Utils.toLong(next.data(), next.offset()+48);
                updateLastRequest(next.clientID(), next.requestID(), next.index(), success, time);

                // A failed write ends the append and is acked as a failure, so the leader resends
                // from this peer's last applied index.
                if (!success) {
                    canAppend = false;
                    break;
                }
            }
        }

        // Both index fields carry the local last-applied index, so the leader sees where this
        // peer's log now ends.
        NodeProtocolDataUnit ack = new AppendEntriesAck(pdu.senderID(), peerID(), currentTerm(),
                canAppend, lastAppliedIndex(), lastAppliedIndex(), lastAppliedIndexTerm());

        Log.log("sending append-ack for last index in multi:: status  " + canAppend +
                " last applied index " + lastAppliedIndex(), Log.Level.DEBUG);

        sendPDU(ack, pdu.senderID());
    }

    private void handleAppendEntriesAck(AppendEntriesAck pdu) throws IOException {
        if (Log.isVerbose()) {
            Log.log(this + " received ping ACK " + pdu);
        }

        // Here peerID is the sender and shadows the field; peerID() is this peer.
        short peerID = pdu.senderID();

        /*
         * response to send to client.
         */
        ClientResponse clientResponse = null;

        boolean status = pdu.status();

        long index = pdu.index();

        synchronized (this){

            if (getState() != State.LEADER) {
                return;
            }

            if (!hasMatchIndex(peerID)) {
                return;
            }

            if (!status) {

                // The resend starts at the later of one past the horizon and the follower's
                // reported previous index, since entries at or below the horizon may be gone.
                long stepIndex = Math.max(horizonIndex()+1, pdu.previousIndex());
                if (stepIndex > lastAppliedIndex()) {
                    throw new IllegalStateException("peer "+toString()+" handling append-entries-ack "+pdu+" startIndex "+stepIndex);
                }

                NodeProtocolDataUnit response = null;

                if (stepIndex == lastAppliedIndex()) {
                    LogEntry entry = getLogEntry(stepIndex, -1);
                    response = new AppendEntriesCommand(peerID(), currentTerm(),
                            pdu.previousTerm(), pdu.previousIndex(), entry,
                            commitIndex(), horizonIndex(), peerID);

                }else {
                    LogEntry[] entries = getLogEntries(stepIndex, lastAppliedIndex());
                    response = new AppendMultipleEntriesCommand(peerID(), peerID, currentTerm(),
                            pdu.currentTerm(), pdu.index(), commitIndex(),
                            horizonIndex(), entries);
                }

                if (sendPDU(response, peerID)){
                    // The match index is raised as soon as the send succeeds, before the follower
                    // acks.
                    leadershipActor.matchIndices[peerID] = lastAppliedIndex();
                }
                return;
            }else {
                // Only entries above the horizon are still tracked for client responses; a tick's
                // ack (index 0) and a follower's last index past this log's end track none.
                if (index > horizonIndex() && index <= lastAppliedIndex()) {
                    ClientID id = getLogEntry(index, pdu.currentTerm()).clientID();
                    int requestID = getLogEntry(index, pdu.currentTerm()).requestID();
                    leadershipActor.updatePendingRequest(id, requestID, index, status);
                    if (leadershipActor.hasMajorityConsensus(id, requestID, index)) {
                        leadershipActor.removePendingIndex(id);
                        ClientResponse.Status cStatus;
                        if (status) {
                            // The commit index advances only when a majority succeeded, and a
                            // re-sent request is answered SUCCESS from now on.
                            commitIndex = index;
                            updateLastRequest(id, requestID, index, true, lastRequests.get(id).time);
                            cStatus = ClientResponse.Status.SUCCESS;
                        } else {
                            cStatus = ClientResponse.Status.FAILURE;
                        }
                        clientResponse = createClientResponse(id, requestID, cStatus,
                                lastRequests.get(id).time);
                    }
                }

                /*
                 * Check for followers to sync, also a follower that holds an entry, of any term, at
                 * the index a tick names.
                 */
                long matchIndex = Math.max(horizonIndex(), leadershipActor.matchIndices[peerID]);
                if (matchIndex < lastAppliedIndex()) {
                    // Catch-up begins just after the match index and the horizon, since entries at
                    // or below the horizon may be gone. The previous index is the follower's last
                    // applied index, from its ack, which it holds.
                    LogEntry[] entries = getLogEntries(matchIndex+1, lastAppliedIndex());
                    NodeProtocolDataUnit append = new AppendMultipleEntriesCommand(peerID(), peerID, currentTerm(),
                            pdu.currentTerm(), pdu.previousIndex(), commitIndex(),
                            horizonIndex(), entries);

                    if (sendPDU(append, peerID)) {
                        leadershipActor.matchIndices[peerID] = lastAppliedIndex();
                    }
                }
            }
        }

        // The client response is sent after the peer's lock is released.
        if (clientResponse != null){
            sendClientResponse(clientResponse);

            if (Log.isVerbose()) {
                Log.log("Sending client response "+clientResponse+" that has consensus " + clientResponse.status()+
                        " and time-stamp " + (clientResponse instanceof NodeClientResponse ?
                        ((NodeClientResponse)clientResponse).time() : "-"), Log.Level.DEBUG);
            }
        }
    }

    protected abstract boolean sendPDU(NodeProtocolDataUnit pdu, short toPeerID) throws IOException;

    public abstract short[] findRaftPeers();

    protected abstract boolean appendOrReplaceEntry(LogEntry entry) throws IOException;

    protected abstract LogEntry createLogEntry(ClientRequest clientRequest) throws IOException;


    /*
     * Called by client.
     */
    public abstract void submitClientRequest(ClientRequest clientRequest) throws IOException;

    /*
     *  To convert into PDU and send to client, called by leader.
     */
    protected abstract void sendClientResponse(ClientResponse clientResponse) throws IOException;

    /*
     *
     * @param index, non-negative
     * @return LogEntry @index if exists else null;
     */
    protected abstract LogEntry getLogEntry(long index, long term) throws IOException;

    protected abstract LogEntry getPreviousLogEntry(long index) throws IOException;

    protected abstract LogEntry getNextLogEntry(long index) throws IOException;

    /*
     * returns entries from startIndex to endIndex, both sides
     * inclusive, in ascending order.
     */
    protected abstract LogEntry[] getLogEntries(long startIndex, long endIndex);

    /**
     * The horizon may never exceed the commit index or move backwards; either case throws
     * IllegalStateException.
     */
    public synchronized void updateHorizonIndex(long horizonIndex){
        if (horizonIndex > commitIndex()){
            throw new IllegalStateException("horizon-index must be less than commit-index " + commitIndex() +
                    ", attempted to set to " + horizonIndex);
        }
        if (horizonIndex < horizonIndex()) {
            throw new IllegalStateException("horizon-index " + horizonIndex() + " an only increase: " + horizonIndex + " given.");
        }
        this.horizonIndex = horizonIndex;
    }

    /**
     * Skips this peer, and ignores the result sendPDU returns.
     */
    public void broadcastPDU(NodeProtocolDataUnit pdu) throws IOException {
        short[] raftPeers = findRaftPeers();
        for (int i = 0; i < raftPeers.length; i++) {
            if (peerID != raftPeers[i]) {
                sendPDU(pdu, raftPeers[i]);
            }
        }
    }

    public void processIncomingPDU(NodeProtocolDataUnit pdu) throws IOException {

        /*
         * Leaders and candidates stay active on any message.
         */
        if (getState() != State.FOLLOWER) {
            // For followers, only append commands count as activity, so vote traffic and acks do
            // not hold off their election timer.
            setActive();
        }

        if (pdu instanceof AppendEntriesAck) {
            handleAppendEntriesAck((AppendEntriesAck) pdu);
        } else if (pdu instanceof AppendEntriesCommand) {
            setActive();
            handleAppendEntries((AppendEntriesCommand) pdu);
        } else if (pdu instanceof RequestVoteCommand) {
            handleRequestVote((RequestVoteCommand) pdu);
        } else if (pdu instanceof RequestVoteAck) {
            handleRequestVoteAck((RequestVoteAck) pdu);
        } else if (pdu instanceof NodeClientRequest) {
            handleClientRequest((NodeClientRequest) pdu);
        } else if (pdu instanceof AppendMultipleEntriesCommand) {
            setActive();
            handleMultipleAppendEntries((AppendMultipleEntriesCommand) pdu);
        } else {
            throw new IllegalStateException("Unimplemented pdu " + pdu + " type " + pdu.type() + " toPeer " + pdu.toPeer());
        }
    }

    private void sendRequestVoteAck(boolean yea, long voteTerm, short candidatePeerID) throws IOException{

        NodeProtocolDataUnit ack = new RequestVoteAck(yea,
                currentTerm(),
                voteTerm,
                candidatePeerID,
                peerID(),
                lastAppliedIndex(),
                leaderID());

        sendPDU(ack, candidatePeerID);
    }

    private synchronized void handleRequestVoteAck(RequestVoteAck pdu) {
        Log.log("peer " + this + " receiving  vote ack " + pdu, Log.Level.DEBUG);

        if (getState() != State.CANDIDATE) {
            /*
             * Not a candidate.
             */
            return;
        }

        // A higher term that comes with a known leader ends the candidacy.
        if (pdu.currentTerm() > currentTerm() && pdu.hasLeader()) {

            // descend also updates and sets leaderID.
            Log.log("peer " + this + " received request-vote-ack " + pdu + " , descending to follower of " + pdu.leaderID(), Log.Level.DEBUG);
            descendToFollower(pdu.currentTerm(), pdu.leaderID());
            return;
        }

        // Acks from an earlier election are dropped.
        if (pdu.voteTerm() != currentTerm()) {
            return;
        }

        addVote(pdu.senderID(), pdu.voteGranted());
        int nVotes = 0;

        for (Short peerID : peerVoteResults.keySet()) {
            if (peerVoteResults.get(peerID) == VOTE_GRANTED_BIN) {
                nVotes++;
            }
        }

        // For example, with 5 peers, its own vote plus two grants make 3, which is above 2,
        // whatever the other two answer.
        if (nVotes > peerCount / 2) {
            ascendToLeader();
        }
    }

    protected synchronized ClientResponse generateResponse(ClientRequest clientRequest) throws IOException {
        State pstate = getState();

        // Non-leaders answer at once with a status naming their role and a time of 0.
        if (pstate != State.LEADER) {
            ClientResponse.Status status = null;
            if (pstate == State.FOLLOWER) {
                status = ClientResponse.Status.FAILURE_FOLLOWER;
            }
            if (pstate == State.CANDIDATE) {
                status = ClientResponse.Status.FAILURE_CANDIDATE;
            }

            return createClientResponse(clientRequest.clientID(),
                    clientRequest.requestID(),
                    status, 0);
        }


        /*
         * The request is duplicate if handled before.
         */
        RequestStatus duplicateStatus = lastRequests.get(clientRequest.clientID());

        // Duplicates are detected only by comparison with the client's last request ID.
        if (duplicateStatus != null) {
            if (duplicateStatus.requestID == clientRequest.requestID()) {
                if (duplicateStatus.committed) {
                    /*
                     * re-request after previous was committed.
                     */
                    ClientResponse response = createClientResponse(clientRequest.clientID(),
                            clientRequest.requestID(),
                            ClientResponse.Status.SUCCESS, duplicateStatus.time);
                    Log.log("Re-request "+clientRequest.requestID()+ " for client " + clientRequest.clientID(), Log.Level.DEBUG);
                    return response;
                }

                /*
                 * Same request still in progress.
                 */
                return null;
            } else {
                if (leadershipActor.hasPendingRequest(clientRequest.clientID())) {
                    return createClientResponse(clientRequest.clientID(), clientRequest.requestID(),
                            ClientResponse.Status.FAILURE_PREVIOUS_REQUEST_PENDING, duplicateStatus.time);
                }
            }
        }

        LogEntry entry = createLogEntry(clientRequest);
        if (Log.isVerbose()) {
            Log.log("next entry " + entry);
        }

        short[] raftPeers = findRaftPeers();

        // Captured before the append. Only followers whose match index has reached this value get
        // the new entry directly; the rest are caught up from handleAppendEntriesAck.
        long lastAppliedBeforeAppend = lastAppliedIndex();
        leadershipActor.addPendingRequest(clientRequest.clientID(), clientRequest.requestID(), entry.index());

        boolean persisted = false;
        // Retries while holding the peer's lock until appendOrReplaceEntry returns true, so an
        // append that keeps failing blocks this peer.
        do {

            try {
                persisted = appendOrReplaceEntry(entry);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } while (!persisted);

        // The leader's own write counts as the first success.
        leadershipActor.updatePendingRequest(clientRequest.clientID(), clientRequest.requestID(),
                entry.index(), persisted);

        /*
         * Update follower on the commit-index.
         */
        long commitIndex = commitIndex();

        // lastSentLeaderCommitIndex is used only for this log line.
        if (commitIndex < lastSentLeaderCommitIndex) {
            Log.log("last sent leader-commit-index " + lastSentLeaderCommitIndex + ", now sending " + commitIndex
            , Log.Level.DEBUG);
        }

        lastSentLeaderCommitIndex = commitIndex;

        /*
         * Send entries to peers.
         */
        short toPeer = -1;
        NodeProtocolDataUnit pdu = new AppendEntriesCommand(peerID,
                currentTerm(), lastAppliedIndexTerm(),
                lastAppliedIndex(), entry, commitIndex, horizonIndex(), toPeer);

        /*
         * Send only to followers whose match-index is up to date.
         */
        for (int i = 0; i < raftPeers.length; i++) {
            short peer = raftPeers[i];
            if (peer != peerID()) {
                if (leadershipActor.matchIndices[peer] >= lastAppliedBeforeAppend) {
                    try {
                        if (sendPDU(pdu, peer)) {
                            leadershipActor.matchIndices[peer] = entry.index();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        /*
         * Record request status.
         */
        long time = Utils.toLong(entry.data(), entry.offset()+48);
        // Not committed until a majority acks it, so a request re-sent before then gets no answer
        // until handleAppendEntriesAck sends one.
        updateLastRequest(clientRequest.clientID(), clientRequest.requestID(),
                entry.index(), false /*committed*/ , time);

        updateLastAppliedIndex(entry.index(), currentTerm());

        // Returns null because the client response is sent later by handleAppendEntriesAck, once a
        // majority answers.
        return null;
    }

    public void handleClientRequest(ClientRequest clientRequest) throws IOException {
        if (Log.isVerbose()) {
            Log.log("handling client request " + clientRequest + "as " + getState());
        }

        ClientResponse response = generateResponse(clientRequest);

        if (response != null){
            sendClientResponse(response);
        }
    }

    private long lastSentLeaderCommitIndex = -1;

    private synchronized void handleRequestVote(RequestVoteCommand pdu) throws IOException{

        /*
         * Refuse the current leader if its term or log is behind.
         */
        if (pdu.senderID() == leaderID() &&
                (pdu.candidateTerm() < currentTerm() ||
                    pdu.previousTerm() < lastAppliedIndexTerm() ||
                        (pdu.previousTerm() == lastAppliedIndexTerm() && pdu.previousIndex() < lastAppliedIndex()))) {
            sendRequestVoteAck(false, pdu.candidateTerm(), pdu.candidateID());
            return;
        }

        boolean expired = (pdu.candidateTerm() < currentTerm());
        // Denies when this peer's last term is ahead of the candidate's, or the terms are equal and
        // its last index is ahead. For example, local index 8 in term 3 beats a candidate at index
        // 7 in term 3, but not one at index 7 in term 4.
        boolean indexBehind = lastAppliedIndexTerm() > pdu.previousTerm() ||
                (lastAppliedIndexTerm() == pdu.previousTerm() && lastAppliedIndex() > pdu.previousIndex());

        if (expired || indexBehind) {

            Log.log("Returning vote false as " + getState() + " with leader " + leaderID() + " to candidate " + pdu.candidateID() +
                    " command previous term, index " + pdu.previousTerm() + ", " + pdu.previousIndex() + ", lastApplied Term/Index " +
                    lastAppliedIndexTerm() + "/" +lastAppliedIndex(), Log.Level.DEBUG);

            if (getState() == State.LEADER && hasMatchIndex(pdu.senderID())) {
                long matchIndex = leadershipActor.matchIndices[pdu.senderID()];
                Log.log(" match index for peer " + pdu.senderID() + " is " + matchIndex, Log.Level.DEBUG);
            }
            sendRequestVoteAck(false, pdu.candidateTerm(), pdu.candidateID());
            return;
        }

        // One vote per term; a repeated request from the same candidate gets the same yes.
        if (pdu.candidateTerm() == currentTerm() && lastVotedFor >= 0) {
            if (lastVotedFor == pdu.candidateID()) {
                /*
                 * vote to the same candidate for duplicate request.
                 */
                sendRequestVoteAck(true, pdu.candidateTerm(), pdu.candidateID());
            } else {
                /*
                 * already voted for a different candidate.
                 */
                sendRequestVoteAck(false, pdu.candidateTerm(), pdu.candidateID());
            }
            return;
        }

        // The voter moves to the candidate's term, so it grants no other candidate of that term.
        // Only a candidate takes the one it votes for as its leader.
        lastVotedFor = pdu.candidateID();

        if (getState() == State.CANDIDATE){
            descendToFollower(pdu.candidateTerm(), pdu.candidateID());
        } else {
            descendToFollower(pdu.candidateTerm(), (short) -1);
        }

        sendRequestVoteAck(true, pdu.candidateTerm(), pdu.candidateID());
    }


    /*
     * Called by watcher thread.
     */
    private synchronized void setState(State newState){
        switch (newState) {
            case CANDIDATE:
                /*
                 * Leader is unknown during election.
                 */
                leaderID = -1;
                break;
            default:
                break;
        }
        state = newState;
    }

    /*
     * Called by the leadership actor while a candidate.
     */
    private synchronized void callElection() throws IOException {
        if (getState() != State.CANDIDATE) {
            return;
        }

        // peerCount is refreshed only here, and every majority check relies on it.
        peerCount = findRaftPeers().length;

        // A candidate called again while votes are still outstanding keeps the same term and
        // re-broadcasts.
        if (shouldIncrementTerm()) {
            currentTerm ++;
            resetVotes();
        }

        addVote(peerID(), true);
        lastVotedFor = peerID();

        Log.log("peer " + this + " called an election for term " + currentTerm(), Log.Level.DEBUG);

        NodeProtocolDataUnit vote = new RequestVoteCommand(peerID(), currentTerm(),
                lastAppliedIndexTerm(), lastAppliedIndex(), (short) -1);

        broadcastPDU(vote);
    }

    /*
     * Ascend to leader, without setting current term.
     */
    protected synchronized void ascendToLeader(){
        Log.log("peer "+this+" ascending to leader", Log.Level.DEBUG);
        setState(State.LEADER);
        leaderID = peerID;
        /*
         * Leader assumes match-index of others
         * equals its last-applied index; a follower
         * that lacks an entry refuses the next one
         * and is caught up from its ack.
         */
        leadershipActor.matchIndices = new long[16];
        // matchIndices has 16 slots, so only peer IDs 0 to 15 are tracked; hasMatchIndex guards
        // the ack and vote paths.
        Arrays.fill(leadershipActor.matchIndices, lastAppliedIndex());
    }

    private synchronized boolean hasMatchIndex(short peer) {
        long[] indices = leadershipActor.matchIndices;
        return indices != null && peer >= 0 && peer < indices.length;
    }

    private synchronized void setActive(){
        if (!isActive) {
            isActive = true;
        }
    }

    /**
     * Marks activity first so that the watcher does not time out on its next check right after the
     * switch.
     */
    protected synchronized void descendToFollower(long term, short leaderID){
        setActive();
        Log.log("peer "+this+" descending to follower of "+leaderID+" with term "+term, Log.Level.DEBUG);
        setState(State.FOLLOWER);
        this.leaderID = leaderID;
        this.currentTerm = term;
    }

    protected synchronized long getHorizonIndex() {
        return horizonIndex();
    }

    protected synchronized long getCommitIndex(){
        return commitIndex();
    }

    public synchronized boolean peerHasIndex(short peerID, long index) {
        return leadershipActor.matchIndices[peerID] >= index;
    }

    @Override
    public String toString(){
        return peerID + " " + getState() + " horizonIndex " + horizonIndex() +
                " commitIndex " + commitIndex() +
                " lastAppliedIndex " + lastAppliedIndex() +
                " lastAppliedIndexTerm " + lastAppliedIndexTerm();
    }

    /**
     * Affects only peers constructed after the call.
     */
    public static synchronized void setSeed(int seed){
        random.setSeed(seed);
    }

    /*
     * Create and initialize client response with appropriate type,
     * override for multiple client-response types.
     */
    public abstract ClientResponse createClientResponse(ClientID id, int requestID, ClientResponse.Status status, long time);

    /**
     * Writes the entries from the horizon index to the commit index, both inclusive, and skips
     * missing ones. The layout is an int magic number, a long CRC32 of the body, then for each
     * entry a long index, a long term, the client ID, an int request ID, an int length and the
     * data. The body is built in memory first because its checksum goes ahead of it. Closing bbout
     * also closes out.
     */
    public synchronized void serializeLog(OutputStream out) throws IOException {
        long from = horizonIndex();
        long to = commitIndex();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        BufferedOutputStream bbout = new BufferedOutputStream(out);
        CRC32 crc = new CRC32();

        try {
            for (long i = from; i <= to; i ++) {
                LogEntry logEntry = getLogEntry(i, -1);
                if (logEntry == null) {
                    continue;
                }
                byte[] data = logEntry.data();
                dout.writeLong(logEntry.index());
                dout.writeLong(logEntry.term());
                logEntry.clientID().serialize(dout);
                dout.writeInt(logEntry.requestID());
                dout.writeInt(data.length);
                dout.write(data);
            }

            dout.flush();
            byte[] serialized = bout.toByteArray();
            crc.update(serialized);

            /*
             * Header read back by deserializeLog: magic number, then checksum.
             */
            DataOutputStream header = new DataOutputStream(bbout);
            header.writeInt(MAGIC_NUMBER);
            header.writeLong(crc.getValue());
            header.write(serialized);
            header.flush();
        }finally {
            dout.close();
            bbout.close();
        }
    }

    public void setFinished() {
        isFinished = true;
    }

    /**
     * Reads entries until the CRC32 over the entries read so far equals the stored checksum, so a
     * log written with no entries reads back empty. A stream that ends before the checksum matches
     * throws EOFException. The CRC is fed re-serialized fields, which must match the layout written
     * by serializeLog byte for byte.
     */
    public static LogEntry[] deserializeLog(InputStream in) throws IOException {
        if (in == null) {
            return new LogEntry[0];
        }

        ArrayList<LogEntry> entries = new ArrayList<>();
        DataInputStream din = new DataInputStream(new BufferedInputStream(in));
        try {
            if (din.readInt() != MAGIC_NUMBER) {
                throw new IOException("Magic number mis-match.");
            }
            long crcCheck = din.readLong();
            CRC32 crc = new CRC32();
            crc.reset();
            while (crc.getValue() != crcCheck) {
                long index = din.readLong();
                long term = din.readLong();
                ClientID clientID = ClientID.deserialize(din);
                int requestID = din.readInt();
                int dlength = din.readInt();
                if (dlength < 0) {
                    throw new IOException("Invalid entry length " + dlength);
                }
                byte[] data = readBytes(din, dlength);
                entries.add(new MemoryLogEntry(index, term, data, 0, data.length, clientID, requestID));

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                dout.writeLong(index);
                dout.writeLong(term);
                clientID.serialize(dout);
                dout.writeInt(requestID);
                dout.writeInt(dlength);
                dout.write(data);
                dout.close();
                crc.update(bout.toByteArray());
            }

            return entries.toArray(new LogEntry[0]);
        }finally {
            din.close();
        }
    }

    private static byte[] readBytes(DataInputStream din, int length) throws IOException {
        // Reads in 8192-byte chunks, so a large length field grows the buffer only with bytes
        // actually present. For example, a length of 20000 reads 8192, then 8192, then 3616.
        byte[] buf = new byte[8192];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(length, buf.length));
        int remaining = length;
        while (remaining > 0) {
            int n = din.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            bout.write(buf, 0, n);
            remaining -= n;
        }
        return bout.toByteArray();
    }
}
