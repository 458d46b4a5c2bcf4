/*
 * Carries a node's address and port after the generic header, whose payload length is always 0.
 * The address is written as modified UTF-8 and the port as a short. Deserialize reads the fields
 * in the same order after the type byte and rejects any positive payload length.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.ClusterConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MembershipRequest extends NodeProtocolDataUnit {
 
	private final ClusterConfig.ServerInfo info;
	
	public MembershipRequest(short source, short target, short groupID, String address, short port) {
		super(source,target,groupID,null,0,0);
		// The sender ID is also used as the server ID inside the stored server info.
		info = new ClusterConfig.ServerInfo(address,port,source);
	}
	
	
 	public void serialize(DataOutputStream os) throws IOException {
 		
 		super.serialize(os);
 		os.writeUTF(info.address);
 		os.writeShort(info.port);
 		os.flush();
 	}
 	
 	public ClusterConfig.ServerInfo serverInfo() {
 		return info;
 	}
 	
 	@Override
 	public byte type() {
 		return NodeProtocolDataUnit.MEMBERSHIP_REQUEST;
 	}
	
	
 	public static MembershipRequest deserialize(DataInputStream is, byte[] holder) throws IOException {
	
		short source = is.readShort();
		short target = is.readShort();
		short group = is.readShort();
		if(is.readInt() > 0) throw new IllegalStateException();
		String address = is.readUTF();
		short port = is.readShort();
		return new MembershipRequest(source,target,group,address,port);
	}
}
