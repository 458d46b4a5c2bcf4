/*
 * Response to a disband request, carrying only a SUCCESS or FAILURE status as a single byte after
 * the base header. Status maps each constant to its byte code and back through a lookup table.
 */
package com.miribex.store.raft.pdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DisbandGroupResponse extends NodeProtocolDataUnit {

    enum Status {
        SUCCESS((byte) 0),
        FAILURE((byte) 1);

        private final byte val;
        /**
         * Filled once in the static block from values(), so fromByte resolves 0 and 1 and returns
         * null for any other byte.
         */
        private static final Map<Byte, Status> map = new HashMap<>();
        static {
            for (Status status : values()) {
                map.put(status.val, status);
            }
        }

        Status(byte val) {
            this.val = val;
        }

        static Status fromByte(byte value) { return map.get(value); }
    }

    private final Status status;
    public DisbandGroupResponse(short senderID, short targetID, short groupID, Status status) {
        super(senderID, targetID, groupID, null, 0, 0);
        // A null status throws IllegalArgumentException, including one that fromByte produced from
        // an unknown byte.
        if (status == null) throw new IllegalArgumentException();
        this.status = status;
    }

    public Status status() { return status; }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.DISBAND_GROUP_RESPONSE;
    }

    public void serialize(DataOutputStream out) throws IOException {
        super.serialize(out);
        out.writeByte(status.val);
        out.flush();
    }

    public static DisbandGroupResponse deserialize(DataInputStream in, byte[] buffer) throws IOException {
        short senderID = in.readShort();
        short targetID = in.readShort();
        short groupID = in.readShort();
        int length = in.readInt();
        // The base payload must be empty, and the status byte follows the length field directly.
        if (length > 0) throw new IllegalStateException();
        Status status = Status.fromByte(in.readByte());
        return new DisbandGroupResponse(senderID, targetID, groupID, status);
    }

}
