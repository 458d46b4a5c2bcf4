package com.miribex.store.raft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

import com.miribex.store.raft.pdu.AppendEntriesCommand;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;

/** An append-entries command from node 0 to node 2 reads back with its sender, target and leader. */
public class AppendEntriesCommandTest {

    @Test
    public void survivesSerializeAndDeserialize() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        LogEntry entry = new MemoryLogEntry(9L, 4L, data, 0, data.length, ClientID.getClientID(7L, 8L), 11, 99L);
        AppendEntriesCommand sent = new AppendEntriesCommand((short) 0, 4L, 3L, 8L, entry, 7L, 5L, (short) 2, (short) 6);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sent.serialize(new RaftProcess.FlushingDataOutputStream(bytes, true));
        AppendEntriesCommand read = (AppendEntriesCommand) NodeProtocolDataUnit.deserialize(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new byte[256]);

        assertEquals(0, read.senderID());
        assertEquals(2, read.targetID());
        assertEquals(0, read.leaderID());
        assertEquals(6, read.groupID());
        assertEquals(4L, read.currentTerm());
        assertEquals(3L, read.previousTerm());
        assertEquals(8L, read.previousIndex());
        assertEquals(7L, read.leaderCommitIndex());
        assertEquals(5L, read.horizonIndex());
        MemoryLogEntry got = (MemoryLogEntry) read.entry();
        assertEquals(9L, got.index());
        assertEquals(ClientID.getClientID(7L, 8L), got.clientID());
        assertEquals(11, got.requestID());
        assertEquals(99L, got.logLength());
        assertArrayEquals(data, java.util.Arrays.copyOfRange(got.data(), got.offset(), got.offset() + got.length()));
    }
}
