/*
 * Encodes a reply made of an optional configuration table handed to the parent, then a one-byte
 * status code, a store URI and a start and end time. serialize appends these fields after the
 * parent's own output. deserialize reads the IDs and a length-prefixed table, then the same fields
 * in that order, and rebuilds the object through the constructor.
 */
package com.miribex.store.raft.pdu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReportAllEntriesResponse extends NodeProtocolDataUnit {

    /**
     * These are the wire codes for the outcome. fromByte looks a code up in a map filled once from
     * values(), and returns null for any other byte.
     */
    enum Status {
        SUCCESS((byte)0x00),
        FAILURE_PERIOD_NOT_COMPLETE((byte)0x01),
        FAILURE_INVALID_REQUEST((byte)0x02),
        FAILURE_CANDIDATE((byte)0x03);

        private final byte val;
        private static final Map<Byte,Status> map;

        static {
            map = new HashMap<Byte, Status>();

            for (Status status : Status.values()) {
                map.put(status.val, status);
            }
        }

        Status(byte val) {
            this.val = val;
        }

        static Status fromByte(byte b) {
            return map.get(b);
        }
    }

    private final Status status;
    private final long startTime;
    private final long endTime;
    private final String storeURI;

    public ReportAllEntriesResponse(short senderID, short targetID, short groupID,
                                    byte[] configTable, int configTableOffset, int configTableLength,
                                    Status status, String storeURI, long startTime, long endTime) throws IOException {
        super(senderID, targetID, groupID, configTable, configTableOffset, configTableLength);

        // This also catches an unknown status byte from deserialize, which fromByte has turned
        // into null.
        if (status == null) {
            throw new IllegalArgumentException();
        }

        this.status = status;
        this.storeURI = storeURI;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.REPORT_ALL_ENTRIES_RESPONSE;
    }

    public static ReportAllEntriesResponse deserialize(DataInputStream dIn, byte[] buffer) throws IOException {
        short senderID = dIn.readShort();
        short targetID = dIn.readShort();
        short groupID = dIn.readShort();
        int configTableLength = dIn.readInt();
        byte[] configTable = null;

        // A length of zero or less leaves configTable null, but the length read is still passed to
        // the constructor unchanged.
        if (configTableLength > 0) {
            configTable = readBytes(dIn, configTableLength);
        }

        Status status = Status.fromByte(dIn.readByte());
        String storeURI = dIn.readUTF();
        long startTime = dIn.readLong();
        long endTime = dIn.readLong();
        return new ReportAllEntriesResponse(senderID, targetID, groupID,
                configTable, 0, configTableLength, status, storeURI, startTime, endTime);
    }

    /**
     * Reads in chunks of at most 8192 bytes, so allocation follows the bytes actually received; a
     * short stream makes readFully throw EOFException.
     */
    private static byte[] readBytes(DataInputStream dIn, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            dIn.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public void serialize(DataOutputStream dOut) throws IOException {
        super.serialize(dOut);
        dOut.writeByte(status.val);
        // writeUTF needs a non-null storeURI whose modified UTF-8 form fits in 65535 bytes, or it
        // throws.
        dOut.writeUTF(storeURI);
        dOut.writeLong(startTime);
        dOut.writeLong(endTime);
        dOut.flush();
    }
}
