/*
 * Base class for tablet stores. Subclasses supply the single-reference size, read, store, lookup
 * and confirm operations. This base builds the batch and convenience overloads on top of those by
 * looping over the single calls and computing digests with a per-thread checksum helper. Closing
 * only sets a volatile flag, which subclasses can test through checkClosed. Checksums are passed
 * as two longs and verified by the static checkMD5.
 */
package com.miribex.client;

import com.miribex.util.ReferenceTools;
import com.miribex.util.ThreadLocalChecksum;

import java.io.IOException;

public abstract class TabletStore {

    public static final long DISK_FULL_FLAG = 1L;

    /**
     * One helper per store, used by the instance generateMD5 overloads.
     */
    private final ThreadLocalChecksum checksum;
    
    /**
     * Volatile, so a close on one thread is seen by isClosed and checkClosed on others.
     */
    private volatile boolean closed = false;
    
    public TabletStore() {
        checksum = new ThreadLocalChecksum();
    }
    
    protected ThreadLocalChecksum getChecksum() { 
        return checksum; 
    }
    
    protected long [] generateMD5(byte [] data) { 
        return generateMD5(data, 0, data.length); 
    }

    protected long [] generateMD5(byte [] data, int offset, int len) { 
        return checksum.generateMD5Checksum(data, offset, len);
    }

    public abstract String getName();
    
    /**
     * Throws unless a subclass overrides it.
     */
    public int getStoreID() { 
        throw new IllegalStateException("Not implemented");
    }
    
    public abstract long getStoreUID();
    public abstract long getCreationTime();
    public abstract long generateUniqueCounter() throws IOException;
    
    /**
     * Defaults that subclasses override: no status flags, entry size -1 and hash bin count 0.
     */
    public long getStatusFlags() throws IOException { 
        return 0L;
    }
    
    public int getMaxEntrySize() { 
        return -1;
    }
    
    public int getHashBinCount() { 
        return 0;
    }
    
    public boolean isClosed() { return closed; }
    
    public void checkClosed() throws IOException {
        if (closed)
            throw new IOException("Store closed");        
    }

    public static void checkMD5(long [] sum, byte [] data) throws IOException {
        checkMD5(sum, data, 0, data.length); 
    }
    
    public static void checkMD5(long [] sum, byte [] data, int offset, int len) throws IOException {
        
        // Uses ReferenceTools rather than an instance checksum, so it can be static; both halves
        // must match or an IOException is thrown.
        long [] target = ReferenceTools.generateMD5(data, offset, len);
        
        if ((sum[0] == target[0]) && (sum[1] == target[1]))
            return;
        
        throw new IOException("Data corrupt - checksum mismatch");
    }

    public static void checkValidDataReference(long dataRef) throws IOException {
        // A zero reference throws IOException, while -1 throws NullPointerException instead.
        if (dataRef == 0L)
            throw new IOException("Data reference is null");
        
        if (dataRef == -1L)
            throw new NullPointerException("Data reference is the undefined (-1) reference");
    }
    
    //
    // Data Store size access
    //
    
    public int [] getDataSizes(long [] dataRefs) throws IOException {
        
        final int [] sizes = new int[dataRefs.length];
        
        // One getDataSize call per reference, in order; an exception from any of them ends the
        // whole batch.
        for (int i = 0; i < sizes.length; ++i)
            sizes[i] = getDataSize(dataRefs[i]);

        return sizes;
    }
    
    public abstract int getDataSize(long dataRef) throws IOException;
    
    //
    // Data Store Read access
    //
    
    public byte [][] readData(long [] dataRefs, long [][] md5) throws IOException {
        
        byte [][] dataArray = new byte[dataRefs.length][];
        
        // Either passes a null digest for every entry or passes md5[i] for entry i, so md5 must be
        // at least as long as dataRefs when given.
        if (md5 == null) {
            for (int i = 0; i < dataArray.length; ++i) 
                dataArray[i] = readData(dataRefs[i], (long []) null);
        } else {
            for (int i = 0; i < dataArray.length; ++i) 
                dataArray[i] = readData(dataRefs[i], md5[i]);
        }
                
        return dataArray;
    }

    public byte [] readData(long dataRef, long [] md5) throws IOException {
        
        byte [] data = null;
        
        final int len = getDataSize(dataRef);
        
        // A negative size means there is no data, and null is returned without a read.
        if (len < 0) {
            return data;
        }
        
        // The buffer is sized exactly, so any read shorter than the reported size is an error.
        data = new byte[len];
        
        if (readData(dataRef, data, 0, md5) != len) {
            throw new IOException("Short read of data array");
        }

        return data;
    }

    public int readData(long dataRef, byte [] data, long [] md5) throws IOException {
        return readData(dataRef, data, 0, md5);
    }
    
    public int [] readData(long [] dataRefs, byte [][] data, int [] offsets, long [][] md5) throws IOException {
        
        // Sized from data, so dataRefs, offsets and md5 need at least as many entries as data.
        int [] lens = new int[data.length];        
        
        if (md5 != null) {
            for (int i = 0; i < lens.length; ++i)
                lens[i] = readData(dataRefs[i], data[i], offsets[i], md5[i]);
        } else {
            for (int i = 0; i < lens.length; ++i)
                lens[i] = readData(dataRefs[i], data[i], offsets[i], null);            
        }
        
        return lens;
    }

