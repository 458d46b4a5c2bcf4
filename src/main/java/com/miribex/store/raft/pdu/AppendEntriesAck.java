/*
 * Acknowledgement of an append: it carries the responder's term, a status flag, an index, and the
 * previous index and term. serialize packs these into a fixed 40-byte record in one buffer and
 * sends it with a single write and a flush. deserialize reads the other 39 bytes after the type
 * byte has been consumed and decodes them at the same offsets. The field order in serialize and
 * deserialize must stay in step.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppendEntriesAck extends ProtocolDataUnit {

    final long currentTerm;
    final long index;
    final boolean status;
    final long previousIndex;
    final long previousTerm;

    public AppendEntriesAck(
            short senderID,
            short nodeID,
            long currentTerm,
            boolean status,
            long index,
            long previousIndex,
            long previousTerm) {
        // Uses the inherited gid as the group ID.
        this(senderID, nodeID, currentTerm, status, index, previousIndex, previousTerm, gid);
    }

    public AppendEntriesAck(
            short senderID,
            short nodeID,
            long currentTerm,
            boolean status,
            long index,
            long previousIndex,
            long previousTerm,
            short groupID) {
        super(senderID, nodeID, groupID);
        this.currentTerm = currentTerm;
        this.status = status;
        this.index = index;
        this.previousIndex = previousIndex;
        this.previousTerm = previousTerm;
    }

    public boolean status() {
        return status;
    }

    public long currentTerm() {
        return currentTerm;
    }

    public long index() {
        return index;
    }

    public long previousIndex() {
        return previousIndex;
    }

    public long previousTerm() {
        return previousTerm;
    }

    public String toString() {
        return "appendEntries-Ack" +
                "  index: " + index() +
                " status: " + status() +
                " term: " + currentTerm() +
                " previousIndex " + previousIndex +
                ", previous-term "  + previousTerm + " " + super.toString();
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.APPEND_ACK;
    }

    public void serialize(DataOutputStream out) throws IOException {
        serialize(out, null);
    }

    public void serialize(DataOutputStream out, byte[] buffer) throws IOException  {
        byte[] buf = buffer;
        // The record is 40 bytes: type 1, three shorts 6, term and index 16, status 1, previous
        // index and term 16. A buffer passed in must hold at least 40 bytes; it is filled as given
        // and never resized.
        if (buffer == null) buf = new byte[(1 + 2 + 2 + 2 + 8 + 8 + 1 + 8 + 8)];
        int pos = 0;

        buf[pos++] = type();

        Utils.toBytes(senderID(), buf, pos); pos += 2;
        Utils.toBytes(targetID(), buf, pos); pos += 2;
        Utils.toBytes(groupID(), buf, pos); pos += 2;
        Utils.toBytes(currentTerm, buf, pos); pos += 8;
        Utils.toBytes(index, buf, pos); pos += 8;
        // Status travels as a single byte, 1 or 0.
        if (status) buf[pos++] = 1; else buf[pos++] = 0;
        Utils.toBytes(previousIndex, buf, pos); pos += 8;
        Utils.toBytes(previousTerm, buf, pos); pos += 8;

        // Writes the fixed length rather than buf.length, so a larger caller buffer sends no
        // trailing bytes.
        out.write(buf, 0, 1 + 2 + 2 + 2 + 8 + 8 + 1 + 8 + 8);
        out.flush();
    }

    public static AppendEntriesAck deserialize(DataInputStream in, byte[] buffer) throws IOException {
        byte[] buf = buffer;
        // The buffer must hold at least 39 bytes; readFully blocks until they all arrive or throws
        // EOFException.
        in.readFully(buf, 0, 1 + 2 + 2 + 2 + 8 + 8 + 1 + 8 + 8 - 1); // pdu-type has already been read
        int pos = 0;

        short senderID = Utils.toShort(buf, pos); pos += 2;
        short destNodeID = Utils.toShort(buf, pos); pos += 2;
        short groupID = Utils.toShort(buf, pos); pos += 2;
        long currentTerm = Utils.toLong(buf, pos); pos += 8;
        long index = Utils.toLong(buf, pos); pos +=8;
        boolean status = false;
        // Any non-zero byte decodes as true, not only 1.
        if (buf[pos++] != 0) status = true;
        long previousIndex = Utils.toLong(buf, pos); pos += 8;
        long previousTerm = Utils.toLong(buf, pos); pos += 8;

        return new AppendEntriesAck(destNodeID, senderID,
                currentTerm, status, index, previousIndex, previousTerm, groupID);
    }

}
