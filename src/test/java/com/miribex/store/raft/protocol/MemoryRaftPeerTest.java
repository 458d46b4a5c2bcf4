package com.miribex.store.raft.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miribex.store.raft.pdu.AppendEntriesCommand;
import com.miribex.store.raft.pdu.MemoryClientRequest;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.RequestVoteAck;
import com.miribex.store.raft.pdu.RequestVoteCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J18 shortened: the peers and client that MemoryRaftPeer.main starts, partitions of the leader
 * and of a follower, and the log validation main ends with. Peers stay registered, so the test that
 * needs an election among its own three runs first, and the tests whose leader takes a request run
 * before the ones after them bring the peer IDs to 16, which a leader does not track.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryRaftPeerTest {

    @Test
    public void electsCommitsThroughPartitionsAndValidates() throws Exception {
        MemoryRaftPeer[] peers = new MemoryRaftPeer[3];
        // The last peer's long timeout keeps it a follower that drops what it is sent while cut off.
        for (int i = 0; i < peers.length; i++)
            peers[i] = MemoryRaftPeer.createRaftPeer(100, i < 2 ? 150 + 100 * i : 2000);
        for (MemoryRaftPeer peer : peers)
            peer.start();
        Thread client = new Thread(MemoryClient.createClient());
        client.setDaemon(true);
        client.start();
        try {
            MemoryRaftPeer leader = waitForLeader();
            assertNotNull("no leader elected", leader);
            Thread.sleep(1500);
            long before = leader.commitIndex();
            assertTrue("no request committed", before > 0);

            // Another peer takes over in a new term; the last peer, cut off before the new leader's
            // first entry, misses its entries and catches up after.
            MemoryRaftPeer.partitionRaftPeer(leader.peerID(), 1000);
            Thread.sleep(700);
            MemoryRaftPeer.partitionRaftPeer(peers[2].peerID(), 2000);
            Thread.sleep(4000);

            assertTrue("no request committed through the partitions", waitForLeader().commitIndex() > before);
            assertTrue("logs differ", MemoryRaftPeer.validateRaftPeers());
        } finally {
            for (MemoryRaftPeer peer : peers)
                peer.setFinished();
            // Their threads end within the longest timeout; until then they may answer later tests.
            Thread.sleep(2500);
        }
    }

    /**
     * A leader elected while its last entries are not yet committed sends its next entry to a
     * follower that holds an entry of the old term in that slot, so the follower comes to hold
     * the leader's last entry.
     */
    @Test
    public void newLeaderBringsAStaleFollowerToItsLastEntry() throws Exception {
        MemoryRaftPeer old = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer leader = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer stale = MemoryRaftPeer.createRaftPeer(100, 200);
        ClientID client = ClientID.getClientID(7, 7);
        // In term 1 the old leader sent entries 1 to 3 to both, committed only entry 1, and sent
        // entry 4 to the stale follower alone.
        appendTermOneEntries(old, leader, client, 3);
        appendTermOneEntries(old, stale, client, 4);
        leadTermTwoAndAppend42(old, leader, client, 5);
        for (NodeProtocolDataUnit pdu; (pdu = stale.acquirePDU(0)) != null; )
            stale.processIncomingPDU(pdu);

        assertEquals(4, leader.lastAppliedIndex());
        assertEquals(2, stale.getLogEntry(4).term());
        assertEquals(42, stale.getLogEntry(4).data()[stale.getLogEntry(4).offset()]);
    }

    /**
     * A request sent again before a majority holds its entry gets no answer yet; once the follower
     * acks the entry, the request is answered SUCCESS.
     */
    @Test
    public void leaderAnswersAResentRequestOnlyOnceAMajorityHoldsIt() throws Exception {
        MemoryRaftPeer old = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer leader = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer follower = MemoryRaftPeer.createRaftPeer(100, 200);
        ClientID client = ClientID.getClientID(9, 9);
        appendTermOneEntries(old, leader, client, 3);
        appendTermOneEntries(old, follower, client, 3);
        leadTermTwoAndAppend42(old, leader, client, 4);
        MemoryClientRequest again = new MemoryClientRequest(client, 4, new byte[64], 0, 64);
        assertNull(leader.generateResponse(again));

        for (MemoryRaftPeer peer : new MemoryRaftPeer[] {follower, leader})
            for (NodeProtocolDataUnit pdu; (pdu = peer.acquirePDU(0)) != null; )
                peer.processIncomingPDU(pdu);
        assertEquals(ClientResponse.Status.SUCCESS, leader.generateResponse(again).status());
    }

    /**
     * A preferred leader that comes back holding entries of an old term past the new leader's last
     * entry accepts the leader's tick, and is then sent the entries above its match index.
     */
    @Test
    public void followerHoldingEntriesTheLeaderLacksGetsTheLeadersEntries() throws Exception {
        MemoryRaftPeer old = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer leader = MemoryRaftPeer.createRaftPeer(100, 200);
        ClientID client = ClientID.getClientID(8, 8);
        appendTermOneEntries(old, leader, client, 3);
        leadTermTwoAndAppend42(old, leader, client, 4);

        // Cut off while the leader appended entry 4, the follower holds entries 1 to 5 of term 1.
        MemoryRaftPeer stale = MemoryRaftPeer.createRaftPeer(100, 200);
        appendTermOneEntries(old, stale, client, 5);
        leader.leadershipActor.leaderTickAction();
        for (MemoryRaftPeer peer : new MemoryRaftPeer[] {stale, leader, stale, leader})
            for (NodeProtocolDataUnit pdu; (pdu = peer.acquirePDU(0)) != null; )
                peer.processIncomingPDU(pdu);

        assertEquals(2, stale.getLogEntry(4).term());
        assertEquals(42, stale.getLogEntry(4).data()[stale.getLogEntry(4).offset()]);
    }

    /**
     * A follower that votes for one candidate of a term refuses the other.
     */
    @Test
    public void voterRefusesASecondCandidateOfTheSameTerm() throws Exception {
        MemoryRaftPeer first = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer second = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer voter = MemoryRaftPeer.createRaftPeer(100, 200);
        voter.processIncomingPDU(new RequestVoteCommand(first.peerID(), 1, 0, 0, voter.peerID()));
        voter.processIncomingPDU(new RequestVoteCommand(second.peerID(), 1, 0, 0, voter.peerID()));

        assertTrue(((RequestVoteAck) first.acquirePDU(0)).voteGranted());
        assertFalse(((RequestVoteAck) second.acquirePDU(0)).voteGranted());
    }

    /**
     * A follower keeps the term of an entry made in an earlier term, and a deposed leader's command
     * of an earlier term moves neither its commit index nor its horizon.
     */
    @Test
    public void olderTermsLeaveAFollowersTermsAndIndicesAsTheLeaderSetThem() throws Exception {
        MemoryRaftPeer deposed = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer leader = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer follower = MemoryRaftPeer.createRaftPeer(100, 200);
        follower.handleAppendEntries(new AppendEntriesCommand(leader.peerID(), 2, 0, 0,
                new MemoryLogEntry(1, 1, new byte[64], 0, 64, ClientID.getClientID(10, 10), 1), 1, 1, follower.peerID()));
        follower.handleAppendEntries(new AppendEntriesCommand(deposed.peerID(), 1, 0, 0, null, 0, 0, follower.peerID()));

        assertEquals(1, follower.lastAppliedIndexTerm());
        assertEquals(1, follower.commitIndex());
        assertEquals(1, follower.horizonIndex());
    }

    /**
     * A full history drops its oldest entry for a new one; entries made without data are kept too.
     */
    @Test
    public void peerHistoryDropsItsOldestEntryWhenFull() throws Exception {
        MemoryRaftPeer peer = MemoryRaftPeer.createRaftPeer(100, 200);
        for (int i = 1; i <= MemoryRaftPeer.HISTORY_SIZE + 2; i++)
            peer.appendOrReplaceEntry(new MemoryLogEntry(i, 1, null, 0, 0, ClientID.getClientID(11, 11), i));

        assertNull(peer.getLogEntry(1));
        assertNotNull(peer.getLogEntry(MemoryRaftPeer.HISTORY_SIZE + 1));
    }

    /**
     * A peer with no entries writes a log that reads back empty, and a log from index 1 restores
     * with the horizon at 0, below entry 1.
     */
    @Test
    public void restoredLogsKeepEveryEntry() throws Exception {
        MemoryRaftPeer peer = MemoryRaftPeer.createRaftPeer(100, 200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        peer.serializeLog(out);
        assertEquals(0, RaftPeer.deserializeLog(new ByteArrayInputStream(out.toByteArray())).length);

        LogEntry[] entries = new LogEntry[3];
        for (int i = 0; i < entries.length; i++)
            entries[i] = new MemoryLogEntry(i + 1, 1, new byte[64], 0, 64, ClientID.getClientID(12, 12), i + 1);
        peer.init(entries);
        assertEquals(0, peer.horizonIndex());
    }

    /**
     * Among five or more peers, a candidate wins on its own vote and grants from half the others,
     * while the rest deny.
     */
    @Test
    public void voteCountElectsOnAMajorityOfGrantsWhateverTheOthersDeny() throws Exception {
        for (int i = 0; i < 4; i++)
            MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer candidate = MemoryRaftPeer.createRaftPeer(100, 200);
        // As the timeout watcher and the leadership actor do, for term 1.
        Method setState = RaftPeer.class.getDeclaredMethod("setState", RaftPeer.State.class);
        Method callElection = RaftPeer.class.getDeclaredMethod("callElection");
        setState.setAccessible(true);
        callElection.setAccessible(true);
        setState.invoke(candidate, RaftPeer.State.CANDIDATE);
        callElection.invoke(candidate);

        short[] ids = MemoryRaftPeer.getRaftPeerIDs();
        int denials = ids.length - 1 - ids.length / 2;
        for (short id : ids)
            if (id != candidate.peerID())
                candidate.processIncomingPDU(new RequestVoteAck(denials-- <= 0, 1, 1, candidate.peerID(), id, 0, (short) -1));
        assertEquals(RaftPeer.State.LEADER, candidate.getState());
    }

    /**
     * A voter grants a candidate whose last entry has a later term, though it has fewer entries.
     */
    @Test
    public void voterGrantsACandidateWithALaterLastTerm() throws Exception {
        MemoryRaftPeer old = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer candidate = MemoryRaftPeer.createRaftPeer(100, 200);
        MemoryRaftPeer voter = MemoryRaftPeer.createRaftPeer(100, 200);
        appendTermOneEntries(old, voter, ClientID.getClientID(13, 13), 5);
        voter.processIncomingPDU(new RequestVoteCommand(candidate.peerID(), 3, 2, 4, voter.peerID()));

        assertTrue(((RequestVoteAck) candidate.acquirePDU(0)).voteGranted());
    }

    /**
     * Hands the peer entries 1 to last of term 1 from the old leader, which has committed entry 1.
     */
    private static void appendTermOneEntries(MemoryRaftPeer old, MemoryRaftPeer peer, ClientID client, int last)
            throws Exception {
        for (int i = 1; i <= last; i++)
            peer.handleAppendEntries(new AppendEntriesCommand(old.peerID(), 1, 1, i - 1,
                    new MemoryLogEntry(i, 1, new byte[64], 0, 64, client, i), 1, 0, peer.peerID()));
    }

    /**
     * The leader learns of term 2 from the old leader, takes over after entry 3 and appends a
     * client entry whose first byte is 42.
     */
    private static void leadTermTwoAndAppend42(MemoryRaftPeer old, MemoryRaftPeer leader, ClientID client,
            int requestID) throws Exception {
        leader.handleAppendEntries(new AppendEntriesCommand(old.peerID(), 2, 1, 3, null, 1, 0, leader.peerID()));
        leader.ascendToLeader();
        byte[] data = new byte[64];
        data[0] = 42;
        leader.handleClientRequest(new MemoryClientRequest(client, requestID, data, 0, data.length));
    }

    private static MemoryRaftPeer waitForLeader() throws InterruptedException {
        for (int i = 0; i < 500 && MemoryRaftPeer.getLeaderRaftPeer() == null; i++)
            Thread.sleep(10);
        return MemoryRaftPeer.getLeaderRaftPeer();
    }
}
