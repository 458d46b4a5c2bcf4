package com.miribex.client;

import com.miribex.util.ReferenceTools;
import com.miribex.util.ResourceUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintStream;

/**
 *  Represents an index for a Key-Value Log entry; this is an entry
 *  within the data area.  Here we note the bin for which this entry holds
 *  data, the start and end times (as nanos), the number of entries and a bloom
 *  filter for probing into the log.
 */
public class KeyValueLogEntry implements Comparable {

    // Number of bits in the bloom filter - always a power of two.
    public static final int BLOOM_FILTER_SIZE = 2048;
    
    // The mask used to trim a hash to the bloom filter size (bits)
    public static final int BLOOM_FILTER_HASH_MASK = BLOOM_FILTER_SIZE-1;

    // The reference for this hash bin
    public final int hashBin;
    
    // How many log entries are in this hash bin
    public final int count;
    
    // The start time (inclusive) of this entry in nanos
    public final long startTimeNanos;
    
    // The end time (inclusive) of this entry in nanos
    public final long endTimeNanos;
    
    // The bloom filter of this entry
    public final byte[] bloomFilter;
    
    // The data reference for this entry
    public final long dataReference;
    
    /**
     *  Create a log entry.
     */
    public KeyValueLogEntry(int hashBin, long reference, long startTime, long endTime, int count, byte[] filter) {
        this.hashBin = hashBin;
        this.count = count;
        this.dataReference = reference;
        this.startTimeNanos = startTime;
        this.endTimeNanos = endTime;
        this.bloomFilter = filter;
        // The fields are assigned before this check, but a wrong length still fails construction.
        // The filter must be BLOOM_FILTER_SIZE/8, that is 2048/8 = 256 bytes.
        if (filter.length != BLOOM_FILTER_SIZE/8) {
            throw new IllegalArgumentException("Filter byte length size must be "+ (BLOOM_FILTER_SIZE/8));
        }
    }
    
    /**
     *  Get the start time of this log entry.
     */
    public long getStartTimeMillis() {
        return ReferenceTools.nanosToMillis(startTimeNanos);
    }
    
    /**
     *  Get the end time of this log entry.
     */
    public long getEndTimeMillis() {
        return ReferenceTools.nanosToMillis(endTimeNanos);
    }
    
    public int hashCode() {
        // Equal entries have equal start times, so this stays consistent with equals.
        return (int)startTimeNanos;
    }
    
    /**
     *  Compare by timestamp
     */
    public int compareTo(Object entry) {
        try {
            // The result is positive when the other entry starts later, so sorting puts the latest
            // start time first. Any argument that is not a KeyValueLogEntry compares as -1.
            return (int)Math.signum(((KeyValueLogEntry)entry).startTimeNanos - startTimeNanos);
        } catch (Exception e) {
            return -1;
        }
    }
    
