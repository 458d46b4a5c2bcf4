/*
 * Keeps, for each store URI, a time-ordered history of cluster configs and tracks which store
 * members have reported in. At construction it replays the committed log from the horizon to the
 * commit index into that history, and `processLogEntry` appends each later committed entry.
 * Incoming PDUs are dispatched by type: a `ConfigRequest` is answered with the store's latest
 * config, and a `StatusUpdate` either refreshes a known member's contact time or queues the sender
 * as a pending membership request. The leader tick reads those contact times and drains the
 * pending queues. All three maps are shared between these paths and are accessed under the peer's
 * own monitor.
 */
package com.miribex.store.raft;

import com.miribex.store.raft.pdu.AddStoreRequest;
import com.miribex.store.raft.pdu.ConfigRequest;
import com.miribex.store.raft.pdu.ConfigResponse;
import com.miribex.store.raft.pdu.DeleteStoreRequest;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.StatusUpdate;
import com.miribex.store.raft.protocol.ClientRequest;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Raft peer of the config group. Keeps the history of cluster configs per store URI
 * and tracks status updates from store members.
 */
public class ConfigPeer extends RaftNodePeer {

    /**
     * Lease in milliseconds, returned by `getLease` for every store; the leader tick uses it as
     * the window for recent contact.
     */
    private static final long DEFAULT_CONFIG_LEASE = 60000;
    /**
     * Replication level returned by `getReplicationLevel` for every store.
     */
    private static final short DEFAULT_REPLICATION = 3;

    /**
     * Installed by `createLeadershipActor`; on each leader tick it scans every store's latest
     * config while holding the peer's lock.
     */
    class ConfigLeadershipActor extends LeadershipActor {

        Map<String, ClusterConfig> nextConfig = new HashMap<>();

        @Override
        protected void leaderTickAction() throws Exception {
            // The base tick runs before the config scan.
            super.leaderTickAction();
            // See if any configs need to be updated.
            synchronized (ConfigPeer.this) {
                // One timestamp for the whole scan, so every store is judged against the same
                // instant.
                long time = System.currentTimeMillis();
                for (LinkedList<ClusterConfig> configs : configMap.values()) {
                    // Skipping empty histories keeps `getLast()` from throwing
                    // `NoSuchElementException`.
                    if (configs.isEmpty()) continue;
                    ClusterConfig config = configs.getLast();
                    // Example: a config with start 0 and end 60000 at time 40000 gives 40000 >
                    // 30000, so that store is skipped on this tick.
                    if (time - config.startTime() > (config.endTime() - config.startTime()) / 2) {
                        continue;
                    }
                    ClusterConfig newConfig = null;
                    String storeURI = config.storeURI();
                    Map<Short, Long> contactTimes = lastContactTime.get(storeURI);
                    // A store gets a contact map only through `handleStatusUpdate`, so stores that
                    // have never reported are skipped.
                    if (contactTimes == null) continue;
                    // Check the last contact time of each config member.
                    for (ClusterConfig.ServerInfo info : config.getServerInfos()) {
                        Long lastContactTime = contactTimes.get(info.iD);

                        if (lastContactTime == null ||
                            lastContactTime >= time - getLease(storeURI)) {
                        }
                    }
                    // `remove` both reads and clears the queue, so each queued request is seen by
                    // a single tick.
                    LinkedList<ClusterConfig.ServerInfo> requests =
                        pendingMembershipRequests.remove(storeURI);
                    if (requests != null) {
                        for (ClusterConfig.ServerInfo newInfo : requests) {
                        }
                    }
                    // No new config was built for this store, so there is nothing to submit.
                    if (newConfig == null) continue;
                    // The new config goes out as a client request carrying its serialized bytes,
                    // the same format the log replay parses back with `fromByteArray`.
                    byte[] serialized = newConfig.toByteArray();
                    ClientRequest request = client.createRequest(serialized, 0, serialized.length);
                    client.submitRequest(request);
                }
            }
        }
    }

    /**
     * Per store, configs oldest first; `addConfig` keeps consecutive entries from overlapping in
     * time.
     */
    private Map<String, LinkedList<ClusterConfig>> configMap;
    /**
     * Per store, member ID mapped to the time carried in its latest matching `StatusUpdate`, which
     * is the sender's timestamp, not the local clock.
     */
    private Map<String, Map<Short, Long>> lastContactTime;
    /**
     * Per store, senders that did not match the latest config, newest at the head because `push`
     * inserts there.
     */
    private Map<String, LinkedList<ClusterConfig.ServerInfo>> pendingMembershipRequests;


