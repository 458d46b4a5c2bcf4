/*
 * Base for the vote messages. Its constructors take the target ID before the sender ID and hand
 * both to NodeProtocolDataUnit sender-first, with no payload and the shared gid as the default
 * group.
 */
package com.miribex.store.raft.pdu;

public abstract class ProtocolDataUnit extends NodeProtocolDataUnit {
    protected static short gid = 128 ;

    public ProtocolDataUnit(short targetID, short senderID) {
        this(targetID, senderID, gid);
    }

    public ProtocolDataUnit(short targetID, short senderID, short groupID) {
        this(targetID, senderID, groupID, null, 0, 0);
    }

    public ProtocolDataUnit(short targetID, short senderID, short groupID,
                            byte[] b, int offset, int length) {
        super(senderID,targetID, groupID, b, offset, length);
    }

    /**
     * A target of -1 addresses every node.
     */
    public boolean toBroadcast() {
        return targetID == -1;
    }

    public String toString() {
        return senderID + "->" + targetID;
    }
}
