package com.miribex.client;

import com.miribex.util.ReferenceTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 *  The row tablet cache can be very simply implemented; when a new tablet
 *  entry is read it is decoded and the contained keys linked to the data
 *  address of the entry, and the hash map is managed in terms of space
 *  usage.
 */
public class KeyValueTabletCache {
    
    // Maximum number of entries we can cache for a key-log entry
    private static final int MAX_KEY_LOG_CACHE_SIZE = 1024;
    
    // Permissible maximum cache entries
    private static final int DEFAULT_MAX_CACHE_ENTRIES = 1*1024*1024;
    
    // The entries in the cache so far
    private long entryCount;
    
    // The maximum number of entries before clearing occurs
    private long maxEntries;
    
    // Cache file for keys in tablets
    private File keysInTabletsCacheFile;
    
    // The tablet store this cache is wrapping
    private final TabletStore store;
    
    // The row buffer cache; maps (Long) tablet row buffer
    // data reference onto the byte array containing the key-value rows.
    private final LinkedHashMap keyBufferCache;
    
    // The cache; maps the (Long) nanoseconds start time of the
    // log entry to an (Long[]) array of unique key references.
    private final LinkedHashMap keysPerLogEntryCache;
    
    /**
     *  Create a row buffer cache on a key-value table
     */
    public KeyValueTabletCache(TabletStore store) {
        this(store, DEFAULT_MAX_CACHE_ENTRIES);
    }
    
    /**
     *  Create a row buffer cache on a key-value table
     */
    public KeyValueTabletCache(TabletStore store, long maxEntries) {
        this.store = store;
        this.maxEntries = maxEntries;
        this.entryCount = 0;
        // These maps are access-ordered (third argument true), so iteration starts at the least
        // recently used entry, which the eviction loop relies on. maxEntries is truncated to int
        // for the initial capacity.
        this.keyBufferCache = new LinkedHashMap((int)maxEntries, 0.8f, true);
        this.keysPerLogEntryCache = new LinkedHashMap((int)maxEntries, 0.8f, true);
    }
    
    /**
     *  Get the buffer for a tablet at a particular data reference, or null if no such
     *  buffer exists.
     */
    public KeyValueByteBuffer getKeyValueBuffer(long reference) throws IOException {
        Long ref = reference;
        byte[] data = null;
        // The lock is released before reading the store, so concurrent misses may both read the
        // same reference. The second lookup below decides which copy is kept.
        synchronized (keyBufferCache) {
            data = (byte[])keyBufferCache.get(ref);
            if (data != null) return new KeyValueByteBuffer(data);
        }
        long[] md5sum = new long[2];
        data = store.readData(reference, md5sum);
        if (data == null) return null;
        // The checksum is verified before the data is put into the cache.
        TabletStore.checkMD5(md5sum, data);
        synchronized (keyBufferCache) {
            byte[] newData = (byte[])keyBufferCache.get(ref);
            if (newData != null) {
                // We lost the race
                return new KeyValueByteBuffer(newData);
            }
            // Size is tracked in 64-byte units; a 4096-byte buffer adds 64.
            entryCount += (data.length/64);
            keyBufferCache.put(ref, data); 
            // Once over the limit, least recently used buffers are dropped until the count falls
            // below 75% of maxEntries, e.g. below 786,432 for the default 1,048,576. The new
            // buffer is last in access order, so it is dropped only if everything else is; the
            // caller still receives it.
            if (entryCount > maxEntries) {
                Iterator it = keyBufferCache.values().iterator();
                while (it.hasNext()) {
                    byte[] evicted = (byte[])it.next();
                    it.remove();
                    entryCount -= (evicted.length/64);
                    if (entryCount < (maxEntries * 0.75)) break;
                }
            }
        }
        return new KeyValueByteBuffer(data);
    }
    
    /**
     *  Get the key references which are unique in the log entry
     */
    public Long[] getUniqueKeyReferencesInLogEntry(KeyValueLogEntry entry) throws IOException {
        Long[] references = null; 
        // The cache is keyed by start time alone, so entries with the same start time share one
        // cached array. That array itself is returned to every caller.
        Long start = entry.startTimeNanos;
        synchronized (keysPerLogEntryCache) {
            references = (Long[])keysPerLogEntryCache.get(start);
            if (references != null) return references;
        }
        KeyValueByteBuffer buf = getKeyValueBuffer(entry.dataReference);
        HashSet keyReferences = new HashSet();
        // The HashSet removes duplicate key references; the array order is unspecified.
        for (int i=buf.entryCount()-1; i>=0; i--) {
            if (buf.entryValid(i)) {
                keyReferences.add(new Long(buf.getKeyReference(i)));
            }
        }
        references = new Long[keyReferences.size()];
        keyReferences.toArray(references);
        synchronized (keysPerLogEntryCache) {
            keysPerLogEntryCache.put(start, references);
        }
        return references;
    }
    
