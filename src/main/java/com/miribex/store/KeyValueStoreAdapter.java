/*
 * Implements the key-value store by forwarding every call, with its arguments unchanged, to a
 * wrapped store and returning that store's result or exception. It keeps no state besides the
 * wrapped store. Subclasses can therefore override single methods to change one behaviour while
 * the rest passes straight through.
 */
package com.miribex.store;

import java.io.IOException;

/**
 * 将所有调用委托给底层{@link KeyValueStore}的适配器
 */
public class KeyValueStoreAdapter implements KeyValueStore {

    /**
     * Protected and not final, so a subclass may read or replace it; calls made after a
     * replacement go to the new store.
     */
    protected KeyValueStore underlyingStore;

    /**
     * The wrapped store must be non-null by the time any method is called, since every method
     * dereferences it.
     */
    public KeyValueStoreAdapter(KeyValueStore underlyingStore) {
        this.underlyingStore = underlyingStore;
    }

    @Override
    public boolean isClosed() throws IOException {
        return underlyingStore.isClosed();
    }

    @Override
    public long getGlobalMinimumTime() throws IOException {
        return underlyingStore.getGlobalMinimumTime();
    }

    @Override
    public long getGlobalMaximumTime() throws IOException {
        return underlyingStore.getGlobalMaximumTime();
    }

    @Override
    public long getGlobalCommitTime() throws IOException {
        return underlyingStore.getGlobalCommitTime();
    }

    @Override
    public long getCommitTime(String key) throws IOException {
        return underlyingStore.getCommitTime(key);
    }

    @Override
    public void close() throws IOException {
        // Closing the adapter closes the wrapped store as well.
        underlyingStore.close();
    }

    @Override
    public long setValue(String key, long time, DataStoreURI storeURI, long reference) throws IOException {
        return underlyingStore.setValue(key, time, storeURI, reference);
    }

    @Override
    public long setValueNull(String key, long time) throws IOException {
        return underlyingStore.setValueNull(key, time);
    }

    @Override
    public long setValuesAtomic(String[] keys, long time, DataStoreURI storeURI, long[] references) throws IOException {
        return underlyingStore.setValuesAtomic(keys, time, storeURI, references);
    }

    @Override
    public void setValues(SetValueTask[] values, int offset, int count) {
        // Declares no checked exception; SetValueTask carries a per-task result time and
        // IOException for reporting outcomes.
        underlyingStore.setValues(values, offset, count);
    }

    @Override
    public KeyState getStateAfter(String key, long time, long minimumBoundary) throws IOException {
        return underlyingStore.getStateAfter(key, time, minimumBoundary);
    }

    @Override
    public KeyValue getValueAfter(String key, long time, long minimumBoundary) throws IOException {
        return underlyingStore.getValueAfter(key, time, minimumBoundary);
    }

    @Override
    public KeyState getStateBefore(String key, long time, long minimumBoundry) throws IOException {
        return underlyingStore.getStateBefore(key, time, minimumBoundry);
    }

    @Override
    public KeyValue getValueBefore(String key, long initialTime, long minimumBoundry) throws IOException {
        return underlyingStore.getValueBefore(key, initialTime, minimumBoundry);
    }

    @Override
    public ConstantKeyValueIterator getKeyValues(String key, boolean fromPresent, long initialValues, long minimumTime) throws IOException {
        // The iterator comes straight from the wrapped store, so reads through it bypass any
        // override in a subclass.
        return underlyingStore.getKeyValues(key, fromPresent, initialValues, minimumTime);
    }

    @Override
    public KeyIterator getKeys(long startTime, long endTime) throws IOException {
        return underlyingStore.getKeys(startTime, endTime);
    }

    @Override
    public KeyValueIterator getAllValues(long startTime, long endTime) throws IOException {
        return underlyingStore.getAllValues(startTime, endTime);
    }
}
