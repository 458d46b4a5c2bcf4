/*
 * Holds one client request in memory: a client ID, a request number and a slice of a byte array
 * given by offset and length.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientRequest;

public class MemoryClientRequest implements ClientRequest {

	private final ClientID clientID;
	private final int requestID;
	private final int length, offset;
	private final byte[] data;
	
	public MemoryClientRequest(ClientID clientID, int requestID, byte[] data, int offset, int length) {
		// Only a positive length is checked against the array, so length 0 with null data passes.
		if (length > 0 && (data == null || data.length < offset + length)) throw new IllegalArgumentException();
		this.clientID = clientID;
		this.requestID = requestID;
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public ClientID clientID() { return clientID; }

	@Override
	public int requestID() { return requestID; }

	@Override
	public byte[] data() { return data; }

	/**
	 * With a null array, offset and length both report 0, whatever was passed in.
	 */
	@Override
	public int offset() { return data == null ? 0 : offset; }

	@Override
	public int length() { return data == null ? 0 : length; }

}
