/*
 * Reply that carries a start index, a finish index and a success or failure status. serialize
 * writes a 24-byte record: a type byte, the sender, target and group shorts, the two longs and the
 * status byte. deserialize reads the same fields after the type byte and maps the status byte back
 * through Status.fromByte.
 */
package com.miribex.store.raft.pdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WriteToStorageResponse extends NodeProtocolDataUnit {

    private final long startIndex;
    private final long finishIndex;
    private final Status status;

    /**
     * fromByte looks the code up in a map built once when the enum loads, so any byte other than
     * 0x00 and 0x01 yields null.
     */
    public enum Status {
        FAILURE((byte)0x00),
        SUCCESS((byte)0x01);

        private final byte val;
        private static Map<Byte,Status> map;

        static {
            map = new HashMap<>();

            for (Status s : Status.values()) {
                map.put(s.val, s);
            }
        }

        Status(byte val) {
            this.val = val;
        }

        public byte value() {
            return this.val;
        }

        public static Status fromByte(byte b) {
            return map.get(b);
        }
    }

    public WriteToStorageResponse(short senderID, short targetID, short groupID, long startIndex, long finishIndex, Status status) {
        // status is not checked, so a null status is stored as given.
        super(senderID, targetID, groupID, null, 0, 0);
        this.startIndex = startIndex;
        this.finishIndex = finishIndex;
        this.status = status;
    }

    public void serialize(DataOutputStream dOut) throws IOException {
        dOut.writeByte(type());
        dOut.writeShort(senderID());
        dOut.writeShort(targetID());
        dOut.writeShort(groupID());
        dOut.writeLong(this.startIndex());
        dOut.writeLong(this.finishIndex());
        // status() must be set here. A null status, which deserialize produces for an unknown
        // byte, makes value() throw NullPointerException.
        dOut.writeByte(this.status().value());
        dOut.flush();
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.WRITE_TO_STORAGE_RESPONSE;
    }

    public Status status() {
        return this.status;
    }

    public long startIndex() {
        return this.startIndex;
    }

    public long finishIndex() {
        return this.finishIndex;
    }

    public static WriteToStorageResponse deserialize(DataInputStream dIn, byte[] buffer) throws IOException {
        short senderID = dIn.readShort();
        short targetID = dIn.readShort();
        short groupID = dIn.readShort();
        long startIndex = dIn.readLong();
        long finishIndex = dIn.readLong();
        Status status = Status.fromByte(dIn.readByte());
        return new WriteToStorageResponse(senderID, targetID, groupID, startIndex, finishIndex, status);
   }

}
