/*
 * Defines the wire layout for an external request: type byte, sender short, target, group, payload
 * length, payload bytes, then request ID. The request ID comes after the payload here, while the
 * client request layout puts it before. The static serialize writes this layout straight from its
 * arguments without building an object. Deserialize reads it back once the type byte has already
 * been consumed.
 */
package com.miribex.store.raft.pdu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
*
* Request originating from a source external to a cluster, to be delivered to a cluster node.
* The sender ID of a received request is always unknown.
*
*/
public class ExternalRequest extends NodeClientRequest {
 	
	/**
	 * Stored as a byte, but widened to short -1 wherever it is used as a sender ID, so it takes
	 * two bytes on the wire.
	 */
	public static final byte UNKNOWN_ID = -1;
	
	public ExternalRequest(short targetID, short groupID, byte[] data, int offset, int length, int requestID) {
		this(UNKNOWN_ID,targetID,groupID,data,offset,length,requestID);
	}
	
	public ExternalRequest(short sourceID, short targetID, short groupID, byte[] data, int offset, int length, int requestID) {
		super(sourceID,targetID,groupID,data,offset,length,requestID);
	}
	
	public byte type() {
		return NodeProtocolDataUnit.EXTERNAL_REQUEST;
	}
	
	
	/**
	 * Fills holder from index 0, so holder must fit the payload and the returned request shares
	 * it. The result is a plain NodeClientRequest, whose type() reports CLIENT_TO_PEER.
	 */
	public static NodeClientRequest deserialize(final DataInputStream is, final byte[] holder) throws IOException {
		
		int sourceID = is.readShort();
		sourceID = UNKNOWN_ID; // source is always unknown
		int targetID = is.readShort();
		int groupID = is.readShort();
		int length = is.readInt();
		// A zero-length payload is rejected here, although the client request layout accepts one.
		if(length == 0) throw new IllegalStateException();
		is.readFully(holder,0,length);
		int requestID = is.readInt();
		return new NodeClientRequest((short)sourceID, (short)targetID, (short)groupID, holder, 0, length, requestID); 
	}


	@Override
	public void serialize(DataOutputStream os) throws IOException {
		
		os.writeByte(NodeProtocolDataUnit.EXTERNAL_REQUEST);
		os.writeShort(senderID);
		os.writeShort(targetID);
		os.writeShort(groupID);
		os.writeInt(length());
		os.write(data(),offset(),length());
		os.writeInt(requestID());
		os.flush();
	}	
	
	
	public static void serialize(final DataOutputStream os, short targetID, short groupID, byte[] data, int offset, int length, int requestID) throws IOException {
		
		os.writeByte(NodeProtocolDataUnit.EXTERNAL_REQUEST);
		os.writeShort(UNKNOWN_ID);		// no source
		os.writeShort(targetID);
		os.writeShort(groupID);
		os.writeInt(length);
		os.write(data, offset, length);
		os.writeInt(requestID);
		os.flush();
	}
	
}
