/*
 * Represents a client request routed to a peer, identified by a two-part client ID and a request
 * ID. On the wire it writes the type, both client ID halves, target, group, request ID, payload
 * length and payload. The sender ID is not sent; it is rebuilt from the low 16 bits of the client
 * ID's second half.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NodeClientRequest extends NodeProtocolDataUnit implements ClientRequest {
	
	
	private final int requestID;
	private final ClientID clientID;

	public NodeClientRequest(short source, short target, short groupID, byte[] data, int offset, int length, int id) {
		this(ClientID.toClientID(source),target,groupID,data,offset,length,id);
	}
	
	public NodeClientRequest(ClientID source, short target, short groupID, byte[] data, int offset, int length, int id) {
		// The cast keeps only the low 16 bits, so a second half of 65537 gives sender ID 1.
		super((short)source.second(),target,groupID,data,offset,length);
		requestID = id;
		clientID = source;
	}

	public ClientID clientID() {
		
		return clientID;
	}
	
	public int requestID() {
		return requestID;
	}
	
	
	public byte type() {
		
		return NodeProtocolDataUnit.CLIENT_TO_PEER;
	}
	

	public void serialize(DataOutputStream os) throws IOException {
		
		os.writeByte(type());
		os.writeLong(clientID().first());
		os.writeLong(clientID().second());
		os.writeShort(targetID());
		os.writeShort(groupID());
		os.writeInt(requestID);
		os.writeInt(length());
		if(length() > 0) {
			os.write(data(), offset(), length());
		}
		os.flush();
	}
	
	
	/**
	 * The payload is read into holder from index 0, so the returned request shares holder. If
	 * holder is reused before that payload is consumed, the payload is overwritten.
	 */
	public static NodeClientRequest deserialize(DataInputStream is, final byte[] holder) throws IOException {
		
		long first = is.readLong();
		long second = is.readLong();
		int target = is.readShort();
		int group = is.readShort();
		int requestID = is.readInt();
		int length = is.readInt();
		if(length > 0) {
			is.readFully(holder,0,length);
		}
		return new NodeClientRequest(ClientID.getClientID(first, second), (short)target, (short)group, holder, 0, length, requestID);
	}
	
	
	/**
	 * Matches the empty request with request ID 0 that createClientIDresponse builds.
	 */
	public boolean isIDresponse() {
		
		if(length() == 0 && requestID == 0) return true;
		return false;
	}
	
	@Override
	public String toString() {
		
		return "requestID : " + requestID() + ", clientID : " + clientID() + " " + super.toString();
	}
		
}
