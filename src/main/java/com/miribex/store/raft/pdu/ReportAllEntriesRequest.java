/*
 * Builds and reads a request that carries a cluster configuration to a target node, which must be
 * a member of that configuration. deserialize reads the sender, target and group IDs, then a
 * length-prefixed configuration blob, and rebuilds the request through the same validating
 * constructor.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.ClusterConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ReportAllEntriesRequest extends ConfigResponse {

    public ReportAllEntriesRequest(short senderID, short targetID, short groupID, ClusterConfig config) throws IOException {
        super(senderID, targetID, groupID, config);

        // deserialize produces a null config for a length of zero or less, and that null is
        // rejected here.
        if (config == null) {
            throw new IllegalArgumentException();
        }

        if (!config.containsServerID(targetID)) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.REPORT_ALL_ENTRIES_REQUEST;
    }

    public static ReportAllEntriesRequest deserialize(DataInputStream dIn, byte[] buffer) throws IOException {
        short senderID = dIn.readShort();
        short targetID = dIn.readShort();
        short groupID = dIn.readShort();

        byte[] configData = null;
        int configLen = dIn.readInt();
        ClusterConfig config = null;

        if (configLen > 0) {
            configData = readBytes(dIn, configLen);
            config = ClusterConfig.fromByteArray(configData);
        }

        return new ReportAllEntriesRequest(senderID, targetID, groupID, config);
    }

    /**
     * Copies length bytes in chunks of at most 8192, so the buffer grows with the bytes that
     * actually arrive rather than with the declared length; 20000 is read as 8192, 8192 and 3616.
     * If the stream ends early, readFully throws EOFException.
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
}
