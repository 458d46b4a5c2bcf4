/*
 * Holds byte arrays in memory and de-duplicates them by MD5. storeData copies the input, hashes it
 * and chains an IndexEntry into a HashMap keyed by the low 32 bits of the first MD5 word. The
 * reference it returns keeps that same key in its low 32 bits, so getData can find the bin from
 * the reference alone and then walk the chain for an exact match. lookupData hashes the same way
 * to find existing content without storing it. Every access to the map is synchronized on it, and
 * checkClosed is repeated inside the lock.
 */
package com.miribex.client;

import com.miribex.store.DataStoreURI;
import com.miribex.util.ThreadLocalChecksum;

import java.io.IOException;
import java.util.HashMap;

/**
 *  A DataStore that resides purely in memory.
 */
public class MemoryDataStore extends AbstractDataStore {
    
    /**
     * Maps the Integer key (int)md5x to the head of a singly linked chain of entries that share
     * those low 32 bits.
     */
    private HashMap index;
    
    private ThreadLocalChecksum checksums;
    
    /**
     * Total bytes stored so far; it grows on each new entry and never shrinks here.
     */
    private int currentSize;
    /**
     * A positive value caps currentSize; zero or negative means no limit, which is what the
     * two-argument constructor's -1 gives.
     */
    private int maxSize;
    
    private int referenceID;
    
    class IndexEntry {
        byte[] data;
        IndexEntry next;
        long md5_1;
        long md5_2;
        long reference;
        
        IndexEntry(byte[] data, long md5_1, long md5_2, long reference) {
            this.data = data;
            this.md5_1 = md5_1;
            this.md5_2 = md5_2;
            this.reference = reference;
        }
        
        /**
         * Checks the cheap MD5 words first, then the length, then each byte, so a hash collision
         * is never taken for a match.
         */
        boolean equals(byte[] dat, int pos, int length, long md5x, long md5y) {
            if ((this.md5_1 != md5x) || (this.md5_2 != md5y)) return false;
            // Clamps the length to the bytes actually left after pos, the same way storeData and
            // lookupData clamp it.
            int len = Math.min(dat.length-pos, length);
            if (this.data.length != len) return false;
            for (int i=0; i<len; i++) {
                if (dat[i+pos] != this.data[i]) return false;
            }
            return true;
        }
    }
    
    /**
     *  Create an in-memory data store
     */
    public MemoryDataStore(DataStoreURI uri, int maxDataSize) {
      this(uri, -1, maxDataSize);
    }
    
    /**
     *  Create an in-memory data store
     */
    public MemoryDataStore(DataStoreURI uri, int maxSize, int maxDataSize) {
        super(maxDataSize, uri);
        this.closed = false;
        this.maxSize = maxSize;
        this.currentSize = 0;
        this.index = new HashMap();
        this.checksums = new ThreadLocalChecksum();
    }
    
    /**
     *  Get some data, or null.
     */
    protected byte[] getData(long ref) throws IOException {
        synchronized (index) {
            checkClosed();
            // The low 32 bits of a reference are the low 32 bits of md5x, so this yields the same
            // key storeData used.
            int hashcode = (int)ref;
            IndexEntry bin = (IndexEntry)index.get(hashcode);
            if (bin == null) return null;
            IndexEntry entry = bin;
            do {
                if (entry.reference == ref) return entry.data;
                entry = entry.next;
            } while (entry != null);
            return null;
        }
    }
    
    /**
     *  Get the size of some data
     */
    public int getDataSize(long ref) throws IOException {
        byte[] data = getData(ref);
        // -1 marks an unknown reference rather than throwing as readData does.
        if (data == null) return -1;
        return data.length;
    }
    
    /**
     *  Read some data
     */
    public byte[] readData(long ref) throws IOException {
        byte[] buf = getData(ref);
        if (buf == null) throw new IOException("Unknown data reference " + Long.toHexString(ref));
        // Returns a copy so callers cannot alter the stored array, which shared references may
        // point to.
        byte[] ret = new byte[buf.length];
        System.arraycopy(buf, 0, ret, 0, buf.length);
        return ret;
    }
    
