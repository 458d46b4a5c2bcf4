package com.miribex.store.raft;

import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a commit log for the Raft implementation of
 * the key value store layer of Miribex.
 */
public class KeyValueLog extends RaftLog {
    /**
     * Stored as the value field (offset 24) of a 64-byte record, this marks a marker entry rather
     * than application data.
     */
    public static final long MARKER_VALUE = -1;
    /**
     * Entries are sequences of 64-byte records with the key at offset 16, the value at 24 and the
     * time at 48.
     */
    private final int tabletSize;
    private final long maxLogLength;
    private long logLength;
    private long latestTime;
    /**
     * Maps each key to the highest log index whose entry contains it. Marker entries are never
     * recorded.
     */
    private final Map<Long, Long> latestValues;
    private static final byte[] MARKER_DATA;
    private static final byte[] SHUTDOWN_DATA;

    static {
        // Marker: value field -1, all else zero. Shutdown also has -1 in the first long, so every
        // shutdown entry is also a marker.
        MARKER_DATA = new byte[64];
        Utils.toBytes(MARKER_VALUE, MARKER_DATA, 24);
        SHUTDOWN_DATA = new byte[64];
        Utils.toBytes(MARKER_VALUE, SHUTDOWN_DATA, 0);
        Utils.toBytes(MARKER_VALUE, SHUTDOWN_DATA, 24);
    }

    /**
     * Construct a commit log for a tablet of a particular size (in bytes).
     * 
     * @param tabletSize The size of a log tablet.
     * @param maxLength The maximum length (in bytes) that the log shall grow to before
     * truncation must occur.
     */
    KeyValueLog(int maxEntries, long lowestIndex, int tabletSize, int maxLength) {
        super(maxEntries, lowestIndex);
        this.tabletSize = tabletSize;
        this.maxLogLength = maxLength;
        // Checked after the fields are assigned, so an invalid configuration throws only once
        // construction is complete.
        if (maxLength < 2 * tabletSize) {
            throw new IllegalArgumentException("require at least " + (2 * tabletSize) + " max log length for a tablet size of " + tabletSize);
        }
        // One entry can be as small as one 64-byte record, e.g. tabletSize 65536 needs at least
        // 1024 entries.
        if (maxEntries < tabletSize / 64) {
            throw new IllegalArgumentException("require at least " + (tabletSize / 64) + " potential log entries for a tablet size of " + tabletSize);
        }
        latestValues = new HashMap<Long, Long>();
    }

    @Override
    public void put(LogEntry logEntry) {
        if (Log.isVerbose()) {
            Log.log("log adding entry" + logEntry);
        }
        super.put(logEntry);
        long length = logEntry.length();
        // Markers count toward logLength too, although they are not indexed below.
        logLength += length;
        if (!isMarker(logEntry.data(), logEntry.offset())) {
            byte[] data = logEntry.data();
            for (int i = logEntry.offset() ; i < logEntry.offset() + logEntry.length() ; i += 64) {
                long key = Utils.toLong(data, i + 16);
                // Later puts overwrite earlier ones, so the map always holds the newest index for
                // each key.
                latestValues.put(key, logEntry.index());
            }
            // The time field of the last record in the entry, e.g. offset 112 for an entry of two
            // records at offset 0.
            long latestTime = Utils.toLong(data, logEntry.offset() + logEntry.length() - 16);
            // Only raised, never lowered, so an entry with an older time does not move latestTime
            // back.
            this.latestTime = Math.max(this.latestTime, latestTime);
        }
    }

    /**
     * Removes entries lowestIndex..index inclusive, a prefix of the log, and moves lowestIndex
     * just past index.
     */
    @Override
    public void truncate(long index) {
        for (long i = lowestIndex ; i <= index ; i++) {
            int position = position(i);
            if (entries[position] != null) {
                LogEntry logEntry = entries[position];
                long length = logEntry.length();
                logLength -= length;
                entries[position] = null;
                byte[] data = logEntry.data();
                Long jIndex = new Long(i);
                for (int j = logEntry.offset() ; j < logEntry.offset() + logEntry.length() ; j += 64) {
                    Long jKey = new Long(Utils.toLong(data, j + 16));
                    // A key is dropped only if its newest index is being removed. Since truncation
                    // removes a prefix, no surviving entry then holds that key.
                    if (jIndex.equals(latestValues.get(jKey))) {
                        latestValues.remove(jKey);
                    }
                }
            }
        }
        lowestIndex = index + 1;
    }

    /**
     * @return The maximum log length (in bytes).
     */
    public long maxLogLength() {
        return maxLogLength;
    }

    /**
     * @return The current length of the log in bytes.
     */
    public long logLength() {
        return logLength;
    }

