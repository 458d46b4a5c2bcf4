/*
 * A client that sends write requests and queries to replicated store nodes, routing each one by
 * hash bin to the node it believes leads that bin. The constructor loads the cluster layout from
 * the registry, records each bin's node list and starting leader, fills a pool of random client
 * IDs, and opens one connection per server; a background thread then reopens closed connections
 * every second until close. Each submission takes an ID from the pool and passes the PDU to
 * submitPDU, which retries and follows leader hints. The ID goes back to the pool only after a
 * well-formed reply; otherwise a fresh ID takes its place. Connection slots are changed under the
 * clients array lock, and leader choices are changed under the instance lock.
 */
package com.miribex.store.raft;

import com.miribex.client.DistributedRegistryClient;
import com.miribex.store.raft.pdu.NodeClientRequest;
import com.miribex.store.raft.pdu.NodeClientResponse;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.NodeQueryRequest;
import com.miribex.store.raft.pdu.NodeQueryResponse;
import com.miribex.store.raft.pdu.NodeResponse;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientResponse;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.Utils;
import com.miribex.util.ConfigHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distributed Client for Miribex Real Time Store Nodes.
 */
public class DistributedClient {
    /**
     * Shared by every instance and by main's worker threads; supplies client ID bits and test
     * payload values.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Holds the IDs not currently in use, with a capacity of 4096. A submission blocks in
     * acquireClientID while the pool is empty.
     */
    private final BlockingQueue<ClientID> clientIDs;
    /**
     * With RETRY_TICK slept between attempts, a request that fails every time sleeps 19 × 2000 ms
     * = 38 s before submitPDU gives up.
     */
    private static final int MAX_RETRIES = 20;
    private static final int RETRY_TICK = 2000;
    /**
     * Serves both as the reconnect interval and as the socket read timeout, in milliseconds.
     */
    private static final int RETRY_CONNECTIONS_TICK = 1000;
    private final ClusterConfig config;
    private final Client[] clients;
    /**
     * Indexed by hash bin; holds the node ID currently used for that bin, which doubles as an
     * index into clients.
     */
    private final short[] leaderIDs;
    private final short[][] hashBinNodes;
    /**
     * Volatile so the checker thread and blocked releaseClientID calls see close() without
     * locking.
     */
    private volatile boolean closed;
    /**
     * Only changed inside the synchronized nextRequestID, so the first request ID is 1 and IDs do
     * not repeat until the int wraps.
     */
    private int requestCounter;

    /**
     * Sleeps before each pass, so the first reconnect runs one tick after the constructor's own
     * tryConnections. Any exception is logged and the loop goes on, so only close() stops the
     * thread.
     */
    class ConnectionChecker implements Runnable {
        @Override
        public void run() {
            while (!closed) {
                try {
                    Thread.sleep(RETRY_CONNECTIONS_TICK);
                    tryConnections();
                } catch (Exception x) {
                    Log.log(Utils.toString(x), Log.Level.DEBUG);
                }
            }
        }
    }

