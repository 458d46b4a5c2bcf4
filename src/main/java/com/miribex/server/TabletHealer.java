package com.miribex.server;

import com.miribex.client.DistributedTabletStore;
import com.miribex.client.NetworkTabletStore;
import com.miribex.client.TabletStore;
import com.miribex.util.ReferenceTools;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * A class for healing remote tablet stores, where they lack copies of references to data 
 * held by the local store which are scheduled to be hosted by the remote tablet store according
 * to the current store configuration.
 */
public class TabletHealer implements Runnable {
    public final static int BLOCK_SIZE = 1024*1024; 
    /**
     * 5 × 60 × 1000 = 300,000 ms between heal runs.
     */
    public final static long HEAL_CYCLE_TIME = 5*60*1000; // 5 mins
    public final static int EXTERNAL_BIN_SIZE = 16*1024;
    public final static int MAX_ENTRY_CACHE_SIZE = 16*1024;
    /**
     * Caps the bytes buffered in memory before they are sent with storeData.
     */
    private final static int MAX_MEMORY_TRANSFER_SIZE = 64*1024*1024;
  
    private final Random random;
    private final int defaultReplicationCount;
    
    private final FileTabletStore localStore;
    private final DistributedTabletStore remoteStores;
    /**
     * Volatile because the healer thread polls it while other threads set it.
     */
    private volatile boolean stopped;
    private int percentComplete;
    private HealReport lastReport;
    private TabletHealerCache healerCache;
   
    private long healRunStartTime;
    private long currentUpdates;
    
    public TabletHealer(FileTabletStore localStore, DistributedTabletStore remoteData) {
        this.localStore = localStore;
        this.remoteStores = remoteData;
        stopped = true;
        random = new Random();
        // -1 means no run is in progress, and getCurrentRunReport returns null.
        healRunStartTime = -1;
        currentUpdates = 0;
        percentComplete = 0;
        lastReport = new HealReport(0,0,0,0);
        
        defaultReplicationCount = this.remoteStores.getDefaultReplicationCount();
    }
    
    
    /**
     * A report of the status, progress and performance of the current or last healing
     * run for a remote store.
     */
    public static class HealReport {
        public final int percentComplete;
        public final long startTime;
        public final long endTime;
        public final long updates;
        
        public HealReport(long start, long end, long updates, int percent) {
            this.startTime = start;
            this.endTime = end;
            this.updates = updates;
            this.percentComplete = percent;
        }
        
