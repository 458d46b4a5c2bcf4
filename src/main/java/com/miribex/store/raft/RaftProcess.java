/*
 * Runs one node's share of a sharded Raft store: it holds a RaftMember per group ID and carries
 * their messages over sockets to other nodes and to clients. A router thread accepts sockets,
 * sends an ID request, and files each reply either in the peer table connections[group][node] or,
 * for a NodeClientRequest, in externalConnections keyed by ClientID. Outbound peer links are
 * dialed by tryConnections only toward lower node IDs, so the higher ID dials and the lower one
 * accepts. sendRequest routes client responses, local PDUs and peer PDUs, a flusher thread pushes
 * out buffered peer writes, and a checker thread retries links and exits the JVM once every member
 * has shut down. The constructor binds the socket, then addMember is expected before start, and
 * both tables are guarded by the RaftProcess monitor.
 */
package com.miribex.store.raft;

import com.miribex.client.DistributedRegistryClient;
import com.miribex.store.raft.ClusterConfig.ServerInfo;
import com.miribex.store.raft.pdu.NodeClientRequest;
import com.miribex.store.raft.pdu.NodeClientResponse;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.NodeQueryRequest;
import com.miribex.store.raft.pdu.NodeQueryResponse;
import com.miribex.store.raft.protocol.ClientID;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.Log.Level;
import com.miribex.store.raft.util.RecordedThrowable;
import com.miribex.store.raft.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RaftProcess implements NodeConnection {

	/**
	 * Milliseconds either side waits for the handshake reply; the timeout is reset to 0 (block
	 * forever) once the handshake succeeds.
	 */
	public static final int ID_TIMEOUT = 500;
	
	protected static final Random random = new Random();
	private static final int FLUSH_DELAY = 20; // ms
	private static final int RETRY_CONNECTION_DELAY = 1000;
	/**
	 * Static, so it is shared by every instance in the JVM; written by OpenNodeConnection when
	 * handing a peer PDU to this process fails.
	 */
	private static RecordedThrowable lastPeerThrowable = null;

	/**
	 * Sized as twice the processor count, at least 2; used only to run ClientConnection writes off
	 * the caller's thread.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime()
			.availableProcessors()) * 2);

	public static final int HEARTBEAT = 500;
	public static final int TIMEOUT = 500;

	class Router implements Runnable {

		/**
		 * Scratch space for decoding handshake replies; only the router thread uses it, one
		 * accepted socket at a time.
		 */
		byte[] buffer = new byte[1024];

		Router() throws IOException {
			this(null);
		}

		/**
		 * A supplied socket is used as given; otherwise the receive buffer is set before bind,
		 * since ServerSocket only applies sizes above 64 KB to accepted sockets when set before
		 * binding.
		 */
		Router(ServerSocket ss) throws IOException {
			if (ss != null) {
				ssocket = ss;
				return;
			}
			ssocket = new ServerSocket();
			// set high processing buffer size !
			ssocket.setReceiveBufferSize(1024 * 1024);
			InetSocketAddress addr = new InetSocketAddress(port);
			ssocket.bind(addr);
		}

		@Override
		public void run() {

			// close() sets isFinished before closing ssocket, so the exception that accept then
			// throws is logged and the loop ends.
			while (!isFinished) {

				try {

					Socket s = ssocket.accept();

					handleConnectionRequest(s);

				} catch (Throwable e) {
					Log.log(Utils.toString(e), Level.DEBUG);
				}
			}

		}

		/**
		 * Accepting side of the handshake: send an ID request, then wait up to ID_TIMEOUT ms for
		 * the reply that says whether the caller is a peer or a client.
		 */
		private void handleConnectionRequest(Socket s) throws IOException {

			s.setSendBufferSize(1024 * 1024);

			s.setSoTimeout(ID_TIMEOUT);

			DataInputStream in = new DataInputStream(new BufferedInputStream(
					s.getInputStream()));

			DataOutputStream out = new FlushingDataOutputStream(new BufferedOutputStream(
					s.getOutputStream()), miribexNoDelay);

			Log.log("peer " + nodeID() + " handling connection request from "
					+ s.getInetAddress(), Level.DEBUG);

			NodeProtocolDataUnit.createIDrequest().serialize(out);

			out.flush();

			Log.log(
					"peer " + nodeID() + " sent ID request to "
							+ s.getInetAddress(), Level.DEBUG);

			NodeProtocolDataUnit pdu = null;

			try {
				pdu = NodeProtocolDataUnit.deserialize(in, buffer);

				Log.log("peer " + nodeID() + " received ID response ? "
						+ pdu.isIDresponse() + " for group " + pdu.groupID()
						+ "  from " + s.getInetAddress(), Level.DEBUG);
				// A client's first PDU must also answer isIDresponse() true, because anything else
				// is rejected here before the client branch is reached.
				if (!pdu.isIDresponse())
					throw new IOException();

				s.setSoTimeout(0);
			} catch (IOException e) {
				e.printStackTrace();
				Log.log(
						"could not determine node ID, response given was"
								+ pdu, Level.DEBUG);
				s.close();
				in.close();
				out.close();
				return;
			}

			if (!(pdu instanceof NodeClientRequest)) {
				/*
				 * if a connection to that peer is already open, drop the new one
				 */

				synchronized (RaftProcess.this) {
					Log.log("accessing group, node " + pdu.groupID() + ", "
							+ pdu.senderID() + " connections length "
							+ connections.length, Level.DEBUG);
					// Rows hold config.size()+1 slots, so with 3 servers sender IDs 0 to 3 are
					// accepted and 4 is dropped.
					if (!isValidGroupID(pdu.groupID()) || pdu.senderID() < 0
							|| pdu.senderID() >= connections[pdu.groupID()].length) {
						Log.log("dropping connection from " + s.getInetAddress()
								+ " with unknown group " + pdu.groupID()
								+ " or node " + pdu.senderID(), Level.DEBUG);
						s.close();
						in.close();
						out.close();
						return;
					}
					// An existing link for this group and node wins; the new socket is closed and
					// the old connection keeps running.
					if (connections[pdu.groupID()][pdu.senderID()] != null) {
						s.close();
						in.close();
						out.close();
						return;
					}

					OpenNodeConnection conn = new OpenNodeConnection(s, in,
							out, pdu.groupID(), pdu.senderID());
					/* put it in the map */
					Log.log("adding peer " + pdu.senderID() + " in group "
							+ pdu.groupID() + " to peer map " + connections,
							Log.Level.DEBUG);
					// Stored and started under the process lock so tryConnections, which checks
					// the slot under the same lock, cannot register a second link meanwhile.
					connections[pdu.groupID()][pdu.senderID()] = conn;
					conn.start();
				}
				Log.log("added peer " + pdu.senderID() + " in group "
						+ pdu.groupID() + " to peer map " + connections,
						Log.Level.DEBUG);
			} else {
				NodeClientRequest clientRequest = (NodeClientRequest) pdu;
				s.setReceiveBufferSize(65536);
				s.setSendBufferSize(65536);

				ClientConnection nconn = new ClientConnection(
						clientRequest.clientID(), s, in, out);
				// since client request, add to external connections
				synchronized (RaftProcess.this) {
					// Closing the old connection removes every ClientID it carried, including this
					// one, so the put must follow the close or the new entry would be erased; the
					// nested lock is reentrant.
					if (externalConnections.containsKey(clientRequest.clientID())) {
						ClientConnection toClose = externalConnections
								.get(clientRequest.clientID());
						toClose.close();
					}
					externalConnections.put(clientRequest.clientID(), nconn);
				}
				nconn.start();
				Log.log("added external client " + clientRequest.clientID());

			}

		}

	}

	/**
	 * Every RETRY_CONNECTION_DELAY ms it redials missing peer links and checks for shutdown; an
	 * interrupt only cuts one sleep short.
	 */
	class ConnectionChecker implements Runnable {

		public void run() {

			while (!isFinished) {
				tryConnections();
				try {
					checkClosed();
					Thread.sleep(RETRY_CONNECTION_DELAY);
				} catch (InterruptedException e) {
				} catch (Throwable e) {
					Log.log(Utils.toString(e), Level.DEBUG);
				}

			}

		}

	}

	public static class FlushingDataOutputStream extends DataOutputStream {

		volatile int count = 0;
		final boolean noDelay;

		FlushingDataOutputStream(OutputStream out, boolean noDelay) {
			super(out);
			this.noDelay = noDelay;
		}

		
		public void flush() throws IOException {
			flush(true);
		}
		
		
		/**
		 * With noDelay every call flushes; otherwise flush(false) only flushes every fifth call:
		 * count goes 1 to 4 and returns, the fifth call reaches 5, resets count and flushes.
		 * flush(true) always flushes and resets count.
		 */
		public void flush(boolean doFlush) throws IOException {
			if (!noDelay && ++count < 5 && !doFlush)
				return;
			count = 0;
			super.flush();
		}

	}

	/**
	 * A closed member that is not ready for shutdown blocks exit; a closed, ready one is marked
	 * finished. Only when no member is open and none is waiting does the final state get built.
	 */
	private void checkClosed() throws IOException {

		boolean turnOff = true;
		int open = 0;
		for (int i = 0; i < members.length; ++i) {

			if (members[i] == null)
				continue;
			KeyValuePeer peer = (KeyValuePeer) members[i].peer();
			if (!peer.isClosed())
				++open;
			else
				/* check if ready for shutdown */if (!peer.isReadyForShutdown()) {
				turnOff = false;
				Log.log("group " + i + " shutting down:: "
						+ peer.lastEntry() + "  horizon "
						+ peer.horizonIndex() + " in state " + peer.getState(), Level.DEBUG);
			} else
				peer.setFinished();
		}

		if (open > 0)
			return;

		if (!turnOff)
			return;

		// create state
		LogEntry[] entries = new LogEntry[KeyValuePeer.HASH_BIN_COUNT];
		for (int i = 0; i < members.length; ++i) {
			if (members[i] == null)
				continue;
			MemoryLogEntry entry = (MemoryLogEntry) ((KeyValuePeer) members[i].peer())
					.lastEntry();
			Utils.toBytes(0L, entry.data(), entry.offset());
			// The copy shares the data array and offset of the peer's last entry, with its log
			// length enlarged by TABLET_LENGTH.
			entries[i] = new MemoryLogEntry(entry.index(), entry.term(),
					entry.data(), entry.offset(), entry.length(),
					entry.clientID(), entry.requestID(), entry.logLength()
							+ KeyValuePeer.TABLET_LENGTH);
			Log.log("last entry for group " + i + " is " + entry, Level.DEBUG);
		}
		State state = new State(entries, config);

		/* store state written to registry */
		for (;;) {

			Log.log("\nSubmitting state to registry\n", Level.DEBUG);
			try {

				// store state, if it fails, try again
				RaftProcessManager.submitStateToRegistry(registryClient, config
						.getServerInfo(nodeID()), state);
			} catch (Throwable e) {
				Log.log(Utils.toString(e), Level.DEBUG);
				try {
					Thread.sleep(1000L);
				} catch (Throwable f) {
					// ignore
				}
				continue; // retry
			} // try-catch

			break;
		} // for

		/* close this process */
		close();
		Log.log("Ending process; all peers closed.", Level.DEBUG);

		// Ends the whole JVM, including any thread still running in it.
		System.exit(0);

	}

	/**
	 * Every FLUSH_DELAY ms a link written to since the last pass only has its flag cleared; a link
	 * with no new write is flushed. An idle link's buffered bytes are therefore pushed out within
	 * about two passes.
	 */
	class ConnectionFlusher implements Runnable {

		public void run() {

			while (!isFinished) {

				try {
					Thread.sleep(FLUSH_DELAY);
				} catch (InterruptedException e) {
				}

				// The config is re-read on each pass, so a config swapped in by setConfig takes
				// effect on the next pass.
				for (short groupID : config.getGroupsForNode(nodeID())) {

					for (short nid : config.getNodesForGroup(groupID)) {
						// Compares against the field, the local node, which never has a link to
						// itself.
						if (nid == nodeID)
							continue;

						OpenNodeConnection conn;
						synchronized (RaftProcess.this) {
							conn = connections[groupID][nid];
						}

						if (conn != null) {
							if (conn.running() && !conn.hasWritten) {
								try {
									conn.flush();
								} catch (Throwable e) {
									Log.log(Utils.toString(e), Level.DEBUG);
								}

							}
							conn.hasWritten = false;
						}

					} // for

				} // for

			} // while

		} // run

	}

	/**
	 * One socket may carry several ClientIDs; each is added to externalConnections so responses
	 * for it come back over this socket.
	 */
	class ClientConnection extends ConnectionVertex {

		private final HashSet<ClientID> clientIDs = new HashSet<ClientID>();

		/**
		 * Write failures are only logged; the caller of sendRequest has already returned.
		 */
		class WriteTask implements Runnable {

			private final NodeProtocolDataUnit pdu;

			WriteTask(NodeProtocolDataUnit pdu) throws IOException {
				this.pdu = pdu;
			}

			public void run() {
				try {
					sendRequest0(pdu);
				} catch (IOException e) {
					Log.log(Utils.toString(e), Level.DEBUG);
				}
			}

		}

		public ClientConnection(ClientID clientID, Socket s,
				DataInputStream in, DataOutputStream out) throws IOException {
			super(s, in, out);
			this.clientIDs.add(clientID);
			this.setName("client connection to " + s.getInetAddress());
		}

		/**
		 * The membership check uses this connection's lock, then the map update uses the process
		 * lock; the two locks are taken one after the other, never nested.
		 */
		private void addClientIDIfAbsent(ClientID clientID) {
			synchronized (this) {
				if (clientIDs.contains(clientID))
					return;
				clientIDs.add(clientID);
			}
			synchronized (RaftProcess.this) {
				externalConnections.put(clientID, this);
			}
		}

		@Override
		public void handleRequest(NodeProtocolDataUnit pdu) throws IOException {
			try {
				super.handleRequest(pdu);

				RaftNodePeer peer = null;

				synchronized (RaftProcess.this) {

					if (!isValidGroupID(pdu.groupID()))
						throw new IOException("Client connection sent unknown group ID "
								+ pdu.groupID());
					peer = members[pdu.groupID()].peer();

				}

				if (pdu instanceof NodeClientRequest) {

					NodeClientRequest cpdu = (NodeClientRequest) pdu;
					addClientIDIfAbsent(cpdu.clientID());

					peer.handleClientRequest(cpdu);

				} else if (pdu instanceof NodeQueryRequest) {

					NodeQueryRequest cpdu = (NodeQueryRequest) pdu;
					addClientIDIfAbsent(cpdu.clientID());

					((KeyValuePeer) peer).handleQueryRequest(cpdu);

				} else
					throw new IllegalArgumentException(
							"Client connection send pdu " + pdu);
			} catch (IOException e) {
				Log.log(Utils.toString(e), Level.DEBUG);
				this.close();
			}

		}

		/**
		 * Queues the write on the shared pool and returns before the bytes are sent.
		 */
		public void sendRequest(NodeProtocolDataUnit pdu) throws IOException {
			if (!running())
				throw new IOException("Connection " + this + " is not running.");
			WriteTask task = new WriteTask(pdu);
			threadPool.execute(task);
		}

		private void sendRequest0(NodeProtocolDataUnit pdu) throws IOException {
			super.sendRequest(pdu);
		}

		@Override
		public void close() {
			super.close();
			Log.log("closing client connection to client "
					+ s.getInetAddress(), Level.DEBUG);
			synchronized (RaftProcess.this) {
				for (ClientID id : this.clientIDs)
					externalConnections.remove(id);
			}
		}

	}

	/**
	 * A link to one node for one group; hasWritten is set by sends and cleared by the flusher
	 * thread.
	 */
	class OpenNodeConnection extends ConnectionVertex {

		private final short forGroupID;
		private final short toNodeID;
		private volatile boolean hasWritten;

		OpenNodeConnection(Socket socket, DataInputStream in,
				DataOutputStream out, short forGroupID, short toNodeID)
				throws IOException {
			super(socket, in, out);
			this.forGroupID = forGroupID;
			this.toNodeID = toNodeID;
			setName("peer connection to " + toNodeID);
		}

		/**
		 * A failed flush closes the link instead of throwing, so the flusher loop carries on.
		 */
		public void flush() throws IOException {
			try {
				synchronized (out) {
					out.flush();
				}
			} catch (IOException e) {
				Log.log(Utils.toString(e), Level.DEBUG);
				close();
			}
		}

		@Override
		public void handleRequest(NodeProtocolDataUnit pdu) throws IOException {

			// An ID request after the handshake is a protocol error; this exception is thrown
			// before the try below and is not logged here.
			if (pdu.isIDrequest()) {
				throw new IOException("received ID request.");
			}
			try {
				RaftProcess.this.handleRequest(pdu);
			} catch (IOException e) {
				Log.log(Utils.toString(e), Level.DEBUG);
				RaftProcess.lastPeerThrowable = new RecordedThrowable(e, System
						.currentTimeMillis());
				this.close();
			}

		}

		public void sendRequest(NodeProtocolDataUnit pdu) throws IOException {

			try {
				super.sendRequest(pdu);
			} finally {
				// Set in finally, so even a failed send counts as a write and skips the next
				// flusher pass.
				if (!hasWritten)
					hasWritten = true;
			}

		}

		public void close() {
			Log.log("closing connection to peer " + toNodeID + " for group "
					+ forGroupID, Level.DEBUG);

			super.close();

			synchronized (RaftProcess.this) {
				// Clears the slot only if it still holds this link, so a replacement registered
				// meanwhile is left alone.
				if (connections[forGroupID][toNodeID] == this) {
					connections[forGroupID][toNodeID] = null;
				}

			}

		}

	}

	private final short nodeID;
	private final short port;
	/**
	 * Indexed by group ID, length KeyValuePeer.HASH_BIN_COUNT; null where this node has no member.
	 */
	private final RaftMember[] members;
	/**
	 * Indexed [group ID][node ID]; read and written only under the process lock.
	 */
	private final OpenNodeConnection[][] connections;
	private final DistributedRegistryClient registryClient;
	private final boolean miribexNoDelay;

	private ServerSocket ssocket;

	// client connections, always server initiated
	private Map<ClientID, ClientConnection> externalConnections;

	private Thread routerRunner;
	private Thread connectionFlusherRunner;
	private Thread connectionCheckerRunner;
	/**
	 * Volatile because the router, flusher and checker threads poll it to stop.
	 */
	private volatile boolean isFinished = false;
	private ClusterConfig config;
	private final short[] groupIDs;

	public RaftProcess(short nodeID, ClusterConfig config, DistributedRegistryClient registryClient)
			throws IOException {
		this(nodeID, config, registryClient, null, false);
	}

	/**
	 * If several ServerInfos share nodeID the last one wins. Building the Router binds the port
	 * here, so a port already in use surfaces as an IOException from this constructor; no thread
	 * starts yet.
	 */
	public RaftProcess(short nodeID, ClusterConfig config, DistributedRegistryClient registryClient, ServerSocket ss, boolean miribexNoDelay)
			throws IOException {
		// set port from config
		ServerInfo info = null;

		for (ServerInfo s : config.getServerInfos())
			if (s.iD == nodeID)
				info = s;
		if (info == null)
			throw new IOException("Could not find info for nodeID " + nodeID
					+ " in " + config.getServerInfos());

		this.nodeID = nodeID;
		this.port = info.port;
		this.config = config;
		this.registryClient = registryClient;

		this.members = new RaftMember[KeyValuePeer.HASH_BIN_COUNT];

		this.miribexNoDelay = miribexNoDelay;

		int peerCount = config.size();

		connections = new OpenNodeConnection[KeyValuePeer.HASH_BIN_COUNT][];
		for (int i = 0; i < KeyValuePeer.HASH_BIN_COUNT; ++i)
			connections[i] = new OpenNodeConnection[peerCount + 1];

		externalConnections = new HashMap<ClientID, ClientConnection>();

		groupIDs = config.getGroupsForNode(nodeID);

		routerRunner = new Thread(new Router(ss), "router");

		connectionFlusherRunner = new Thread(new ConnectionFlusher(),
				"connection-flusher");

		connectionCheckerRunner = new Thread(new ConnectionChecker(),
				"connection-checker");

	}

	public ClusterConfig config() {
		return config;
	}

	/**
	 * The router and flusher start before the first dial so inbound handshakes are served, members
	 * start next, and the checker starts last.
	 */
	public void start() throws IOException {

		routerRunner.start();
		connectionFlusherRunner.start();

		tryConnections();

		StringBuilder sb = new StringBuilder();
		sb.append("groupIDs for node: " + nodeID());
		for (short shard : groupIDs)
			sb.append(shard + ", ");
		Log.log(sb.toString(), Level.DEBUG);
		/* start all peers */
		for (short shard : groupIDs) {
			Log.log("starting group: " + shard, Level.DEBUG);
			RaftMember member = members[shard];
			// Groups this node belongs to but holds no member for are skipped.
			if (member == null)
				continue;
			member.peer().start();
		}

		connectionCheckerRunner.start();

	}

	/**
	 * Dialing side of the handshake: connect, wait up to ID_TIMEOUT ms for the ID request, answer
	 * with our node ID and group. The returned link is not started or registered; the caller does
	 * both.
	 */
	private OpenNodeConnection tryConnection(short groupID, ServerInfo info)
			throws IOException {
		Log.log("peer " + nodeID() + " trying connection to peer "
				+ info.iD + " in group " + groupID, Level.DEBUG);

		Socket s = new Socket(info.address, info.port);

		s.setSoTimeout(ID_TIMEOUT);

		DataInputStream in = new DataInputStream(new BufferedInputStream(
				s.getInputStream()));

		FlushingDataOutputStream out = new FlushingDataOutputStream(new BufferedOutputStream(s
				.getOutputStream()), miribexNoDelay);

		NodeProtocolDataUnit pdu = NodeProtocolDataUnit.deserialize(in,
				new byte[1024]);

		Log.log(
				"peer " + nodeID()
						+ " received first packet: id-request"
						+ pdu.isIDrequest(), Level.DEBUG);

		if (!pdu.isIDrequest())
			throw new IOException("First msg. was not an ID request.");

		s.setSoTimeout(0);

		NodeProtocolDataUnit.createIDresponse(nodeID(), groupID).serialize(out);

		Log.log("peer " + nodeID() + " sent id-response ", Level.DEBUG);

		OpenNodeConnection opc = new OpenNodeConnection(s, in, out, groupID,
				info.iD);

		Log.log("adding outgoing connection to peer " + info.iD
				+ " for group " + groupID, Level.DEBUG);

		return opc;

	}

	/**
	 * The local nodeID shadows the field; the field is this.nodeID. Groups without a member, or
	 * whose member is closed, are not dialed. Failures are logged and retried on the next checker
	 * round.
	 */
	private void tryConnections() {
		for (short groupID : config.getGroupsForNode(nodeID())) {

			short[] neighbors = config.getNodesForGroup(groupID);
			Arrays.sort(neighbors);

			for (short nodeID : neighbors) {
				if (nodeID < this.nodeID) {

					synchronized (this) {
						if (connections[groupID][nodeID] != null)
							continue;
					}

					if (members[groupID] != null) {

						System.out.println("tryConnections " + groupID + ", " + members[groupID]);

						if (!((KeyValuePeer) members[groupID].peer()).isClosed()) {

							OpenNodeConnection conn = null;
							try {
								conn = tryConnection(groupID, config
										.getServerInfo(nodeID));
								if (conn != null) {
									synchronized (this) {
										// The router may have accepted an inbound link for this
										// slot while we dialed; that one wins and ours is closed.
										if (connections[groupID][nodeID] != null) {
											conn.close();
											continue;
										}
										connections[groupID][nodeID] = conn;
									}
									Log.log(
											"Added outgoing connection to peer "
													+ nodeID + " for group "
													+ groupID, Level.DEBUG);
									conn.start();
								}
							} catch (Exception ex) {
								// report failure
								Log.log(
										"Failed to establish connection with peer "
												+ nodeID, Level.DEBUG);
							}

						}
					}

				}
			}
		}
	}

	/**
	 * Client responses go to the client's connection and are dropped without error if it is gone;
	 * a PDU for this node is handled locally; any other needs a registered peer link or an
	 * IOException is thrown.
	 */
	public void sendRequest(NodeProtocolDataUnit pdu) throws IOException {

		if (Log.isVerbose())
			Log.log("sending pdu " + pdu);
		ClientID clientID = null;
		if (pdu instanceof NodeClientResponse) {
			clientID = ((NodeClientResponse) pdu).clientID();
		} else if (pdu instanceof NodeQueryResponse) {
			clientID = ((NodeQueryResponse) pdu).clientID();
		}

		if (clientID != null) {
			ClientConnection connection;
			synchronized (this) {
				connection = externalConnections.get(clientID);
			}
			if (connection != null)
				connection.sendRequest(pdu);
			return;
		}

		if (pdu.targetID() == this.nodeID) {
			handleRequest(pdu);
			return;
		}

		NodeConnection connection;
		synchronized (this) {
			connection = this.connections[pdu.groupID()][pdu.targetID()];
		}

		if (connection == null)
			throw new IOException("no route available to peer "
					+ pdu.targetID());
		connection.sendRequest(pdu);

	}

	/**
	 * One member per group ID; a group ID outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public synchronized void addMember(RaftMember member) {
		if (members[member.groupID()] != null)
			throw new IllegalStateException(
					"Process already contains member with groupID "
							+ member.groupID());
		members[member.groupID()] = member;
	}

	public synchronized void removeMember(short groupID) {
		if (members[groupID] == null)
			throw new IllegalStateException("No member with group " + groupID);
		members[groupID] = null;
	}

	/**
	 * Only PDUs whose toPeer() is true reach the member; others pass validation and are ignored.
	 */
	public void handleRequest(NodeProtocolDataUnit pdu) throws IOException {

		if (Log.isVerbose())
			Log.log("RaftProcess handling request " + pdu);

		ensureValidIncomingPDU(pdu);

		RaftMember member = members[pdu.groupID()];

		if (member == null)
			throw new IllegalStateException("No peer on node " + nodeID
					+ " with addressed group-ID " + pdu.groupID());

		if (pdu.toPeer())
			member.peer().processIncomingPDU(pdu);

	}

	public synchronized void ensureValidIncomingPDU(NodeProtocolDataUnit pdu) {
		if (!isValidGroupID(pdu.groupID()) || members[pdu.groupID()] == null)
			throw new IllegalStateException("Invalid pdu " + pdu + ": group ID "
					+ pdu.groupID() + " not contained in " + members);
	}

	/**
	 * Both arrays have length HASH_BIN_COUNT, so the two upper-bound checks agree.
	 */
	private boolean isValidGroupID(short groupID) {
		return groupID >= 0 && groupID < members.length
				&& groupID < connections.length;
	}

	/**
	 * Returns the latest write time across all peers, or 0 when there are none.
	 */
	public long lastWriteTime() {
		long ms = 0;
		for (RaftMember member : members) {
			KeyValuePeer peer;
			synchronized (this) {
				if (member == null)
					continue;
				peer = (KeyValuePeer) member.peer();
				if (peer == null)
					continue;
			}
			ms = Math.max(peer.lastWriteTime(), ms);
		}
		return ms;
	}

	/**
	 * The range stops at config.size(), although rows have one more slot: with 3 servers, ID 3
	 * returns false even when linked.
	 */
	public boolean containsNode(short targetNodeID) {
		if (targetNodeID < 0 || targetNodeID >= config.size())
			return false;

		synchronized (this) {
			for (OpenNodeConnection[] conns : this.connections) {
				OpenNodeConnection connection = conns[targetNodeID];
				if (connection != null)
					return true;
			}
			return false;
		}

	}

	public synchronized short[] groupIDs() {
		return this.groupIDs;
	}

	/**
	 * Sets isFinished first so the loops stop, then closes the server socket to unblock accept.
	 * Clients are copied to an array because each close removes entries from the map being walked.
	 */
	public synchronized void close() throws IOException {
		this.isFinished = true;

		try {
			ssocket.close();
		} catch (IOException e) {
			Log.log(Utils.toString(e), Level.DEBUG);
		}

		for (OpenNodeConnection[] nodes : connections) {
			for (OpenNodeConnection node : nodes) {
				if (node != null)
					node.close();
			}
		}

		for (ClientConnection nconn : this.externalConnections.values()
				.toArray(new ClientConnection[0])) {

			if (nconn != null && !nconn.closed())
				nconn.close();
		}

	}

	public synchronized ClusterConfig getConfig() {
		return config;
	}

	public synchronized void setConfig(ClusterConfig newConfig) {
		this.config = newConfig;
	}

	public short nodeID() {
		return this.nodeID;
	}

	public ServerSocket ssocket() {
		return this.ssocket;
	}

	/**
	 * Asks each open peer to shut down and drops all clients; the process itself exits later, once
	 * checkClosed sees every member ready.
	 */
	public void shutdown() {
		for (RaftMember member : members) {
			if (member == null)
				continue;
			KeyValuePeer peer = (KeyValuePeer) member.peer();
			if (peer == null || peer.isClosed())
				continue;
			try {
				peer.submitShutdown();
			} catch (IOException e) {
				Log.log(Utils.toString(e), Level.DEBUG);
				continue;
			}
		}

		for (ClientConnection nconn : this.externalConnections.values()
				.toArray(new ClientConnection[0])) {
			if (nconn != null)
				nconn.close();
		}
	}

	public static RecordedThrowable getLastPeerThrowable() {
		return RaftProcess.lastPeerThrowable;
	}

}
