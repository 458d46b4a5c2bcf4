package com.miribex.store.raft;

import com.miribex.store.raft.pdu.NodeClientRequest;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.NodeQueryRequest;
import com.miribex.store.raft.pdu.NodeResponse;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple node to node client connection used internally by the Raft nodes.
 *
 */
public class Client {

	public static final int NUM_ID = 1<<12;
	private static final SecureRandom random = new SecureRandom();
	private static MessageDigest md5 = null;

	private final Map<ClientID,NodeResponse> responses = new HashMap<ClientID,NodeResponse>(NUM_ID);
	/**
	 * Each outstanding ClientID maps to itself. The stored instance is the monitor shared by
	 * getResponse and the Reader.
	 */
	private final Map<ClientID,ClientID> requestMap = Collections.synchronizedMap(
			new HashMap<ClientID,ClientID>(NUM_ID));

	private final short targetID;
	private final DataInputStream din;
	private final DataOutputStream dout;

	private final Reader reader;
	private volatile boolean closed;

	private byte[] buffer;

	/**
	 * Constructor
	 * @param din
	 * @param dout
	 * @param targetID
	 * @throws IOException
	 */
	public Client(DataInputStream din, DataOutputStream dout, short targetID) throws IOException {
		this.din = din;
		this.dout = dout;
		this.targetID = targetID;

		// Scratch buffer of 512 KiB used for the handshake and then only by the Reader thread,
		// which starts afterwards.
		this.buffer = new byte[512*1024];

		ClientID newID = ClientID.getClientID(random.nextLong(),random.nextLong());
		// Tell the client what the ID will be
		NodeProtocolDataUnit handshakePDU = NodeProtocolDataUnit.deserialize(din,buffer);
		// The peer must open with an ID request. Anything else aborts construction before the
		// Reader thread exists.
		if(!handshakePDU.isIDrequest()) {
			throw new IllegalStateException();
		}
		NodeProtocolDataUnit.createClientIDresponse(newID,targetID).serialize(dout);

		// Now listen for responses...
		this.reader = new Reader();
		(new Thread(reader)).start();
	}

	/**
	 * returns the ID of the target node
	 * @return the ID of the target node
	 */
	public short targetID() { return targetID; }

	/**
     * sends the given {@link NodeProtocolDataUnit}
     * @param pdu
     * @throws IOException
	 */
	public void sendPDU(NodeProtocolDataUnit pdu) throws IOException {
		if(this.closed()) throw new IOException("connection to " + targetID + "is closed.");
		ClientID cid = null;
		if(pdu instanceof NodeClientRequest) {
			cid = ((NodeClientRequest)pdu).clientID();
		} else if(pdu instanceof NodeQueryRequest) {
			cid = ((NodeQueryRequest)pdu).clientID();
		} else {
			throw new IOException("Client cannot send unexpected pdu " + pdu);
		}
		// The check and the insert happen under one lock, so a cid already in flight is rejected
		// before any bytes are written.
		synchronized(this.requestMap) {
			if(requestMap.containsKey(cid)) {
				throw new IOException("ClientID " + cid + " already is use for client connection to " + this.targetID() + ".");
			}
			requestMap.put(cid,cid);
		}
		pdu.setTargetID(this.targetID);
		boolean sent = false;
		try {
			// Serialised under the stream's lock so that PDUs from concurrent senders never
			// interleave on the wire.
			synchronized(dout) {
				pdu.serialize(dout);
				sent = true;
			}
		} finally {
			if(!sent) close();
		}
	}

	/**
	 * Returns the response for the given id.
	 * Throws an error if no response arrives in time or the connection closes.
     * @param cid the client id to fetch the response for
     * @return the response PDU 
     * @throws IOException
	 */
	public NodeResponse getResponse(ClientID cid) throws IOException {
		// The monitor must be the exact ClientID instance stored by sendPDU, because the Reader
		// notifies that same instance. getResponse is therefore only meaningful after sendPDU
		// registered this cid.
		ClientID lock = this.requestMap.get(cid);
		synchronized(lock) {
			// Polls up to 1000 times at 20 ms each, about 20 s in total. Checking the map on every
			// pass also catches a response that was stored before this thread began waiting.
			for(int i=0; i < 1000; ++i) {
				if(closed) break; // no point in waiting...
				NodeResponse rval = null;
				synchronized(responses) {
					rval = responses.remove(cid);
				}
				if(rval != null) {
					// The entry is removed on success and on failure, so the cid can be sent again
					// afterwards.
					this.requestMap.remove(cid);
					return rval;
				}
				try {
					lock.wait(20);
				} catch(InterruptedException e) {
					// do nothing...
				}
			}
		}
		this.requestMap.remove(cid);
		if(closed) {
			throw new IOException("Client connection " + targetID + " closed unexpectedly.");
		} else {
			throw new IOException("Client  connection "  + targetID + " took too long to respond.");
		}
	}

	/**
	 * Closes the connection
	 */
	public void close() {
		Log.log("Closing client " + this,Log.Level.DEBUG);
		closed = true;
		try {
			din.close();
			dout.close();
		} catch(IOException e) {
			// do nothing...
		}
	}

	/**
	 * returns true if closed
     * @return true if the connection is closed
	 */
	public boolean closed() { return closed; }

	/**
	 * Reads incoming responses and queues them..
	 */
	class Reader implements Runnable {
		@Override
		public void run() {
			while(!closed) {
				try {
					NodeProtocolDataUnit pdu = NodeProtocolDataUnit.deserialize(din,buffer);
					if(pdu==null) continue;
					if(pdu instanceof NodeResponse) {
						NodeResponse resp = (NodeResponse)pdu;
						ClientID cid = resp.clientID();
						synchronized(responses) {
							// The response is stored before notify, so a woken waiter always finds
							// it. It is stored even when nobody waits yet, and getResponse
							// collects it on its next poll.
							responses.put(cid,resp);
						}
						ClientID lock = requestMap.get(cid);
						if(lock == null) continue; // Nothing is waiting for this response...
						synchronized(lock) {
							lock.notify();
						}
					} else {
						// Thrown on purpose so the catch below closes the connection.
						throw new IllegalStateException("Unexpected response from node " + pdu);
					}
				} catch(SocketTimeoutException ste) {
					// no prob. Will keep trying unless closed=true
					continue;
				} catch(Exception e) {
					Log.log(Utils.toString(e),Log.Level.DEBUG);
					close();
				}
			}
		}
	}
}
