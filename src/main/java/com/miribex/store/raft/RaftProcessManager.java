/*
 * Runs a Raft real-time node: a background thread keeps calling init until a RaftProcess is built
 * and started, while main reads console commands. init contacts the registry and checks that the
 * cluster config lists this listen address. It then waits for storage replicas, binds the first
 * free configured port and verifies the address. Finally it fetches saved raft state and adds one
 * KeyValueMember per group the process serves. The registry UID and creation time are kept in
 * static fields that submitStateToRegistry reuses. The console's help and status text comes from
 * the current process, which stays null until init succeeds.
 */
package com.miribex.store.raft;

import com.miribex.client.DistributedRegistryClient;
import com.miribex.client.DistributedTabletStore;
import com.miribex.client.NetworkKeyValueLog;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.RecordedThrowable;
import com.miribex.store.raft.util.Utils;
import com.miribex.util.Attributes;
import com.miribex.util.ConfigHandler;
import com.miribex.util.ConsolePrinter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Random;

public class RaftProcessManager implements Runnable{
	
	public static final int REQUEST_RAFT_CONFIG = 101;
	public static final int VERIFY_ADDRESS = 102;
	public static final int REQUEST_RAFT_STATE = 103;
	public static final int SUBMIT_RAFT_STATE = 104;

	public static final int MAGIC_NUMBER = 0x010101;
	
	

	private static ConsolePrinter cp;
	private static Date startDate;
	/**
	 * Set by init from the tablet store and sent with every state submission; zero until init has
	 * reached that step.
	 */
	private static long registryUID;
	private static long registryCreationTime;
	/**
	 * Milliseconds run() sleeps between passes; 5000 produces the "Retrying in 5 seconds" message.
	 */
	private static final int RETRY_TICK = 5000;

	
	private final InetAddress address;
	private final InetSocketAddress[] registryAddresses;
	private final boolean miribexNoDelay;
	
	/**
	 * Null until init builds it; run() retries while it stays null, and the console commands
	 * report "not running" in that case.
	 */
	private RaftProcess process;
	/**
	 * Bound by acquireSSocket and handed to the RaftProcess; close() only closes it directly when
	 * no process exists.
	 */
	private ServerSocket ssocket;

	private ClusterConfig config;

	
	/**
	 * ConsolePrinter that refreshes its help message from the manager before printing it.
	 */
	static class RaftConsolePrinter extends ConsolePrinter {
		
		private final RaftProcessManager manager;

		/**
		 * @param historySize
		 * @param helpMessage
		 * @param commandPrompt
		 * @param manager
		 */
		RaftConsolePrinter(int historySize, String helpMessage,	String commandPrompt, RaftProcessManager manager) {
			super(historySize, helpMessage, commandPrompt);			
			this.manager=manager;
		}


		/**
		 * Rebuilds the help text on every call so the running status and recent errors are
		 * current.
		 */
		@Override
		public void printHelp() {
			setHelpMessage(manager.helpMessage());
			super.printHelp();
		}

		
	}
	public RaftProcessManager(InetSocketAddress[] registryAddresses, InetAddress address, boolean miribexNoDelay) throws IOException {
		this.registryAddresses = registryAddresses;
		
		if (address != null)
			this.address = address;
		else
			this.address = InetAddress.getByAddress(new byte[4]);
		
		this.miribexNoDelay = miribexNoDelay;

	}

	public InetAddress address() {
		return address;
	}

	
	public RaftProcess process() {
		return process;
	}
	

	/**
	 * Sends the shutdown payload to every hash bin from 0 to HASH_BIN_COUNT-1 through one client,
	 * with request IDs counting from 1. A failure on one bin is logged and the loop moves on to
	 * the next bin, and the client is closed whatever happens.
	 */
	private void shutdown(long t) {
		// send shutdown request to all storage bins
		
		byte[] shutdownData = KeyValueLog.shutdownData();
		DistributedClient client = null; 
		try {
			client = new DistributedClient(registryAddresses);
			int requestID = 0;
			for(short m=0; m < KeyValuePeer.HASH_BIN_COUNT ; m++) {
				try {
					client.submitRequest(shutdownData, 0, shutdownData.length, m, ++requestID);
				} catch (IOException e) {
					Log.log(Utils.toString(e));
				}
			}

		} catch (IOException e1) {
			Log.log(Utils.toString(e1));
		} finally {
			if(client != null) client.close();
		}
	}