    public DistributedClient(InetSocketAddress[] ipAddresses) throws IOException {
        DistributedRegistryClient registryClient = new DistributedRegistryClient(ipAddresses);
        this.config = registryClient.getClusterConfigFromRegistry();
        this.clients = new Client[config.getServerInfos().length];
        this.leaderIDs = new short[KeyValuePeer.HASH_BIN_COUNT];
        this.hashBinNodes = new short[KeyValuePeer.HASH_BIN_COUNT][];
        // The capacity matches the 65536 / 16 = 4096 IDs that the material below yields, so
        // filling never blocks.
        this.clientIDs = new ArrayBlockingQueue<>(4096);
        for (short hashBin = 0 ; hashBin < KeyValuePeer.HASH_BIN_COUNT; hashBin++) {
            hashBinNodes[hashBin] = config.getNodesForGroup(hashBin);
            // The first node listed for the group is the starting leader; getClient swaps it out
            // once that node's connection is missing or closed.
            leaderIDs[hashBin] = hashBinNodes[hashBin][0];
            StringBuilder s = new StringBuilder();
            s.append("nodes for group " + hashBin + " : ");
            for (short node : hashBinNodes[hashBin]) {
                s.append(" " + node);
            }
            Log.log(s.toString(), Log.Level.DEBUG);
        }
        // 16 random bytes per client ID
        byte[] clientIDMaterial = new byte[65536];
        random.nextBytes(clientIDMaterial);
        // Takes two longs from each 16-byte slice. A duplicate is skipped, so the pool may start
        // with slightly fewer than 4096 IDs, and each one in it is distinct.
        for (int i = 0 ; i < clientIDMaterial.length ; i += 16) {
            ClientID clientID = ClientID.getClientID(Utils.toLong(clientIDMaterial, i), Utils.toLong(clientIDMaterial, i + 8));
            if (!clientIDs.contains(clientID)) {
                releaseClientID(clientID);
            }
        }
        // Failed connections leave null slots, which the checker retries later.
        tryConnections();
        this.closed = false;
        new Thread(new ConnectionChecker()).start();
    }

    /**
     * Called when an acquired ID is withheld after a failure, because a late reply may still carry
     * that ID. Drawing new random pairs until one is absent from the pool keeps the pool size
     * steady.
     */
    private void addNewClientID() {
        ClientID clientID;
        do {
            clientID = ClientID.getClientID(random.nextLong(), random.nextLong());
        } while (clientIDs.contains(clientID));
        releaseClientID(clientID);
    }

    private synchronized int nextRequestID() {
        return ++requestCounter;
    }

    /**
     * Refuses to connect once closed, so a checker pass that overlaps close() cannot reopen
     * connections. Reads on the returned streams fail after RETRY_CONNECTIONS_TICK ms without
     * data.
     */
    private Client tryConnection(ClusterConfig.ServerInfo serverInfo) throws IOException {
        if (closed) {
            throw new IOException("closed.");
        }
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(RETRY_CONNECTIONS_TICK);
        socket.connect(new InetSocketAddress(serverInfo.address, serverInfo.port));
        DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // The Client is tagged with the server's ID from the configuration.
        return new Client(dataInputStream, dataOutputStream, serverInfo.iD);
    }

    /**
     * The lock is held only to inspect or clear a slot, not while connecting, so a slow connect
     * does not stall other users of clients. Open connections are skipped; a closed one is closed
     * and nulled before a new attempt.
     */
    private void tryConnections() {
        for (short i = 0 ; i < clients.length ; i++) {
            Client tempClient = null;
            synchronized (clients) {
                if (clients[i] == null || clients[i].closed()) {
                    if (clients[i] != null) {
                        clients[i].close();
                        clients[i] = null;
                    }
                } else {
                    continue;
                }
            }
            try {
                // Slot i is filled from server entry i, and leader IDs index this array, so node
                // IDs must match server positions.
                tempClient = tryConnection(config.getServerInfo(i));
                synchronized (clients) {
                    clients[i] = tempClient;
                }
            } catch (IOException iox) {
            }
        }
    }

    /**
     * Uses the next value of the instance's request counter as the request ID.
     */
    public NodeClientResponse submitRequest(byte[] data, int offset, int length, short hashBin) throws IOException {
        return submitRequest(data, offset, length, hashBin, nextRequestID());
    }

    /**
     * An interrupt ends the sleep early and is otherwise ignored.
     */
    private void sleepTick() {
        try { Thread.sleep(RETRY_TICK); } catch (Exception x) {}
    }

