/*
 * Sends a node's client requests to its Raft group and reacts to the replies. submitRequest waits
 * while an earlier request is pending, then records the request on sentRequests and sends it over
 * the connection. handleResponse pops the latest sent request and either completes it on SUCCESS,
 * notifying waiters on requestLock, or resubmits it after a candidate or follower failure,
 * switching to the leader named in a follower reply. ensureRunning resubmits the latest request to
 * the current leader once it has been pending for TIMEOUT milliseconds.
 */
package com.miribex.store.raft;

import com.miribex.store.raft.pdu.NodeClientRequest;
import com.miribex.store.raft.pdu.NodeClientResponse;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientRequest;
import com.miribex.store.raft.protocol.ClientResponse;
import com.miribex.store.raft.protocol.RaftClient;
import com.miribex.store.raft.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

class RaftNodeClient implements RaftClient {

    /**
     * Milliseconds a request may stay pending before ensureRunning resubmits it.
     */
    private static final long TIMEOUT = 1000;

    /**
     * Used as a stack: push and pop both act on the head, so handleResponse pairs each response
     * with the most recently sent request.
     */
    private final LinkedList<NodeClientRequest> sentRequests = new LinkedList<>();
    /**
     * History of received responses, kept at no more than 100,000 entries by handleResponse.
     */
    private final LinkedList<ClientResponse> receivedResponses = new LinkedList<>();
    private final short nodeID;
    private final short groupID;
    private short leaderID;
    protected final NodeConnection connection;
    private short[] members;
    private long lastRequestSubmissionTime;
    private AtomicInteger requestIDfactory = new AtomicInteger(0);
    private volatile boolean requestPending;
    private Object requestLock = new Object();
    private final ClientID clientID;

    RaftNodeClient(NodeConnection connection, short nodeID, short groupID,
                   short[] memberIDs) {
        this.connection = connection;
        this.nodeID = nodeID;
        this.clientID = ClientID.toClientID(nodeID);
        this.groupID = groupID;
        // Until setLeaderID or a follower reply names another node, requests are addressed to this
        // node itself.
        this.leaderID = nodeID;
        members = new short[memberIDs.length];
        // Copied, so later changes to the caller's array do not alter the membership check in
        // setLeaderID.
        System.arraycopy(memberIDs, 0, members, 0, memberIDs.length);
    }

    @Override
    public ClientID clientID() {
        return clientID;
    }

    public short groupID() {
        return groupID;
    }

    public synchronized short leaderID() {
        return leaderID;
    }

    public synchronized void setLeaderID(short leaderID) {
        boolean contains = false;
        for (int i = 0; i < members.length; ++i) {
            if (members[i] == leaderID) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            throw new IllegalStateException(
                    "chosen leaderID " + leaderID + " must be part of group " + Arrays.asList(members));
        }
        this.leaderID = leaderID;
    }

    /**
     * Counts requests completed with SUCCESS.
     */
    public AtomicInteger nOps = new AtomicInteger(0);

    @Override
    public synchronized void handleResponse(ClientResponse response) throws IOException {
        if (Log.isVerbose()) {
            Log.log("client " + this + " received response " + response);
        }
        receivedResponses.push(response);
        if (receivedResponses.size() > 100_000) {
            receivedResponses.pop();
        }
        if (!(response instanceof NodeClientResponse)) {
            throw new IllegalStateException();
        }
        // Expects an outstanding request; LinkedList.pop throws NoSuchElementException when the
        // list is empty.
        NodeClientRequest request = sentRequests.pop();
        switch (response.status()) {
            case SUCCESS:
                requestPending = false;
                synchronized (requestLock) {
                    requestLock.notifyAll();
                }
                if (Log.isVerbose()) {
                    Log.log("client request " + request + " is done.");
                }
                nOps.incrementAndGet();
                break;
            case FAILURE_CANDIDATE:
                try {
                    // A reply from a candidate triggers a 100 ms pause, after which the same
                    // request object is sent again unchanged.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                short senderID = ((NodeClientResponse) response).senderID();
                Log.log("retrying client request " + request + " to peer candidate " + senderID, Log.Level.DEBUG);
                // Cleared before resubmitting so submitRequest does not wait on the request it is
                // replacing.
                requestPending = false;
                submitRequest(request);
                break;
            case FAILURE_FOLLOWER:
                short leaderID = response.leaderID();
                Log.log("retrying request " + request + " to new leader peer "
                        + leaderID, Log.Level.DEBUG);
                this.leaderID = leaderID;
                // The same payload is rebuilt with a fresh request ID, addressed to the new leader.
                ClientRequest leaderLaunchRequest = createRequest(request.data(), request.offset(), request.length());
                requestPending = false;
                submitRequest(leaderLaunchRequest);
                break;
            default:
                break;
        }
    }

    @Override
    public ClientRequest createRequest(byte[] requestData, int offset, int length) {
        int requestID = requestIDfactory.incrementAndGet();
        return new NodeClientRequest(nodeID, leaderID(), groupID, requestData, offset, length, requestID);
    }

    @Override
    public short[] getPeerIDs() {
        return members;
    }

    public void submitRequest(ClientRequest request) throws IOException {
        submitRequest(request, (short) 0);
    }

    public synchronized void ensureRunning() throws IOException {
        // Acts only when a request is pending and at least TIMEOUT ms have passed since
        // lastRequestSubmissionTime; e.g. a request stamped at 5000 ms qualifies at a check at
        // 6000 ms.
        if (requestPending &&
                System.currentTimeMillis() - lastRequestSubmissionTime >= TIMEOUT) {
            Log.log("!!!!\n!!!!!\n Resubmitting client request \n!!!\n!!!!!\n");
            if (!sentRequests.isEmpty()) {
                NodeClientRequest
                    request = sentRequests.pop();
                // The popped request is retargeted in place rather than rebuilt, so it keeps its
                // request ID.
                request.setTargetID(leaderID());
                requestPending = false;
                this.submitRequest(request);
                Log.log("!!!!\n!!!!!\n Request re-submitted \n!!!\n!!!!!\n");
            }
        }
    }

    @Override
    public synchronized void submitRequest(ClientRequest request, short retry) throws IOException {
        if (!(request instanceof NodeClientRequest)) {
            throw new IllegalStateException();
        }
        if (Log.isVerbose()) {
            Log.log("Sending client request" + request + " with requestPending = " + requestPending);
        }
        NodeClientRequest nodeRequest = (NodeClientRequest) request;
        // Waits for notifications on requestLock until requestPending is false, then claims it by
        // setting it true and stamping the submission time that ensureRunning measures against.
        while (requestPending) {
            try {
                synchronized (requestLock) {
                    requestLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (requestPending == false) {
                    requestPending = true;
                    lastRequestSubmissionTime = System.currentTimeMillis();
                    break;
                }
            }
        }
        synchronized (this) {
            // Pushed before sending so that the response handled later finds this request at the
            // head of sentRequests.
            sentRequests.push(nodeRequest);
            if (Log.isVerbose()) {
                Log.log("Client " + nodeID + " submitting request " + request);
            }
            connection.sendRequest(nodeRequest);
        }
    }

    public boolean requestPending() {
        return requestPending;
    }
}
