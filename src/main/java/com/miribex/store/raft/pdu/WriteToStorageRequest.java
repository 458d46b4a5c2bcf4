/*
 * Message between nodes that carries a writing-peer ID and a kick flag and passes no payload to
 * the parent. serialize writes a 10-byte record: a type byte, the sender, target, group and
 * writing-peer shorts, and the flag. deserialize reads the same fields after the type byte.
 */
package com.miribex.store.raft.pdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WriteToStorageRequest extends NodeProtocolDataUnit {

    private final short writingPeerID;
    private final boolean kick;

    public WriteToStorageRequest(short senderID, short targetID, short groupID, short writingPeerID, boolean kick) {
        super(senderID, targetID, groupID, null, 0, 0);
        this.writingPeerID = writingPeerID;
        this.kick = kick;
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.WRITE_TO_STORAGE_REQUEST;
    }

    public short writingPeerID() {
        return writingPeerID;
    }

    public boolean kick() {
        return kick;
    }

    public void serialize(DataOutputStream dOut) throws IOException {
        dOut.writeByte(type());
        dOut.writeShort(senderID());
        dOut.writeShort(targetID());
        dOut.writeShort(groupID());
        dOut.writeShort(this.writingPeerID);
        dOut.writeBoolean(kick);
        dOut.flush();
    }

    /**
     * The fields are read in exactly the order serialize writes them after the type byte.
     */
    public static WriteToStorageRequest deserialize(DataInputStream dIn, byte[] buffer) throws IOException {
        short senderID = dIn.readShort();
        short targetID = dIn.readShort();
        short groupID = dIn.readShort();
        short writingPeerID = dIn.readShort();
        boolean kick = dIn.readBoolean();
        return new WriteToStorageRequest(senderID, targetID, groupID, writingPeerID, kick);
    }
}