    /**
     * rtTimestamp may be null, as getKeySet passes. The flags pick the kind of query; all false is
     * a plain lookup.
     */
    public NodeQueryResponse submitQuery(long key, long startTime, long[] rtTimestamp, short hashBin, boolean getNext, boolean getPrevious, boolean getKeySet) throws IOException {
        ClientID clientID = acquireClientID();
        NodeQueryRequest nodeQueryRequest = new NodeQueryRequest(clientID, (short) -1, hashBin, key, startTime, rtTimestamp, getNext, getPrevious, getKeySet);
        NodeResponse response;
        try {
            response = submitPDU(nodeQueryRequest, hashBin);
        } catch (IOException x) {
            // A late response may still come for this ID, so a new ID takes its place in the pool.
            addNewClientID();
            throw x;
        }
        // On any failure the ID is kept out of the pool and replaced, as in the IOException case
        // above.
        if (!(response instanceof NodeQueryResponse)) {
            addNewClientID();
            throw new IOException("Unexpected response " + response);
        }
        if (!clientID.equals(response.clientID())) {
            addNewClientID();
            throw new IllegalStateException("wrong client ID in response packet : " + response.clientID() + ", expected " + clientID);
        }
        // The ID goes back to the pool only after the response type and ID both match.
        releaseClientID(clientID);
        return (NodeQueryResponse) response;
    }

    /**
     * Picks a new node when the stored leader is negative or not connected. For example, if a
     * bin's nodes are {2, 0, 1}, node 2 is down and node 0 is connected, the bin's leader becomes
     * 0. A negative result yields null, which submitPDU counts as a failed attempt.
     */
    private synchronized Client getClient(short hashBin) {
        short leaderID = leaderIDs[hashBin];
        if (leaderID < 0 || clients[leaderID] == null || clients[leaderID].closed()) {
            short newLeaderID = getAlive(hashBin);
            Log.log("changing leaderID for hashBin " + hashBin + " from " + leaderIDs[hashBin] + " to " + newLeaderID, Log.Level.DEBUG);
            leaderIDs[hashBin] = newLeaderID;
            leaderID = newLeaderID;
        }
        if (leaderID < 0 || leaderID > clients.length) {
            return null;
        }
        return clients[leaderID];
    }

    /**
     * The client ID is read from the PDU so the reply can be matched to it. A null response after
     * an attempt triggers another, up to MAX_RETRIES. On SUCCESS the loop exits at the top of the
     * next pass, before any sleep.
     */
    private NodeResponse submitPDU(NodeProtocolDataUnit pdu, short hashBin) throws IOException {
        NodeResponse response = null;
        ClientID clientID;
        if (pdu instanceof NodeClientRequest) {
            clientID = ((NodeClientRequest) pdu).clientID();
        } else if (pdu instanceof NodeQueryRequest) {
            clientID = ((NodeQueryRequest) pdu).clientID();
        } else {
            throw new IOException("Unexpected pdu for submission :" + pdu);
        }
        for (int i = 0 ; i < MAX_RETRIES ; i++) {
            if (response != null) {
                break;
            }
            // Only attempts after the first wait a tick, which gives the checker time to
            // reconnect.
            if (i > 0) {
                sleepTick();
            }
            Client client = getClient(hashBin);
            if (client == null) {
                Log.log("Could not find real-time node", Log.Level.DEBUG);
                continue;
            }
            try {
                if (i > 0) {
                    Log.log("client ID " + clientID + " sending pdu " + pdu + " to client " + client.targetID() + ", attempt " + (i + 1), Log.Level.DEBUG);
                }
                client.sendPDU(pdu);
                // Exceptions from sending or reading are logged and leave response null, so they
                // count as a failed attempt.
                response = client.getResponse(clientID);
            } catch (IOException iox) {
                Log.log(Utils.toString(iox), Log.Level.DEBUG);
            }
            if (response == null) {
                Log.log("client ID " + clientID + " sending pdu " + pdu + " received null response...", Log.Level.DEBUG);
                continue;
            }
            if (response.status() != ClientResponse.Status.SUCCESS) {
                Log.log("client ID " + clientID + " sending pdu " + pdu + " received status " + response.status(), Log.Level.DEBUG);
            }
            switch (response.status()) {
                case SUCCESS:
                    break;
                // The node named another node as leader. If that ID is in range and connected, the
                // bin switches to it; either way this attempt is discarded and retried. An
                // out-of-range hint falls through to the next case, which also discards the
                // response.
                case FAILURE_FOLLOWER:
                    short leaderID = response.leaderID();
                    if (leaderID < 0 || leaderID >= clients.length) {
                        response = null;
                    } else {
                        Client leaderClient = clients[leaderID];
                        if (leaderClient != null && !leaderClient.closed()) {
                            synchronized (this) {
                                Log.log("changing leaderID for hashBin" + hashBin + " from " + leaderIDs[hashBin] + " to " + response.leaderID() + " in response.", Log.Level.DEBUG);
                                leaderIDs[hashBin] = leaderID;
                            }
                        }
                        response = null;
                        break;            
                    }
                // A candidate or unknown status is retried after a tick with the same target,
                // since getClient only changes the leader when the connection is down.
                case FAILURE_CANDIDATE:
                default:
                    response = null;
                    break;
            }        
        }
        if (response == null) {
            throw new IOException("Client " + clientID + " could not connect to Miribex real time layer: failed.");
        }
        return response;
    }
    
