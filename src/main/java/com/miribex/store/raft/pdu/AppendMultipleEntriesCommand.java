/*
 * Append command from a leader carrying one or more log entries in one message, along with the
 * term, the previous index and term, the leader commit index and the horizon index. Unlike the
 * single-entry command, the entries live only in the array and the base holds no data. serialize
 * streams every field through DataOutputStream methods instead of a packed buffer, and deserialize
 * reads the same order after the type byte and rebuilds each entry as a MemoryLogEntry.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppendMultipleEntriesCommand extends NodeProtocolDataUnit {

    private final short leaderID;
    private final long currentTerm;
    private final long previousIndex;
    private final long previousTerm;
    private final long leaderCommitIndex;
    private final long horizonIndex;
    private final LogEntry[] entries;

    public AppendMultipleEntriesCommand(short nodeID, short targetID, long currentTerm, long previousTerm,
                                long previousIndex, long leaderCommitIndex,
                                long horizonIndex, LogEntry[] entries) {
        // This form sets group ID -1. After delegating, it rejects an empty array or a null
        // element; the nine-argument constructor used by deserialize checks neither.
        this(nodeID, targetID, (short)-1, currentTerm, previousTerm, previousIndex,
                leaderCommitIndex, horizonIndex, entries);
       if (entries.length < 1) throw new IllegalStateException("Must have at least one entry");
       for (int i = 0; i < entries.length; i++)
           if (entries[i] == null) throw new IllegalStateException("Entries must not be null");
    }

    public AppendMultipleEntriesCommand(short senderID, short targetID, short groupID, long currentTerm,
                                long previousTerm, long previousIndex,
                                long leaderCommitIndex, long horizonIndex,
                                LogEntry[] entries) {
        // The base gets no data, so all entry bytes travel in the per-entry sections that
        // serialize writes.
        super(senderID, targetID, groupID, null, 0, 0);
        this.leaderID = senderID;
        this.currentTerm = currentTerm;
        this.previousTerm = previousTerm;
        this.previousIndex = previousIndex;
        this.entries = entries;
        this.leaderCommitIndex = leaderCommitIndex;
        this.horizonIndex = horizonIndex;
        // The horizon may equal the leader commit index but must not exceed it.
        if (horizonIndex > leaderCommitIndex)
            throw new IllegalStateException("horizonIndex " + horizonIndex +
                    " must be < leaderCommitIndex " + leaderCommitIndex);
    }

    public LogEntry[] entries() { return entries; }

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
        b.append("append-multiple-entries-command with term, previousIndex, previousTerm, leaderCommit, horizon " +
                currentTerm() + ", " + previousIndex() + ", " + previousTerm() + ", " +
                leaderCommitIndex() + ", " + horizonIndex());
        // Reads the first and last elements, so an empty array throws
        // ArrayIndexOutOfBoundsException here.
        long firstIndex = entries[0].index();
        long lastIndex = entries[entries.length - 1].index();
        b.append("with " + entries.length + " indices from index " + firstIndex
                + ", to index " + lastIndex);
        b.append(", " + super.toString());
        return b.toString();
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.APPEND_BULK_COMMAND;
    }

    @Override
    public void serialize(DataOutputStream out) throws IOException  {
        out.writeByte(type());
        out.writeShort(senderID());
        out.writeShort(targetID());
        out.writeShort(groupID());
        out.writeLong(currentTerm());
        out.writeLong(previousTerm());
        out.writeLong(previousIndex());
        out.writeLong(leaderCommitIndex);
        out.writeLong(horizonIndex);
        // The count lets deserialize size its array. Each entry then takes 48 bytes of fixed
        // fields plus its data, so two 100-byte entries follow the 51-byte header with 2 × 148 =
        // 296 bytes.
        out.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            LogEntry entry = entries[i];
            out.writeInt(entry.requestID());
            out.writeLong(entry.index());
            out.writeLong(entry.term());
            out.writeLong(entry.clientID().first());
            out.writeLong(entry.clientID().second());
            // The cast requires every entry to be a MemoryLogEntry, otherwise it throws
            // ClassCastException.
            out.writeLong(((MemoryLogEntry)entry).logLength());
            out.writeInt(entry.length());
            // Nothing is flushed here; the bytes leave when the caller's stream sends them.
            out.write(entry.data(), entry.offset(), entry.length());
        }
    }

    public static AppendMultipleEntriesCommand deserialize(DataInputStream in, byte[] buffer) throws IOException {
        short senderID = in.readShort();
        short destNodeID = in.readShort();
        short groupID = in.readShort();
        long currentTerm = in.readLong();
        long previousTerm = in.readLong();
        long previousIndex = in.readLong();
        long leaderCommitIndex = in.readLong();
        long horizonIndex = in.readLong();

        int numEntries = in.readInt();
        // A zero count throws IllegalStateException, and a negative count throws
        // NegativeArraySizeException at the array allocation.
        if (numEntries == 0) throw new IllegalStateException();
        LogEntry[] entries = new LogEntry[numEntries];
        for (int i = 0; i < numEntries; i++) {
            int requestID = in.readInt();
            long index = in.readLong();
            // Entries keep the term they were created in, which may be older than the command's.
            long term = in.readLong();
            long clientIDFirst = in.readLong();
            long clientIDSecond = in.readLong();
            long logLength = in.readLong();
            int length = in.readInt();
            // buffer must hold at least as many bytes as the largest entry's data.
            in.readFully(buffer, 0, length);
            ClientID clientID = ClientID.getClientID(clientIDFirst, clientIDSecond);
            entries[i] = new MemoryLogEntry(index, term, buffer, 0,
                    length, clientID, requestID, logLength);
        }
        return new AppendMultipleEntriesCommand(senderID, destNodeID, groupID, currentTerm, previousTerm, previousIndex,
                leaderCommitIndex, horizonIndex, entries);
    }
}
