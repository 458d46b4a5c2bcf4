/*
 * Carries the reply to one client request: the client ID and request number it answers, its status
 * and a leader ID.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientResponse;

public class MemoryClientResponse implements ClientResponse {

	private final short leaderID;
	private final ClientID clientID;
	private final int requestID;
	private final Status status;
	
	/**
	 * Unlike the field order, leaderID is the last argument.
	 */
	public MemoryClientResponse(ClientID clientID, int requestID, Status status, short leaderID) {
		this.clientID = clientID;
		this.requestID = requestID;
		this.status = status;
		this.leaderID = leaderID;
	}

	@Override
	public ClientID clientID() { return clientID; }

	@Override
	public int requestID() { return requestID; }
	
	@Override
	public Status status() { return status; }

	@Override
	public short leaderID() { return leaderID; }

	/**
	 * The leader ID is left out of this text.
	 */
	@Override
	public String toString() { return "clientID, requestID: " + clientID + ", " + requestID + " , status " + status; }
}