    /**
     * Follows the same ID handling as submitQuery, and also checks that the reply echoes
     * requestID.
     */
    public NodeClientResponse submitRequest(byte[] data, int offset, int length, short hashBin, int requestID) throws IOException {
        ClientID clientID = acquireClientID();
        NodeClientRequest nodeClientRequest = new NodeClientRequest(clientID, (short) -1, hashBin, data, offset, length, requestID);
        NodeResponse response;
        try {
            response = submitPDU(nodeClientRequest, hashBin);
        } catch (IOException x) {
            // As in submitQuery, a failed ID is replaced by a new one.
            addNewClientID();
            throw x;
        }
        if (!(response instanceof NodeClientResponse)) {
            addNewClientID();
            throw new IOException("Unexpected response " + response);
        }
        if (!clientID.equals(response.clientID())) {
            addNewClientID();
            throw new IllegalStateException("wrong client ID in response packet : " + response.clientID() + ", expected " + clientID);
        }
        releaseClientID(clientID);
        NodeClientResponse nodeClientResponse = (NodeClientResponse) response;
        // The client ID has already been returned at this point, so a request ID mismatch does not
        // shrink the pool.
        if (nodeClientResponse.requestID() != requestID) {
            throw new IllegalStateException("wrong request ID : " + nodeClientResponse.requestID() + ", expected " + requestID);
        }
        return nodeClientResponse;
    }

    /**
     * Wraps the timestamp in a one-element array and sets only getNext.
     */
    public NodeQueryResponse getNextValue(long key, long startTime, long timestamp, short hashBin) throws IOException {
        return submitQuery(key, startTime, new long[] {timestamp}, hashBin, true, false, false);
    }

    public NodeQueryResponse getPreviousValue(long key, long startTime, long timestamp, short hashBin) throws IOException {
        return submitQuery(key, startTime, new long[] {timestamp}, hashBin, false, true, false);
    }

    /**
     * Sends no timestamps and sets only getKeySet.
     */
    public NodeQueryResponse getKeySet(long key, long startTime, short hashBin) throws IOException {
        return submitQuery(key, startTime, null, hashBin, false, false, true);
    }

    public NodeQueryResponse submitQuery(long key, long startTime, long timestamp, short hashBin) throws IOException {
        return submitQuery(key, startTime, new long[] {timestamp}, hashBin, false, false, false);
    }

    /**
     * Scans the bin's nodes in configured order and returns the first with an open connection.
     */
    private synchronized short getAlive(short hashBin) {
        for (short i = 0 ; i < hashBinNodes[hashBin].length ; i++) {
            short nodeID = hashBinNodes[hashBin][i];
            if (clients[nodeID] != null && !clients[nodeID].closed()) {
                return nodeID;
            }
        }
        // When no node is connected, the old leader is kept; its null or closed client then makes
        // the attempt fail and retry.
        return leaderIDs[hashBin];
    }

