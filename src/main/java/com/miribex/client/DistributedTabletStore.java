package com.miribex.client;

import com.miribex.store.MiribexException;
import com.miribex.util.ReferenceTools;
import com.miribex.util.ThreadLocalChecksum;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Client implementation of a DistributedTabletStore.
 * Data is held by a number of networked storage nodes. The store configuration and
 * the counter allocations used to generate data references are obtained from a registry.
 * Each data reference is replicated to the storage nodes assigned to the hash bin of
 * its external reference.
 * <p>Data references are generated from the replication count, the counter allocated
 * to this client by the registry, a per bin counter and the external reference. When
 * the per bin counters are used up a new counter allocation is requested from the registry.
 */
public class DistributedTabletStore extends TabletStore{
    /**
     * Default port to connect to.
     */
    public static final int DEFAULT_PORT = 2020;
    
    /**
     * Magic number of the registry protocol.
     */
    public static final long REGISTRY_PROTOCOL_MAGIC = 52564124722279168L;
    
    public static final long REGISTRY_PROTOCOL_VERSION = 1003;
    public static final int REQUEST_CONFIG  = 0;
    public static final int REGISTER = 1;
    public static final int CREATE_NODE =2;
    public static final int ALLOCATE_COUNTER = 3;
    public static final int SUBMIT_CONFIG=4;

    /**
     * The default replicationCount for data entries
     */
    public static final int DEFAULT_REPLICATION_COUNT=1;
    
    /**
     * The length of time (in ms) that a node will be disabled
     * for if an error occurs. The default is 2 seconds.
     */
    public static final long ERROR_TIMEOUT=2000;
    
    /**
     * The connection timeout for a {@link NetworkTabletStore},
     * default is 20 seconds.
     */
    public static final long CONNECT_TIMEOUT=20000;

    /**
     * The socket r/w timeout for a {@link NetworkTabletStore},
     * default is 30 seconds.
     */
    public static final long WRITE_READ_TIMEOUT=30000;


    /**
     * The delay between checking the registry (ms).
     */
    public static final long REGISTRY_CHECK_DELAY=10000;
    
    
    /**
     * Mask selecting the bin counter used for an external reference.
     */
    private static final int INTERNAL_HASH_BIN_MASK=(1 << 24) - 1;

    private HashBinAllocator hashBins;
    private StoreConfig storeConfig;
    private ThreadLocalChecksum checksums;
    
    // Map from storeID to centralised store handler:
    private NetworkStoreHandler[] storeHandlers;

    
    // Cache map from 'bin' to handlers (for performance):
    private NetworkStoreHandler[][] storeHandlerLists;
    
    
    //Interface for updating registry with new counters etc
    private DistributedRegistryClient registryClient;
    
    private int[] hashBinCounters;
    private int defaultReplicationCount;
    /**
     * -1 until the first allocation; after that it only increases.
     */
    private long clientReferenceCounter;
    private volatile int configVersion;
    
    
    public DistributedTabletStore(InetSocketAddress[] addr) throws IOException{
       this(addr, DEFAULT_REPLICATION_COUNT);
    }

    public DistributedTabletStore(InetSocketAddress[] addr, int replicationCount) throws IOException{
        
        this.defaultReplicationCount = replicationCount;
        this.configVersion = 0;
        this.storeConfig = null;
        this.registryClient = new DistributedRegistryClient(addr);
        this.checksums = new ThreadLocalChecksum();
        // One counter per internal hash bin, 2^24 = 16,777,216 entries, matching
        // INTERNAL_HASH_BIN_MASK. A counter runs 0..63, filling a reference's 6-bit count within
        // bin.
        this.hashBinCounters = new int[1<<24];
        this.hashBins = new HashBinAllocator(1 << 16, 1 << 10, replicationCount);
        this.storeHandlers = new NetworkStoreHandler[1 << 16];
        // Every bin starts with an empty handler list. Reads and writes find no candidates until
        // configureWithNewConfig publishes real lists.
        this.storeHandlerLists = new NetworkStoreHandler[1 << 10][0];    
        
        //Set to -1 to force allocation:
        this.clientReferenceCounter = -1;

        //Mark all bin counters as used up so that a counter allocation is requested first:
        Arrays.fill(hashBinCounters, 64);
        
        //Now start the updater thread:
        Thread th = new Thread(new RegUpdater());
        // Daemon, so the updater does not keep the JVM alive.
        th.setDaemon(true);
        th.start();
    }

    
    