	/**
	 * Loops for the life of the thread: while no process exists it calls init and starts the
	 * result. If start throws IOException, the process is closed and dropped so the next pass
	 * rebuilds it. Any other failure from init is logged at DEBUG only. Every pass then sleeps
	 * RETRY_TICK, so a failed attempt is retried 5 seconds later.
	 */
	public void run() {
		while (true) {
			if (process==null) {
				try {
					init();
					try {
						Log.log("\nStarting real-time-layer node-ID " + process.nodeID() + "  and on port " + ssocket.getLocalPort() + " with config\n" + process.getConfig(), Log.Level.PRODUCTION);
						process.start();

					} catch (IOException e) {
						process.close();
						process = null;
					}
				} catch (Throwable e) {
					Log.log(Utils.toString(e), Log.Level.DEBUG);
				} 

			}

			try {
				if (process==null) {
					Log.log("\nRetrying in " + (RETRY_TICK / 1000) + " seconds.", Log.Level.PRODUCTION);
				}
				Thread.sleep(RETRY_TICK);
			} catch (InterruptedException e) {
			}

		}		
	}

	/**
	 * Steps run in a fixed order: registry log and config, storage nodes, port, address
	 * verification, then saved state. Each failure after the tablet store is opened closes it
	 * before rethrowing, so a later retry starts with a fresh store.
	 */
	public synchronized void init() throws Exception {		
		DistributedRegistryClient registry = new DistributedRegistryClient(registryAddresses);
		try { 
			KeyValuePeer.setRegistryAddress(NetworkKeyValueLog.open(registry));
		} catch (IOException e) {
			Log.log("Failed to contact specified registry", Log.Level.PRODUCTION);
			throw e;
		}


		//confirm that this address is registered with the registry
		ClusterConfig config;
		try {
			config = registry.getClusterConfigFromRegistry();		
		} catch (IOException e) {
			Log.log("Failed to retrieve real-time cluster configuration from Registry.", Log.Level.PRODUCTION);
			throw e;
		}


		// A null config means the registry has no real-time cluster set up; the bare IOException
		// makes run() retry later.
		if (config==null) {
			Log.log("Miribex Registry not configured to use Miribex realtime layer.", Log.Level.PRODUCTION);
			throw new IOException();
		}

		if (!config.containsNode(address.getHostAddress())) {
			Log.log("\nConfig retrieved from registry:\n" + config + "\ndoes not contain any nodes configured to listen on specified listen-address " + address, Log.Level.PRODUCTION);
			throw new IOException();
		}


		DistributedTabletStore tabletStore = null;

		//wait for storage nodes
		try {
			tabletStore = new DistributedTabletStore(registryAddresses);
			// Blocks up to 60000 ms for the configured number of storage replicas; the UID and
			// creation time read next are saved statically for submitStateToRegistry.
			tabletStore.waitForNodes(config.storageReplicas(), 60000);
			registryUID = tabletStore.getStoreUID();
			registryCreationTime = tabletStore.getCreationTime();

		} catch (Exception e) {
			Log.log("Failed to establish contact with storage nodes.", Log.Level.PRODUCTION);
			if (tabletStore != null) tabletStore.close();
			throw e;
		} 

		KeyValueMember.setTabletStore(tabletStore);

		
		//bind to the first configured port for this address that is free
		
		ClusterConfig.ServerInfo si = null;
		// Tries each config entry for this address in order; acquireSSocket returns null on a bind
		// failure, so the first free port wins and si records that entry, including its node ID.
		for (ClusterConfig.ServerInfo nextsi : config.getServerInfosForAddress(address)) {
			ssocket = acquireSSocket(nextsi.port);
			if (ssocket!=null) {
				si = nextsi;
				break;	
			}
		}
		
		if (si==null) {
			Log.log("\nFailed to bind to any local port on local address " + address + " in retrieved config \n" + config, Log.Level.PRODUCTION);
			tabletStore.close();
			throw new IOException("Could not initialise server-socket.");
		}
		
		//confirm that the address is valid
		
		boolean addressVerified = registry.isAddressVerifiedByRegistry(address);
		if (addressVerified==false) {
			Log.log("Listen address " + si + " could not be verified by Registry.", Log.Level.PRODUCTION);
			tabletStore.close();
			throw new IOException("Registry could not verify specified address " + address);
		}

		//get the node-ID for the given address from the config
		short nodeID = si.iD;

		// A negative ID in the chosen entry is rejected before any member is created.
		if (nodeID<0) {
			Log.log("Configured node " + si.iD + " is invalid.", Log.Level.PRODUCTION);
			tabletStore.close();
			throw new IOException("No node-ID for specified address " + address + " in config retrieved from Registry :\n" + config);
		}
		
		State state;
		try {
			state = registry.getRaftStateFromRegistry(si);
		} catch (IOException e) {
			Log.log("Failed to get raft-state from registry.", Log.Level.PRODUCTION);
			tabletStore.close();
			throw e;
		}
		
		// recoveredEntries is indexed by hash bin; it stays null when the registry holds no state,
		// and any single slot may be null.
		LogEntry[] recoveredEntries = null;
		if (state != null) {
			recoveredEntries = state.entries();
		}
		
		
		Log.log("Received raft-state from registry :\n" + state, Log.Level.DEBUG);
		
		
		
		//Now that we have all the information we need, create a real-time node instance
		Random r = new Random();

		
		process = new RaftProcess(nodeID, config, registry, ssocket, miribexNoDelay);

		
		//Start member processes with the old raft-state, if provided.
		//N.B. A null entry in the recoveredEntries array is ok.
		
		for (short hashBin : process.groupIDs()) {
			//get shard (hashBin)
			short[] members = config.getNodesForGroup(hashBin);
			
			//start-up delay grows with this node's position in the group's member list
			int delayTicks = RaftProcess.HEARTBEAT*2 + r.nextInt(RaftProcess.HEARTBEAT);
			
			// Adds 2*HEARTBEAT for each member listed before this node, on top of a base of
			// 2*HEARTBEAT plus a random 0..HEARTBEAT-1. With members {4,7,9} and nodeID 9 the
			// delay is 6*HEARTBEAT plus the random part. A node absent from the list gets
			// 2*HEARTBEAT for every member.
			for(short n : members) {
				
				if (nodeID==n)
					break;
				else
					delayTicks += RaftProcess.HEARTBEAT*2;
			}

			// Only the one recovered entry for this bin is passed on; es stays null when nothing
			// was saved, and the member starts without an entry.
			LogEntry[] es = null;
			if (recoveredEntries != null) {
				LogEntry e = recoveredEntries[hashBin];
				if (e!= null) {
					es = new LogEntry[1];
					es[0] = e;
					Log.log("starting hash-bin "+ hashBin+" with entry " + es[0], Log.Level.DEBUG);
				}
				
			}
			
			process.addMember(new KeyValueMember(process, nodeID, hashBin, RaftProcess.HEARTBEAT, delayTicks, members, es));		
		}
	}
	
