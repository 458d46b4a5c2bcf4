/*
 * Request to disband a group, carrying the group's ClusterConfig as data through the
 * ConfigResponse base it extends, which also supplies getConfig. It differs from that base in its
 * type byte and in rejecting a null config, so a received message with zero length fails in the
 * constructor.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.ClusterConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class DisbandGroupRequest extends ConfigResponse {


    public DisbandGroupRequest(short senderID, short targetID, short groupID,
                               ClusterConfig config)
            throws IOException {
        super(senderID, targetID, groupID, config);
        // The check runs after super, which passes a null config through as no data, so the
        // rejection happens here.
        if (config == null)
            throw new IllegalArgumentException();
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.DISBAND_GROUP_REQUEST;
    }

    public static DisbandGroupRequest deserialize(DataInputStream in, byte[] buffer) throws IOException {
        short senderID = in.readShort();
        short targetID = in.readShort();
        short groupID = in.readShort();
        int length = in.readInt();
        ClusterConfig config = null;
        if (length < 0) throw new IOException("invalid length " + length);
        if (length > 0) {
            byte[] data = readData(in, length);
            config = ClusterConfig.fromByteArray(data);
        }
        return new DisbandGroupRequest(senderID, targetID, groupID, config);
    }

    private static byte[] readData(DataInputStream in, int length) throws IOException {
        // The caller has already rejected negative lengths and calls this only with a positive
        // one, so the chunk is 1 to 8192 bytes.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

}
