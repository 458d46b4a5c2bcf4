/*
 * Wraps the tablet key-value store so that key, string-info and URI lookups go to a KeyCache, and
 * key-value buffers and log-entry key references go to a KeyValueTabletCache. Unique-key queries
 * over a time range are memoized per effective start time. A cached range is extended by fetching
 * only its tail from the parent store. close saves both caches after the parent store has closed.
 */
package com.miribex.client;

import com.miribex.store.DataStoreURI;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Cached functionality for {@link TabletKeyValueStore}.
 */
public class CachedTabletKeyValueStore extends TabletKeyValueStore {

  /**
   * Source for string info and data-store URIs; its cache is written out on close.
   */
  private final KeyCache keyCache;
  /**
   * Maps an effective start time (a boxed long) to a TreeSet of KeysInRange results for that
   * start; every access is guarded by synchronizing on the map itself.
   */
  private final HashMap keyRangeCache;
  /**
   * Source for key-value buffers and log-entry key references; its keys-in-tablets file is saved
   * on close.
   */
  private final KeyValueTabletCache tabletCache;

  public CachedTabletKeyValueStore(long globalMinimumTime,
                                   int logHashBin, int logReplicas, KeyValueLog keyValueLog, TabletStore tabletStore, KeyCache keyCache, KeyValueTabletCache tabletCache) {
    super(globalMinimumTime, logHashBin, logReplicas, keyValueLog, tabletStore);
    this.keyCache = keyCache;
    this.tabletCache = tabletCache;
    keyRangeCache = new HashMap();
  }

  @Override
  public synchronized void close() throws IOException {
    // Returning early keeps a second close from saving both caches again.
    if (isClosed()) {
      return;
    }
    super.close();
    tabletCache.saveKeysInTabletsCacheFile();
    keyCache.saveCache();
  }

  @Override
  protected StringInfo getStringInfo(long keyHash) throws IOException {
    return keyCache.getStringInfo(keyHash);
  }

  @Override
  protected StringInfo getStringInfo(String key) throws IOException {
    return keyCache.getStringInfo(key);
  }

  @Override
  protected DataStoreURI getDataStoreURI(long entityId) throws IOException {
    return keyCache.getDataStoreURI(entityId);
  }

  @Override
  public KeyValueByteBuffer getKeyValueBuffer(long entityId) throws IOException {
    return tabletCache.getKeyValueBuffer(entityId);
  }

  @Override
  protected Long[] getUniqueKeyReferencesInLogEntry(KeyValueLogEntry kvle) throws IOException {
    return tabletCache.getUniqueKeyReferencesInLogEntry(kvle);
  }

  @Override
  protected KeysInRange getUniqueKeysInTimeRange(long startNS, long endNS) throws IOException {
    //Determine minimum time to fetch here because this information is useful for the caching layer;
    //We don't cache anything before the global minimum time
    long minTime = Math.max(getGlobalMinimumTime() - 1, startNS);

    // Used only as a probe for the tree's floor lookup; the start is already clamped, so with
    // global minimum 1000 a request from 500 becomes 999, while a request from 2000 stays 2000.
    KeysInRange keyRange = new KeysInRange(minTime, endNS);


    KeysInRange old = null;
    synchronized (keyRangeCache) {
      TreeSet<KeysInRange> tree = (TreeSet<KeysInRange>) keyRangeCache.get(minTime);
      if (tree != null) {
        // floor picks the greatest cached range not above the probe, by KeysInRange's own
        // ordering.
        old = tree.floor(keyRange);
      }
    }

    KeysInRange newRange = null;
    if (old != null) {
      //Use minor extension of (non overlapping) range for cache
      KeysInRange rangeDiff = super.getUniqueKeysInTimeRange(old.endTimeNanos - 1, endNS);
      // Returning old leaves its end time unchanged, so the next call queries the same tail again.
      if (rangeDiff.isEmpty()) {
        //No changes
        return old;
      } else {
        //Check that rangeDiff doesn't add new keys
        boolean newKeys = false;
        for (String k : rangeDiff.uniqueKeys) {
          if (!old.uniqueKeys.contains(k)) {
            newKeys = true;
            break;
          }
        }

        // Only a key missing from old forces a merged set; if the tail holds only known keys, old
        // is returned and its end is not advanced.
        if (newKeys) {
          //Need to build a new key cache
          HashSet<String> updatedKeys = new HashSet<String>();
          updatedKeys.addAll(old.uniqueKeys);
          updatedKeys.addAll(rangeDiff.uniqueKeys);
          // The merged range keeps old's start and takes the tail's end, so it is stored under the
          // same minTime key.
          newRange = new KeysInRange(old.startTimeNanos, rangeDiff.endTimeNanos, updatedKeys);
        } else {
          //Use old cache
          return old;
        }
      }
    } else {
      //Fetch uncached key range
      newRange = super.getUniqueKeysInTimeRange(minTime, endNS);
    }

    // The lock is taken again because it was released during the parent queries; the tree is
    // fetched again since another thread may have created it meanwhile.
    synchronized (keyRangeCache) {
      TreeSet<KeysInRange> tree = (TreeSet<KeysInRange>) keyRangeCache.get(minTime);
      if (tree == null) {
        tree = new TreeSet<KeysInRange>();
        keyRangeCache.put(minTime, tree);
      }
      tree.add(newRange);
    }
    return newRange;
  }

}