    /**
     *  Set the key-log cache to use with this key-value table.
     */
    public synchronized void setKeysInTabletsCacheFile(File keyLogCacheFile) { 
        // The file is remembered even when loading fails, so a later save still writes to it.
        this.keysInTabletsCacheFile = keyLogCacheFile;
        long storeUID = store.getStoreUID();
        long creationTime = store.getCreationTime();
        DataInputStream in = null; 
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(keysInTabletsCacheFile)));
            // File layout: store UID and creation time, then records of an int count, a block of
            // 12 + 8*count bytes (start time, hash bin, references), and two MD5 longs over that
            // block. A header mismatch abandons the load.
            if (in.readLong() != storeUID) {
                throw new IOException("Key-Log cache incompatible with store");
            }
            if (in.readLong() != creationTime) {
                throw new IOException("Key-Log cache incompatible with store");
            }
            byte[] buf = new byte[12 + 8*MAX_KEY_LOG_CACHE_SIZE];
            ByteBuffer bb = ByteBuffer.wrap(buf);
            synchronized (keysPerLogEntryCache) {
                // This loop ends only through an exception, normally EOF at the end of the file;
                // records loaded before that stay in the cache. A count above
                // MAX_KEY_LOG_CACHE_SIZE overruns buf and ends the load the same way.
                while (true) {
                    int count = in.readInt();
                    // For count = 3 the block is 12 + 24 = 36 bytes.
                    int maxpos = 12 + 8*count;
                    in.readFully(buf, 0, maxpos);
                    long md5_1 = in.readLong();
                    long md5_2 = in.readLong();
                    long[] md5 = ReferenceTools.generateMD5(buf, 0, maxpos);
                    if ((md5_1 != md5[0]) || (md5_2 != md5[1])) {
                        throw new IOException("Invalid entry checksum - corrupt cache file");
                    }
                    bb.limit(maxpos);
                    bb.position(0);
                    Long timestamp = new Long(bb.getLong());
                    // Skip the hash bin
                    bb.getInt();
                    Long[] references = new Long[count];
                    for (int i=0; i<count; i++) references[i] = new Long(bb.getLong());
                    keysPerLogEntryCache.put(timestamp, references);
                }
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            try { in.close(); } catch (Exception e2) {}
        }
    }
    
    /**
     *  Save the keys-per-entry cache to the key-log cache file.
     */
    public synchronized void saveKeysInTabletsCacheFile() {
        if (keysInTabletsCacheFile == null) return;
        long storeUID = store.getStoreUID();
        long creationTime = store.getCreationTime();
        DataOutputStream out = null; 
        try {
            keysInTabletsCacheFile.createNewFile();
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(keysInTabletsCacheFile)));
            out.writeLong(storeUID);
            out.writeLong(creationTime);
            byte[] buf = new byte[12 + 8*MAX_KEY_LOG_CACHE_SIZE];
            ByteBuffer bb = ByteBuffer.wrap(buf);
            synchronized (keysPerLogEntryCache) {
                Long[] starts = new Long[keysPerLogEntryCache.size()];
                keysPerLogEntryCache.keySet().toArray(starts);
                    for (int i=0; i<starts.length; i++) {
                    Long start = starts[i];
                    Long[] references = (Long[])keysPerLogEntryCache.get(start);
                    // Records with more than MAX_KEY_LOG_CACHE_SIZE references are not written,
                    // since buf only holds that many.
                    if ((references == null) || (references.length > MAX_KEY_LOG_CACHE_SIZE)) {
                        continue;
                    }
                    out.writeInt(references.length);
                    bb.clear();
                    bb.position(0);
                    bb.putLong(start.longValue());
                    // The cache is keyed by start time alone, so the bin is not known here; the
                    // reader skips it.
                    bb.putInt(-1);
                    for (int j=0; j<references.length; j++) {
                        bb.putLong(references[j].longValue());
                    }
                    out.write(buf, 0, bb.position());
                    long[] md5 = ReferenceTools.generateMD5(buf, 0, bb.position());
                    out.writeLong(md5[0]);
                    out.writeLong(md5[1]);
                }
            }
        } catch (Exception e) {
            // Ignore 
        } finally {
            try { out.close(); } catch (Exception e2) { }
        }
    }
}
