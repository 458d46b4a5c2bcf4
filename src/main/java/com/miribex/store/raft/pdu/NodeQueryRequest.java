/*
 * Represents a client query over a time window, covering either the whole key range or a set of
 * key hashes. It has exclusive modes for the next value, the previous value, or keys only.
 * Deserialize builds the object through the validating constructor, so an invalid combination read
 * from the stream throws IllegalArgumentException. The sender ID is the low 16 bits of the client
 * ID's second half.
 */
package com.miribex.store.raft.pdu;

import com.miribex.store.raft.protocol.ClientID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class NodeQueryRequest extends NodeProtocolDataUnit {

	private final long startTime;
	private final long finishTime;
	private final long[] keyHashs;
	private final boolean getNextOnly;
	private final boolean getPreviousOnly;
	private final boolean getKeysOnly;
	private final ClientID clientID;
	
	public NodeQueryRequest(ClientID clientID, short server, short groupID, long startTime, long finishTime, long[] keyHashs) {
		
		this(clientID,server,groupID,startTime,finishTime,keyHashs,false,false,false);
	}
	
	
	public NodeQueryRequest(ClientID clientID, short server, short groupID, long startTime, long finishTime,
							long[] keyHashs, boolean getNext, boolean getPrevious, boolean getKeys) {
		
		super((short)clientID.second(),server,groupID,null,0,0);
		
		// The order check applies only to a positive start time, so start 0 passes with any finish
		// time, even a negative one.
		if(startTime > 0 && startTime > finishTime) {
			throw new IllegalArgumentException("start-time " + startTime + " must be less than finish-time " + finishTime);
		}
		
		if(getNext && getPrevious) {
			throw new IllegalArgumentException("cannot have both get-next and get-previous.");
		}
		
		if(getKeys && (getNext || getPrevious)) {
			throw new IllegalArgumentException("cannot get-keys and get-next / get-previous");
		}
		
		// Keys-only mode requires the whole range, so no key hashes may be given with it.
		if(getKeys && keyHashs != null) {
			throw new IllegalArgumentException();
		}
		
		// get-next / get-previous need exactly one key
		if(keyHashs != null && keyHashs.length == 1) {
			// ok
		} else if(getNext || getPrevious) {
			throw new IllegalArgumentException();
		}
		
		this.clientID = clientID;
		this.startTime = startTime;
		this.finishTime = finishTime;
		// The caller's array is stored and returned by keyHashs() as is, so later changes to it
		// show through.
		this.keyHashs = keyHashs;
		getNextOnly = getNext;
		getPreviousOnly = getPrevious;
		getKeysOnly = getKeys;
	}
	
	
	/**
	 * A non-null empty array does not count as the entire range here. It serializes as count 0,
	 * though, and deserialize turns that back into null, which does.
	 */
	public boolean isEntireRange() {
		
		return keyHashs == null;
	}
	
	
	public boolean getNextValue() {
		
		return getNextOnly;
	}
	
	public boolean getPreviousValue() {
		
		return getPreviousOnly;
	}
	
	public boolean getKeysOnly() {
		
		return getKeysOnly;
	}

	public long[] keyHashs() {
		return keyHashs;
	}
	
	public long startTime() {
		return startTime;
	}
	
	public long finishTime() {
		return finishTime;
	}
	
	public ClientID clientID() {
		return clientID;
	}

	@Override
	public byte type() {
		
		return NodeProtocolDataUnit.CLIENT_QUERY_REQUEST;
	}
	
	public void serialize(DataOutputStream os) throws IOException {
		
		os.writeByte(type());
		os.writeLong(clientID.first());
		os.writeLong(clientID.second());
		os.writeShort(targetID());
		os.writeShort(groupID());
		os.writeLong(startTime);
		os.writeLong(finishTime);
		// Previous is written before next, and deserialize must read the two flags in this same
		// order.
		os.writeBoolean(getPreviousOnly);
		os.writeBoolean(getNextOnly);
		os.writeBoolean(getKeysOnly);
		final int len = (keyHashs == null ? 0 : keyHashs.length);
		os.writeInt(len);
		for(int i=0; i<len; i++) {
			os.writeLong(keyHashs[i]);
		}
		os.flush();
	}
	
	public static NodeQueryRequest deserialize(DataInputStream is, byte[] holder, ClientID clientID) throws IOException {
		
		final long first = is.readLong();
		final long second = is.readLong();
		
		// A supplied client ID must match the one on the wire, or IllegalStateException is thrown;
		// a null clientID accepts whatever was sent.
		if(clientID != null) {
			if(clientID.first() != first || clientID.second() != second) {
				throw new IllegalStateException("Unexpected client ID " + ClientID.getClientID(first, second));
			}
		} else {
			clientID = ClientID.getClientID(first, second);
		}
		
		short server = is.readShort();
		short groupID = is.readShort();
		long startTime = is.readLong();
		long finishTime = is.readLong();
		boolean getPrevious = is.readBoolean();
		boolean getNext = is.readBoolean();
		boolean getKeys = is.readBoolean();
		
		long[] keyHashs = null;
		final int len = is.readInt();
		if(len > 0) {
			keyHashs = readKeyHashs(is, len);
		}
		
		return new NodeQueryRequest(clientID,server,groupID,startTime,finishTime,keyHashs,getNext,getPrevious,getKeys);
	}
	
	private static long[] readKeyHashs(DataInputStream is, int len) throws IOException {
		
		// Starts with at most 1024 slots and doubles, capped at len, only as longs actually
		// arrive, so a large claimed count costs memory only as its data is read. For len 3000,
		// the array grows from 1024 to 2048 to 3000.
		long[] keys = new long[Math.min(len, 1024)];
		for(int i=0; i<len; i++) {
			if(i == keys.length) {
				keys = Arrays.copyOf(keys, (int)Math.min((long)len, 2L * keys.length));
			}
			keys[i] = is.readLong();
		}
		return keys;
	}
	
	
	@Override
	public String toString() {
		
		return "start-time, finish-time " + startTime + ", " + finishTime + " entire-range ? " + (keyHashs == null) + " client-ID " + clientID + " next, previous, keys-only = " + getNextOnly + ", " + getPreviousOnly + ", " + getKeysOnly + " " + super.toString();
	}
}