    /**
     * Determine the earliest time represented by the commit sequence starting at position.
     * 
     * @param commitSequence A byte array that represents a commit sequence.
     * @param position The position within commitSequence of the start of the commit sequence. 
     * @return The earliest time (epoch millisecond) represented by the commit sequence.
     */
    public static long firstTime(byte[] commitSequence, int position) {
        // The time field (offset 48) of the first 64-byte record.
        return Utils.toLong(commitSequence, position + 48);
    }

    /**
     * Determine the latest time represented by the commit sequence starting at position and ending at position + length.
     * 
     * @param commitSequence A byte array that represents a commit sequence.
     * @param position The position within commitSequence of the start of the commit sequence.
     * @param length The length of the commit sequence.
     * @return The latest time (epoch millisecond) represented by the commit sequence.
     */
    public static long lastTime(byte[] commitSequence, int position, int length) {
        // position + length - 16 is the time field of the last record, e.g. 0 + 192 - 16 = 176 =
        // 128 + 48.
        return Utils.toLong(commitSequence, position + length - 16);
    }

    /**
     * Returns the in-range records at which a key's value differs from the previous one seen for
     * that key in log order, or null if there are none. The break on firstTime relies on entries
     * being in ascending time order.
     */
    public byte[] getKeySet(long fromTime, long toTime) {
        long earliestTime = earliestTime();
        long fTime = Math.max(fromTime, earliestTime);
        ByteArrayOutputStream baOs = null;
        Map<Long, Long> valuesByKey = new HashMap<Long, Long>();
        for (long index = lowestIndex() ; index <= highestIndex() ; index++) {
            LogEntry logEntry = getEntry(index);
            if (logEntry == null) {
                throw new IllegalStateException("null entry @ index " + index + ", lowest / highest index " + lowestIndex() + "/" + highestIndex());
            }
            byte[] entryData = logEntry.data();
            long firstTime = firstTime(entryData, logEntry.offset());
            long lastTime = lastTime(entryData, logEntry.offset(), logEntry.length());
            if (toTime < firstTime) {
                break;
            }
            if (lastTime < fTime) {
                continue;
            }
            for (int i = logEntry.offset() ; i < logEntry.offset() + logEntry.length() ; i+= 64) {
                long time = Utils.toLong(entryData, i + 48);
                if (time < fTime) {
                    continue;
                }
                if (toTime < time) {
                    break;
                }
                Long key = Utils.toLong(entryData, i + 16);
                Long value = Utils.toLong(entryData, i + 24);
                if (!value.equals(valuesByKey.get(key))) {
                    valuesByKey.put(key, value);
                    baOs = baOs == null ? new ByteArrayOutputStream(64) : baOs;
                    baOs.write(entryData, i, 64);
                }
            }
        }
        return baOs == null ? null : baOs.toByteArray();
    }

    private byte[] getNextValueData(long key, long fromTime, long toTime) {
        return getNextValueData(key, fromTime, toTime, lowestIndex());
    }

    /**
     * Get the earliest value for key which has a timestamp (zeta) between fromTime and toTime.
     * 
     * @param key A key.
     * @param fromTime The earliest time of interest (epoch millisecond).
     * @param toTime The latest time of interest (epoch millisecond)
     * @param fromIndex The starting index for the search.
     * @return The earliest value for key which has a timestamp between fromTime and toTime.
     */
    private byte[] getNextValueData(long key, long fromTime, long toTime, long fromIndex) {
        // A key absent from latestValues appears in no entry, so the scan is skipped.
        Long highest = latestValues.get(key);
        if (highest == null) {
            return null;
        }
            for (long i = fromIndex ; i <= highestIndex() ; i++) {
                LogEntry logEntry = getEntry(i);
                byte[] logEntryData = logEntry.data();
                long firstTime = firstTime(logEntryData, logEntry.offset());
                assert logEntry.offset() + logEntry.length() <= logEntryData.length;
                if (toTime < firstTime) {
                    break;
                }
                long lastTime = lastTime(logEntryData, logEntry.offset(), logEntry.length());
                // a value of -1 marks a marker or shutdown entry
                if (lastTime < fromTime || Utils.toLong(logEntryData, logEntry.offset() + 24) == MARKER_VALUE) {
                    continue;
                } else {
                    for (int offset = logEntry.offset() ; offset < logEntry.offset() + logEntry.length() ; offset += 64) {
                        long time = Utils.toLong(logEntryData, offset + 48);
                        if (time < fromTime) {
                            continue;
                        } else if (time > toTime) {
                            // Times are taken as ascending, so the first record past toTime ends
                            // the search for the whole log.
                            return null;
                        } else {
                            long kAsFound = Utils.toLong(logEntryData, offset + 16);
                            if (kAsFound == key) {
                                // A copy, so callers cannot change the log's entry data.
                                byte[] result = new byte[64];
                                System.arraycopy(logEntryData, offset, result, 0, result.length);
                                return result;
                            }
                        }
                    }
                }
            }
        return null;
    }

