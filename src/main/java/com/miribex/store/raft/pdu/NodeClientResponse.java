/*
 * Represents a fixed-size reply to a client request with status, leader ID and a timestamp, and no
 * payload. Serialize packs every field into one 36-byte buffer and writes it in a single call.
 * Deserialize reads the remaining 35 bytes at once, because the dispatcher has already consumed
 * the type byte, and decodes them in the same order.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientResponse;
import com.miribex.store.raft.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NodeClientResponse extends NodeResponse implements ClientResponse {
	
	private final int requestID;
	/**
	 * Not final: setTime can overwrite it after construction, and serialize sends whatever value
	 * is current at that moment.
	 */
	private long time;

	public NodeClientResponse(short source, ClientID dest, short groupID, int requestID, short leader, ClientResponse.Status status, long time) {
		super(source,dest,groupID,leader,null,0,0,status);
		this.requestID = requestID;
		this.time = time;
	}

	public int requestID() {
		return requestID;
	}
	
	public long time() {
		return time;
	}
	
	public void setTime(long t) {
		time = t;
	}
	
	
	public byte type() {
		
		return NodeProtocolDataUnit.PEER_TO_CLIENT;
	}
	
	public static NodeClientResponse deserialize(DataInputStream is, byte[] holder) throws IOException {
		
		int offset = 0;
		
		// Sender 2, client ID 8+8, request ID 4, group 2, leader 2, status 1 and time 8 add up to
		// 35 bytes, so holder must hold at least that many.
		is.readFully(holder, 0, 2+8+8+4+2+2+1+8);
		short source = Utils.toShort(holder, offset);
		offset += 2;
		long dest1 = Utils.toLong(holder, offset);
		offset += 8;
		long dest2 = Utils.toLong(holder, offset);
		offset += 8;
		ClientID destination = ClientID.getClientID(dest1, dest2);
		
		int requestID = Utils.toInt(holder, offset);
		offset += 4;
		
		short group = Utils.toShort(holder, offset);
		offset += 2;
		short leader = Utils.toShort(holder, offset);
		offset += 2;
		ClientResponse.Status status = ClientResponse.Status.fromByte(holder[offset++]);
		long time = Utils.toLong(holder, offset);
		offset += 8;
		return new NodeClientResponse(source, destination, group, requestID, leader, status, time);
	}
	
	
	@Override
	public void serialize(DataOutputStream os) throws IOException {
		
		serialize(os,null);
	}
	
	/**
	 * A supplied holder must be at least 36 bytes and is reused, which avoids allocating a buffer
	 * per call; passing null allocates a fresh one. The field order here must stay identical to
	 * the order deserialize decodes.
	 */
	public void serialize(DataOutputStream os, byte[] holder) throws IOException {
		
		final int length = 36;
		
		if(holder == null) holder = new byte[length];
		
		int offset = 0;
		holder[offset++] = type();
		
		Utils.toBytes(senderID(), holder, offset);
		offset += 2;
		
		Utils.toBytes(clientID().first(), holder, offset);
		offset += 8;
		
		Utils.toBytes(clientID().second(), holder, offset);
		offset += 8;
		
		Utils.toBytes(requestID, holder, offset);
		offset += 4;
		
		Utils.toBytes(groupID(),holder,offset);
		offset += 2;
		
		Utils.toBytes(leaderID(),holder,offset);
		offset += 2;

		holder[offset++] = status().value();
		
		Utils.toBytes(time, holder, offset);
		offset += 8;
		
		os.write(holder,0,length);
		os.flush();
	}
	
	@Override
	public String toString() {
		
		return "requestID : " + requestID() + " clientID : " + clientID() + " status :" + status() + " " + super.toString();
	}
	
}