    /**
     * Wait until the store configuration gets updated to identify
     * at least the given number of nodes for access. This checks
     * that enough storage nodes exist and are contactable to allow
     * new data to be stored in each tablet store.
     * @param nodesRequired
     * @param waitTime the maximum wait time (or -ve for indefinitely...)
     */
    public void waitForNodes(int nodesRequired, long waitTime) throws IOException{
        boolean indefinite = waitTime < 0;
        if(waitTime < 0){
            waitTime = Long.MAX_VALUE;
        }
        
        // waitTime is in ms and becomes ns here, so 1000 ms gives 1,000,000,000 ns. With
        // Long.MAX_VALUE this product overflows, which is why the indefinite case skips the
        // deadline check below.
        long maxWait = System.nanoTime() + (waitTime * 1000000);
        for(;;){
            checkClosed();
            synchronized(storeHandlers){
                // Local copy of the current lists. A new array is swapped in whole and never
                // edited after publishing.
                NetworkStoreHandler[][] nsh = this.storeHandlerLists;
                int readyBins = 0;
                for(int i=0;i<nsh.length;i++){
                    NetworkStoreHandler[] h = nsh[i];
                    if(h != null && h.length >= nodesRequired){
                        int writableCount = 0;
                        for(int j=0;j<h.length;j++){
                            if(h[j].canAcceptWrites()){
                                writableCount++;
                            }
                        }

                        if(writableCount >= nodesRequired){
                            readyBins++;
                        }
                    }
                }
                
                // All 1 << 10 = 1024 bins must each have nodesRequired writable handlers.
                if(readyBins >= 1 << 10){
                    break;
                }
                
                if(!indefinite && System.nanoTime() > maxWait){
                    throw new IOException("Required nodes did not become available within the time limit");
                }
                
                try{
                    // Woken by notifyAll when new lists are published. The 100 ms cap also
                    // rechecks write status, which changes without any notify on this lock.
                    storeHandlers.wait(100);
                }catch(Exception e){
                    // Any exception from wait, including interruption, surfaces as
                    // InterruptedIOException.
                    throw new InterruptedIOException();
                }
            }
        }
    }
    
    
    
    private synchronized void waitForConfig(long maxWaitTime){
        if(storeConfig != null){
            return;
        }
        
        // maxWaitTime is in ms and becomes ns here; the CONNECT_TIMEOUT of 20000 gives 20 s.
        long maxWait = System.nanoTime() + (maxWaitTime * 1000 * 1000);
        for(;;){
            if(storeConfig != null){
                return;
            }
            if(this.isClosed()){
                throw new IllegalStateException("Connection to store terminated");
            }
            if(System.nanoTime() > maxWait){
                throw new IllegalStateException("Could not retrieve tablet store configuration");
            }
            try{
                // wait releases this monitor so the updater can set storeConfig. Nothing notifies
                // when a new config arrives, so the 100 ms poll picks it up. close() notifies to
                // end the wait early.
                this.wait(100);
            }catch(Exception ee){}
        }        
    }
    
    @Override
    public synchronized String getName(){
        // Blocks up to CONNECT_TIMEOUT for the first configuration and throws
        // IllegalStateException if none comes.
        waitForConfig(CONNECT_TIMEOUT);
        return this.storeConfig.getStoreName();        
    }
    
    @Override
    public synchronized long getStoreUID(){
        waitForConfig(CONNECT_TIMEOUT);
        return this.storeConfig.getMiribexID();        
    }
    
    @Override
    public synchronized long getCreationTime(){
        waitForConfig(CONNECT_TIMEOUT);
        return this.storeConfig.getCreationTime();        
    }
    
    @Override
    public synchronized int getMaxEntrySize(){
        waitForConfig(CONNECT_TIMEOUT);
        return this.storeConfig.getMaxEntrySize();
    }
    
    @Override
    public synchronized int getHashBinCount(){
        waitForConfig(CONNECT_TIMEOUT);
        return this.storeConfig.getHashBinCount();
    }
    
    public int getDefaultReplicationCount(){
        return defaultReplicationCount;
    }

    
    
    public DistributedRegistryClient getRegistryClient(){
        return this.registryClient;
    }
    
    
    /**
     * Background loop that pulls the configuration from the registry and rebuilds the handler
     * lists.
     */
    class RegUpdater implements Runnable{
        private boolean getConfigFromRegistry() throws IOException{
            
            StoreConfig newConfig = registryClient.getConfigFromRegistry();
            synchronized(DistributedTabletStore.this){
                if(storeConfig != null){
                    // A config with a different store name is rejected and the current one kept.
                    // run() swallows the exception and tries again later.
                    if(!newConfig.getStoreName().equals(storeConfig.getStoreName())){
                        throw new IOException("Store config name mismatch. Local '" + storeConfig.getStoreName() + "' remote '" + newConfig.getStoreName() + "'");
                    }
                }
                storeConfig = newConfig;
            }
            return true;
        }
        
