/*
 * Runs an in-process client that calls straight into MemoryRaftPeer objects instead of sending
 * over a network. createClient takes two successive values from a shared counter to build the
 * ClientID, then registers the client in a static map. Request ids come from a per-client counter
 * that starts at 1. submitRequest looks the peer up in MemoryRaftPeer's static registry and
 * invokes it directly, while handleResponse keeps a bounded history, newest first.
 */
package com.miribex.store.raft.protocol;

import com.miribex.store.raft.pdu.MemoryClientRequest;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-process test client; its run loop sends a 64-byte request, with the time at offset 48 where
 * RaftPeer reads it, to the current leader every REQUEST_GAP ms.
 */
public class MemoryClient implements RaftClient, Runnable {

    /**
     * Pause in milliseconds after each request the run loop submits.
     */
    private static final long REQUEST_GAP = 1000L;
    /**
     * Each client uses two values, so the first client gets (1,2) and the second (3,4).
     */
    private static final AtomicLong clientIDfactory = new AtomicLong(0L);
    /**
     * Only read and written in the static synchronized methods below, which lock on the class.
     */
    private static final Map<ClientID,MemoryClient> clientMap = new HashMap<ClientID,MemoryClient>();
    /**
     * The fixed seed repeats the byte sequence across runs; the instance is shared by every
     * client, hence the lock in run.
     */
    private static final Random random = new Random(666L);

    private final ClientID clientID;
    private final LinkedList<ClientRequest> sentRequests;
    private final LinkedList<ClientResponse> receivedResponses;
    /**
     * incrementAndGet means the first request id is 1, not 0.
     */
    private AtomicInteger requestIDfactory;
    
    private MemoryClient(ClientID id){
        clientID = id;
        sentRequests = new LinkedList<ClientRequest>();
        receivedResponses = new LinkedList<ClientResponse>();
        requestIDfactory = new AtomicInteger(0);
    }
    
    @Override
    public ClientID clientID() {return clientID; }
    
    @Override
    public synchronized void submitRequest(ClientRequest request, short toPeer) throws IOException {
        // Delivery is a plain method call on the peer, made while this client's lock is held, so
        // one client submits only one request at a time.
        MemoryRaftPeer peer = MemoryRaftPeer.getRaftPeer(toPeer);
        Log.log("client at time " + System.currentTimeMillis() + " sending request " + request + " to peer " + peer);
        peer.submitClientRequest(request);
    }

    @Override
    public synchronized void handleResponse(ClientResponse resp) throws IOException {
        Log.log("client " + this + " received response " + resp);
        // The list never grows past HISTORY_SIZE + 1 responses; the oldest, at the tail, goes first.
        if (receivedResponses.size() > MemoryRaftPeer.HISTORY_SIZE)
            receivedResponses.removeLast();
        receivedResponses.push(resp);
    }

    @Override
    public short[] getPeerIDs() throws IOException {
        return MemoryRaftPeer.getRaftPeerIDs();
    }

    @Override
    public ClientRequest createRequest(byte[] data, int offset, int length) {
      return new MemoryClientRequest(clientID, requestIDfactory.incrementAndGet(), data, offset, length);
    }

    
    public void run() {
        while (true) {
            try {
            // Byte 0 is random and bytes 48 onward hold the timestamp; all other bytes stay zero.
            byte[] arr = new byte[64];
            synchronized(random) {
                // nextInt(0xff) yields 0 to 254, and the cast turns 128 to 254 into negative
                // bytes.
                arr[0] = (byte)random.nextInt(0xff);
            }
            Utils.toBytes(System.currentTimeMillis(), arr, 48);
            ClientRequest request = createRequest(arr, 0, arr.length);
            
            MemoryRaftPeer peer = null;
            // Polls every 10 ms until some peer claims leadership; the sleep also runs once after
            // a leader is found.
            while (true) {
              peer = MemoryRaftPeer.getLeaderRaftPeer();
              Thread.sleep(10);
              if (peer != null)
                break;
            }
            submitRequest(request, peer.peerID());
            Thread.sleep(REQUEST_GAP);
            } 
            catch (Exception e) {
              e.printStackTrace();
            }
        }
    }    

    /**
     * Returns null for an id createClient never produced.
     */
    public synchronized static MemoryClient getClient(ClientID id) {
      return clientMap.get(id);
    }
    
    public synchronized static MemoryClient createClient() {
      // Java evaluates arguments left to right, so first is always the smaller of the two values.
      ClientID id = ClientID.getClientID(clientIDfactory.incrementAndGet(), clientIDfactory.incrementAndGet());
      MemoryClient mc = new MemoryClient(id);
      clientMap.put(id,mc);
      return mc;
    }
}
