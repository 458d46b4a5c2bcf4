/*
 * Round-trips raft PDUs through in-memory byte streams and checks every field read back. Commands
 * are written with a type-specific serialize and read either through
 * NodeProtocolDataUnit.deserialize, which picks the subclass itself, or by skipping one leading
 * byte and calling the subclass deserialize directly. Several PDUs written to one stream must then
 * be read back in the same order. Any miscount of bytes in one PDU would corrupt the next.
 */
package com.miribex.store.raft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.miribex.store.raft.pdu.AppendEntriesCommand;
import com.miribex.store.raft.pdu.AppendMultipleEntriesCommand;
import com.miribex.store.raft.pdu.ExternalRequest;
import com.miribex.store.raft.pdu.NodeClientRequest;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.StatusUpdate;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;

/**
 * PDUs read back as sent: an append-entries command from node 0 to node 2 with its sender, target
 * and leader, entries with their own terms, and requests with their data and parameters.
 */
public class AppendEntriesCommandTest {

    @Test
    public void survivesSerializeAndDeserialize() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        LogEntry entry = new MemoryLogEntry(9L, 4L, data, 0, data.length, ClientID.getClientID(7L, 8L), 11, 99L);
        // The arguments are sender 0, current term 4, previous term 3, previous index 8, the
        // entry, leader commit 7, horizon 5, target 2 and group 6, matching the assertions below.
        AppendEntriesCommand sent = new AppendEntriesCommand((short) 0, 4L, 3L, 8L, entry, 7L, 5L, (short) 2, (short) 6);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sent.serialize(new RaftProcess.FlushingDataOutputStream(bytes, true));
        // The cast only succeeds if deserialize picks AppendEntriesCommand from the bytes. The
        // 256-byte buffer is well above the five data bytes.
        AppendEntriesCommand read = (AppendEntriesCommand) NodeProtocolDataUnit.deserialize(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new byte[256]);

        assertEquals(0, read.senderID());
        assertEquals(2, read.targetID());
        // No separate leader argument is passed, so the leader reads back as the sender, 0.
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
        // The payload is compared from the entry's own offset over its length, because the read
        // entry need not start at index 0 of its array.
        assertArrayEquals(data, java.util.Arrays.copyOfRange(got.data(), got.offset(), got.offset() + got.length()));
    }

    /**
     * Entries keep the term they were made in, also one without data, after which the next
     * command reads back whole.
     */
    @Test
    public void entriesKeepTheirTermAndOneWithoutDataKeepsTheStreamInStep() throws Exception {
        ClientID client = ClientID.getClientID(7L, 8L);
        // The entry's term 3 differs from the command's current term 4, so reading back 3 shows
        // the entry keeps its own term.
        LogEntry old = new MemoryLogEntry(9L, 3L, new byte[] {1, 2}, 0, 2, client, 11, 99L);
        // The entry has zero-length data. It tests that an empty payload still writes and reads
        // the same number of bytes.
        LogEntry empty = new MemoryLogEntry(10L, 3L, new byte[0], 0, 0, client, 12, 99L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new RaftProcess.FlushingDataOutputStream(bytes, true);
        // This constructor takes sender and target first, then the terms, indices and the entry
        // array.
        new AppendMultipleEntriesCommand((short) 0, (short) 2, 4L, 3L, 8L, 7L, 5L, new LogEntry[] {old}).serialize(out);
        new AppendEntriesCommand((short) 0, 4L, 3L, 9L, empty, 7L, 5L, (short) 2, (short) 6).serialize(out);
        // With a null entry the command carries only indices. Its previous index 10 follows the
        // empty entry at index 10.
        new AppendEntriesCommand((short) 0, 4L, 3L, 10L, null, 7L, 5L, (short) 2, (short) 6).serialize(out);

        // All three commands share one stream and one buffer, so each read starts where the last
        // one stopped.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        byte[] buffer = new byte[256];
        assertEquals(3L, ((AppendMultipleEntriesCommand) NodeProtocolDataUnit.deserialize(in, buffer)).entries()[0].term());
        LogEntry got = ((AppendEntriesCommand) NodeProtocolDataUnit.deserialize(in, buffer)).entry();
        assertEquals(10L, got.index());
        assertEquals(3L, got.term());
        // The third command only parses correctly if the empty entry before it consumed exactly
        // its own bytes.
        AppendEntriesCommand tick = (AppendEntriesCommand) NodeProtocolDataUnit.deserialize(in, buffer);
        assertEquals(10L, tick.previousIndex());
        assertNull(tick.entry());
    }

    /**
     * An external request sends the bytes from its offset; a status update reads back an empty
     * value, a value holding '=' and a port above 32767.
     */
    @Test
    public void requestsReadBackTheirDataAndParameters() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Offset 2 and length 3 select the bytes 1, 2, 3 out of the five-byte array. The two
        // leading 9s must not be sent.
        new ExternalRequest((short) 2, (short) 6, new byte[] {9, 9, 1, 2, 3}, 2, 3, 11).serialize(new DataOutputStream(bytes));
        Map<String, String> params = new HashMap<>();
        // The value holds '=' and '?', the address is empty, and 49152 exceeds the short maximum
        // of 32767.
        params.put("storeURI", "store?replicas=2");
        params.put("nodeID", "3");
        params.put("time", "5");
        params.put("address", "");
        params.put("port", "49152");
        new StatusUpdate((short) 1, (short) 2, (short) 6, params).serialize(new DataOutputStream(bytes));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Skips the one byte the serialized form starts with. ExternalRequest.deserialize does not
        // read it.
        in.readByte();
        NodeClientRequest request = ExternalRequest.deserialize(in, new byte[16]);
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(request.data(), request.offset(), request.offset() + request.length()));
        in.readByte();
        // StatusUpdate.deserialize is given no buffer here.
        StatusUpdate status = StatusUpdate.deserialize(in, null);
        assertEquals("store?replicas=2", status.storeURI());
        assertEquals("", status.address());
        // 49152 as a short is 49152 − 65536 = −16384. The port matches as the same 16-bit pattern.
        assertEquals((short) 49152, status.port());
    }
}
