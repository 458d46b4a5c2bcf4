/*
 * Declares a connection covering node IDs and short group IDs, which accepts protocol data units
 * and closes, each I/O step possibly throwing IOException.
 */
package com.miribex.store.raft;

import com.miribex.store.raft.pdu.NodeProtocolDataUnit;

import java.io.IOException;

public interface NodeConnection {

	/**
	 * Evaluates to 524288, shared by every implementation as a compile-time constant.
	 */
	public static final int MAX_LENGTH = 512 * 1024;

	public boolean containsNode(short nodeID);

	public short[] groupIDs();

	public void handleRequest(NodeProtocolDataUnit request) throws IOException;

	public void sendRequest(NodeProtocolDataUnit request) throws IOException;

	public void close() throws IOException;
}
