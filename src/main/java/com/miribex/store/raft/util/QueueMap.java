package com.miribex.store.raft.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extends LinkedHashMap and prevents the map size from growing too large and instead removes
 * the eldest entry when the size reaches the capacity.
 */
public class QueueMap<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;
    private Map.Entry<K, V> lastRemoved;

    public QueueMap(int max) {
        super(max, 0.75f, false);
        maxSize = max;
    }

    /**
     * Runs after each insert, so size() already counts the new entry. The map holds at most
     * maxSize - 1 entries; e.g. with max 3 the third put evicts the first.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        if (size() < maxSize) {
            return false;
        }
        lastRemoved = eldest;
        return true;
    }

    /**
     * Null until the first eviction; each later eviction overwrites it.
     */
    public Map.Entry<K, V> lastRemoved() {
        return lastRemoved;
    }
}
