/*
 * Adapts a TabletStore to the AbstractDataStore interface. Reads can check the digest the store
 * returns against the bytes actually read. Writes compute a digest and a settable-reference flag
 * from the replica count and pass both to the store. Lookups pass along a bounded lookup limit.
 * Flushing and closing go straight through to the store.
 */
package com.miribex.client;

import com.miribex.store.DataStoreURI;
import com.miribex.util.ReferenceTools;

import java.io.IOException;
import java.util.Arrays;

public class TabletDataStore extends AbstractDataStore {
    
    public static final int DEFAULT_LOOKUP_LIMIT = 3;
    public static final int DEFAULT_REPLICAS = 0;
    
    protected TabletStore store;
    protected int replicas;
    protected int lookupLimit;
    protected boolean checkData;

    public TabletDataStore(TabletStore store, DataStoreURI uri) {
        this(store, uri, DEFAULT_REPLICAS, DEFAULT_LOOKUP_LIMIT, true);
    }
    
    public TabletDataStore(TabletStore store, DataStoreURI uri, int replicas, int lookupLimit, boolean checkData) {
        super(-1, uri);
        this.store = store;
        this.replicas = replicas;
        this.checkData = checkData;
        // Clamps the limit to 1..7, so 0 becomes 1 and 10 becomes 7.
        this.lookupLimit = Math.max(1, Math.min(lookupLimit, 7));
    }
    
    /**
     * Reports whatever the store reports; the TabletStore base returns -1 unless a subclass
     * overrides it.
     */
    @Override public int getMaxDataSize() throws IOException { return store.getMaxEntrySize(); }

    @Override public int getDataSize(long dataRef) throws IOException {
        checkValidDataReference(dataRef);
        // Rejects references 0 and -1 before asking the store.
        return store.getDataSize(dataRef);
    }
    

    @Override public int [] getDataSizes(long [] dataRefs) throws IOException {
        // Passes the references to the store without checking each one for 0 or -1, unlike the
        // single-reference calls.
        return store.getDataSizes(dataRefs);
    }
    
    @Override public byte [] readData(long dataRef) throws IOException {
        
        checkValidDataReference(dataRef);
        
        // With checking off, null is passed as the digest array, so the store is not asked to fill
        // one in.
        if (!checkData)
            return store.readData(dataRef, null);
        
        long [] md5 = new long[2];
        // The store fills md5 with the digest it holds for this reference; a mismatch with the
        // bytes read throws an IOException from checkMD5.
        byte [] data = store.readData(dataRef, md5);
        
        if (data == null)
            return data;

        TabletStore.checkMD5(md5, data, 0, data.length);
        
        return data;
    }

    @Override public int readData(long dataRef, byte [] data, int offset) throws IOException {
        
        checkValidDataReference(dataRef);
        
        if (!checkData)
            return store.readData(dataRef, data, offset, null);
        
        long [] md5 = new long[2];
        int len = store.readData(dataRef, data, offset, md5);
        
        // A zero or negative length is returned as is, with no checksum check.
        if (len <= 0)
            return len;

        TabletStore.checkMD5(md5, data, offset, len);
        
        return len;
    }
    

    @Override public byte [][] readData(long [] dataRefs) throws IOException {
        
        if (!checkData)
            return store.readData(dataRefs, (long [][]) null);
        
        // One two-long digest slot for each reference, filled in by the store.
        long [][] md5 = new long[dataRefs.length][2];
        byte [][] data = store.readData(dataRefs, md5);
        
        // A null entry has no data at its reference, so there is nothing to check.
        for (int i = 0; i < data.length; ++i) {
            if (data[i] != null)
                TabletStore.checkMD5(md5[i], data[i], 0, data[i].length);
        }

        return data;
    }

    @Override public int [] readData(long [] dataRefs, byte [][] data, int [] offsets) throws IOException {
        
        if (!checkData)
            return store.readData(dataRefs, data, offsets, (long [][]) null);
        
        long [][] md5 = new long[dataRefs.length][2];
        int [] lens = store.readData(dataRefs, data, offsets, md5);

        // As for a single read, non-positive lengths are returned without a checksum check.
        for (int i = 0; i < lens.length; ++i) {
            if (lens[i] > 0)
                TabletStore.checkMD5(md5[i], data[i], offsets[i], lens[i]);
        }

        return lens;
    }
    

    @Override public long [] storeData(byte [][] data, int [] offsets, int [] lens) throws IOException {

        // The digest halves go in parallel arrays, one element per buffer, indexed like data.
        long [] md5_0 = new long[data.length];
        long [] md5_1 = new long[data.length];
        long [] flags = new long[data.length];
        // Every entry gets the same flag built from the replica count.
        Arrays.fill(flags, ReferenceTools.formatSettableReference(replicas));
        
        for (int i = 0; i < data.length; ++i) {
            long [] md5 = ReferenceTools.generateMD5(data[i], offsets[i], lens[i]);
            md5_0[i] =  md5[0];
            md5_1[i] =  md5[1];
        }

        return store.storeData(flags, md5_0, md5_1, data, offsets, lens);
    }

    @Override public long storeData(byte [] data, int offset, int len) throws IOException {
        long [] md5 = ReferenceTools.generateMD5(data, offset, len);
        // The digest is computed here with ReferenceTools instead of the store's per-thread
        // checksum, then passed along.
        return store.storeData(ReferenceTools.formatSettableReference(replicas), md5[0], md5[1], data, offset, len);
    }

    @Override public long lookupData(byte [] data, int offset, int len) throws IOException {
        long [] md5 = ReferenceTools.generateMD5(data, offset, len);
        // Passes the clamped lookupLimit as the level argument.
        return store.lookupData(lookupLimit, replicas, md5[0], md5[1], data, offset, len);
    }

    @Override public void flush() throws IOException {
        store.flush();
    }

    @Override public void close() throws IOException {
        // The base class is closed before the store.
        super.close();
        store.close();
    }
}