        public long duration() {
            // A negative end time marks a run still in progress, so its duration is measured up to
            // now.
            if (endTime < 0) return System.currentTimeMillis() - startTime;
            return endTime-startTime;
        }
       
    }
    
    
    /**
     * @return A HealReport describing the progress of any current run of the healer
     */
    public synchronized HealReport getCurrentRunReport() {
        if (healRunStartTime < 0) return null;
        return new HealReport(healRunStartTime, -1, currentUpdates, percentComplete);
    }
    
    
    /**
     * @return The report from the last healing run to have completed, or a
     * zero progress report if healing has not yet been run.
     */
    public synchronized HealReport getLastRunReport() {
        return lastReport;
    }
    
    
    /**
     * Starts a new thread to heal the tablet store, at 'HEAL_CYCLE_TIME' intervals.
     */
    public void startAutoHealing() {
        stopped = false;
        Thread t = new Thread(this);
        // NORM_PRIORITY is 5, so the healer runs at 3, below normal threads.
        t.setPriority(Thread.NORM_PRIORITY-2);
        t.start();
    }
    
    
    /**
     * Requests that the thread running the healer be stopped.
     */
    public void stopAutoHealing() {
        stopped = true;
        // healerCache is still null until the healer thread opens it; the resulting exception is
        // ignored. It is dropped once closed, so a later start opens it again.
        try {healerCache.close();} catch (Exception e) {};
        healerCache = null;
    }
    
    
    private void pause(long ms) {
        if (ms <= 0) return;
        try {Thread.currentThread().sleep(ms);} catch (Exception e) {}
    }
    
    
    // Copies local data for any references the remote store doesn't confirm, in batches
    private int checkReferences(NetworkTabletStore remoteStore, long externalRefs[], int count, int bin) throws IOException {
        boolean result[] = remoteStore.confirmDataReferences(externalRefs, 0, count);   
        int added = 0;
        
        int storeCount = 0;
        int transferSize = 0;
        long copyRefs[] = new long[1024];
        Arrays.fill(copyRefs,-1);
        byte copyData[][] = new byte[1024][];
        
        // toCheck is filled while walking back from the newest entry, so going from the end sends
        // the oldest collected references first.
        for (int i=result.length-1; i>=0; i--) {
            if (!result[i]) {
                // A stop request ends the scan early. Items already collected are still sent
                // below.
                if (stopped) break;
                long checkRef = externalRefs[i];
                // References 0 and -1 are never copied.
                if (checkRef == 0 || checkRef == -1) continue;
                
                long checkMD5[] = new long[2];
                byte[] data = localStore.readData(checkRef, checkMD5);
                if (data == null) continue;     
                try {
                    // Data that fails its MD5 check is not sent, so a damaged local copy is not
                    // spread.
                    TabletStore.checkMD5(checkMD5, data);
                } catch (Exception e) {
                    continue;
                }

                copyRefs[storeCount] = checkRef;
                copyData[storeCount++] = data;
                transferSize += data.length;
                
                // Sends when 1024 items are collected or more than 64 MiB is held. With 1 MiB
                // items, the send happens at the 65th item.
                if ((storeCount >= copyData.length) || (transferSize > MAX_MEMORY_TRANSFER_SIZE)) {
                    remoteStore.storeData(copyRefs, copyData);
                    added += storeCount;
                    storeCount = 0;
                    transferSize = 0;
                    // Clears the batch so the sent arrays can be collected before the next batch.
                    Arrays.fill(copyData, null);
                    Arrays.fill(copyRefs, -1);
                }
            }
        }
        
        if (storeCount > 0) {
            remoteStore.storeData(copyRefs, copyData);
            added += storeCount;
        }
        
        return added;
    }
    
    
    // Heal based on a check of the references associated with each bin as a whole
    private long healDataInBins() throws IOException {
        long toCheck[] = new long[1024];
        HashSet ignore = new HashSet();
        boolean thisInStore = false;
        
        HashSet currentStores = new HashSet();
        NetworkTabletStore[] csh = remoteStores.getCurrentStoreHandlers();
        for (int i=0; i< csh.length; i++) {
            currentStores.add(csh[i]);
            // The local store is recognised only when both UID and creation time match.
            if ((csh[i].getStoreUID() == localStore.getStoreUID()) &&
                    ((csh[i].getCreationTime() == localStore.getCreationTime()))) {
                thisInStore = true;
            }
        }

        // Don't allow healing if localStore is not a member of the tablet store
        if (!thisInStore) return 0;
        
        
        long lastLocalEntry = localStore.getIndexSize();
        // An empty local index leaves nothing to heal.
        if (lastLocalEntry <= 0) return 0;
        FileTabletStore.IndexEntry currentLocalEntry = localStore.getIndexEntryAt(lastLocalEntry-1);
        
        percentComplete = 0;
        boolean increasingWait = false;
        
        // Loop across bins and check each one in turn for this storage node
        for (int bin=0; bin<ReferenceTools.EXTERNAL_HASH_BIN_COUNT; bin++) {
            // Bins are paced at 10 ms, rising to 50 ms once any reference check has been made in
            // this run.
            if (increasingWait) pause(50); else pause(10);
            long checkRef;
            int checkBatch = 0;
            int added = 0;
            
            // Get the list of replicas that would contain data for this storage bin
            NetworkTabletStore[] remoteStores = this.remoteStores.getStoreHandlersForBin(bin);
            int rsIndex;
            // rsIndex ends at the local store's position in the bin's list, or at the list length
            // if it is absent.
            for (rsIndex =0; rsIndex < remoteStores.length; rsIndex++) {
                if ((remoteStores[rsIndex].getStoreUID() == localStore.getStoreUID()) &&
                    ((remoteStores[rsIndex].getCreationTime() == localStore.getCreationTime()))) break;
            }
            
            // no replicas are listed ahead of this node for the bin
            if (rsIndex == 0) continue;
            
            
            // At most 8 stores listed ahead of this node are healed per bin.
            int minReplicas = Math.min(rsIndex, ReferenceTools.MAX_REPLICAS);
            
            // for each replica listed ahead of this node in the bin
            for (int i=0; i<minReplicas;i++) {
                NetworkTabletStore store = remoteStores[i];
                // A store that threw an IOException earlier in this run is skipped for the rest of
                // the run.
                if (ignore.contains(store)) continue; // don't retry stores once they fail
                if (currentStores.contains(store) == false) continue; // ignore old stores
                
                int storeID = this.remoteStores.getStoreIDFor(store);
                if (storeID < 0) continue;
                
                // The cached level is the index position this store, bin and slot were last
                // checked up to. Only newer entries are walked.
                long checkedLevel = healerCache.getLevel(storeID, store.getStoreUID(), store.getCreationTime(), bin, i);
                FileTabletStore.IndexEntry checkedLevelEntry = localStore.getIndexEntryAt(checkedLevel);
                

                // Walk back from the newest local entry to the last level checked for this store
                FileTabletStore.IndexEntry currentEntry = currentLocalEntry;
                try {
                    
                // Entries are compared by reference, so the walk ends only at the very object
                // returned for checkedLevel, or else at the first entry.
                while (currentEntry != null && (currentEntry != checkedLevelEntry)) {
                    if (currentEntry.isValid) {
                     checkRef = currentEntry.externalRef;
                     if ((checkRef != 0) && (checkRef != -1) && (ReferenceTools.getExternalHashBin(checkRef)==bin)) {
                         
                         // A reference goes only to slot min(replicas − 1, minReplicas − 1). With
                         // 3 replicas and minReplicas 5, only store 2 checks it. With 10 replicas
                         // and minReplicas 4, only store 3 does.
                         if (i == Math.min(ReferenceTools.getNumberOfReplicas(checkRef, defaultReplicationCount)-1,minReplicas-1)) {
                            toCheck[checkBatch++] = checkRef;
                         }
                         // check and add in batches of size <= toCheck.length
                         if (checkBatch >= toCheck.length) {
                             increasingWait = true;
                             added += checkReferences(store, toCheck, checkBatch, bin);
                             checkBatch = 0;
                         }
                     }
                    }
                     
                    
                     currentEntry = currentEntry.previousEntry;
                }
                 
                // Check any remaining references
                 if (checkBatch > 0) {
                     increasingWait = true;
                     
                     added += checkReferences(store, toCheck, checkBatch, bin);
                     checkBatch = 0;
                 }             
             
                 // The level advances only after a walk with no IOException, so a failed range is
                 // walked again on the next run.
                 if ((checkedLevel == 0) || (lastLocalEntry-1 > checkedLevel)) {
                    healerCache.setLevel(lastLocalEntry-1, storeID, store.getStoreUID(), store.getCreationTime(), bin, i);
                 } 
                } catch (IOException e) {
                    ignore.add(store); // Drop store from healing for this run.
                }
                 
             }
            
            
            synchronized(this) {
                currentUpdates += added;
                // Progress by bins done. After bin 511 it reads 50.
                percentComplete = ((bin+1)*100)/ReferenceTools.EXTERNAL_HASH_BIN_COUNT;
            }
            // An extra pause after a bin that copied data.
            if (added > 0) pause(100);
        }
        
        // The cache is written to disk once per completed run.
        healerCache.flushCacheToDisk();
        return currentUpdates;
    }
    
    
    @Override
    public void run() {
        while (!stopped) {        
            try {
                // The cache is opened on the first cycle. If opening fails, it is tried again next
                // cycle.
                if (healerCache == null) healerCache = new TabletHealerCache(localStore.getStoreDirectory(), localStore.getName(), localStore.getStoreID());
                
            } catch (Throwable e) {
                System.out.println("**** WARNING: Failed to open tablet healer cache ("+e+"). Healing will be disabled");
            }
       
        
            // The deadline uses nanoTime, with 300,000 ms giving 300,000,000,000 ns. The stop flag
            // is not read while waiting.
            long wakeTime = System.nanoTime() + HEAL_CYCLE_TIME*1000000l;
            do {
                try {
                    Thread.currentThread().sleep(1000);
                } catch (Throwable e) {}
            } while (System.nanoTime() < wakeTime);  

            synchronized (this) {
                healRunStartTime = System.currentTimeMillis();
                currentUpdates = 0;
            }
            
            try {
                healDataInBins();
            } catch (Throwable e) {
                // Any failure, including OutOfMemoryError, ends the run. A report is still
                // recorded below.
                for (int i=0;i<3;i++) System.gc();
            }
                    
            long endTime = System.currentTimeMillis();
            synchronized(this) {
                // The finished report always records 100 percent, even after a failed run.
                lastReport = new HealReport(healRunStartTime, endTime, currentUpdates, 100);
                currentUpdates = 0;
                percentComplete = 0;
                healRunStartTime = -1;
            }
        }
    }
}
