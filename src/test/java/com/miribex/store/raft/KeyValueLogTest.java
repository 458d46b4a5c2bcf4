package com.miribex.store.raft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.MemoryLogEntry;
import com.miribex.store.raft.util.Utils;

/** The log scans skip marker and shutdown entries that lie between data entries. */
public class KeyValueLogTest {

    private static byte[] record(byte[] data, long key, long time) {
        Utils.toBytes(key, data, 16);
        Utils.toBytes(time, data, 48);
        return data;
    }

    @Test
    public void markersAreSkippedByTheScans() {
        KeyValueLog log = new KeyValueLog(1024, 1, 65536, 131072);
        byte[][] entries = { record(new byte[64], 7, 100), record(KeyValueLog.markerData(), 0, 200),
                record(KeyValueLog.shutdownData(), 0, 250), record(new byte[64], 7, 300) };
        for (int i = 0; i < entries.length; i++)
            log.put(new MemoryLogEntry(i + 1, 1, entries[i], 0, 64, ClientID.getClientID(1, 2), i));

        byte[] values = new byte[128];
        System.arraycopy(entries[0], 0, values, 0, 64);
        System.arraycopy(entries[3], 0, values, 64, 64);
        assertArrayEquals(values, log.getAllValuesFromLog(0, 1000));
        // key 0 is the key field of the markers
        assertNull(log.getValues(0, 0, 1000));
    }
}
