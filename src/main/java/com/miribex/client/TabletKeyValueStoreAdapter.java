/*
 * Extends the base key-value adapter around a KeyValueStore and also holds a TabletStore, a
 * DistributedClient and a KeyValueLog, exposing all three to callers. Closing shuts the base
 * adapter first, then the tablet store and client when present; the log is not closed here.
 */
package com.miribex.client;

import com.miribex.store.KeyValueStore;
import com.miribex.store.KeyValueStoreAdapter;
import com.miribex.store.raft.DistributedClient;

import java.io.IOException;

public class TabletKeyValueStoreAdapter extends KeyValueStoreAdapter {

    private KeyValueLog kvLog;
    private TabletStore tabletStore;
    private DistributedClient realTimeClient;

    public TabletKeyValueStoreAdapter(KeyValueStore store, TabletStore tabletStore, DistributedClient realTimeClient, KeyValueLog kvLog) throws IOException {
        super(store);
        this.kvLog = kvLog;
        this.tabletStore = tabletStore;
        this.realTimeClient = realTimeClient;
    }

    public TabletStore getTabletStore() {
        return tabletStore;
    }
    
    public KeyValueLog getKeyValueLog() {
        return kvLog;
    }
    
    public DistributedClient getRealTimeClient() {
        return realTimeClient;
    }
    
    /**
     * Either field may be null, which is why each close is guarded.
     */
    @Override public void close() throws IOException {
        super.close();
        
        if (tabletStore != null)
            tabletStore.close();
        
        if (realTimeClient != null)
            realTimeClient.close();
    }
}