    public abstract int readData(long dataRef, byte [] data, int offset, long [] md5) throws IOException;

    //
    // Data Store Write access
    //
    
    public long [] storeData(long [] dataFlags, byte [][] data) throws IOException {
        return storeData(dataFlags, data, null, null);
    }
    
    public long [] storeData(long [] dataFlags, byte [][] data, int [] offsets, int [] lens) throws IOException {
        
        long [] md5_0 = new long[data.length];
        long [] md5_1 = new long[data.length];
        
        // Offsets and lengths are used only when both are given; otherwise each whole array is
        // hashed.
        if ((offsets != null) && (lens != null)) {
            // The loop runs over dataFlags while the digest arrays are sized from data, so the two
            // must have the same length.
            for (int i = 0; i < dataFlags.length; ++i) {
                // Entries flagged -1 are not hashed, and their digest halves stay 0.
                if (dataFlags[i] == -1L) 
                    continue;
                final long [] md5 = generateMD5(data[i], offsets[i], lens[i]);
                md5_0[i] =  md5[0];
                md5_1[i] =  md5[1];
            }
        } else {
            for (int i = 0; i < dataFlags.length; ++i) {
                if (dataFlags[i] == -1L) 
                    continue;
                final long [] md5 = generateMD5(data[i]);
                md5_0[i] =  md5[0];
                md5_1[i] =  md5[1];
            }            
        }
        
        return storeData(dataFlags, md5_0, md5_1, data, offsets, lens);
    }
    
    public long [] storeData(long [] dataFlags, long [] md5_0, long [] md5_1, byte [][] data) throws IOException {
        return storeData(dataFlags, md5_0, md5_1, data, null, null);
    }
    
    public long [] storeData(long [] dataFlags, long [] md5_0, long [] md5_1, byte [][] data, int [] offsets, int [] lens) throws IOException {
        
        // Entries flagged -1 or 0 get reference 0 and are never passed to the single-entry store.
        // For example, flags {5, 0, -1} store only entry 0 and return {ref, 0, 0}.
        long [] refs = new long[data.length];
        
        if ((offsets != null) && (lens != null)) {
            for (int i = 0; i < refs.length; ++i) {
                if ((dataFlags[i] == -1L) || (dataFlags[i] == 0L)) {
                    refs[i] = 0L;
                } else { 
                    refs[i] = storeData(dataFlags[i], md5_0[i], md5_1[i], data[i], offsets[i], lens[i]);
                }
            }
        } else {
            for (int i = 0; i < refs.length; ++i) {
                if ((dataFlags[i] == -1L) || (dataFlags[i] == 0L)) {
                    refs[i] = 0L;
                } else {
                    refs[i] = storeData(dataFlags[i], md5_0[i], md5_1[i], data[i], 0, data[i].length);
                }
            }
        }
        
        return refs;
    }
     
    public long storeData(long dataFlags, byte [] data) throws IOException {
        // Hashes the whole array, then delegates with offset 0.
        final long [] md5 = generateMD5(data);
        return storeData(dataFlags, md5[0], md5[1], data, 0, data.length);
    }
    
    public long storeData(long dataFlags, byte [] data, int offset, int len) throws IOException {
        final long [] md5 = generateMD5(data, offset, len);
        return storeData(dataFlags, md5[0], md5[1], data, offset, len);
    }

    public long storeData(long dataFlags, long md5_0, long md5_1, byte [] data) throws IOException {
        return storeData(dataFlags, md5_0, md5_1, data, 0, data.length);
    }
    
    public abstract long storeData(long dataFlags, long md5_0, long md5_1, byte [] data, int offset, int len) throws IOException;

    //
    // Data Store search access
    //
    
    public long lookupData(int level, int replicas, byte [] data) throws IOException {
        return lookupData(level, replicas, data, 0, data.length);
    }
    
    public long lookupData(int level, int replicas, byte [] data, int offset, int len) throws IOException {
        // Computes the digest with the per-thread helper before delegating to the subclass lookup.
        final long [] md5 = generateMD5(data, offset, len);
        return lookupData(level, replicas, md5[0], md5[1], data, offset, len);
    }
    
    public abstract long lookupData(int level, int replicas, long md5_0, long md5_1, byte [] data, int offset, int len) throws IOException;
    
    public boolean [] confirmDataReferences(long [] dataRefs) throws IOException {
        // Covers the whole array.
        return confirmDataReferences(dataRefs, 0, dataRefs.length);
    }
    
    public abstract boolean [] confirmDataReferences(long [] dataRefs, int offset, int len) throws IOException;
    
    
    /**
     * Does nothing by default; subclasses that buffer writes override it.
     */
    public void flush() throws IOException {}
    
    public void close() throws IOException {
        // Only sets the flag; releasing any resources is left to subclass overrides.
        closed = true;
    }
}
