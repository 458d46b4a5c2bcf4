/*
 * Append command from a leader carrying the term, the previous index and term, the leader commit
 * index, the horizon index and at most one log entry. The entry's bytes sit in the
 * ProtocolDataUnit base, reached through data(), offset() and length(), while its metadata stays
 * in the entry field. serialize writes a fixed 51-byte header, then a 44-byte entry header when
 * there is an entry, then the entry bytes. deserialize mirrors this once the type byte is
 * consumed, using the length field to tell whether an entry follows.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.RaftProcess;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;
import com.miribex.store.raft.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppendEntriesCommand extends ProtocolDataUnit {

    private final short leaderID;
    private final long currentTerm;
    private final long previousIndex;
    private final long previousTerm;
    private final long leaderCommitIndex;
    private final long horizonIndex;
    private final LogEntry entry;

    public AppendEntriesCommand(short nodeID, long currentTerm, long previousTerm, long previousIndex,
            LogEntry entry, long leaderCommitIndex, long horizonIndex, short senderID) {
        this(nodeID, currentTerm, previousTerm, previousIndex, entry, leaderCommitIndex, horizonIndex, senderID, gid);
    }

    public AppendEntriesCommand(short nodeID, long currentTerm, long previousTerm, long previousIndex,
            LogEntry entry, long leaderCommitIndex, long horizonIndex, short senderID, short groupID) {
        // With no entry, the base holds a null array with offset and length 0.
        super(senderID, nodeID, groupID, entry == null ? null : entry.data(),
                entry == null ? 0 : entry.offset(), entry == null ? 0 : entry.length());
        // serialize casts the entry to MemoryLogEntry to read logLength; when assertions are
        // enabled, this catches other entry types at construction.
        assert entry == null || entry instanceof MemoryLogEntry;
        this.leaderID = nodeID;
        this.currentTerm = currentTerm;
        this.previousTerm = previousTerm;
        this.previousIndex = previousIndex;
        this.entry = entry;
        this.leaderCommitIndex = leaderCommitIndex;
        this.horizonIndex = horizonIndex;
        // The horizon may equal the leader commit index but not exceed it: horizon 7 with commit 7
        // passes, while horizon 8 with commit 7 throws.
        if (horizonIndex > leaderCommitIndex)
            throw new IllegalStateException("horizonIndex " + horizonIndex +
                    " must be < leaderCommitIndex " + leaderCommitIndex);
    }

    // null when the command carries no log entry
    public LogEntry entry() { return entry; }

    public long currentTerm() {
        return currentTerm;
    }

    public long previousIndex() {
        return previousIndex;
    }

    public long previousTerm() {
        return previousTerm;
    }

    public long leaderCommitIndex() { return leaderCommitIndex; }

    public long horizonIndex() { return horizonIndex; }

    public short leaderID() { return leaderID; }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("appendEntries-command with term, previousIndex, previousTerm, leaderCommit, horizon " +
                currentTerm() + ", " + previousIndex() + ", " + previousTerm() + ", " +
                leaderCommitIndex() + ", " + horizonIndex());
        if (entry != null)
            b.append(", index = " + entry.index());
        else
            b.append(", entry is null");
        b.append(", " + super.toString());
        return b.toString();
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.APPEND_COMMAND;
    }

    @Override
    public void serialize(DataOutputStream out) throws IOException  {serialize(out, null);}

    public void serialize(DataOutputStream out, byte[] buffer) throws IOException  {
        // The header is 51 bytes: type 1, sender, target and group 6, five longs 40, length 4. An
        // entry adds 44 bytes for the request ID, index, term, the two client-ID halves and the
        // log length, giving 95.
        int size = 1 + 2 + 2 + 2 + 8 + 8 + 8 + 8 + 8 + 4;
        if (entry != null)
            size += 4 + 8 + 8 + 8 + 8 + 8;

        byte[] buf = buffer;
        // A supplied buffer must hold at least size bytes; only the headers pass through it.
        if (buf == null) buf = new byte[size];
        int pos = 0;

        buf[pos++] = type();

        Utils.toBytes(senderID(), buf, pos); pos += 2;
        Utils.toBytes(targetID(), buf, pos); pos += 2;
        Utils.toBytes(groupID(), buf, pos); pos += 2;
        Utils.toBytes(currentTerm, buf, pos); pos += 8;
        Utils.toBytes(previousTerm, buf, pos); pos += 8;
        Utils.toBytes(previousIndex, buf, pos); pos += 8;
        Utils.toBytes(leaderCommitIndex, buf, pos); pos += 8;
        Utils.toBytes(horizonIndex, buf, pos); pos += 8;

        // -1 marks a command without an entry, so an entry with no data still has its header read.
        Utils.toBytes(entry == null ? -1 : length(), buf, pos); pos += 4;
        if (entry != null) {
            Utils.toBytes(entry.requestID(), buf, pos); pos += 4;
            Utils.toBytes(entry.index(), buf, pos); pos += 8;
            Utils.toBytes(entry.term(), buf, pos); pos += 8;
            Utils.toBytes(entry.clientID().first(), buf, pos); pos += 8;
            Utils.toBytes(entry.clientID().second(), buf, pos); pos += 8;
            Utils.toBytes(((MemoryLogEntry)entry).logLength(), buf, pos); pos += 8;
        }

        // Only size bytes of buf are written, so a larger supplied buffer sends no stale tail.
        out.write(buf, 0, size);
        // The entry bytes go as a second write straight from the base's data range. The stream
        // must be a RaftProcess.FlushingDataOutputStream, or the cast before returning throws
        // ClassCastException.
        if (entry != null)
            out.write(data(), offset(), length());

        ((RaftProcess.FlushingDataOutputStream)out).flush(false);
    }

    public static AppendEntriesCommand deserialize(DataInputStream in, byte[] buffer) throws IOException {
        // Reads 50 bytes, which is the 51-byte header less the type byte, so every offset here is
        // one lower than in serialize.
        in.readFully(buffer, 0, 1 + 2 + 2 + 2 + 8 + 8 + 8 + 8 + 8 + 4 - 1); // pdu-type has already been read

        byte[] buf = buffer;
        int pos = 0;

        short senderID = Utils.toShort(buf, pos); pos += 2;
        short destNodeID = Utils.toShort(buf, pos); pos += 2;
        short groupID = Utils.toShort(buf, pos); pos += 2;
        long currentTerm = Utils.toLong(buf, pos); pos += 8;
        long previousTerm = Utils.toLong(buf, pos); pos += 8;
        long previousIndex = Utils.toLong(buf, pos); pos += 8;
        long leaderCommitIndex = Utils.toLong(buf, pos); pos += 8;
        long horizonIndex = Utils.toLong(buf, pos); pos += 8;

        int length = Utils.toInt(buf, pos); pos += 4;

        LogEntry entry = null;
        // Reads the 44-byte entry header into buf at offset 50, right after the fixed header, and
        // then the entry bytes at offset 94, so buffer must hold 94 plus length bytes.
        if (length >= 0) {
            in.readFully(buf, pos, 4 + 8 + 8 + 8 + 8 + 8);
            int requestID = Utils.toInt(buf, pos); pos += 4;
            long index = Utils.toLong(buf, pos); pos += 8;
            long term = Utils.toLong(buf, pos); pos += 8;
            long clientIDFirst = Utils.toLong(buf, pos); pos += 8;
            long clientIDSecond = Utils.toLong(buf, pos); pos += 8;
            long logLength = Utils.toLong(buf, pos); pos += 8;

            ClientID clientID = ClientID.getClientID(clientIDFirst, clientIDSecond);
            in.readFully(buffer, pos, length);

            // The entry is given the caller's buffer and the offset of its bytes, not a new array.
            entry = new MemoryLogEntry(index, term, buffer, pos, length, clientID, requestID, logLength);
        }

        return new AppendEntriesCommand(senderID, currentTerm, previousTerm, previousIndex,
                entry, leaderCommitIndex, horizonIndex, destNodeID, groupID);
    }
}
