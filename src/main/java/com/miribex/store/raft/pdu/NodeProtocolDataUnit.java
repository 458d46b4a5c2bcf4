/*
 * Base message of the node protocol: type codes, a header of sender, target and group IDs, and an
 * optional payload slice given as array, offset and length. Subclasses override type() and the
 * stream methods. The static deserialize reads the type byte and dispatches the rest of the stream
 * to the matching parser. Header IDs can change after construction through synchronized setters,
 * while the payload slice is final.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NodeProtocolDataUnit {

	/**
	 * Each code is the first byte on the wire and selects the parser in deserialize, so every
	 * value must stay unique and unchanged for peers to agree.
	 */
	public static final byte CLIENT_TO_PEER 					= 1;
	public static final byte PEER_TO_CLIENT 					= 2;
	public static final byte CLIENT_QUERY_REQUEST				= 4;
	public static final byte CLIENT_QUERY_RESPONSE				= 5;
	public static final byte APPEND_COMMAND						= 10;
	public static final byte APPEND_ACK							= 11;
	public static final byte APPEND_BULK_COMMAND				= 12;
	public static final byte REQUEST_VOTE						= 20;
	public static final byte REQUEST_ACK						= 21;
	public static final byte EXTERNAL_REQUEST					= 31;
	public static final byte ID_REQUEST							= 40;
	public static final byte ID_RESPONSE						= 41;
	
	public static final byte CONFIG_REQUEST						= 80;
	public static final byte CONFIG_RESPONSE					= 81;
	
	public static final byte MEMBERSHIP_REQUEST					= 84;
	public static final byte MEMBERSHIP_RESPONSE				= 85;
	
	public static final byte WRITE_TO_STORAGE_REQUEST			= 86;
	public static final byte WRITE_TO_STORAGE_RESPONSE			= 87;
	
	public static final byte TRUNCATE_LOG_REQUEST				= 88;
	public static final byte TRUNCATE_LOG_RESPONSE				= 89;
	
	public static final byte STATUS_UPDATE						= 120;
	
	public static final byte ADD_STORE_REQUEST					= 121;
	public static final byte DELETE_STORE_REQUEST				= 122;
	public static final byte DISBAND_GROUP_REQUEST				= 123;
	public static final byte DISBAND_GROUP_RESPONSE				= 124;
	public static final byte REPORT_ALL_ENTRIES_REQUEST			= 125;
	public static final byte REPORT_ALL_ENTRIES_RESPONSE		= 126;
	

	public boolean isConfigPDU() {
		return type() == CONFIG_REQUEST || type() == CONFIG_RESPONSE || type() == MEMBERSHIP_REQUEST || type() == MEMBERSHIP_RESPONSE;
	}

	private final int length;
	private final int offset;
	private final byte[] data;
	protected short senderID;
	protected short groupID;
	protected short targetID;

	
	/**
	 * Covers the whole array, so data must not be null, because reading data.length on null throws
	 * NullPointerException.
	 */
	public NodeProtocolDataUnit(short sourceID, short targetID, short groupID, byte[] data) {
		this(sourceID, targetID, groupID, data, 0, data.length);
	}
	
	public NodeProtocolDataUnit(short sourceID, short targetID, short groupID, byte[] data, int offset, int length) {
		
		senderID = sourceID;
		this.targetID = targetID;
		this.groupID = groupID;
		this.data = data;
		// A null array forces offset and length to 0 whatever was passed, so length() alone tells
		// whether a payload exists.
		if(data != null) {
			this.offset = offset;
			this.length = length;
		} else {
			this.offset = 0;
			this.length = 0;
		}
	}
	
	
	public synchronized short groupID() {
		
		return groupID;
	}
	
	public synchronized void setGroupID(short group) {
		
		groupID = group;
	}
	
	public byte[] data() {
		return data;
	}
	
	public int length() {
		return length;
	}
	
	public int offset() {
		return offset;
	}

	
	public byte type() {
		return 0;
	}
	
	/**
	 * Only PEER_TO_CLIENT counts as not bound for a peer, and only CLIENT_TO_PEER counts as not
	 * from a peer. Every other type, including the base type 0, gives true for both methods.
	 */
	public boolean toPeer() {
		return type() != PEER_TO_CLIENT;
	}
	
	public boolean fromPeer() {
		return type() != CLIENT_TO_PEER;
	}
	
	/**
	 * A unit from createIDrequest still matches after a round trip. It serializes with type 0 and
	 * length 0, and the default branch of deserialize rebuilds sender, target and group as -1, -1,
	 * -1 with null data.
	 */
	public boolean isIDrequest() {
		return senderID == -1 && targetID == -1 && groupID == -1 && data == null;
	}
	
	public boolean isIDresponse() {
		return senderID == targetID && senderID >= 0 && data == null;
	}
	
	
	public synchronized void setSenderID(short sender) {
		senderID = sender;
	}
	
	public synchronized void setTargetID(short target) {
		targetID = target;
	}

	
	public static NodeProtocolDataUnit createIDrequest() {
		
		return new NodeProtocolDataUnit((short)-1,(short)-1,(short)-1,null,0,0);
	}
	
	public static NodeProtocolDataUnit createIDresponse(short assignedID, short groupID) {
		
		return new NodeProtocolDataUnit(assignedID,assignedID,groupID,null,0,0);
	}

	
	/**
	 * The empty payload and request ID 0 are what NodeClientRequest.isIDresponse checks for.
	 */
	public static NodeProtocolDataUnit createClientIDresponse(ClientID clientID, short assignedID) {
		
		return new NodeClientRequest(clientID, assignedID, (short)0, null,0,0,0);
	}
		
	
	@Override
	public String toString() {
		
		int length = 0;
		if(data != null) length = data.length;
		return getClass().getName() + " sender, target, group, data-length " + senderID + ", " + targetID + ", " + groupID + ", " + length;  
	}
	
	
	public synchronized short targetID() {
		
		return targetID;
	}
	
	public synchronized short senderID() {
		
		return senderID;
	}
	
	
	public static NodeProtocolDataUnit deserialize(DataInputStream is, byte[] holder) throws IOException {
		
		return deserialize(is, holder,null);
	}
	
	
	/**
	 * Reads exactly one type byte and hands the stream, now positioned after that byte, to the
	 * parser for that code. clientID, when non-null, is passed only to the query request parser to
	 * check the ID it reads.
	 */
	public static NodeProtocolDataUnit deserialize(DataInputStream is, byte[] holder, ClientID clientID) throws IOException {
		
		final byte type = is.readByte();
		
		switch(type) {
		
			case CLIENT_TO_PEER:
				return NodeClientRequest.deserialize(is, holder);
				
				
			case PEER_TO_CLIENT:
				return NodeClientResponse.deserialize(is, holder);
		
				
			case CLIENT_QUERY_REQUEST:
				return NodeQueryRequest.deserialize(is, holder, clientID);
			
				
			case CLIENT_QUERY_RESPONSE:
				return NodeQueryResponse.deserialize(is, holder);
				
				
			case APPEND_COMMAND:
				 return AppendEntriesCommand.deserialize(is, holder);
				 
				 
			case APPEND_ACK:
				return AppendEntriesAck.deserialize(is, holder);
				
				
			case APPEND_BULK_COMMAND:
				return AppendMultipleEntriesCommand.deserialize(is, holder);
				
				
			case REQUEST_VOTE:
				return RequestVoteCommand.deserialize(is, holder);
				
				
			case REQUEST_ACK:
				return RequestVoteAck.deserialize(is, holder);
				
				
			case WRITE_TO_STORAGE_REQUEST:
				return WriteToStorageRequest.deserialize(is, holder);
				
			case WRITE_TO_STORAGE_RESPONSE:
				return WriteToStorageResponse.deserialize(is, holder);


			// Any other code is read as a bare header. A positive length throws
			// IllegalStateException, because no payload is kept. The rebuilt unit reports type 0
			// rather than the code that was read.
			default:
				
				short sender = is.readShort();
				short target = is.readShort();
				short group = is.readShort();
				int length = is.readInt();
				if(length > 0) {
					throw new IllegalStateException("type, sender, target, group, length " + type + ", " + sender + ", " + target + ", " + group + ", " + length);
				}
				return new NodeProtocolDataUnit(sender,target,group,null,0,0);
		}
	}
	
	
	
	/**
	 * Writes an 11-byte header (1+2+2+2+4) followed by length payload bytes starting at offset.
	 */
	public void serialize(DataOutputStream os) throws IOException {
		
		os.writeByte(type());
		os.writeShort(senderID());
		os.writeShort(targetID());
		os.writeShort(groupID());
		os.writeInt(length());
		if(length() > 0) {
			os.write(data(), offset, length);
		}
		os.flush();
	}

}