    /**
     * Blocks until an ID is free. An interrupt is swallowed and the wait resumes, so this method
     * never returns null.
     */
    public ClientID acquireClientID() {
        ClientID clientID = null;
        do {
            try {
                clientID = clientIDs.take();
            } catch (InterruptedException x) {
                continue;
            }
        } while (clientID == null);
        return clientID;
    }

    /**
     * Blocks while the pool is full. After an interrupt it tries again, unless the client is
     * closed, in which case the ID is dropped.
     */
    public void releaseClientID(ClientID clientID) {
        boolean retry = true;
        do {
            try {
                clientIDs.put(clientID);
                retry = false;
            } catch (InterruptedException x) {
                if (closed) {
                    retry = false;
                }
            }
        } while (retry);
    }

    /**
     * The flag is set first so that tryConnection refuses new sockets. The checker thread exits
     * after its current sleep.
     */
    public void close() {
        this.closed = true;
        for (Client client : clients) {
            if (client != null && !client.closed()) {
                try {client.close(); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Load generator that submits write requests from many threads and prints the submission rate
     * each second.
     */
    public static void main(String[] args) throws Exception {
        ConfigHandler config = ConfigHandler.buildConfigFromArgs("Registry", args);
        InetSocketAddress[] ipAddresses = config.getIPAddresses("distributedRegistryAddresses", 2022);
        DistributedClient client = new DistributedClient(ipAddresses);
        AtomicInteger counter = new AtomicInteger();
        // Creates 256 threads per hash bin; thread j always writes to bin j % HASH_BIN_COUNT.
        final int numExecutors = KeyValuePeer.HASH_BIN_COUNT * 256;
        ExecutorService executorService = Executors.newFixedThreadPool(numExecutors); 
        for (short j = 0 ; j < numExecutors ; j++) {
            final short hashBin = (short) (j % KeyValuePeer.HASH_BIN_COUNT);
            executorService.execute(() -> {
                byte[] data = new byte[64];
                Utils.toBytes(random.nextLong() >>> 1, data, 24);
                Utils.toBytes(random.nextLong() >>> 1, data, 16);
                long now = System.currentTimeMillis();
                ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
                long l0 = 72057628397666304L;
                long key = random.nextLong() >>> 1;
                long value = random.nextLong() >>> 1;
                long storeURI = random.nextLong() >>> 1;
                long dataReference = random.nextLong() >>> 1;
                // The checksum is the XOR of the seven longs written before it. The record layout
                // is: 0 l0, 8 marker, 16 key, 24 value, 32 storeURI, 40 dataReference, 48
                // timestamp, 56 checksum. Bytes 16, 24 and 48 are where KeyValueLog reads the key,
                // value and time.
                long checksum = l0 ^ key ^ KeyValueLog.MARKER_VALUE ^ value ^ storeURI ^ dataReference ^ now;
                bb.putLong(l0);
                bb.putLong(KeyValueLog.MARKER_VALUE);
                bb.putLong(key);
                bb.putLong(value);
                bb.putLong(storeURI);
                bb.putLong(dataReference);
                bb.putLong(now);
                bb.putLong(checksum);
                // Each thread resends its one record forever, and any failure ends the process
                // with status 1.
                do {
                    // Counts attempts started, so the printed rate includes requests still in
                    // flight.
                    counter.incrementAndGet();
                    try {
                        client.submitRequest(data, 0, data.length, hashBin);
                    } catch (Exception x) {
                        x.printStackTrace();
                        System.exit(1);
                    }
                } while (true);
            });
        }
        long now = System.currentTimeMillis();
        int lastTotal = 0;
        do {
            try { Thread.sleep(1000); } catch (InterruptedException x) {}
            long then = System.currentTimeMillis();
            int currectTotal = counter.get();
            int diff = (int) (then - now);
            int delta = currectTotal - lastTotal;
            // Rate is per second over the measured interval; for example, 5000 new submissions
            // over a 1000 ms gap gives 5000 × 1000 / 1000 = 5000 ops/sec.
            int rate = delta * 1000 / diff;
            System.out.println("submitted " + rate + " ops/sec.");
            now = then;
            lastTotal = currectTotal;
        } while (true);
    }
}
