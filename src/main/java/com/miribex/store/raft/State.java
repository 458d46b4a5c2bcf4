/*
 * Holds one log entry per hash bin plus the cluster configuration, and converts them to and from
 * bytes for the registry. toByteArray writes an int entry count, then for each entry either an int
 * 0 (null or empty) or its length, bytes, index, term and log length. The config follows as a
 * length-prefixed block. fromByteArray reads the same layout back, checking every count and length
 * against the remaining bytes.
 */
package com.miribex.store.raft;

import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Raft state as sent to and stored in the registry system:
 * one entry per hashbin and the cluster configuration. 
 * 
 */
public class State {
	private final LogEntry[] entries; //watch out for null values. 
	private final ClusterConfig config; 
	
	public State(LogEntry[] es, ClusterConfig c) {
		// Exactly HASH_BIN_COUNT entries are required, so a decoded array of another size fails
		// here.
		if(es.length != KeyValuePeer.HASH_BIN_COUNT) throw new IllegalArgumentException();
		entries = es;
		config =c;
	}

	public LogEntry[] entries() { return entries; }
	
	public ClusterConfig config() { return config; }
	
	
	public byte[] toByteArray() throws IOException{

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(entries.length);

		for(LogEntry e : entries) {

			// Non-empty entries must be MemoryLogEntry instances, because of the log-length cast
			// below.
			if (e!=null && e.length() != 0) {				
				dos.writeInt(e.length());
				dos.write(e.data(), e.offset(), e.length());
				dos.writeLong(e.index());
				dos.writeLong(e.term());				
				dos.writeLong( ((MemoryLogEntry) e).logLength());
			} else {
				dos.writeInt(0);
			}
		}

		byte config_bytes[] =  config.toByteArray();		
		dos.writeInt(config_bytes.length);	
		dos.write(config_bytes, 0, config_bytes.length);
		
		dos.close();
		
		return bos.toByteArray();
	}
	public static State fromByteArray(byte[] bytes) throws IOException {

		DataInputStream dis = new DataInputStream( new ByteArrayInputStream(bytes));		
		int numEntries = dis.readInt();
		// Each entry takes at least a 4-byte length, so a count above remaining/4 cannot be
		// satisfied; 40 remaining bytes allow at most 10 entries.
		if (numEntries < 0 || numEntries > dis.available() / 4) {
			throw new IOException("Invalid entry count " + numEntries);
		}
		LogEntry[] entries = new LogEntry[numEntries];

		for (short k=0; k< entries.length ; k++) {

			int len = readLength(dis);
			if(len != 0) {
				byte data[] = new byte[len];	
				dis.readFully(data);
				long index = dis.readLong();
				long term = dis.readLong();
				long totalLength = dis.readLong();
				
			
				
				// Rebuilt entries get a fixed ClientID(0,0) plus the saved payload, index, term
				// and total length.
				LogEntry e = new MemoryLogEntry(index, term, data, 0, data.length, ClientID.getClientID(0, 0),1, totalLength);
				entries[k] =e;
			}

		}

		byte[] config_bytes;
		int numbytes = readLength(dis);
		config_bytes = new byte[numbytes];
		dis.readFully(config_bytes, 0, config_bytes.length);
		ClusterConfig config = ClusterConfig.fromByteArray(config_bytes);
		
		dis.close();
		
		return new State(entries, config);
		
	}

	private static int readLength(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		// Rejecting lengths beyond the remaining bytes keeps the arrays allocated from them no
		// larger than the input.
		if (len < 0 || len > dis.available()) {
			throw new IOException("Invalid length " + len);
		}
		return len;
	}

	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		for (int k=0 ; k< entries.length ; k++) {
			sb.append("hashBin " + k + " : " + entries[k] + "\n");
		}
		
		return sb.toString();
		
		
	}
	
}
