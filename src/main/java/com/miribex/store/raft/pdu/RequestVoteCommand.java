/*
 * Vote request sent by a candidate, holding its term and the term and index of its last log entry.
 * The candidate is the sender: the constructor passes candidateID as the sender ID, only the
 * sender goes on the wire, and deserialize rebuilds candidateID from it. serialize writes a
 * 31-byte record of one type byte, three shorts and three longs.
 */
package com.miribex.store.raft.pdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RequestVoteCommand extends ProtocolDataUnit {
    private final short candidateID;
    private final long candidateTerm;
    private final long previousIndex;
    private final long previousTerm;

    public RequestVoteCommand(short candidateID, long candidateTerm,
                              long lastLogTerm, long lastLogIndex, short targetID) {
        this(candidateID, candidateTerm, lastLogTerm, lastLogIndex, targetID, gid);
    }

    public RequestVoteCommand(short candidateID, long candidateTerm,
                              long lastLogTerm, long lastLogIndex, short targetID, short groupID) {
        // The target comes first here because ProtocolDataUnit takes the target before the sender.
        super(targetID, candidateID, groupID);
        this.candidateID = candidateID;
        this.candidateTerm = candidateTerm;
        this.previousTerm = lastLogTerm;
        this.previousIndex = lastLogIndex;
    }

    public String toString() {
        return "RequestVote-command " + super.toString();
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.REQUEST_VOTE;
    }

    public void serialize(DataOutputStream dOut) throws IOException {
        serialize(dOut, targetID());
    }

    // Serializes with an externally supplied target ID.
    public void serialize(DataOutputStream dOut, short opTargetID) throws IOException {
        // opTargetID replaces the stored target only in the stream. The candidate term is written
        // before the last log term and index, which is the order deserialize expects.
        dOut.writeByte(type());
        dOut.writeShort(senderID());
        dOut.writeShort(opTargetID);
        dOut.writeShort(groupID());
        dOut.writeLong(candidateTerm);
        dOut.writeLong(previousTerm);
        dOut.writeLong(previousIndex);
        dOut.flush();
    }

    public static RequestVoteCommand deserialize(DataInputStream dIn, byte[] buffer) throws IOException {
        short senderID = dIn.readShort();
        short targetID = dIn.readShort();
        short groupID = dIn.readShort();
        long candidateTerm = dIn.readLong();
        long previousTerm = dIn.readLong();
        long previousIndex = dIn.readLong();
        // previousTerm and previousIndex fill the lastLogTerm and lastLogIndex slots in that
        // order; swapping them would silently exchange term and index.
        return new RequestVoteCommand(senderID, candidateTerm, previousTerm, previousIndex, targetID, groupID);
    }

    public short candidateID() {
        return candidateID;
    }

    public long candidateTerm() {
        return candidateTerm;
    }

    public long previousIndex() {
        return previousIndex;
    }

    public long previousTerm() {
        return previousTerm;
    }
}
