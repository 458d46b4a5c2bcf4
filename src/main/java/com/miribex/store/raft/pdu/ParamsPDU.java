/*
 * Carries string key-value parameters in a PDU. An outgoing map is encoded as entries of the form
 * key=value, each ended by a zero byte, and passed to the parent as payload. An incoming payload
 * is parsed back into a map. Both constructors end by checking that every key named by the
 * subclass's requiredParams() is present, so a subclass fixes its mandatory keys and reads values
 * through getParam or the params map.
 */
package com.miribex.store.raft.pdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 提供 PDU key-value 存储功能
public abstract class ParamsPDU extends NodeProtocolDataUnit {

    protected final Map<String,String> params;

    public ParamsPDU(short senderID, short targetID, short groupID, Map<String,String> params) {
        super(senderID, targetID, groupID, keyValuesToBytes(params));
        this.params = new HashMap<>(params);
        // Runs before the subclass constructor body, so any requiredParams() override must rely
        // only on static state, as StatusUpdate's constant list does.
        this.ensureParams();
    }

    protected ParamsPDU(short senderID, short targetID, short groupID, byte[] params) {
        super(senderID, targetID, groupID, params);
        this.params = toKeyValues(params, 0);
        this.ensureParams();
    }

    public String getParam(String name) {
        return this.params.get(name);
    }

    abstract public List<String> requiredParams();

    private void ensureParams() {
        for (String k : this.requiredParams()) {
            // A key mapped to null counts as missing, the same as an absent key.
            if (this.params.get(k) == null)
                throw new IllegalStateException("Missing param " + k);
        }
    }

    /**
     * Scans from offset and cuts a string at each zero byte and at the last byte, so the bytes
     * a=1\0b=2\0 give {a=1, b=2}. A repeated key overwrites the earlier one. Any exception, such
     * as an entry with no '=', ends parsing and returns the entries read so far.
     */
    private static Map<String,String> toKeyValues(byte[] buffer, int offset) {
        Map<String,String> p = new HashMap<>();
        if (buffer == null) {
            return p;
        }
        try {
            int stringStart = offset;

            for (int i = offset; i < buffer.length; ++i) {
                if (buffer[i] == 0 || i >= buffer.length - 1) {
                    String s = new String(buffer, stringStart, i - stringStart);
                    stringStart = i + 1;
                    // Split at the first '=' only, keeping an empty value and any '=' in the value.
                    String[] kv = s.split("=", 2);
                    p.put(kv[0], kv[1]);
                }
            }
        } catch (Exception e) { }
        return p;
    }

    /**
     * Writes key bytes, '=', value bytes and a zero byte for each entry, in the map's iteration
     * order, using the platform default charset.
     */
    private static byte[] keyValuesToBytes(Map<String,String> p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Set<String> keys = p.keySet();
            for (String k : keys) {
                String v = p.get(k);
                out.write(k.getBytes());
                out.write("=".getBytes());
                out.write(v.getBytes());
                out.write(0);
            }
        } catch (IOException e) { }
        return out.toByteArray();
    }
}
