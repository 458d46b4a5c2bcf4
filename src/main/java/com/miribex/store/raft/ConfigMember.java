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
	 * @param heartBeat
	 * @param timeout
	 * @param membership
	 * @param recoveryLogEntries
	 */
	public ConfigMember(	NodeConnection connection,
							short nodeID,
							short groupID,
							int heartBeat,
							int timeout,
							short[] membership,
							LogEntry[] recoveryLogEntries ) throws IOException {
		super(	connection,
			nodeID,
			groupID,
			heartBeat,
			timeout,
			membership,
			recoveryLogEntries
		);
	}

	/**
	 * creates a {@link ConfigPeer} for the given peer
	 *
	 */
	@Override
	protected RaftNodePeer createPeer(int heartBeat, int timeout, LogEntry[] entry) throws IOException {
		// Every peer this member creates is a ConfigPeer. Each one is built on this member's own
		// connection, client and current group membership.
		return new ConfigPeer(	this.connection,
								this.client,
								nodeID,
								groupID,
								heartBeat,
								timeout,
								groupMembers,
								entry
		);
	}
}
