/*
 * Represents a query result sent back to a client, with leader ID, status, an optional payload,
 * and a horizon time that may not exceed the commit time. The wire layout is type, sender, both
 * client ID halves, group, leader, horizon, commit, status byte, length and payload. The target ID
 * is not written; it is rebuilt from the client ID.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.ClientResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class NodeQueryResponse extends NodeResponse {

	private final long commitTime;
	private final long horizonTime;
	
	public NodeQueryResponse(short source, ClientID dest, short groupID, short leader, long horizonTime, long commitTime, byte[] data, int offset, int length, ClientResponse.Status status) {
		super(source,dest,groupID,leader,data,offset,length,status);
		if(horizonTime > commitTime) {
			throw new IllegalArgumentException("horizon-time " + horizonTime + " must not be greater than commit-time " + commitTime);
		}
		this.horizonTime = horizonTime;
		this.commitTime = commitTime;
	}

	public long horizonTime() {
		return horizonTime;
	}
	
	public long commitTime() {
		return commitTime;
	}
	
	
	@Override
	public byte type() {
		
		return NodeProtocolDataUnit.CLIENT_QUERY_RESPONSE;
	}
	
	
	@Override
	public void serialize(DataOutputStream os) throws IOException {

		os.writeByte(type());
		os.writeShort(senderID());
		os.writeLong(clientID().first());
		os.writeLong(clientID().second());
		os.writeShort(groupID());
		os.writeShort(leaderID());
		os.writeLong(horizonTime);
		os.writeLong(commitTime);
		os.writeByte(status().value());
		// Null data and zero length both write a length of 0, which deserialize turns back into a
		// null payload.
		if(data() == null) {
			os.writeInt(0);
		} else {
			os.writeInt(length());
			os.write(data(), offset(), length());
		}
		os.flush();
	}
	
	
	public static NodeQueryResponse deserialize(DataInputStream is, byte[] holder) throws IOException {
		
		short source = is.readShort();
		ClientID clientID = ClientID.getClientID(is.readLong(), is.readLong());
		short groupID = is.readShort();
		short leader = is.readShort();
		long horizonTime = is.readLong();
		long commitTime = is.readLong();
		ClientResponse.Status status = ClientResponse.Status.fromByte(is.readByte());
		int length = is.readInt();
		byte[] data = null;
		if(length > 0) {
			// The payload goes into a new exact-size array at offset 0, so holder is not used here
			// and the result does not share it.
			data = readData(is, length);
		}
		
		return new NodeQueryResponse(source,clientID,groupID,leader,horizonTime,commitTime,data,0,length,status);
	}
	
	private static byte[] readData(DataInputStream is, int length) throws IOException {
		
		// Grows by doubling from at most 8192 bytes. For length 20000, it reads 8192 bytes, grows
		// to 16384 and reads 8192 more, then grows to 20000 and reads the last 3616.
		byte[] data = new byte[Math.min(length, 8192)];
		int read = 0;
		while(read < length) {
			if(read == data.length) {
				data = Arrays.copyOf(data, (int)Math.min((long)length, 2L * data.length));
			}
			int n = Math.min(data.length, length) - read;
			is.readFully(data, read, n);
			read += n;
		}
		return data;
	}
}