        private void configureWithNewConfig(){
            //Parse into new stores as appropriate:
            int mCount = 0;
            boolean storesChanged = false;
            for(int i=0;i<storeHandlers.length;i++){
                NetworkStoreHandler nsh = storeHandlers[i];
                if(nsh != null && nsh.isClosed()){
                    //Disconnected already - but remove anyway:
                    storesChanged = true;
                    storeHandlers[i] = null;
                    nsh = null;
                }
                
                StoreConfig.StoreInfo si = storeConfig.getInfo(i);
                if(si != null && si.isAllocated()){
                    if(nsh == null){
                        //New:
                        storeHandlers[i] = new NetworkStoreHandler(si);
                        storesChanged = true;
                    }
                    mCount++;                    
                }else{
                    //Stop this store and reset:
                    if(nsh != null){
                        storesChanged = true;
                        nsh.close();
                        storeHandlers[i] = null;
                    }
                }
            }
            
            // Handler lists are rebuilt only when a handler was added, removed or closed.
            if(!storesChanged){
                return;
            }

            //Create new lists of handlers:
            if(mCount <= 0){
                // With no allocated stores, the previous lists stay in place.
                return;
            }
            
            NetworkStoreHandler[][] nsl = new NetworkStoreHandler[1<<10][];
            for(int i=0;i<nsl.length;i++){
                // Every bin gets mCount slots, one per allocated store.
                nsl[i] = new NetworkStoreHandler[mCount];
                
                //Now populate:
                hashBins.generateServerNodesForBin(i, nsl[i], storeHandlers);
            }
            
            synchronized(storeHandlers){
                // The new lists are published in one assignment under the storeHandlers lock,
                // which readers also take to fetch a bin's list.
                storeHandlerLists = nsl;
                storeHandlers.notifyAll();
                // Incremented only when new lists are published.
                DistributedTabletStore.this.configVersion++;
            }
        }
        
        public void run(){
            long lastFetchTime = 0;
            while(!isClosed()){
                // Any failure is dropped, so the thread keeps polling until the store closes.
                try{
                    long now = System.nanoTime();
                    long diff = now - lastFetchTime;
                    // 10L keeps the product in long; in int arithmetic 10 * 1000 * 1000 * 1000
                    // overflows. The registry is fetched at most every 10 s, while the loop runs
                    // every 2 s.
                    if(diff > 10L * 1000 * 1000 * 1000){
                        lastFetchTime = now;
                        if(getConfigFromRegistry()){
                            configureWithNewConfig();
                        }
                    }
                }catch(Throwable e){
                }
                
                try{Thread.sleep(2000);}catch(Exception ee){}
            }            
        }
    }
    
    
    /**
     * Wraps one node's NetworkTabletStore with a thread that checks ownership and refreshes status
     * flags. A lastErrorTime of 0 means the node is usable.
     */
    class NetworkStoreHandler implements Runnable{
        int storeID;
        boolean checkedOwnership;
        StoreConfig.StoreInfo info;
        NetworkTabletStore store;
        long lastErrorTime;
        long statusFlags;
        
        NetworkStoreHandler(StoreConfig.StoreInfo info){
            this.info = info;
            this.checkedOwnership = false;
            this.storeID = info.storeID;
            // A non-zero lastErrorTime keeps isConnected false. A new handler takes no traffic
            // until its thread's first clean pass clears it.
            this.lastErrorTime = System.currentTimeMillis();
            this.store = new NetworkTabletStore(info.getAddress(), info.port, CONNECT_TIMEOUT, WRITE_READ_TIMEOUT);
            (new Thread(this)).start();
        }
            
        synchronized boolean isClosed(){
            return this.store.isClosed();
        }
        
        synchronized void close(){
            try{this.store.close();}catch(Exception e){}
            this.notifyAll();
        }
        