    public ConfigPeer(NodeConnection connection,
        RaftNodeClient client,
        short nodeID,
        short groupID,
        int heartBeat,
        int timeout,
        short[] nodeIDs,
        LogEntry[] initialLog) throws IOException {

        super(connection, client, nodeID, groupID, heartBeat, timeout, nodeIDs);

        init(initialLog);
        this.configMap = new HashMap<>();
        this.lastContactTime = new HashMap<>();
        this.pendingMembershipRequests = new HashMap<>();

        // Replays entries from the horizon through the commit index, inclusive. A parse failure,
        // or an overlap rejected by `addConfig`, aborts construction with an `IOException`.
        for (long index = getHorizonIndex(); index <= getCommitIndex(); ++index) {
            LogEntry entry = getLogEntry(index);
            if (entry != null) {
                try {
                    ClusterConfig config = ClusterConfig.fromByteArray(entry.data());
                    addConfig(config);
                } catch (Exception e) {
                    Log.log("Problem parsing input log-entry as config.", Log.Level.PRODUCTION);
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * The store argument is ignored; every store gets the same lease.
     */
    public long getLease(String storeURI) {
        return DEFAULT_CONFIG_LEASE;
    }

    public short getReplicationLevel(String storeURI) {
        return DEFAULT_REPLICATION;
    }

    @Override
    protected LeadershipActor createLeadershipActor() {
        return new ConfigLeadershipActor();
    }

    /**
     * A new config must start no earlier than the previous one ends. With a previous end of 60000,
     * a start of 59999 throws, while 60000 is appended.
     */
    private synchronized void addConfig(ClusterConfig config) {
        if (!configMap.containsKey(config.storeURI())) {
            configMap.put(config.storeURI(), new LinkedList<>());
        }
        LinkedList<ClusterConfig> configs = configMap.get(config.storeURI());
        if (!configs.isEmpty() && configs.getLast().endTime() > config.startTime()) {
            throw new IllegalStateException("Configs for " + config.storeURI() + " cannot overlap in tiime");
        }
        // New configs are appended at the tail, so getLast() returns the latest config.
        configs.addLast(config);
    }

    private synchronized void handleAddStoreRequest(AddStoreRequest request)
        throws IOException {

    }

    private synchronized void handleDeleteStoreRequest(DeleteStoreRequest request)
        throws IOException {

    }

    /**
     * An unknown store URI throws `IllegalStateException`. A negative sender ID or an empty
     * history sends the update straight to the pending queue.
     */
    private void handleStatusUpdate(StatusUpdate statusPDU)
        throws IOException {

        long time = statusPDU.time();
        short senderID = statusPDU.statusNodeID();
        String storeURI = statusPDU.storeURI();

        synchronized (this) {
            // Do we know about this store?
            if (configMap.get(storeURI) == null) {
                throw new IllegalStateException("Unknown storeURI: " + storeURI);
            }
            if (lastContactTime.get(storeURI) == null) {
                lastContactTime.put(storeURI, new HashMap<>());
            }
            // We know about this store. Do we know about the sender?
            if (senderID < 0 || configMap.get(storeURI).isEmpty()) {
            } else {
                // If the sender is a known member of this cluster, update the last
                // heartbeat time and return.
                ClusterConfig.ServerInfo info = configMap.get(storeURI).getLast().getServerInfo(senderID);
                // A matching ID is not enough: the address and port must also equal the latest
                // config's entry, otherwise the sender is queued as pending.
                if (info != null && info.address.equals(statusPDU.address()) && info.port == statusPDU.port()) {
                    lastContactTime.get(storeURI).put(senderID, time);
                    return;
                }
            }
            if (pendingMembershipRequests.get(storeURI) == null) {
                pendingMembershipRequests.put(storeURI, new LinkedList<>());
            }
            // The sender is not a known member. Store it as a pending membership request.
            ClusterConfig.ServerInfo info =
                new ClusterConfig.ServerInfo(statusPDU.address(), statusPDU.port(), statusPDU.statusNodeID());
            // Repeated updates from the same non-member queue it again each time.
            pendingMembershipRequests.get(storeURI).push(info);
        }
    }

    /**
     * The latest config is read under the lock, but the response is sent outside it. It carries
     * null when the store is unknown or has no configs.
     */
    private void handleConfigRequest(ConfigRequest request)
        throws IOException {
        ClusterConfig config = null;

        synchronized (this) {
            @SuppressWarnings("unused")
            long time = request.time();
            String storeURI = request.storeURI();
            LinkedList<ClusterConfig> configs = configMap.get(storeURI);
            if (configs != null && !configs.isEmpty()) {
                // The tail of the list is the latest config.
                config = configs.getLast();
            }
        }
        sendPDU(new ConfigResponse(nodeID, request.senderID(), request.groupID(), config),
            request.senderID());
    }

    private synchronized void addStoreRequest(AddStoreRequest request)
        throws IOException {

    }

    private synchronized void deleteStoreRequest(DeleteStoreRequest request)
        throws IOException {

    }

    /**
     * Unlike the constructor, an entry that fails to parse is printed and skipped. An overlapping
     * config still throws out of this method.
     */
    @Override
    protected void processLogEntry(LogEntry entry) throws IOException {
        super.processLogEntry(entry);

        // Parse the entry as a config.
        ClusterConfig config;
        try {
            config = ClusterConfig.fromByteArray(entry.data());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Add it to the config history.
        synchronized (this) {
            addConfig(config);
        }
    }

    @Override
    public void processIncomingPDU(NodeProtocolDataUnit pdu) throws IOException {
        // Config PDUs are handled here; every other type falls through to the base peer.
        if (pdu instanceof ConfigRequest) {
            handleConfigRequest((ConfigRequest) pdu);
        } else if (pdu instanceof StatusUpdate) {
            handleStatusUpdate((StatusUpdate) pdu);
        } else if (pdu instanceof AddStoreRequest) {
            handleAddStoreRequest((AddStoreRequest) pdu);
        } else if (pdu instanceof DeleteStoreRequest) {
            handleDeleteStoreRequest((DeleteStoreRequest) pdu);
        } else {
            super.processIncomingPDU(pdu);
        }
    }
}