    /**
     *  Read some data into an array.
     *  @return How much space was used.
     */
    public int readData(long ref, byte[] res, int pos) throws IOException {
        byte[] buf = getData(ref);
        if (buf == null) throw new IOException("Unknown data reference " + Long.toHexString(ref));
        if (buf.length > (res.length - pos)) throw new IOException("Not enough space in buffer for data");
        System.arraycopy(buf, 0, res, pos, buf.length);
        return buf.length;
    }
    
    /**
     *  Look for data without scanning.
     *  @return Reference to existing data, or 0, if no such data.
     */
    public long lookupData(byte[] bytes, int pos, int length) throws IOException {
        checkClosed();
        int len=Math.min(bytes.length - pos, length);
        // Data larger than the store accepts can never have been stored, so it returns 0 without
        // hashing.
        if (len > getMaxDataSize()) return 0;
        long[] checksum = checksums.generateMD5Checksum(bytes, pos, len);
        long md5x = checksum[0];
        long md5y = checksum[1];
        synchronized (index) {
            checkClosed();
            int hashcode = (int)md5x;
            IndexEntry bin = (IndexEntry)index.get(hashcode);
            if (bin == null) return 0;
            IndexEntry entry = bin;
            do {
                if (entry.equals(bytes, pos, len, md5x, md5y)) return entry.reference;
                entry = entry.next;
            } while (entry != null);
            return 0;
        }
    }
    
    /**
     *  Create a new index entry to hold some data.
     */
    private IndexEntry createNewEntry(byte[] dat, long md5x, long md5y) throws IOException {
        if (index.size() == Integer.MAX_VALUE - 1) throw new IOException("Data store full");
        // Upper 32 bits come from the count of bins plus one and lower 32 from md5x. For example,
        // the first entry gets 1<<32 plus the low word, and an entry chained onto that bin while
        // the map holds one bin gets 2<<32 plus the same low word.
        long ref = ((long)(index.size()+1) << 32) | (0xFFFFFFFFL & md5x);
        currentSize += dat.length;
        return new IndexEntry(dat, md5x, md5y, ref);
    }
    
    /**
     *  Store some whole bytes
     */
    public long storeData(byte[] bytes, int pos, int length) throws IOException {
        checkClosed();
        // Early rejection before copying and hashing; the check is repeated under the lock with
        // the new length added.
        if ((maxSize > 0) && (currentSize >= maxSize)) {
            throw new IOException("No space left in data store; max size is " + maxSize);
        }
        int len=Math.min(bytes.length - pos, length);
        if (len > getMaxDataSize()) {
            throw new IOException("Data size too large");
        }
        byte[] dat = new byte[len];
        System.arraycopy(bytes, pos, dat, 0, len);
        long[] checksum = checksums.generateMD5Checksum(dat, 0, dat.length);
        long md5x = checksum[0];
        long md5y = checksum[1];
        synchronized (index) {
            checkClosed();
            if ((maxSize > 0) && ((currentSize + dat.length) >= maxSize)) {
                throw new IOException("No space left in data store");
            }
            if (index.size() >= Integer.MAX_VALUE) {
                throw new IOException("No space left in store - data reference bits exhausted");
            }
            int hashcode = (int)md5x;
            IndexEntry bin = (IndexEntry)index.get(hashcode);
            if (bin == null) {
                IndexEntry entry = createNewEntry(dat, md5x, md5y);
                index.put(hashcode, entry);
                return entry.reference;
            } else {
                IndexEntry entry = bin;
                do {
                    // Identical content returns the existing reference, so storing the same bytes
                    // twice uses no extra space.
                    if (entry.equals(dat, 0, dat.length, md5x, md5y)) return entry.reference;
                    if (entry.next == null) {
                        entry.next = createNewEntry(dat, md5x, md5y);
                        return entry.next.reference;
                    }
                    entry = entry.next;
                } while (true);
            }
        }
    }
    
    /**
     *  Flush this store
     */    
    public void flush() throws IOException {
    }
}
