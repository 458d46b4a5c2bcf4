package com.miribex.store.raft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.MemoryLogEntry;
import com.miribex.store.raft.util.Utils;

/**
 * The log scans skip marker and shutdown entries that lie between data entries, read an entry's
 * records from its offset on, and take the records of an entry that fall in range; truncation
 * empties the slots it removes.
 */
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

    @Test
    public void scansReadEachRecordInRange() {
        KeyValueLog log = new KeyValueLog(1024, 1, 65536, 131072);
        byte[] data = new byte[256];
        for (int i = 0; i < 3; i++)
            System.arraycopy(record(new byte[64], 7 + i, 100 * (i + 1)), 0, data, 64 + 64 * i, 64);
        MemoryLogEntry entry = new MemoryLogEntry(1, 1, data, 0, 64, ClientID.getClientID(1, 2), 1);
        // records for keys 7, 8 and 9 at times 100, 200 and 300, starting at offset 64
        entry.setData(data, 64, 192);
        log.put(entry);

        assertArrayEquals(Arrays.copyOfRange(data, 64, 256), log.getKeySet(0, 1000));
        assertArrayEquals(Arrays.copyOfRange(data, 192, 256), log.getPreviousValue(9, 0, 1000));
        assertArrayEquals(Arrays.copyOfRange(data, 192, 256), log.getNextValue(9, 0, 1000));
        assertArrayEquals(Arrays.copyOfRange(data, 192, 256), log.getValues(9, 0, 1000));
        assertArrayEquals(Arrays.copyOfRange(data, 128, 256), log.getAllValuesFromLog(150, 1000));
    }

    @Test
    public void truncationEmptiesTheSlotOfItsLastIndex() {
        RaftLog log = new RaftLog(4, 0);
        for (int i = 0; i < 4; i++)
            log.put(new MemoryLogEntry(i, 1, new byte[64], 0, 64, ClientID.getClientID(1, 2), i));
        log.truncate(1);
        // index 5 is in the window 2..5 and shares a slot with the removed index 1
        assertNull(log.get(5));
    }
}
