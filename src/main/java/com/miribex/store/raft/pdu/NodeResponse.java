/*
 * Shared base for replies to a client. It holds the destination client ID, a status that must not
 * be null, and the leader ID. The target ID is the low 16 bits of the client ID's second half.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientResponse;

public abstract class NodeResponse extends NodeProtocolDataUnit {
	
	private final ClientID clientID;
	private final ClientResponse.Status responseStatus;
	private final short leaderID;

	public NodeResponse(short source, ClientID dest, short groupID, short leader, byte[] data, int offset, int length, ClientResponse.Status status) {
		super(source,(short)dest.second(),groupID,data,offset,length);
		if(dest == null) {
			throw new IllegalArgumentException();
		}
		
		if(status == null) {
			throw new IllegalArgumentException();
		}
			
		clientID = dest;
		responseStatus = status;
		leaderID = leader;
	}
	

	public ClientID clientID() {
		
		return clientID;
	}
	
	public ClientResponse.Status status() {
		
		return responseStatus;
	}
	
	public short leaderID() {
		
		return leaderID;
	}

}
