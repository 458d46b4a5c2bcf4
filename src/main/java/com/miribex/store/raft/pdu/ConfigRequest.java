/*
 * Request carrying a time value and a store URI, with no data payload in the base. serialize
 * writes the base header, then the time, then the URI as modified UTF-8. deserialize reads the
 * header fields after the type byte, then the same two values.
 */
package com.miribex.store.raft.pdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConfigRequest extends NodeProtocolDataUnit {


    private final long time;
    private final String storeURI;
    public ConfigRequest(short senderID, short targetID, short groupID, long time,
            String storeURI) {
        super(senderID, targetID, groupID, null, 0, 0);
        this.time = time;
        this.storeURI = storeURI;
    }

    @Override
    public byte type() {
        return NodeProtocolDataUnit.CONFIG_REQUEST;
    }

    public String storeURI() { return storeURI; }

    public long time() { return time; }

    public static ConfigRequest deserialize(DataInputStream in, byte[] buffer) throws IOException {
        short senderID = in.readShort();
        short targetID = in.readShort();
        short groupID = in.readShort();
        int length = in.readInt();
        // A positive length means a payload this request never carries, so it throws
        // IllegalStateException.
        if (length > 0) throw new IllegalStateException();
        long time = in.readLong();
        String storeURI = in.readUTF();
        return new ConfigRequest(senderID, targetID, groupID, time, storeURI);
    }

    public void serialize(DataOutputStream out) throws IOException {
        super.serialize(out);
        out.writeLong(time);
        // writeUTF throws UTFDataFormatException when the URI encodes to more than 65535 bytes.
        out.writeUTF(storeURI);
        out.flush();
    }
}
