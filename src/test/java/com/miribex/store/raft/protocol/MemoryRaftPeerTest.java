package com.miribex.store.raft.protocol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J18 shortened: the peers and client that MemoryRaftPeer.main starts, partitions of the leader
 * and of a follower, and the log validation main ends with.
 */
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
        }
    }

    private static MemoryRaftPeer waitForLeader() throws InterruptedException {
        for (int i = 0; i < 500 && MemoryRaftPeer.getLeaderRaftPeer() == null; i++)
            Thread.sleep(10);
        return MemoryRaftPeer.getLeaderRaftPeer();
    }
}
