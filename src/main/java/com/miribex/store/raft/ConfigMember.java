package com.miribex.store.raft;

import com.miribex.store.raft.protocol.LogEntry;

import java.io.IOException;

/**
 * Raft member that creates {@link ConfigPeer} instances for its peers.
 *
 */
public class ConfigMember extends RaftMember {

	/**
	 * constructor
	 * @param connection
	 * @param nodeID
	 * @param groupID
	 * @param lid
	 * @param commitIndex
	 * @param membership
	 * @param heatSync
	 */
	public ConfigMember(	NodeConnection connection,
							short nodeID,
							short groupID,
							int lid,
							int commitIndex,
							short[] membership,
							LogEntry[] heatSync ) throws IOException {
		super(	connection,
			nodeID,
			groupID,
			lid,
			commitIndex,
			membership,
			heatSync
		);
	}

	/**
	 * creates a {@link ConfigPeer} for the given peer
	 *
	 */
	@Override
	protected RaftNodePeer createPeer(int peerID, int logIndexNextEntry, LogEntry[] entry) throws IOException {
		// Every peer this member creates is a ConfigPeer. Each one is built on this member's own
		// connection, client and current group membership.
		return new ConfigPeer(	this.connection,
								this.client,
								nodeID,
								groupID,
								peerID,
								logIndexNextEntry,
								groupMembers,
								entry
		);
	}
}
