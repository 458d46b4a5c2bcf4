/*
 * Reply to a vote request. It says whether the vote was granted and carries the responder's
 * current term, the term voted in, its last applied index and the leader it knows of. serialize
 * writes a fixed 34-byte record: a type byte, the sender, target and group shorts, the flag, two
 * longs, the leader short and the index. deserialize starts after the type byte and reads the rest
 * in the same order.
 */
package com.miribex.store.raft.pdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RequestVoteAck extends ProtocolDataUnit {
    private final boolean voteGranted;
    private final long currentTerm;
    private final long voteTerm;
    private final long lastAppliedIndex;
    private final short leaderID;

    public RequestVoteAck(boolean voteGranted, long currentTerm, long voteTerm, short targetID,
                          short senderID, long lastAppliedIndex, short leaderID) {
        this(voteGranted, currentTerm, voteTerm, targetID, senderID, lastAppliedIndex, leaderID, gid);
    }

    public RequestVoteAck(boolean voteGranted, long currentTerm, long voteTerm,
                          short targetID, short senderID, long lastAppliedIndex, short leaderID, short groupID) {
        super(targetID, senderID, groupID);
        this.voteGranted = voteGranted;
        this.currentTerm = currentTerm;
        this.voteTerm = voteTerm;
        this.lastAppliedIndex = lastAppliedIndex;
        this.leaderID = leaderID;
    }

    public boolean voteGranted() {
        return voteGranted;
    }

    /**
     * Any negative leaderID, such as -1, means no leader is known.
     */
    public boolean hasLeader() {
        return leaderID >= 0;
    }

    public short leaderID() {
        return leaderID;
    }

    public long lastAppliedIndex() {
        return lastAppliedIndex;
    }

    public String toString() {
        return "RequestVote-Ack "
                + " hasVote: " + voteGranted
                + " currentTerm: " + currentTerm
                + ", leaderID" + leaderID()
                + ", lastAppliedIndex " + lastAppliedIndex()
                + " " + super.toString();
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.REQUEST_ACK;
    }

    @Override
    public void serialize(DataOutputStream dOut) throws IOException {
        serialize(dOut, targetID());
    }

    // Serializes with an externally supplied target ID.
    public void serialize(DataOutputStream dOut, short opTargetID) throws IOException {
        // The target written to the stream comes from opTargetID, so one object can be addressed
        // to different nodes while its own targetID stays the same. Any change to this layout must
        // be mirrored in deserialize.
        dOut.writeByte(type());
        dOut.writeShort(senderID());
        dOut.writeShort(opTargetID);
        dOut.writeShort(groupID());
        dOut.writeBoolean(voteGranted);
        dOut.writeLong(currentTerm);
        dOut.writeLong(voteTerm);
        dOut.writeShort(leaderID);
        dOut.writeLong(lastAppliedIndex());
        dOut.flush();
    }

    public long currentTerm() {
        return currentTerm;
    }

    public long voteTerm() {
        return voteTerm;
    }

    public static RequestVoteAck deserialize(DataInputStream dIn, byte[] buffer) throws IOException {
        short senderID = dIn.readShort();
        short targetID = dIn.readShort();
        short groupID = dIn.readShort();
        boolean voteGranted = dIn.readBoolean();
        long currentTerm = dIn.readLong();
        long voteTerm = dIn.readLong();
        short leaderID = dIn.readShort();
        long lastAppliedIndex = dIn.readLong();
        // The values go in the constructor's target-first order, so the sender read first still
        // ends up as senderID.
        return new RequestVoteAck(voteGranted, currentTerm, voteTerm, targetID, senderID,
                lastAppliedIndex, leaderID, groupID);
    }
}
