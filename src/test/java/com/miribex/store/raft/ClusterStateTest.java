/*
 * Serializes a State holding a partly filled entry array and a three-node ClusterConfig, then
 * reads it back. The test checks entry slots, an entry's log length and the config node count.
 */
package com.miribex.store.raft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.miribex.store.raft.ClusterConfig.ServerInfo;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;

/** The raft state a realtime node hands to the registry, and the cluster config it carries. */
public class ClusterStateTest {

    @Test
    public void stateWithAnEmptyEntryReadsBack() throws Exception {
        ServerInfo[] infos = new ServerInfo[3];
        // Node i gets loopback address, port 7001 + i and ID i, for IDs 0 to 2.
        for (short i = 0; i < 3; i++)
            infos[i] = new ServerInfo("127.0.0.1", (short) (7001 + i), i);
        ClusterConfig config = new ClusterConfig("RealTime", 3, 2, 0, Long.MAX_VALUE, infos);
        // Only slots 0 and 1 are filled. The other fourteen stay null.
        LogEntry[] entries = new LogEntry[16];
        // This entry has zero-length data and uses the constructor without a log length.
        entries[0] = new MemoryLogEntry(5, 1, new byte[0], 0, 0, ClientID.getClientID(0, 0), 1);
        entries[1] = new MemoryLogEntry(7, 2, new byte[64], 0, 64, ClientID.getClientID(0, 0), 1, 99);

        State read = State.fromByteArray(new State(entries, config).toByteArray());
        // The entry with no data comes back as a null slot. Its neighbour at slot 1 still keeps
        // index 7.
        assertNull(read.entries()[0]);
        assertEquals(7, read.entries()[1].index());
        assertEquals(99, ((MemoryLogEntry) read.entries()[1]).logLength());
        assertEquals(3, read.config().getNodeCount());
        // UNDEFINED_ID is not one of the configured IDs 0 to 2.
        assertFalse(config.containsServerID(ClusterConfig.UNDEFINED_ID));
    }
}