        public void run(){ 
            //Checks the status of the linked store (ie, connect/disconnect)
            int gcount = 0;
            for(;;){
                try{
                    if(this.store.isClosed()){
                        //Terminated connection - should be removed from the object 
                        //list within periodic checks so return here:
                        this.close();
                        break;
                    }
                    gcount++;
                    
                    //Check status:
                    long errorTime = 0;
                    long flags = 0;
                    synchronized(this){
                        errorTime = lastErrorTime;
                        flags = statusFlags;
                    }
                    
                    //Check ownership against the store name, UID and creation time
                    //and terminate if invalid.
                    if(!checkedOwnership){
                        //Last check for name and XUID:
                        String name = this.store.getName();
                        long xuid = this.store.getStoreUID();
                        long cTime = this.store.getCreationTime();
                        // The node must report the configured store name and pass info.isOwner on
                        // its UID and creation time. Otherwise the handler closes and its thread
                        // ends. This check succeeds at most once per handler.
                        if(this.info.getStoreName().equals(name) && this.info.isOwner(xuid, cTime)){
                            checkedOwnership=true;
                        }else{
                            this.close();
                            break;
                        }
                    }
                    
                    // Flags are fetched after any error, and otherwise once gcount exceeds 10.
                    // That is every 11th pass, about every 22 s at an ERROR_TIMEOUT of 2 s.
                    if(errorTime != 0 || gcount > 10){
                        //Ok - try to check again:
                        gcount = 0;
                        flags = store.getStatusFlags();
                    }
                    
                    synchronized(this){
                        // A full pass without an exception clears the error mark and re-enables
                        // the node.
                        this.lastErrorTime = 0;
                        this.statusFlags = flags;
                    }

                }catch(Throwable e){
                    //Unable to connect - mark as bad:
                    markDisconnected(e);
                }
                
                synchronized(this){
                    try{
                        // Waits ERROR_TIMEOUT between checks; close() wakes it early.
                        this.wait(ERROR_TIMEOUT);
                    }catch(Exception ee){}
                }
            }
        }
        
        synchronized boolean isConnected(){
            return (lastErrorTime == 0 && !this.store.isClosed());
        }
        
        synchronized boolean canAcceptWrites(){
            // Bit 0 of statusFlags blocks writes even while the node is connected.
            return isConnected() && ((statusFlags & 1) == 0);
        }
        
