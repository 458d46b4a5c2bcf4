/*
 * Uses the same wire layout as a membership request and differs only in its type byte. Deserialize
 * repeats the parsing so it can return this subtype. Because it extends the request class,
 * instanceof checks for the request type also match responses.
 */
package com.miribex.store.raft.pdu;

import java.io.DataInputStream;
import java.io.IOException;

public class MembershipResponse extends MembershipRequest {
	
	public MembershipResponse(short source, short target, short groupID, String address, short port) {
		super(source,target,groupID,address,port);
	}
	
	@Override
	public byte type() {
		return NodeProtocolDataUnit.MEMBERSHIP_RESPONSE;
	}

	public static MembershipResponse deserialize(DataInputStream is, byte[] holder) throws IOException {
		
		short source = is.readShort();
		short target = is.readShort();
		short group = is.readShort();
		if(is.readInt() > 0) throw new IllegalStateException();
		String address = is.readUTF();
		short port = is.readShort();
		return new MembershipResponse(source,target,group,address,port);
	}
}
