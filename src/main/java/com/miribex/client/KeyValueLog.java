package com.miribex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * The key/value log maintains a list of logged entries in a time ordered type.
 * Each hash bin has an index of its entries keyed by start timestamp.
 */
public class KeyValueLog {

    private final TreeMap[]         logIndices;
    private final ArrayList         logEntryList;

    /**
     * Creates a new KeyValueLog.  The hashBinCount must be a power of 2 and
     * specifies the number of hash bins for which individual entries will be
     * indexed (just in memory).  There will also be a list of all entries in
     * the order they were added.
     * 
     * @param hashBinCount
     */
    public KeyValueLog(int hashBinCount) {

        // x & (x - 1) clears the lowest set bit, so the result is zero only for a power of two.
        // For example, 8 & 7 = 0 but 12 & 11 = 8. Zero also passes and gives no bins.
        if ((hashBinCount & (hashBinCount - 1)) != 0) {

            throw new IllegalStateException("Hash bin count must be a power of 2 (not " + hashBinCount + ")");
        }

        this.logIndices = new TreeMap[hashBinCount];

        for (int i = 0; i < this.logIndices.length; i++) {

            this.logIndices[i] = new TreeMap();
        }

        this.logEntryList = new ArrayList();
    }

    /**
     * Return the number of hash bins original specified.
     * 
     * @return
     */
    public int getHashBinCount() {

        return this.logIndices.length;
    }

    /**
     * Returns the latest time stamp of key entries for the bin specified.
     * 
     * @param hashOffset
     * @return
     */
    public long getMaxTimeNanos(int hashOffset) {

        KeyValueLogEntry entry = getLatestLogEntry(hashOffset);

        if (entry == null) {

            // An empty bin reports -1.
            return -1L;
        }

        return entry.endTimeNanos;
    }

    /**
     * Returns the maximum time stamp across all entries for this store.
     * 
     * @return
     * @throws java.io.IOException
     */
    public long getMaxTimeNanos()
            throws IOException {

        // Starting at 0 means empty bins, which report -1, never win. With no entries at all the
        // result is 0.
        long time = 0L;

        for (int i = 0; i < this.logIndices.length; i++) {

            time = Math.max(time, getMaxTimeNanos(i));
        }

        return time;
    }

    /**
     * Returns the latest entry associated with the hash bin.  Will return null
     * if no entries for bin have been recorded in memory.
     *
     * @param hashBin  The hashOffset associated with the key.
     * @return
     */
    public KeyValueLogEntry getLatestLogEntry(int hashBin) {

        TreeMap treeMap = this.logIndices[hashBin];

        synchronized (treeMap) {

            Map.Entry mapEntry = treeMap.lastEntry();

            if (mapEntry == null) {

                return null;
            }

            return (KeyValueLogEntry) mapEntry.getValue();
        }
    }

    /**
     * Adds a new entry for the hash bin specified by hashBin.  The new entry
     * must have a timestamp that is later than the last entry.  If an offer is
     * made with a duplicate timstamp, and the target location refs (dataRef)
     * match a previous entry then the new entry is not added but 20000 is
     * returned as for success, otherwise 20002 is returned.  If a later entry
     * exists 20003 is returned.
     *
     * @param keyValueLogEntry
     * @return
     * @throws IOException
     */
    public int addNewLogEntry(KeyValueLogEntry keyValueLogEntry)
            throws IOException {

        Long nanoTime = Long.valueOf(keyValueLogEntry.startTimeNanos);

        TreeMap treeMap = this.logIndices[keyValueLogEntry.hashBin];

        // Each bin's map is its own lock, so adds to different bins do not contend. The entry list
        // lock is always taken inside a bin lock, never the other way round.
        synchronized (treeMap) {

            /*
             * Check there's not an entry with the same timestamp
             */

            KeyValueLogEntry existingEntry = (KeyValueLogEntry) treeMap.get(nanoTime);

            if (existingEntry != null) {

                // A repeat with the same timestamp and dataReference is treated as a retry: it
                // reports success and adds nothing.
                if (existingEntry.dataReference == keyValueLogEntry.dataReference) {

                    return NetworkKeyValueLog.APPEND_ENTRY_OK;
                }

                return NetworkKeyValueLog.APPEND_ENTRY_DIFFERENT_REFERENCE;
            }

            /*
             * Check there is not another entry that is later then the new entry
             */

            Long lastTime = (Long) treeMap.higherKey(nanoTime);

            if (lastTime != null) {

                return NetworkKeyValueLog.APPEND_ENTRY_TIME_PAST;
            }

            treeMap.put(nanoTime, keyValueLogEntry);

            synchronized (this.logEntryList) {

                this.logEntryList.add(keyValueLogEntry);
            }

            return NetworkKeyValueLog.APPEND_ENTRY_OK;
        }
    }

    /**
     * Returns the entry for the given bin and time.
     *
     * @param hashBin
     * @param startTime
     * @return
     */
    public KeyValueLogEntry getLogEntry(int hashBin, long startTime) {

        Long nanoTime = startTime;

        TreeMap treeMap = this.logIndices[hashBin];

        synchronized (treeMap) {

            return (KeyValueLogEntry) treeMap.get(nanoTime);
        }
    }