    /**
     * Get the earliest value for key which has a timestamp (zeta) between fromTime and toTime.
     * 
     * @param key A key.
     * @param fromTime The earliest time of interest (epoch millisecond).
     * @param toTime The latest time of interest (epoch millisecond)
     * @return The earliest value for key which has a timestamp between fromTime and toTime.
     */
    public byte[] getNextValue(long key, long fromTime, long toTime) {
        return getNextValueData(key, Math.max(fromTime, earliestTime()), toTime);
    }

    /**
     * Get the latest value from the log for key that is logically inserted no later than toTime
     * but no earlier than fromTime.
     * 
     * @param key The key in question.
     * @param fromTime The earliest time of interest (epoch millisecond).
     * @param toTime The latest time of interest (epoch millisecond).
     * @return The value for key at the latest such toTime.
     */
    private byte[] getPreviousValueData(long key, long fromTime, long toTime) {
        // The scan starts at the newest entry known to hold the key, since later entries cannot
        // contain it.
        Long highest = latestValues.get(key);
        if (highest == null) {
            return null;
        } else {
            for (long cursor = highest ; cursor >= lowestIndex() ; --cursor) {
                LogEntry logEntry = getEntry(cursor);
                byte[] logEntryData = logEntry.data();
                long firstTime = firstTime(logEntryData, logEntry.offset());
                if (toTime < firstTime || Utils.toLong(logEntryData, logEntry.offset() + 24) == MARKER_VALUE) {
                    continue;
                } else {
                    // Records are scanned newest first, so the first match is the latest value at
                    // or before toTime.
                    for (int offset = logEntry.offset() + logEntry.length() - 64 ;
                            offset >= logEntry.offset() ;
                            offset -= 64) {
                        long time = Utils.toLong(logEntryData, offset + 48);
                        if (toTime < time) {
                            continue;
                        } else if (time < fromTime) {
                            // Scanning backward, a record older than fromTime means no earlier
                            // record can fall in range.
                            return null;
                        } else {
                            long kAsFound = Utils.toLong(logEntryData, offset + 16);
                            if (kAsFound == key) {
                                byte[] result = new byte[64];
                                System.arraycopy(logEntryData, offset, result, 0, result.length);
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the latest value from the log for key that is logically inserted no later than toTime
     * but no earlier than fromTime.
     * 
     * @param key The key in question.
     * @param fromTime The earliest time of interest (epoch millisecond).
     * @param toTime The latest time of interest (epoch millisecond).
     * @return The value for key at the latest such toTime.
     */
    public byte[] getPreviousValue(long key, long fromTime, long toTime) {
        // toTime is capped at latestTime, so a future toTime means "up to the newest entry".
        return getPreviousValueData(key, Math.max(fromTime, earliestTime()), Math.min(toTime, latestTime()));
    }

    /**
     * @param _fromTime The earliest time of interest.
     * @param _toTime The latest time of interest.
     * @return A byte array containing all of the commit sequences applicable to the given time range from the log.
     */
    public byte[] getAllValuesFromLog(long _fromTime, long _toTime) {
        ByteArrayOutputStream values = null;
        long earliestTime = earliestTime();
        long fromTime = Math.max(_fromTime, earliestTime);
        long latestTime = latestTime();
        long toTime = Math.min(_toTime, latestTime);
        LogEntry logEntry;
        for (long index = lowestIndex() ; index <= highestIndex() ; index++) {
            logEntry = getEntry(index);
            byte[] logEntryData = logEntry.data();
            long firstTime = firstTime(logEntryData, logEntry.offset());
            if (toTime < firstTime) {
                return values != null ? values.toByteArray() : null;
            }
            long lastTime = lastTime(logEntryData, logEntry.offset(), logEntry.length());
            if (lastTime < fromTime || Utils.toLong(logEntryData, logEntry.offset() + 24) == KeyValueLog.MARKER_VALUE) {
                continue;
            } else if (fromTime > firstTime || lastTime > toTime) {
                int offset = logEntry.offset();
                int valuesNeeded = 0;
                for ( ; offset < logEntry.offset() + logEntry.length() ; offset += 64) {
                    long testingTime = Utils.toLong(logEntryData, offset + 48);
                    if (toTime < testingTime) {
                        break;
                    }
                    if (testingTime < fromTime) {
                        continue;
                    }
                    valuesNeeded += 64;
                }
                if (valuesNeeded > 0) {
                    // Times ascend, so the records in range are the valuesNeeded bytes that end
                    // at offset.
                    values = values == null ? new ByteArrayOutputStream(valuesNeeded) : values;
                    values.write(logEntryData, offset - valuesNeeded, valuesNeeded);
                }
                continue;
            } else {
                if (values== null) {
                    values = new ByteArrayOutputStream();
                }
                values.write(logEntryData, logEntry.offset(), logEntry.length());
            }
        }
        return values != null ? values.toByteArray() : null;        
    }

    /**
     * Retreive the sequence of Miribex commit sequences containing key in the log between fromTime and toTime.
     * 
     * @param key The key (a 64 bit number) for which commit sequences having this key are sought.
     * @param fromTime The earliest time of interest (epoch millisecond).
     * @param toTime The latest time of interest (epoch millisecond).
     * @return The requested commit sequences.
     */
    private byte[] getValuesFromLog(long key, long fromTime, long toTime) {
        return getValuesFromLog(key, fromTime, toTime, lowestIndex());
    }

    /**
     * Retreive the sequence of Miribex commit sequences containing key in the log between fromTime and toTime
     * and starting at fromIndex.
     * 
     * @param key The key (a 64 bit number) for which commit sequences having this key are sought.
     * @param fromTime The earliest time of interest (epoch millisecond).
     * @param toTime The latest time of interest (epoch millisecond).
     * @param fromIndex The starting index for the search.
     * @return The requested commit sequences.
     */
    private byte[] getValuesFromLog(long key, long fromTime, long toTime, long fromIndex) {
        ByteArrayOutputStream values = null;
        for (long index = fromIndex ; index <= highestIndex() ; index++) {
            LogEntry logEntry = getEntry(index);
            byte[] logEntryData = logEntry.data();
            long firstTime = firstTime(logEntryData, logEntry.offset());
            if (toTime < firstTime) {
                break;
            }
            long lastTime = lastTime(logEntryData, logEntry.offset(), logEntry.length());
            if (lastTime < fromTime || Utils.toLong(logEntryData, logEntry.offset() + 24) == KeyValueLog.MARKER_VALUE) {
                continue;
            } else {
                int offset = logEntry.offset();
                for ( ; offset < logEntry.offset() + logEntry.length() ; offset += 64) {
                    long testingTime = Utils.toLong(logEntryData, offset + 48);
                    if (toTime < testingTime) {
                        break;
                    }
                    if (testingTime < fromTime) {
                        continue;
                    }
                    long testingKey = Utils.toLong(logEntryData, offset + 16);
                    if (testingKey == key) {
                        values = values == null ? new ByteArrayOutputStream(64) : values;
                        values.write(logEntryData, offset, 64);
                    }
                }
            }
        }
        return values != null ? values.toByteArray() : null;
    }

    public byte[] getValues(long key, long fromTime, long toTime) {
        long effectiveFromTime = Math.max(fromTime, earliestTime());
        // toTime is never below effectiveFromTime, e.g. fromTime 100 with latestTime 80 searches
        // [100, 100] instead of an inverted range.
        return getValuesFromLog(key, effectiveFromTime, Math.max(effectiveFromTime, Math.min(toTime, latestTime())));
    }

    /**
     * @return the earliest time represented by any commit sequence in this log.
     */
    public long earliestTime() {
        LogEntry logEntry = getEntry(lowestIndex());
        // An empty log reports 0.
        return logEntry != null ? firstTime(logEntry.data(), logEntry.offset()) : 0;
    }

    /**
     * @return the latest time represented by any commit sequence in this log.
     */
    public long latestTime() {
        return latestTime;
    }

    /**
     * If a Log Entry has the MARKER_VALUE in the Value field, it is a "blank entry"
     * or marker rather than application data.
     * 
     * @return true if and only if the log entry contains data whose 'value' component consists of the marker value (-1).
     */
    public static boolean isMarker(byte[] data, int offset) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        // At least one whole 64-byte record must follow offset.
        if (offset > data.length - 64) {
            throw new IllegalArgumentException();
        }
        return Utils.toLong(data, offset + 24) == KeyValueLog.MARKER_VALUE;
    }

    public static boolean isShutdown(byte[] data, int offset) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        if (offset > data.length - 64) {
            throw new IllegalArgumentException();
        }
        return Utils.toLong(data, offset + 24) == KeyValueLog.MARKER_VALUE && 
                          Utils.toLong(data, offset + 0) == KeyValueLog.MARKER_VALUE;
    }

    public static byte[] markerData() {
        return Arrays.copyOf(MARKER_DATA, MARKER_DATA.length);
    }

    public static byte[] shutdownData() {
        return Arrays.copyOf(SHUTDOWN_DATA, SHUTDOWN_DATA.length);
    }
}
