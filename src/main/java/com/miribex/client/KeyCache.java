package com.miribex.client;

import com.miribex.store.DataStoreURI;
import com.miribex.util.ReferenceTools;
import com.miribex.util.ResourceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * This is a two-way cache between key or URI strings and their store references, plus a cache of
 * DataStoreURI objects. The string cache can be saved to a file that is only accepted back for the
 * same store UID and creation time.
 */
public class KeyCache {

    /**
     * The limit of number of replicas to check for when looking up key string
     * replications.
     *
     */
    public final static int LOOKUP_REPLICA_LIMIT = 6;

    /**
     * 8 * 1024 * 1024 = 8,388,608 entries. It is used both as the maps' initial capacity and as
     * the entry limit.
     */
    private final static int DEFAULT_STRING_CACHE_SIZE              = 8 * 1024 * 1024;

    private final TabletStore                               store;
    private final HashMap                                   dsURICache;
    private final int                                       maxCacheSize;
    private final int                                       keyReplicas;
    private final LinkedHashMap                             stringCache;
    private final LinkedHashMap                             reverseStringCache;
    protected File                                          cacheFile;
    protected boolean                                       modified;
    private ThreadLocal                                     lastDataStoreRefInfo;

    /**
     * Create a new key cache to manage a cache of key and data table URI strings
     * against the given store.
     *
     * @param store
     * @param keyReplicas
     *
     */
    public KeyCache(TabletStore store, int keyReplicas) {

        this(store, keyReplicas, DEFAULT_STRING_CACHE_SIZE);
    }

    public KeyCache(TabletStore store, int keyReplicas, int stringCacheSize) {

        this(store, keyReplicas, stringCacheSize, null);
    }

    public KeyCache(TabletStore store, int keyReplicas, File cacheFile) {

        this(store, keyReplicas, DEFAULT_STRING_CACHE_SIZE, cacheFile);
    }

    public KeyCache(TabletStore store, int keyReplicas, int stringCacheSize, File cacheFile) {

        this.store = store;
        this.cacheFile = cacheFile;
        this.keyReplicas = keyReplicas;
        this.dsURICache = new HashMap();
        // With access order set to true, every get moves an entry to the end. Iteration therefore
        // starts at the least recently used entry, which is what eviction in addCacheEntry removes
        // first.
        this.reverseStringCache = new LinkedHashMap(stringCacheSize, 0.8f, true);
        this.stringCache = new LinkedHashMap(stringCacheSize, 0.8f, true);
        // The limit never drops below 1024 entries; a requested size of 100 still gives a limit of
        // 1024.
        this.maxCacheSize = Math.max(1024, stringCacheSize);
        this.lastDataStoreRefInfo = new ThreadLocal();
        // modified stays true unless a load succeeds, so the next saveCache() rewrites a missing,
        // mismatched or corrupt file.
        this.modified = true;

        if (cacheFile != null) {

            // Any load failure is swallowed and the cache starts from whatever was read before the
            // failure.
            try {
                loadCache(cacheFile);

                this.modified = false;

            } catch (Exception e) {


            }
        }
    }

