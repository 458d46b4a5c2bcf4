/*
 * Builds a Raft group member whose peer is a KeyValuePeer bound to a tablet store kept in a static
 * field shared by every instance. setTabletStore must be called before any member is constructed,
 * otherwise the constructor throws IllegalStateException.
 */
package com.miribex.store.raft;

import com.miribex.client.DistributedTabletStore;
import com.miribex.store.raft.protocol.LogEntry;

import java.io.IOException;

public class KeyValueMember extends RaftMember {

    /**
     * Read by createPeer while a member is being built, so replacing it later affects only members
     * created afterwards.
     */
    private static DistributedTabletStore tabletStore;

    public static void setTabletStore(DistributedTabletStore store) {
        tabletStore = store;
    }

    public KeyValueMember(NodeConnection connection, short nodeID, short groupID, int heartBeat,
                          int timeout, short[] memberIDs, LogEntry[] recoveryLogEntries)
            throws IOException {
        super(connection, nodeID, groupID, heartBeat, timeout, memberIDs, recoveryLogEntries);
        // super() has already called createPeer before this check runs, so the peer is built
        // before the null test.
        if (tabletStore == null) {
            throw new IllegalStateException("null tablet-store.");
        }
    }

    @Override
    protected RaftNodePeer createPeer(int heartBeat, int timeout,
                                      LogEntry[] recoveryLogEntries) throws IOException {
        return new KeyValuePeer(connection, client, nodeID, groupID,
                heartBeat, timeout, groupMembers, recoveryLogEntries, tabletStore);
    }
}