    public boolean equals(Object entry) {
        if (entry == null) return false;
        if (entry == this) return true;
        try {
            KeyValueLogEntry logEntry = (KeyValueLogEntry)entry;
            // Equal when times, data reference, bin and count all match
            return (logEntry.startTimeNanos == this.startTimeNanos &&
                    logEntry.endTimeNanos  == this.endTimeNanos &&
                    logEntry.dataReference == this.dataReference &&
                    logEntry.hashBin == this.hashBin &&
                    logEntry.count == this.count);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     *  See if a bloom filter might contain a particular key.
     *  @param keyHash is a hash of the key.
     */
    public boolean mayContain(long keyHash) {
        // The low 11 bits of the hash pick one of 2048 bits. For example, 419 selects byte 419>>3
        // = 52, bit 419&7 = 3. Each key sets a single bit, so a clear bit means the key is absent
        // and a set bit only means it may be present.
        int hash = (int)keyHash & BLOOM_FILTER_HASH_MASK;
        return ((bloomFilter[hash>>3] & (1<<(hash&0x07))) != 0);
    }
    
    /**
     *  See if a key might be contained in this log entry.
     */
    public boolean mayContain(String key) {
        // Only the first long of the MD5 is used as the key hash, and of that only the low 11 bits
        // matter.
        return mayContain(ReferenceTools.generateMD5(ResourceUtils.getBytes(key))[0]);
    }
    
    /**
     *  Write a log entry
     */
    public void writeTo(DataOutput out) throws IOException {
        // Each record is a fixed 288 bytes: 4+4+8+8+8 header bytes plus the 256-byte filter. Count
        // precedes the data reference here, unlike the constructor argument order.
        out.writeInt(hashBin);
        out.writeInt(count);
        out.writeLong(dataReference);
        out.writeLong(startTimeNanos);
        out.writeLong(endTimeNanos);
        out.write(bloomFilter);
    }
    
    /**
     *  Read a log entry
     */
    public static KeyValueLogEntry readFrom(DataInput in) throws IOException {
        // This must read in exactly the order writeTo writes.
        int hashBin = in.readInt();
        int count = in.readInt();
        long reference = in.readLong();
        long start = in.readLong();
        long end = in.readLong();
        byte filter[] = new byte[BLOOM_FILTER_SIZE/8];
        in.readFully(filter);
        return new KeyValueLogEntry(hashBin,reference,start,end,count,filter);
    }
    
    public String toString() {
        return "KVIndex[" + hashBin + "] (" + count + ")  " + Long.toHexString(this.startTimeNanos) + "  to  " + Long.toHexString(this.endTimeNanos);
    }
    
    public void print() {
        print(System.out);
    }
    
    public void print(PrintStream out) {
        out.println("KV Log Index: Bin=" + hashBin + " with " + count + " entries");
        out.println("   " + AbstractKeyValueStore.nanoDate(startTimeNanos) + "  to  " + AbstractKeyValueStore.nanoDate(endTimeNanos));
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<bloomFilter.length; i++) {
            // Masking with 0xff stops negative bytes from sign-extending into 32-digit strings;
            // the loop below pads each to 8 digits.
            String b = Integer.toBinaryString(bloomFilter[i] & 0xff);
            while (b.length() < 8) b = "0" + b;
            buf.append(b);
        }
        out.println(buf);
        out.println(bloomOccupancy(bloomFilter) + " bits set out of " + (bloomFilter.length*8));
    }
    
    /**
     *  Create an (in-memory) entry for a key-value log map
     */
    public static KeyValueLogEntry createEntry(int bin, long reference, KeyValueByteBuffer buf) {
        byte[] filter = new byte[BLOOM_FILTER_SIZE/8];
        int count = 0;
        // Bloom filter positions are determined by bottom 11 bits of hash of key
        long start = -1;
        long end = -1;
        // Start and end use -1 as unset, which assumes non-negative nanosecond times. With no
        // valid entries the result has count 0 and both times -1.
        for (int i=0; i<buf.entryCount(); i++) {
            if (buf.entryValid(i)) {
                count++;
                int bloomFilterBit = (int)(buf.getKeyHash(i) & BLOOM_FILTER_HASH_MASK);
                // This uses the same bit layout as mayContain: the byte index is bit>>3 and the
                // bit within the byte is bit&7.
                filter[bloomFilterBit>>3] |= (byte)(1 << (bloomFilterBit&0x07));
                long time = buf.getNanoTime(i);
                if ((start < 0) || (time < start)) start = time;
                if ((end < 0) || (time > end)) end = time;
            }
        }
        return new KeyValueLogEntry(bin, reference, start, end, count, filter);
    }
    
    /**
     *  Create a bloom filter for a buffer
     */
    public static byte[] createBloomFilter(KeyValueByteBuffer buf) {
        byte[] filter = new byte[BLOOM_FILTER_SIZE/8];
        // Bloom filter positions are determined by bottom 11 bits of hash of key
        for (int i=0; i<buf.entryCount(); i++) {
            if (buf.entryValid(i)) {
                int bloomFilterBit = (int)(buf.getKeyHash(i) & BLOOM_FILTER_HASH_MASK);
                filter[bloomFilterBit>>3] |= (byte)(1 << (bloomFilterBit&0x07));
            }
        }
        return filter;
    }
    
    /**
     *  Bit count of a bloom filter.
     */
    public static int bloomOccupancy(byte[] bloomFilter) {
        int occupancy = 0;
        for (int i=0; i<bloomFilter.length; i++) {
            // The 0xff mask keeps a negative byte from adding 24 extra sign bits to the count.
            occupancy += Integer.bitCount(0xff & bloomFilter[i]);
        }
        return occupancy;
    }
    
    /**
     *  Create an entry for this new log
     */
    public static KeyValueLogEntry createNewLogEntry(int bin, long reference, KeyValueByteBuffer buf) {
        int count = 0;
        long start = Long.MAX_VALUE;
        long end = 0;
        for (int i=0; i<buf.entryCount(); i++) {
            if (buf.entryValid(i)) {
                long time = buf.getNanoTime(i);
                // The first valid entry seeds both bounds, so the Long.MAX_VALUE and 0 initial
                // values never reach a result.
                if (count == 0) {
                    start = end = time;
                } else {
                    start = Math.min(start, time);
                    end = Math.max(end, time);
                }
                count++;
            }
        }
        // Unlike createEntry, a buffer with no valid entries yields null rather than an empty
        // entry.
        if (count == 0) return null;
        // The filter is built in a second pass over the same buffer.
        byte[] bloomFilter = createBloomFilter(buf);
        return new KeyValueLogEntry(bin, reference, start, end, count, bloomFilter);
    }
}