    public void loadCache(File cacheFile)
            throws IOException {

        // Get UID and time to check cache is for this store
        long uid = this.store.getStoreUID();
        long time = this.store.getCreationTime();

        // The cache format is
        //
        //      STORE_UID       TIME
        //          |            |
        //          V            V
        //      -------------------------------------------------------------------
        //      | 64 BITS    | 64 BITS |  ....
        //      -------------------------------------------------------------------
        //
        // The STORE_UID and TIME values are checked to ensure the cache is for
        // the store.
        //
        // The rest of the cache file contains string cache entries in the format
        //
        //      STRING_REF   LENGTH          BYTES          CHECKSUM
        //          |          |               |               |
        //          V          V               V               V
        //      -------------------------------------------------------------------
        //      | 64 BITS | 32 BITS |  ......  | 64 BITS | 64 BITS |  64 BITS |....
        //      -------------------------------------------------------------------
        //
        // The STRING_REF and CHECKSUM checked when the cache is loaded to ensure
        // the string is correctly cached.

        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));
        try {
            if (dis.readLong() != uid) {                        // Error if UID doesn't match

                throw new IOException("Key cache incompatible with store");
            }

            if (dis.readLong() != time) {                       // Error if time doesn't match

                throw new IOException("Key cache incompatible with store");
            }

            synchronized (this.stringCache) {

                // While we can read data entries from the cache file, add them to the cache

                for (;;) {                                      // Error if string ref is zero or -1L
                    // The loop only ends through an exception. EOFException is taken as normal
                    // completion, including a file cut off inside an entry, whose partial entry is
                    // dropped. Any other failure propagates, with the entries already read kept in
                    // the cache.
                    long stringRef = dis.readLong();
                    // 0 and -1 are never accepted as references; getStringInfo rejects the same
                    // two values.
                    if (stringRef == 0L || stringRef == -1L) {

                        throw new IOException("Invalid string reference");
                    }

                    int stringLength = dis.readInt();           // Error if length negative or over 1024

                    if (stringLength < 0 || stringLength > 1024) {

                        throw new IOException("Invalid string key length");
                    }

                    byte[] bytes = new byte[stringLength];      // Read in string bytes

                    dis.readFully(bytes);

                    long md5_0 = dis.readLong();                // Read in MD5

                    long md5_1 = dis.readLong();

                    long checksum = dis.readLong();             // Read in checksum

                    // Check MD5 and checksum (which is an XOR of the first MD5 word and the ref)

                    long[] bytesSum = ReferenceTools.generateMD5(bytes);

                    // The stored checksum must equal the first MD5 word XOR the reference. For
                    // example, md5_0 0xF0 with ref 0x0F gives 0xFF.
                    if (bytesSum[0] != md5_0 ||
                            bytesSum[1] != md5_1 ||
                            checksum != (md5_0 ^ stringRef)) {

                        throw new IOException("String cache data checksum invalid - cache corrupt");
                    }

                    String keyString = ResourceUtils.createString(bytes);

                    StringInfo info = new StringInfo(keyString, md5_0, md5_1, stringRef);

                    // Update the cache

                    this.stringCache.put(keyString, info);
                    this.reverseStringCache.put(stringRef, info);

                    // The constructor resets this to false after a successful load.
                    this.modified = true;
                }
            }

        } catch (EOFException e) {

            // End of cache file
        } finally {

            dis.close();
        }
    }

    public void saveCache(File cacheFile)
            throws IOException {

        // Get UID and time
        long uid = this.store.getStoreUID();
        long time = this.store.getCreationTime();

        // Entries are written in access order, least recently used first. Only the
        // key-to-reference map is saved.
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));

        dos.writeLong(uid);
        dos.writeLong(time);

        synchronized (this.stringCache) {

            // Now write the entries into the cache

            for (Object valueObj : this.stringCache.values()) {

                StringInfo info = (StringInfo) valueObj;

                byte[] keyBytes = ResourceUtils.getBytes(info.key);

                dos.writeLong(info.reference);
                dos.writeInt(keyBytes.length);
                dos.write(keyBytes);
                dos.writeLong(info.md5_0);
                dos.writeLong(info.md5_1);
                dos.writeLong(info.md5_0 ^ info.reference);
            }

            dos.close();


            this.modified = false;
        }
    }

    public void saveCache()
            throws IOException {

        // saveCache(File) locks the same monitor again, which Java allows for the owning thread.
        synchronized (this.stringCache) {

            if (this.cacheFile != null) {

                if (this.modified) {

                    saveCache(this.cacheFile);
                }
            }
        }
    }

    /**
     * Adds a cache entry for the string information structure.
     *
     * @param stringInfo
     */
    protected void addCacheEntry(StringInfo stringInfo) {

        if (stringInfo == null) {

            return;
        }

        // The stringCache monitor guards both maps and the modified flag.
        synchronized (this.stringCache) {

            // Check if string cache is full

            if (this.stringCache.size() >= this.maxCacheSize) {

                // Remove the first 64 entries in the cache to avoid having to do this again.

                Iterator iterator = this.stringCache.values().iterator();
                for (int i = 0; iterator.hasNext() && i < 64; i++) {

                    iterator.next();
                    iterator.remove();
                }
            }

            // Check if reverse string cache (ref->string) is full

            if (this.reverseStringCache.size() >= this.maxCacheSize) {

                // Remove the first 64 entries in the cache to avoid having to do this again.

                Iterator iterator = this.reverseStringCache.values().iterator();
                for (int i = 0; iterator.hasNext() && i < 64; i++) {

                    iterator.next();
                    iterator.remove();
                }
            }

            // Add entry to cache

            this.stringCache.put(stringInfo.key, stringInfo);

            this.reverseStringCache.put(stringInfo.reference, stringInfo);

            this.modified = true;
        }
    }

    /**
     * Retrieves a string info structure for the given key from the store.  This
     * method will also either generate or retrieve a reference for the key from
     * the store.
     * 
     * @param key
     * @return
     * @throws java.io.IOException
     */
    public StringInfo getStringInfoFromStore(String key)
            throws IOException {

        byte[] keyBytes = ResourceUtils.getBytes(key);

        long[] stringMD5 = ReferenceTools.generateMD5(keyBytes);

        // Try and retrieve an existing reference across key replicas

        long keyRef = this.store.lookupData(LOOKUP_REPLICA_LIMIT, this.keyReplicas,
                                       stringMD5[0], stringMD5[1],
                                       keyBytes, 0, keyBytes.length);

        // An existing reference with fewer replicas than keyReplicas is not reused. The string is
        // stored again under a reference formatted for the required replica count. 0 and -1 mean
        // no reference.
        if (keyRef == 0L || keyRef == -1L ||
            ReferenceTools.getNumberOfReplicas(keyRef) < this.keyReplicas) {

            // Generate a new reference

            keyRef = this.store.storeData(ReferenceTools.formatSettableReference(this.keyReplicas),
                                          stringMD5[0], stringMD5[1],
                                          keyBytes, 0, keyBytes.length);
        }

        if (keyRef == 0L || keyRef == -1L) {

            throw new IOException("Failed to retrieve or store reference for string");
        }

        return new StringInfo(key, stringMD5[0], stringMD5[1], keyRef);
    }

    /**
     * Retrieves the string information for the reference from the data store.
     *
     * @param ref
     * @return
     * @throws IOException
     */
    public StringInfo getStringInfoFromStore(long ref)
            throws IOException {

        long[] md5 = new long[2];

        // The md5 array receives the two MD5 words that are placed in the returned StringInfo.
        byte[] stringData = this.store.readData(ref, md5);

        if (stringData == null) {

            throw new IOException("No string data under reference " + ref);
        }

        String key = ResourceUtils.createString(stringData);

        return new StringInfo(key, md5[0], md5[1], ref);
    }

    /**
     * Returns the string information for the given reference, the string will
     * either be retrieved from the string cache or from the store.
     *
     * @param ref
     * @return
     * @throws IOException
     */
    public StringInfo getStringInfo(long ref)
            throws IOException {

        if (ref == 0 || ref == -1L) {

            throw new IOException("String reference invalid");
        }

        // Boxing to Long matches the keys of reverseStringCache, which were boxed from long
        // values.
        return getStringInfo(Long.valueOf(ref));
    }

    /**
     * Returns the string information for the given reference, the string will
     * either be retrieved from the string cache or from the store.
     * 
     * @param ref
     * @return
     * @throws IOException
     */
    public StringInfo getStringInfo(Long ref)
            throws IOException {

        // A null ref throws NullPointerException when unboxed here.
        if (ref == 0 || ref == -1L) {

            throw new IOException("String reference invalid");
        }

        StringInfo stringInfo = null;

        // Only the cache lookup is locked; the store read happens outside the lock so it does not
        // block other threads. Two threads missing on the same ref may both read it, and the later
        // put replaces the earlier one.
        synchronized (this.stringCache) {

            // Attempt to retrieve from cache

            stringInfo = (StringInfo) this.reverseStringCache.get(ref);

            if (stringInfo != null) {

                return stringInfo;
            }
        }

        // Not in cache, so retrieve from store

        stringInfo = getStringInfoFromStore(ref);

        addCacheEntry(stringInfo);

        return stringInfo;
    }

    /**
     * Returns the string information for the given string, the string will either
     * be retrieved from the string cache or from the store.
     *
     * @param string
     * @return
     * @throws IOException
     */
    public StringInfo getStringInfo(String string)
            throws IOException {

        // The limit counts characters and is checked before the cache is consulted.
        if (string.length() > 1024) {

            throw new IOException("Key too long");
        }

        StringInfo stringInfo = null;

        synchronized (this.stringCache) {

            // Attempt to retrieve from cache

            stringInfo = (StringInfo) this.stringCache.get(string);

            if (stringInfo != null) {

                return stringInfo;
            }
        }

        // Not in cache so retrieve from store based on key

        stringInfo = getStringInfoFromStore(string);

        addCacheEntry(stringInfo);

        return stringInfo;
    }

    /**
     * Returns the DataStoreURI for the given reference.  The URI data will either
     * be retrieved directly from the cached data within this instance or reference
     * a string reference that will be resolved using the getStringInfo method
     *
     * @param ref
     * @return
     * @throws IOException
     */
    public DataStoreURI getDataStoreURI(long ref)
            throws IOException {

        // Unset references give null here, not an exception.
        if (ref == -1L || ref == 0L) {

            return null;
        }

        /*
         * Check if the currently used data store is still good (avoids getting
         * it form the map)
         */

        Object[] lastDataStore = (Object[]) this.lastDataStoreRefInfo.get();
        // This per-thread single-entry cache is read without locking. It holds the ref in a long[]
        // next to its URI.
        if (lastDataStore != null) {

            if (((long[]) lastDataStore[0])[0] == ref) {

                return (DataStoreURI) lastDataStore[1];
            }
        }

        DataStoreURI dataStoreURI = null;

        synchronized (this.dsURICache) {

            dataStoreURI = (DataStoreURI) this.dsURICache.get(ref);
        }

        if (dataStoreURI == null) {

            StringInfo stringInfo = getStringInfo(ref);

            if (stringInfo == null) {

                throw new IOException("URI Data ref not found (" + ref + ")");
            }

            dataStoreURI = new DataStoreURI(stringInfo.key);
        }

        // Update the data store URI cache

        synchronized (this.dsURICache) {

            // Past 100 * 1024 = 102,400 entries the whole map is cleared rather than trimmed.
            if (this.dsURICache.size() > 100 * 1024) {

                this.dsURICache.clear();
            }

            // This put runs on a cache hit too, so it is the only write path for newly resolved
            // URIs.
            this.dsURICache.put(ref, dataStoreURI);
        }

        lastDataStore = new Object[]{new long[]{ref}, dataStoreURI};

        this.lastDataStoreRefInfo.set(lastDataStore);

        return dataStoreURI;
    }
}