	/**
	 * @param port
	 * @return the bound server-socket, or null if the port could not be bound
	 */
	private synchronized ServerSocket acquireSSocket(int port) throws IOException {
		// Releases whatever a previous init attempt left behind before binding again.
		close();
		ServerSocket ssocket = new ServerSocket();		
		// The 1 MiB receive buffer is set before bind, as ServerSocket requires for it to apply to
		// the TCP window of accepted connections.
		ssocket.setReceiveBufferSize(1024*1024);	
		try {
			ssocket.bind(new InetSocketAddress(address,port));
			return ssocket;		
		} catch (IOException e) {
			Log.log("Could not bind to port "+ port,Log.Level.DEBUG);
			return null;
		}
	}

	/**
	 * 
	 * @throws IOException
	 */
	private synchronized void close() throws IOException {
		// When a process exists only the process is closed; the socket is closed directly only
		// when there is no process.
		if(process != null) {
			Log.log("Closing previous process.", Log.Level.DEBUG);
			process.close();
		} else if(ssocket != null){
			Log.log("Closing previous server-socket.", Log.Level.DEBUG);
			ssocket.close();
		}
	}

	/**
	 * @param registry
	 * @param serverInfo
	 * @param state
	 * @throws IOException 
	 */
	public static void submitStateToRegistry(DistributedRegistryClient registry, ClusterConfig.ServerInfo serverInfo, State state) throws IOException {
		// Sends the UID and creation time captured in init with every submission.
		registry.submitStateToRegistry(registryUID, registryCreationTime, serverInfo, state);
	}