    /**
     * Retrieves an array of the KeyValueLogEntry objects for the given
     * hash bin between the start and end nanosecond time stamps.  Only entries
     * strictly between the times are given.
     *
     * @param hashBin
     * @param startTimeNanos
     * @param currentTimeNanos
     * @return
     * @throws IOException
     */
    public KeyValueLogEntry[] getLogEntriesBetween(int hashBin, long startTimeNanos, long currentTimeNanos)
            throws IOException {

        Long startTime = startTimeNanos;
        Long endTime = currentTimeNanos;

        TreeMap treeMap = this.logIndices[hashBin];

        synchronized (treeMap) {

            // Both bounds are exclusive. With entries at 10, 20 and 30, asking for 10..30 returns
            // only 20.
            NavigableMap subMap = treeMap.subMap(startTime, false, endTime, false);

            KeyValueLogEntry[] logEntries = new KeyValueLogEntry[subMap.size()];

            subMap.values().toArray(logEntries);

            return logEntries;

        }
    }

    /**
     * Returns the earliest entry that is later than the start time given.  If
     * there is no later one in the retained log or it starts after the end
     * time then null is returned.
     *
     * @param hashBin
     * @param startTime
     * @param endTime
     * @return
     */
    public KeyValueLogEntry getNextLogEntry(int hashBin, long startTime, long endTime)
            throws IOException {

        TreeMap treeMap = this.logIndices[hashBin];

        Long startTimeNanos = Long.valueOf(startTime);

        synchronized (treeMap) {

            // The match must start strictly after startTime. An entry starting exactly at endTime
            // is still returned.
            Map.Entry mapEntry = treeMap.higherEntry(startTimeNanos);

            if (mapEntry == null) {

                return null;
            }

            KeyValueLogEntry logEntry = (KeyValueLogEntry) mapEntry.getValue();

            if (logEntry.startTimeNanos > endTime) {

                return null;
            }

            return logEntry;
        }
    }

    /**
     * Returns the latest entry that is earlier than the given time.  If there
     * is no earlier one in the retained log, or it ends before fromTimeNanos,
     * then null is returned.
     *
     * @param hashBin  The hash bin for the entry.
     * @param fromTimeNanos
     * @param toTimeNanos
     * @return
     */
    public KeyValueLogEntry getPreviousLogEntry(int hashBin, long fromTimeNanos, long toTimeNanos)
            throws IOException {

        TreeMap treeMap = this.logIndices[hashBin];

        Long toTime = toTimeNanos;

        synchronized (treeMap) {

            // The match must start strictly before toTime. An entry ending exactly at
            // fromTimeNanos is still returned.
            Map.Entry mapEntry = treeMap.lowerEntry(toTime);

            if (mapEntry == null) {

                return null;
            }

            KeyValueLogEntry logEntry = (KeyValueLogEntry) mapEntry.getValue();

            if (logEntry.endTimeNanos < fromTimeNanos) {

                return null;
            }

            return logEntry;
        }
    }

    /**
     * Returns all the entries of the log in the order they were added.
     * 
     * @return
     */
    public KeyValueLogEntry[] getAllEntries() {

        KeyValueLogEntry[] logEntries = null;

        synchronized (this.logEntryList) {

            logEntries = (KeyValueLogEntry[]) this.logEntryList.toArray(new KeyValueLogEntry[0]);
        }

        return logEntries;
    }

    /**
     * Get the 'getNumber' of log entries from the log entry 'fromOffset' in
     * the entry list.  If the from offset is past the end of the list then an
     * empty array is returned.
     *
     * @param fromOffset
     * @return
     */
    public KeyValueLogEntry[] getLogEntries(int fromOffset) {

        KeyValueLogEntry[] entryArray = null;

        synchronized (this.logEntryList) {

            // An offset past the end gives an empty array. A negative offset makes get() throw.
            int getNumber = Math.max(0, this.logEntryList.size() - fromOffset);

            entryArray = new KeyValueLogEntry[getNumber];

            for (int i = 0; i < getNumber; i++) {

                entryArray[i] = (KeyValueLogEntry) this.logEntryList.get(fromOffset + i);
            }
        }

        return entryArray;
    }

    /**
     * Get up to 'getNumber' of log entries from the log entry 'fromOffset' in
     * the entry list.  The entries are placed in the KeyValueLogEntry array at
     * the offset given.  The number actually got is returned.
     *
     * @param fromOffset
     * @return
     */
    public int getLogEntries(int fromOffset, KeyValueLogEntry[] entryArray, int offset, int requestedNumber) {

        int getNumber = 0;

        synchronized (this.logEntryList) {

            // The count is bounded by remaining entries, free array space and the request. With 10
            // entries, fromOffset 7, an array of 5, offset 3 and a request of 4, the count is
            // min(3, min(2, 4)) = 2.
            getNumber = Math.max(0, Math.min(this.logEntryList.size() - fromOffset, Math.min(entryArray.length - offset, requestedNumber)));

            for (int i = 0; i < getNumber; i++) {

                entryArray[i + offset] = (KeyValueLogEntry) this.logEntryList.get(fromOffset + i);
            }
        }

        return getNumber;
    }
}
