/*
 * Request carrying a store URI and a delete time as named parameters, built from a map by senders.
 * deserialize reads the sender, target and group IDs and a length-prefixed payload, then passes
 * the raw bytes to the byte-array constructor.
 */
package com.miribex.store.raft.pdu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DeleteStoreRequest extends ParamsPDU {

    /**
     * One unmodifiable list is shared by all instances, and any attempt to modify it throws
     * UnsupportedOperationException.
     */
    private static final List<String> REQUIRED_PARAMS =
            Collections.unmodifiableList(Arrays.asList("storeURI", "deleteTime"));

    @Override
    public List<String> requiredParams() {
        return REQUIRED_PARAMS;
    }

    public DeleteStoreRequest(short senderID, short nodeID, short groupID, Map<String, String> params) {
        super(senderID, nodeID, groupID, params);
    }

    protected DeleteStoreRequest(short senderID, short nodeID, short groupID, byte[] data) {
        super(senderID, nodeID, groupID, data);
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.DELETE_STORE_REQUEST;
    }

    public static DeleteStoreRequest deserialize(DataInputStream in, byte[] buffer) throws IOException {
        short senderID = in.readShort();
        short nodeID = in.readShort();
        short groupID = in.readShort();
        int length = in.readInt();
        byte[] data = readData(in, length);
        return new DeleteStoreRequest(senderID, nodeID, groupID, data);
    }

    private static byte[] readData(DataInputStream in, int length) throws IOException {
        // Negative lengths are rejected before allocation; otherwise Math.min would produce a
        // negative array size.
        if (length < 0) throw new IOException("invalid length " + length);
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // read may return fewer bytes than asked, so the loop subtracts what came back. A -1
            // before the length is reached means the stream ended early.
            if (n < 0) throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