	public static void main(String[] args) throws Exception {
		Log.setLevel(Log.Level.PRODUCTION);

		//check command line args and config file
		ConfigHandler config = ConfigHandler.buildConfigFromArgs("RaftProcessManager", args);

		if(config.getBoolean("debug", false)) Log.setLevel(Log.Level.DEBUG);

		// Registry addresses default to port 2022 when none is given; listenAddress is optional
		// and miribexNoDelay defaults to true.
		InetSocketAddress[] registryAddresses = config.getIPAddresses("distributedRegistryAddresses", 2022);

		InetAddress listenAddress = null;
		String listenAddressStr = config.getString("listenAddress", null);
		if(listenAddressStr != null) listenAddress = InetAddress.getByName(listenAddressStr);
		boolean miribex_no_delay = config.getBoolean("miribexNoDelay", true);

				
		
		RaftProcessManager rpm = new RaftProcessManager(registryAddresses, listenAddress, miribex_no_delay);
		// The manager runs on its own thread so the console loop below stays responsive while init
		// retries.
		Thread t = new Thread(rpm);
		t.start();
		
		startDate = new Date();
		cp = new RaftConsolePrinter(10, rpm.helpMessage(), "Miribex Realtime > ", rpm);
		Log.setConsole(cp);
	
		Log.log("Initialised registry ", Log.Level.PRODUCTION);
		

		while(true) {
			try {
				String line = cp.readInputLine();
				if(line == null) cp.printHelp();

				else if(line.equalsIgnoreCase("shutdown")) {
					RaftProcess process = rpm.process();
					// With no running process there is nothing to stop, so the JVM exits at once.
					if (process==null) {
						cp.println("Shutting down.");
						System.exit(0);
					}


					// The announced time is 10 seconds ahead; shutdown then asks every hash bin to
					// stop.
					long shutdownTime = System.currentTimeMillis() + 10000;
					cp.println("Initiating shutdown at " + new Date(shutdownTime).toString());
					rpm.shutdown(shutdownTime);

				} else if(line.equalsIgnoreCase("?") || line.startsWith("status")) {					
					cp.println(rpm.statusMessage());
				} else {
					cp.printHelp();

					if(line.length() > 0) cp.println("Command '" + line + "' not understood");
				}

			} catch (Exception e) {
				// Errors from one command are printed and the loop goes on reading input.
				cp.println("ERROR: " + e);
				e.printStackTrace();
			}

			cp.println();

		}
	}

	/**
	 * Appends an error line for each of the three recorded throwables only while isCurrent()
	 * holds, so stale failures drop out of the help text.
	 */
	private String helpMessage() {
		StringBuilder sb = new StringBuilder();

		sb.append("Miribex Realtime: Version "+ Attributes.getVersion() + "\n");
		sb.append("Process started: " + startDate + "\n");

		RaftProcess process = process();
		if (process()==null) {
			sb.append("Miribex Realtime is not yet running.\n");
		} else {

			sb.append("\nMiribex Realtime is listening on address"  + process.ssocket().getInetAddress() + ":" + process.ssocket().getLocalPort() +  "\n");
			
			RecordedThrowable t = KeyValuePeer.getLastNetworkKeyValueLogThrowable();
			if ( (t!=null) && (t.isCurrent()) ) {
				sb.append("ERROR: @ " + t.date + " failed to  update registry key-value log:\n" + Utils.toString(t.throwable));	
			}

			t = KeyValuePeer.getLastDistributedTabletStoreThrowable();
			if ( (t!=null) && (t.isCurrent()) ) {
				sb.append("ERROR: @ " + t.date + " failed write to tablet-store:\n" + Utils.toString(t.throwable));	
			}

			t = RaftProcess.getLastPeerThrowable();
			if ( (t!=null) && (t.isCurrent()) ) {
				sb.append("ERROR: @ " + t.date + " failure in peer-to-peer protocol " + Utils.toString(t.throwable));	
			}

		}		
		
		sb.append("\nCommands:\n");
		sb.append("          'shutdown'   close the server cleanly and exit the JVM\n");
		sb.append("          '?'          Report current status information\n");
		sb.append("          'help'       Print this message\n");

		return sb.toString();

	}

	/**
	 * Lists every other configured node with whether the process currently contains it.
	 * lastWriteTime is shown as a date, and a value of 0 or less means no writes yet.
	 */
	private String statusMessage() {
		if (process()==null) {					
			return "Miribex Realtime is not running yet.";
		}

		StringBuilder sb = new StringBuilder(); 
		
		sb.append("Miribex Realtime is running as node " + process().nodeID() + " listening on "  + process().ssocket().getInetAddress() + ":" + process.ssocket().getLocalPort() +  "\n");
		
		ClusterConfig config = process().getConfig();
		sb.append("Realtime cluster configuration:\n\n" + config + "\n");
			
		for (ClusterConfig.ServerInfo si : config.getServerInfos()) {
			if (si.iD==process.nodeID())
				continue;
			
			sb.append("Connected to node " + si.iD + " ? " + process.containsNode(si.iD) + "\n");	
		}
		sb.append("\n");
			
		long t = process().lastWriteTime();
		if (t > 0) {
			sb.append("Last tablet-write @ "+ new Date(t) + "\n");
		} else {
			sb.append("No writes have been made to the Datastore yet.\n");
		}
		return sb.toString();
	}
}
