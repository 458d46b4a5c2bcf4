/*
 * Status message whose whole content travels as ParamsPDU key-value entries. It must carry
 * storeURI, nodeID, time, address and port, and the accessors parse those strings on every call.
 * deserialize reads the sender, target and group IDs and a length-prefixed params blob, which the
 * protected constructor decodes and checks.
 */
package com.miribex.store.raft.pdu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StatusUpdate extends ParamsPDU {

    /**
     * This is static so that ParamsPDU's constructor can read it before this subclass's
     * constructor body has run.
     */
    private static final List<String> REQUIRED_PARAMS = Collections.unmodifiableList(
            Arrays.asList("storeURI", "nodeID", "time", "address", "port"));

    @Override
    public List<String> requiredParams() {
        return REQUIRED_PARAMS;
    }

    public StatusUpdate(short senderID, short targetID, short groupID, Map<String, String> params) {
        super(senderID, targetID, groupID, params);
    }

    protected StatusUpdate(short senderID, short targetID, short groupID, byte[] params) {
        super(senderID, targetID, groupID, params);
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.STATUS_UPDATE;
    }

    public short statusNodeID() {
        // Taken from the params, so not necessarily the sender ID.
        return Short.parseShort(params.get("nodeID"));
    }

    public short port() {
        // Ports above 32767 wrap to a negative short, as ServerInfo keeps them.
        return (short) Integer.parseInt(this.params.get("port"));
    }

    public long time() {
        // Throws NumberFormatException if time is not a decimal long, because the required-key
        // check only proves that the key exists.
        return Long.parseLong(this.params.get("time"));
    }

    public String address() {
        return this.params.get("address");
    }

    public String storeURI() {
        return this.params.get("storeURI");
    }


    public static StatusUpdate deserialize(DataInputStream dIn, byte[] buffer) throws IOException {
        short senderID = dIn.readShort();
        short targetID = dIn.readShort();
        short groupID = dIn.readShort();
        int paramsLen = dIn.readInt();
        // Without this check, a negative length would reach readBytes and fail there with
        // NegativeArraySizeException.
        if (paramsLen < 0) {
            throw new IOException("Invalid params length " + paramsLen);
        }
        byte[] params = readBytes(dIn, paramsLen);

        // If a required key is missing, this throws IllegalStateException from ParamsPDU.
        return new StatusUpdate(senderID, targetID, groupID, params);
    }

    /**
     * Reads at most 8192 bytes at a time. A length of 0 returns an empty array, which parses to no
     * params and then fails the required-key check.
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