        /**
         * Sets lastErrorTime, which keeps isConnected false until the handler thread's next clean
         * pass.
         */
        synchronized void markDisconnected(Throwable cause){
            //Stops attempts at connection for a few seconds
            lastErrorTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Allocates a new reference counter set (to use with generateUniqueCounter)
     * from the registry. Only an allocation greater than the current one is accepted,
     * after which all bin counters are reset.
     * @param waitUntilNS 
     */
    private void getNewCounterAllocation(long waitUntilNS) throws IOException{
        //Get counter allocation from registry:
        for(;;){
            if(System.nanoTime() > waitUntilNS){
                throw new IOException("Failed to get new Counter allocation within alotted time");
            }

            long c = registryClient.getNewCounterAllocation();
            if(c < 0){
                throw new IllegalStateException("Failed to get new counter allocation");
            }
            
            synchronized(this){
                // Only an allocation above the current one is taken; otherwise the registry is
                // asked again until waitUntilNS passes. The initial -1 lets the first non-negative
                // value through.
                if(c > clientReferenceCounter){
                    clientReferenceCounter = c;
                    // Every bin starts again at 0 under the new allocation.
                    Arrays.fill(hashBinCounters, 0);
                    this.notifyAll();
                    break;
                }
            }
        }

    }
    
    
    /**
     * Gets the next counter for unique data token generation. A new counter
     * allocation is requested from the registry once all bin counters are used up.
     * @return
     */
    @Override
    public synchronized long generateUniqueCounter() throws IOException{        
        long nTimer = System.nanoTime();
        // 20 s deadline for obtaining a new allocation.
        long waitToTime = nTimer + 20L * 1000 * 1000 * 1000;
        for(;;){
            checkClosed();

            // The scan starts at a nanoTime-derived bin to spread use across bins.
            int hoff = (int) (nTimer % hashBinCounters.length);
            for(int i=0;i<hashBinCounters.length;i++){
                int j = (i + hoff) % hashBinCounters.length;            //Starting bias/shift...
                int c = hashBinCounters[j];
                if(c < 64){
                    // Laid out as a data reference without replicas: the allocation, c (0..63) and
                    // the bin j, so counters from different bins differ.
                    hashBinCounters[j]++;
                    //Ok - return address as counter:
                    return ReferenceTools.formatDataReference(0, clientReferenceCounter, c, j);
                }
            }
            
            // Called while holding this lock; the synchronized(this) inside is reentrant.
            getNewCounterAllocation(waitToTime);
        }    
    }
    
    /**
     * Reserves the next counter in externalRef's bin and formats a data reference. Once that bin's
     * 64 counters are used, it waits for a new allocation.
     */
    private long generateNewDataReference(int replicas, long externalRef, long waitToMS) throws IOException{
        long nTimer = System.nanoTime();
        // waitToMS is in ms and becomes ns here; the CONNECT_TIMEOUT of 20000 gives 20 s.
        long waitToTime =  nTimer + waitToMS * (1000 * 1000);

        //Generate 
        for(;;){
            checkClosed();
            
            // The low 24 bits of externalRef choose the counter, so 0x1000005 and 0x5 share bin 5.
            // Each bin yields 64 references per allocation.
            int bin = (int) (externalRef & INTERNAL_HASH_BIN_MASK);
            synchronized(this){
                int c = hashBinCounters[bin];
                if(c < 64){
                    hashBinCounters[bin]++;
                    //Ok - return address as counter:
                    return ReferenceTools.formatDataReference(replicas, clientReferenceCounter, c, externalRef);
                }
            }
            
            //Must get new allocation:
            getNewCounterAllocation(waitToTime);

        }
    }
    
    /**
     * Hands back a bin's last counter if dataRef was the last reference issued from it.
     */
    private synchronized void reuseAllocatedReference(long externalRef, long dataRef){
        int bin = (int) (externalRef & INTERNAL_HASH_BIN_MASK);
        int c = hashBinCounters[bin];
        // A bin that a new allocation reset to 0 has issued nothing since, so there is nothing to
        // free (and counter c - 1 would be -1).
        if(c == 0){
            return;
        }
        // Rebuilds the last reference this bin handed out, using counter c - 1. The slot is
        // returned only if dataRef matches, so nothing is freed once the bin has issued another
        // reference or the counter allocation has changed.
        long newRef = ReferenceTools.formatDataReference(ReferenceTools.getNumberOfReplicas(dataRef), clientReferenceCounter, c - 1, externalRef);
            
        if(newRef == dataRef){
            //Free up:
            hashBinCounters[bin]--;
        }
    }
        
    /**
     * Returns -1 to stop, or the nanoTime of the first retry for the caller to pass back as
     * lastRetryStart. nbackups counts nodes that answered; if none answered, it throws.
     */
    private long retryAction(long lastRetryStart, int nbackups, int totalBackups) throws IOException{
        if(nbackups == 0){
            //Error case:
            throw new IOException("Storage nodes unavailable");
        }
        if(nbackups == totalBackups){
            //All nodes responded - no retries needed
            return -1;
        }

        //Partial success case:
        long nowTS = System.nanoTime();
        if(lastRetryStart > 0){
            long diff = (nowTS - lastRetryStart);
            // 30L keeps the product in long. The limit is 30 s measured from lastRetryStart.
            if(diff > 30L * 1000 * 1000 * 1000){
                //Stop retrying:
                return -1;
            }
        }
        //500ms delay then retry:
        try{
            Thread.sleep(500);
        }catch(Exception e){}
        return lastRetryStart > 0 ? lastRetryStart : nowTS;
    }
    
    @Override
    public long storeData(long dref, long externalRef, long id, byte[] data, int offset, int len) throws IOException {
        checkClosed();

        if(dref == -1L){
            throw new IOException("Invalid data reference - cannot store using the Undefined reference");
        }
        
        if(data == null){
            throw new NullPointerException("Data buffer is null");
        }
        
        if(offset + len > data.length){
            throw new IOException("Buffer too small for offset and length parameters");
        }
        
        len = Math.min(data.length - offset, len);


        //Find store:
        NetworkStoreHandler[] candidates = null;
        synchronized(storeHandlers){
            candidates = storeHandlerLists[ReferenceTools.getExternalHashBin(externalRef)];
        }

        int requiredNodes = ReferenceTools.getNumberOfReplicas(dref, defaultReplicationCount);
        
        // Before the first configuration arrives every bin list is empty, so every store fails
        // here.
        if(candidates.length < requiredNodes){
            throw new MiribexException(3, dref, "Insufficient storage nodes for required replication count");
        }
        
        boolean generateNew = ReferenceTools.referenceNeedsSetting(dref);
        if(generateNew){
            dref = generateNewDataReference(requiredNodes, externalRef, CONNECT_TIMEOUT/* aka default timeout for config. data pulls*/);
        }

        // A generated reference must stay in externalRef's bin, since the candidates were chosen
        // from that bin.
        if(ReferenceTools.getExternalHashBin(externalRef) != ReferenceTools.getExternalHashBin(dref)){
            throw new MiribexException(-1, dref,   "External reference does not point to the correct internal hash bin");
        }
        
        //Try the call on other servers in case a store has failed. If we cannot
        //store the data on the minimum number of locations then the call fails.
        long lastErrorRetryStart = -1;
        long lastRef = dref;        //This is set to the first node's ref, or the lowest ref received
                                    //from a node, so that all nodes store the data under the same reference.
        for(;;){
            int backedUpNodes = 0;
            int replicaCount = 0;

            for(int i=0;i<candidates.length;i++){
                try{
                    if(candidates[i].canAcceptWrites()){
                        long r = candidates[i].store.storeData(lastRef, externalRef, id, data, offset, len);
                        backedUpNodes++;
                        // A node returns the reference it holds the data under. 0 and -1 mean
                        // nothing usable came back, but the node still counts in backedUpNodes.
                        if(r != -1L && r != 0){
                            if(r == lastRef){                            
                                // replicaCount counts nodes holding the data under lastRef. Once it
                                // reaches requiredNodes, the call ends successfully.
                                replicaCount++;
                                if(replicaCount >= requiredNodes){
                                    //Success:
                                    return lastRef;
                                }
                            }else if(ReferenceTools.getNumberOfReplicas(r) >= ReferenceTools.getNumberOfReplicas(dref)){
                                //The node holds the data under another reference - use it
                                //if its combined counter value is lower, or if it is what the
                                //first node holds on the first try: a node keeps the ref it
                                //stored the data under first, so our own ref could never get there.
                                if((i == 0 && lastRef == dref) || ReferenceTools.getCombinedCounterValue(r) < ReferenceTools.getCombinedCounterValue(lastRef)){
                                    // Only a reference generated by this call goes back to its
                                    // bin, and only on the first switch away from it.
                                    if(lastRef == dref && generateNew){
                                        //Cancel the counter allocation:
                                        reuseAllocatedReference(externalRef, dref);
                                    }

                                    //Try again starting from the ref 'r':
                                    lastRef = r;
                                    if(i > 0){
                                        //Try again from the start (with new make up count) 
                                        //as we are not garenteed this ref exists in the nodes
                                        //before this...
                                        replicaCount = 0;
                                        backedUpNodes = 0;
                                        // i = -1 makes the loop's i++ restart at candidate 0.
                                        i = -1;
                                    }else{
                                        //Try again:
                                        replicaCount = 1;
                                        backedUpNodes = 1;//Has been stored here.
                                        // With requiredNodes of 1, the first node alone satisfies
                                        // the call.
                                        if(replicaCount >= requiredNodes){
                                            return lastRef;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }catch(MiribexException xe){
                    // Only a generated reference is replaced on conflict; a caller-supplied one
                    // that conflicts is passed up. The new reference restarts the pass at
                    // candidate 0 with cleared counts.
                    if(xe.isReferenceConflict() && generateNew){
                        //Reference couinter gave a duplicate:
                        lastRef = dref = generateNewDataReference(requiredNodes, externalRef, CONNECT_TIMEOUT/* aka default timeout for config. data pulls*/);
                        replicaCount = 0;
                        backedUpNodes = 0;
                        i = -1;
                    }else{
                        //Reference or other error (not needed)
                        throw xe;
                    }                    
                }catch(Throwable e){
                    //Ignore - continue to next:
                    candidates[i].markDisconnected(e);
                }
            }

            // If backedUpNodes is 0, retryAction throws. If every candidate answered, the loop
            // ends with the failure below. Otherwise it sleeps 500 ms and makes another pass.
            long nv = retryAction(lastErrorRetryStart, backedUpNodes, candidates.length);
            if(nv < 0){
                throw new IOException("Failed to store data under ref " + Long.toHexString(dref) + " - Insufficient replicas (" + replicaCount + " of " + requiredNodes + ")");
            }else{
                lastErrorRetryStart = nv;
            }
        }
    }
    
    @Override
    public int getDataSize(long dRef) throws IOException{
        checkClosed();
        checkValidDataReference(dRef);        
        
        //Find store - and then try a read on each until it succeeds:
        NetworkStoreHandler[] candidates;
        long lastRetryStart = -1;
        synchronized(storeHandlers){
            // External has is the same for all. replication count not checked.
            candidates = storeHandlerLists[ReferenceTools.getExternalHashBin(dRef)];
        }
        
        for(;;){
            int nUnavail = 0;
            for(int i=0;i<candidates.length;i++){
                try{
                    if(candidates[i].isConnected()){
                        int size = candidates[i].store.getDataSize(dRef);
                        if(size >= 0){
                            return size;
                        }
                        // The node answered but holds no data. retryAction then decides between
                        // another pass and returning -1.
                        nUnavail++;
                    }
                }catch(MiribexException xe){
                    throw xe;
                }catch(Exception e){
                    //Ignore - continue to next:
                    candidates[i].markDisconnected(e);
                }
            }
            
            // If no node answered, this throws IOException; if all answered without data, -1 is
            // returned.
            long nv = retryAction(lastRetryStart, nUnavail, candidates.length);
            if(nv < 0){
                //Failed after retries or last state:
                return -1;
            }else{
                lastRetryStart = nv;
            }
        }
    }
    
    @Override
    public int[] getDataSizes(long[] drefs) throws IOException{
        // The batched path is used only for more than one reference, all in the first one's bin.
        // Otherwise the superclass handles the request.
        if(drefs != null && drefs.length > 1){
            boolean ok = true;
            int bin = ReferenceTools.getExternalHashBin(drefs[0]);
            for(int i=0;i<drefs.length;i++){
                checkValidDataReference(drefs[i]);
                if(ReferenceTools.getExternalHashBin(drefs[i]) != bin){
                    ok = false;
                    break;
                }
            }
            
            if(ok){
                //Find store - and then try a read on each until it succeeds:
                checkClosed();
                NetworkStoreHandler[] candidates;
                long lastRetryStart = -1;
                synchronized(storeHandlers){
                    candidates = storeHandlerLists[bin];
                }

                for(;;){
                    int nUnavail = 0;
                    for(int i=0;i<candidates.length;i++){
                        try{
                            if(candidates[i].isConnected()){
                                int[] size = candidates[i].store.getDataSizes(drefs);
                                if(size != null){
                                    return size;
                                }
                                nUnavail++;
                            }
                        }catch(MiribexException xe){
                            throw xe;
                        }catch(Exception e){
                            //Ignore - continue to next:
                            candidates[i].markDisconnected(e);
                        }
                    }

                    long nv = retryAction(lastRetryStart, nUnavail, candidates.length);
                    if(nv < 0){
                        //Failed after retries or last state:
                        throw new IOException("Storage nodes unavailable");
                    }else{
                        lastRetryStart = nv;
                    }
                }
            }
        }
        
        return super.getDataSizes(drefs);
    }
    
    @Override
    public long lookupData(int maxMisses, int idmask, long id, long noId, byte[] data, int offset, int len) throws IOException{
        checkClosed();
        if(data == null){
            throw new NullPointerException("Data buffer is null");
        }
        
        if(offset + len > data.length){
            throw new IOException("Buffer too small for offset and length parameters");
        }

        len = Math.min(data.length - offset, len);
        if(len > 0){
            //Find store:
            NetworkStoreHandler[] candidates = null;
            synchronized(storeHandlers){
                //Here we only need 1
                candidates = this.storeHandlerLists[ReferenceTools.getExternalHashBin(id)];
            }

            int count = 0;
            for(int i=0;i<candidates.length;i++){
                try{
                    if(candidates[i].isConnected()){
                        // Each node is asked with a miss limit of 1. maxMisses counts nodes that
                        // answered without a match; unreachable nodes are skipped and do not
                        // count.
                        long ref = candidates[i].store.lookupData(1, idmask, id, noId, data, offset, len);
                        if(ref == 0 || ref == -1L){
                            count++;
                            if(count >= maxMisses){
                                return 0;
                            }
                        }else{
                            return ref;
                        }
                    }
                }catch(MiribexException xe){
                    throw xe;
                }catch(Exception e){
                    //Ignore - continue to next:
                    candidates[i].markDisconnected(e);
                }
            }

            // Reached when every candidate was tried without a match and fewer than maxMisses
            // answered.
            return 0;
        }
        
        // A length of zero or less after clamping is rejected.
        throw new IOException("Cannot lookup zero length data");
    }
    
    @Override
    public byte[] readData(long dRef, long[] metaDataRefs) throws IOException{
        checkClosed();
        checkValidDataReference(dRef);
        
        //Find store - and then try a read on each until it succeeds:
        NetworkStoreHandler[] candidates;
        synchronized(storeHandlers){
            // External has is the same for all. replication count not checked.
            candidates = storeHandlerLists[ReferenceTools.getExternalHashBin(dRef)];
        }

        long lastRetryStart = -1;
        for(;;){

            int nDataNull = 0;
            int nClosed = 0;
            for(int i=0;i<candidates.length;i++){
                try{
                    if(candidates[i].isConnected()){
                        byte[] data = candidates[i].store.readData(dRef, metaDataRefs);
                        if(data != null){
                            return data;
                        }
                        nDataNull++;
                    }else{
                        if(candidates[i].isClosed()){
                            nClosed++;
                        }
                    }
                }catch(MiribexException xe){
                    throw xe;
                }catch(Exception e){
                    //Ignore - continue to next:
                    candidates[i].markDisconnected(e);
                }
            }
            
            if(nClosed > 0){
                System.out.println("nClosed : " + nClosed + " of " + candidates.length);
            }

            // nDataNull counts nodes that answered without data; closed nodes count only toward
            // the message above.
            long nv = retryAction(lastRetryStart, nDataNull, candidates.length);
            if(nv < 0){
                //Failed after retries or legit null result
                return null;
            }else{
                lastRetryStart = nv;
            }

        }
        
    }
    
    @Override
    public int readData(long dRef, byte[] data, int dataOffset, long[] metaDataRefs) throws IOException{
        checkClosed();
        checkValidDataReference(dRef);

        // len only rejects a dataOffset at or past the end of data; it is not passed on.
        int len = Math.min(data.length - dataOffset, data.length);
        if(len <= 0 ){
            throw new IOException("No space for data in supplied array (space available = 0)");
        }
        
        //Find store - and then try a read on each until it succeeds:
        NetworkStoreHandler[] candidates;
        synchronized(storeHandlers){
            // External has is the same for all. replication count not checked.
            candidates = storeHandlerLists[ReferenceTools.getExternalHashBin(dRef)];
        }
        
        long lastRetryStart = -1;
        for(;;){

            int nMisses = 0;
            for(int i=0;i<candidates.length;i++){
                try{
                    if(candidates[i].isConnected()){
                        int l = candidates[i].store.readData(dRef, data, dataOffset, metaDataRefs);
                        if(l >= 0){
                            return l;
                        }
                        nMisses++;
                    }
                }catch(MiribexException xe){
                    throw xe;
                }catch(Exception e){
                    //Ignore - continue to next:
                    candidates[i].markDisconnected(e);
                }
            }
            
            long nv = retryAction(lastRetryStart, nMisses, candidates.length);
            if(nv < 0){
                //Failed after retries or legit null result
                return -1;
            }else{
                lastRetryStart = nv;
            }
        }
        
    }

    
    @Override
    public boolean[] confirmDataReferences(long[] drefs, int offset, int len) throws IOException{
        checkClosed();
        //Ask all the stores if they have the data - if the number of confirmations
        //reaches the replication count then confirm that the address is held.
        int[] refc = new int[drefs.length];
        // Every configured node is asked, not only the bin's. A node that fails is marked
        // disconnected and confirms nothing.
        for(int i=0;i<this.storeHandlers.length;i++){
            boolean[] chk = null;
            NetworkStoreHandler nsh;
            synchronized(storeHandlers){
                nsh = storeHandlers[i];
                if(nsh == null){
                    continue;
                }
            }

            try{
                chk = nsh.store.confirmDataReferences(drefs, offset, len);
            }catch(MiribexException xe){
                throw xe;
            }catch(Exception e){
                nsh.markDisconnected(e);
                continue;
            }

            for(int j=0;j<chk.length;j++){
                if(chk[j]){
                    refc[j]++;
                }
            }
        }
        
        boolean[] ok = new boolean[drefs.length];
        for(int i=0;i<ok.length;i++){
            // A reference is confirmed once as many nodes hold it as its replica count, with
            // defaultReplicationCount passed as the fallback.
            ok[i] = (refc[i] >= ReferenceTools.getNumberOfReplicas(drefs[i], defaultReplicationCount));
        }
        
        return ok;
    }
    
    
    
    //Used for back up code and testing:
    public NetworkTabletStore[] getStoreHandlersForBin(int bin){
        NetworkStoreHandler[] candidates;
        synchronized(storeHandlers){
            // External hash is the same for all. replication count not checked.
            candidates = storeHandlerLists[bin];
        }
        
        NetworkTabletStore[] handlers = new NetworkTabletStore[candidates.length];
        for(int i=0;i<candidates.length;i++){
            handlers[i] = candidates[i].store;
        }
        
        return handlers;
    }
    
    /**
     * Returns the current store ID for the network store,
     * or -1 if the store is not found or cannot accept writes.
     * @param store
     * @return 
     */
    public int getStoreIDFor(NetworkTabletStore store){
        //Look through and return match
        synchronized(storeHandlers){
            for(int i=0;i<storeHandlers.length;i++){
                // Matched by identity, and only while the node can accept writes.
                if(storeHandlers[i] != null && storeHandlers[i].store == store && storeHandlers[i].canAcceptWrites()){
                    return storeHandlers[i].storeID;
                }
            }
            return -1;
        }
    }
    
    /**
     * Gets all store handlers registered in the current
     * configuration.
     */
    public NetworkTabletStore[] getCurrentStoreHandlers(){
        ArrayList<NetworkTabletStore> list = new ArrayList<NetworkTabletStore>();
        synchronized(storeHandlers){
            for(int i=0;i<storeHandlers.length;i++){
                if(storeHandlers[i] != null && storeHandlers[i].store != null && !storeHandlers[i].isClosed() && storeHandlers[i].canAcceptWrites()){
                    list.add(storeHandlers[i].store);
                }
            }
        }
        NetworkTabletStore[] store = new NetworkTabletStore[list.size()];
        list.toArray(store);
        return store;
    }
    
    @Override
    public void close() throws IOException {
        //Close sockets and threads:
        synchronized(this){
            // A second close returns here.
            if(this.isClosed()){
                return;
            }
            super.close();
            // Wakes waitForConfig so it sees the closed state.
            this.notifyAll();
        }
        
        for(int i=0;i<storeHandlers.length;i++){
            // Each close is guarded so one failing handler does not stop the rest.
            try{storeHandlers[i].close();}catch(Exception e){}
        }
    }
}
