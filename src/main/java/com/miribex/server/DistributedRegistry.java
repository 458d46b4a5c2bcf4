package com.miribex.server;

import com.miribex.client.AbstractKeyValueStore;
import com.miribex.client.DistributedTabletStore;
import com.miribex.client.KeyValueLog;
import com.miribex.client.KeyValueLogEntry;
import com.miribex.client.NetworkKeyValueLog;
import com.miribex.client.StoreConfig;
import com.miribex.http.Server;
import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.KeyValue;
import com.miribex.store.raft.ClusterConfig;
import com.miribex.store.raft.RaftProcessManager;
import com.miribex.store.raft.State;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.util.Attributes;
import com.miribex.util.ConfigHandler;
import com.miribex.util.ConsolePrinter;
import com.miribex.util.ReferenceTools;
import com.miribex.util.ResourceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

/**
 * <p>Miribex distributed registry.
 * </p>
 * <p>The DistributedRegistry is used to implement registration and tracking of
 * Miribex registered storage spaces.  It allocates store node IDs, issues client
 * reference counters and keeps the realtime (Raft) state and key value log for
 * the storage set.
 * </p>
 * <p>Configuration parameters:
 * </p>
 * <p><b>Created:</b> The creation date of this storage system.
 * </p>
 * <p><b>MiribexID:</b> The required Miribex ID for this storage system, as a
 * hexadecimal number.
 * </p>
 * <p><b>RealtimeConfig:</b> The optional path to the Realtime (Raft protocol) configuration
 * (default 'MiribexRealtime.cfg').  If the file cannot be read a warning is printed and the
 * Registry continues without real time support.
 * </p>
 * <p><b>RegistryDir:</b> The local path for the main Registry directory (default 'MiribexRegistry').
 * </p> 
 * <p><b>RegistryNodeNumber:</b> The registry node number (0, 1 or 2) for this Registry.
 * The default (if not specified) is to try (0, 1, 2) and take the first ID whose store
 * file is missing or can be locked.
 * </p>
 * <p><b>DistributedRegistryAddresses:</b> The list of node addresses used for the
 * distributed registration.  This registry listens on the entry at its node number.
 * </p>
 */

public class DistributedRegistry  extends Server {
	
	// =======================================================
	// Static stuff
	// =======================================================
	
	public static final int DEFAULT_PORT = 2022;         // Default distributed registration port (for main stores)
	public static final int DEFAULT_NODE_COUNT = 3;  
	
	public static final long COUNTER_ISSUE_DELAY  = 500;  // Stop issuing reference counters for half a second after each counter return
	
	public static final String STORE_CONFIG_NAME   = "_StoreConfig";
	public static final String KEY_VALUE_LOG_NAME  = "_KeyValueLog";
	public static final String RAFT_STATE_NAME     = "_RaftState";
	
	public static final String RAFT_CONFIG_NAME = "MiribexRealtime.cfg";  // Default realtime config file name
	
	// =======================================================
	// Member variables
	// =======================================================
    /** Main registry directory */
	private final File regDir;
	/** Key prefix for this (Miribex Instance, Node Number) - i.e. <UID>_<NodeNumber> e.g. C000FACE_0 */
	private final String keyPrefix;
	/** The Raft configuration */
	private final ClusterConfig raftConfig;
	/** The saved Key Value Store log */
	private final KeyValueLog kvLog;
	/** The distributed registry node number */
    private final int nodeNumber;
    /** The configured distributed node count */
    private final int maxNodes;
    /** The Miribex ID we are working with */
    private final long miribexID;
    /** The Store creation time */
    private final long createdTime;
	/** The Storage set configuration */
	private StoreConfig storeConfig;
	/** The last time that a counter was issued (Nano seconds) */
	private long counterIssuedAt;
	/** The configuration change time */
	private long configChangeTime;
	/** The registry key value store */
	private FileKeyValueStore kvStore;
	/** The registry data store (actual storage for client data) */
	private SimpleDirectoryDataStore dataStore;
	
	/** The latest Raft log entries received */
	private LogEntry[] latestRaftEntries = null;
	
	
	/** Console printer */
	public static ConsolePrinter cp;
	
	// =======================================================
	// Constructors and member methods
	// =======================================================
	
	/**
	 * Create a distributed registry instance
	 * 
	 * @param regDir The directory containing this registration node
	 * @param raftConfigFile The Raft Config File
	 * @param nodeNumber The distributed registry node number
	 * @param maxNodeCount The maximum number of nodes in the distributed registry
	 * @param xuuid The Miribex UID
	 * @param created The Miribex created time
	 */
	public DistributedRegistry(File regDir, File raftConfigFile, int nodeNumber, int maxNodeCount, long xuuid,long created) throws Exception {
	    this.regDir      = regDir;
	    this.nodeNumber  = nodeNumber;
	    this.miribexID    = xuuid;
	    this.createdTime = created;
	    this.maxNodes    = maxNodeCount;
	    
	    // Initialise state
	    counterIssuedAt  = 0L;
	    
	    // Create the key prefix (Strings) for this store
	    String ustr = Long.toHexString(xuuid).toUpperCase();
	    keyPrefix = ustr + "_" + nodeNumber;
	    
	    // Open the registration protocol key value store
	    File storeDir  = new File(regDir, keyPrefix);
	    File logFile   = new File(regDir,storeDir.getName() + ".kvs");
	    dataStore      = new SimpleDirectoryDataStore(storeDir);
	    kvStore        = new FileKeyValueStore(logFile,nodeNumber,dataStore);
	    storeConfig    = null;
	    
	    // Check if we have record for the Store configuration
	    if (kvStore.getLatestValue(keyPrefix + STORE_CONFIG_NAME)==null) {
	        // Hmmm, no data stored in this registration node
	        // Create a new empty configuration and save it!
	        storeConfig = new StoreConfig(ustr,created,xuuid);
	        byte[] configData = storeConfig.writeToArray(false);
	        kvStore.setKeyValue(keyPrefix + STORE_CONFIG_NAME, configData);
	        kvStore.flush();
	    } else {
	        // Existing configuration loaded OK - read it up
	        KeyValue kv = kvStore.getLatestValue(keyPrefix + STORE_CONFIG_NAME);
	        byte[] configData = kvStore.getData(kv);
	        storeConfig = new StoreConfig(ustr,created,xuuid);
	        storeConfig.parseEntryData(configData);
	    }
	    
	    // Set store change time (start) to now
	    configChangeTime = System.currentTimeMillis();
	    
	    // Now try to read the realtime configuration if a Raft File is available
	    ClusterConfig raftConfig=null;
	    try {
	        raftConfig = ClusterConfig.fromFile(raftConfigFile);
	    } catch (Exception ex) {
	        cp.println();
	        cp.println("**********************************************************************");
	        cp.println("Warning: Failed to open/read realtime config file '" + raftConfigFile + "'");
	        cp.println("  (" + ex.getMessage() +")");
	        cp.println("Miribex storage will be enabled without realtime systems");
	        cp.println("**********************************************************************\n\n");
	        raftConfig= null;
	    }
	    this.raftConfig = raftConfig;
	    
	    // Do we have configuration data for Raft cluster nodes?
	    if (raftConfig!=null) {
	        // Load up the state of the last available Raft node server
	        latestRaftEntries = new LogEntry[16];
	        byte[] rbytes = kvStore.getLatestData(keyPrefix + RAFT_STATE_NAME);
	        if ((rbytes!=null)&&(rbytes.length>0)) {
	            State rstate = State.fromByteArray(rbytes);
	            for (short i=0;i<latestRaftEntries.length;i++) {
	                latestRaftEntries[i] = rstate.entries()[i];
	            }
	        }
	    }
	    
	    // Open the KeyValueLog storage
	    kvLog = new KeyValueLog(16);
	    
	    // Read up the history of the KeyValueLog
	    ConstantKeyValueIterator ki = kvStore.getKeyValues(keyPrefix + KEY_VALUE_LOG_NAME, true, 0L, Long.MAX_VALUE);
	    for (;;) {
            KeyValue kv = ki.next();
            if (kv==null) break;

            // Read the saved Log Entry data
            byte[] edata = kvStore.getData(kv);

            // Add the log entry to our working copy
            KeyValueLogEntry entry = KeyValueLogEntry.readFrom(new DataInputStream(new ByteArrayInputStream(edata)));
            int ret = kvLog.addNewLogEntry(entry);
            if ((ret==NetworkKeyValueLog.APPEND_ENTRY_OK)) continue;
            else throw new IOException("Failed to append log entry from saved data: " +entry);
        }
	}
	
	/**
	 * Get the Raft cluster configuration (or null if no Raft cluster running)
	 * 
	 * @return The Raft cluster config
	 */
	public ClusterConfig getRaftConfig() {
	    return raftConfig;
	}
	
	/**
	 * Get the current registry configuration
	 * 
	 * @return The registry configuration
	 */
	public StoreConfig getStoreConfig() {
        return storeConfig;
    }

    @Override
    public void close() {
        // Close the key value store
        try { kvStore.close(); } catch (Exception ex){}
        dataStore.close();
        
        // Call parent method
        super.close();
    }
	
	public void printCurrentRegistrationInfo() {
	    long now = System.currentTimeMillis();
		synchronized (this) {
			cp.println("Miribex Store Configuration");
			cp.println();
			
			for (int i=0;i<ReferenceTools.MAX_STORE_ID;i++) {
                StoreConfig.StoreInfo si = storeConfig.getInfo(i);
                if (si==null) continue;
                if (si.isAllocated()==false) continue;
				if (si.isAllocated()) {
				    cp.println("Node " + i + ": Allocated to " + si.getAddress()+":"+si.port + " UID=" + Long.toHexString(si.storeUID));
				}
				cp.println("     Store Created  " + new Date(si.storeCreated));
				cp.println("     Last Contact   " + new Date(si.lastContact) + "   (" + ((now-si.lastContact)/1000L) + " seconds ago)");
			}
		}
	}
	
    @Override
    protected void connectionError(int listenPort, InetAddress client, boolean TLS, Throwable t) {
        // Do nothing!
    }
    
    /**
     * Read a string
     * 
     * @param dis The input stream
     * @param maxLength The maximum string length
     * @return The string read
     * @throws IOException In the event of an IO error
     */
    private String readString(DataInputStream dis,int maxLength) throws IOException {
        int len = dis.readInt();
        if ((len < 0 )|| (len > maxLength)) throw new IOException("Protocol error - string too long");
        byte[] buf = new byte[len];
        dis.readFully(buf);
        return ResourceUtils.createString(buf);
    }
    
    /**
     * Read a raw address
     * 
     * @param dis The input stream
     * @param maxLength The maximum address length
     * @return The address bytes
     * @throws IOException In the event of an IO error
     */
    private byte[] readRawAddress(DataInputStream dis,int maxLength) throws IOException {
        byte[] byteBuf = null;
        if (dis.readBoolean()) {
            byteBuf = new byte[4];
            dis.readFully(byteBuf);
        } else {
            byteBuf = new byte[16];
            dis.readFully(byteBuf);
        }
        return byteBuf;
    }
    
    /**
     * Read a length-prefixed byte array
     * 
     * @param dis The input stream
     * @return The bytes read
     * @throws IOException In the event of an IO error
     */
    private byte[] readBytes(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        if (len < 0) throw new IOException("Protocol error - negative length");
        // Read as the bytes arrive, so a length larger than the data sent allocates no more than was sent
        byte[] buf = dis.readNBytes(len);
        if (buf.length != len) throw new EOFException();
        return buf;
    }
    
    // =========================================================
    // HANDLE RAFT COMMANDS
    // =========================================================

    /**
     * Handle a request for the latest saved Raft state
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleRaftStateRequest(DataInputStream dis,DataOutputStream dos) throws IOException {
        // Read the worker information
        ClusterConfig.ServerInfo workerInfo = ClusterConfig.ServerInfo.deserialize(dis);
        
        // Try to look up the worker ID using the worker info - must match exactly including the port!
        if (raftConfig.containsNode(workerInfo)==false) {
            // Hmmm, doesn't contain such a server - this is likely a protocol mismatch,
            // or I am failing to understand storage nodes address allocation correctly!
            dos.writeInt(-1);
        } else {
            // The server is one of the Raft servers here - get / return the latest state to them
            byte[] rbytes = kvStore.getLatestData(keyPrefix + RAFT_STATE_NAME);
            if ((rbytes==null)||(rbytes.length==0)) {
                // The server is not set up with state data!
                dos.writeInt(0);
                return;
            } else {
                // Return the latest Raft state saved in this node
                dos.writeInt(rbytes.length);
                dos.write(rbytes);
            }
        }
    }
    
    /**
     * Handle a new in coming raft state
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleRaftStateSubmission(DataInputStream dis,DataOutputStream dos) throws IOException {
        // Read the Miribex ID, creation time and worker information
        long xUID = dis.readLong();
        long xCreated = dis.readLong();
        ClusterConfig.ServerInfo workerInfo = ClusterConfig.ServerInfo.deserialize(dis);
        
        // Read the incoming state
        byte[] stateData = readBytes(dis);
        
        // Deserialize the incoming state
        State updatedState = null;
        try {
            // Deserialise the state data
            updatedState = State.fromByteArray(stateData);
        } catch (IOException ex) {
            ex.printStackTrace();
            updatedState = null;
        }
        
        // Check parameters etc.
        if (xUID!=miribexID) throw new IOException("Mismatch in MiribexID: expected " + miribexID +" found " + xUID);
        if (xCreated!=createdTime) throw new IOException("Mismatch in store creation time: expected " + createdTime +" found " + xCreated);
        
        // Try to look up the worker ID using the worker info - must match exactly including the port!
        if (raftConfig.containsNode(workerInfo)==false) {
            // Hmmm, doesn't contain such a server - this is likely a protocol mismatch,
            // or I am failing to understand storage nodes address allocation correctly!
            dos.writeInt(-1);
            return;
        }
        
        // Is the new state OK?
        if (updatedState==null) {
            // Error with the received state - return error
            dos.writeInt(-3);
            return;
        }
        
        // Load up the state of the last available Raft node server
        LogEntry[] rEntries = updatedState.entries();
        boolean stateChanged = false;
        
        // Update our local state if any of the incoming state is newer
        synchronized (latestRaftEntries) {
            for (int i=0;i<16;i++) {
                if (rEntries[i]==null) continue;
                if ((latestRaftEntries[i]==null)||(rEntries[i].index()>latestRaftEntries[i].index())) {
                    latestRaftEntries[i]=rEntries[i];
                    stateChanged=true;
                }
            }
            
            if (stateChanged) {
                // Save the new state
                State updatedRaftState = new State(latestRaftEntries,updatedState.config());
                byte[] bytes = updatedRaftState.toByteArray();
                kvStore.setKeyValue(keyPrefix + RAFT_STATE_NAME, bytes);
                kvStore.flush();
            }
        }
        
        // Succeed
        dos.writeInt(1);
    }
    
    /**
     * Handle a request for the current Raft configuration
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleRaftConfigRequest(DataInputStream dis,DataOutputStream dos) throws IOException {
        // Write the configuration length (0 if there is none) and data
        if (raftConfig==null) {
            // No active Raft configuration
            dos.writeInt(0);
        } else {
            // Save the Raft cluster configuration to an array and send
            byte[] configData = raftConfig.toByteArray();
            dos.writeInt(configData.length);
            dos.write(configData);
        }
    }
    
    /**
     * Handle an address verification request
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @param addr The client address
     * @param port The server listen port
     * @throws IOException In the event of an IO error
     */
    private void handleRaftVerifyAddressRequest(DataInputStream dis,DataOutputStream dos, InetAddress addr, int port) throws IOException {
        // Read the address bytes
        byte[] addrBytes = readBytes(dis);
        
        // check if the address matches the current connection
        // Try a non-resolving compare first
        boolean matches = false;
        if (Arrays.equals(addrBytes, addr.getAddress())) matches=true;
        else {
            // Try testing against any of the other IP address of this machine
            // that may not be resolved but nevertheless match
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                NetworkInterface interf = interfaces.nextElement();
                for (Enumeration<InetAddress> addresses=interf.getInetAddresses();addresses.hasMoreElements();) {
                    InetAddress a = addresses.nextElement();
                    if (a==null) continue;
                    if (a instanceof Inet4Address == false) continue;  // Only IPv4 addresses
                    if (a.equals(addr)) matches=true;
                }
            }
        }
        
        // Return result
        // Succeed / fail for matching the connection address
        dos.writeBoolean(matches);
    }
    
    // =========================================================
    // HANDLE STORE REGISTRATION
    // =========================================================
    
    /**
     * Handle a store node ID allocation request
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleNodeCreationRequest(DataInputStream dis,DataOutputStream dos) throws IOException {
        // Read required information
        String storeName  =  readString(dis,1000);
        long storeUID     =  dis.readLong();
        long storeCreated =  dis.readLong();
        int entrySize     =  dis.readInt();
        int distHashWidth =  dis.readInt();
        
        // Write the response code
        dos.writeInt(DistributedTabletStore.CREATE_NODE);
        
        // Check parameters and existing configuration
        if (entrySize < storeConfig.getMaxEntrySize()) {
            dos.writeInt(-2);  // Incompatible max file size
            return;
        } else if (distHashWidth % storeConfig.getHashBinCount() != 0) {
            dos.writeInt(-3);     // Incompatible hash width
            return;
        } else if ((storeName.length() > 0)&&(!storeConfig.getStoreName().equals(storeName))) {
            dos.writeInt(-4);  // Incompatible store name
            return;
        } else {
            // OK we need to generate a new address space for this storage set
            // - use locks to make sure that we don't generate a duplicate node number
        
            int newID = -1;
            synchronized (this) {
                newID = storeConfig.getAvailableID(nodeNumber,maxNodes);
                if (newID >= 0) {
                    // The node has been assigned a node ID, so lock the node number by creating an
                    // "allocated but not connected" entry such that incoming processes find the right ID to use
                    storeConfig.registerStoreID(miribexID, newID, new byte[4], -1, storeUID, storeCreated);

                    // Save the configuration
                    byte[] configData = storeConfig.writeToArray(false);
                    kvStore.setKeyValue(keyPrefix + STORE_CONFIG_NAME, configData);
                    kvStore.flush();

                    // Store the change time
                    configChangeTime = System.currentTimeMillis();
                }
            }
        
            if (newID < 0) {
                cp.println("Failed to find available store ID");
            } else {
                cp.println("Registered new store ID = " + newID);
            }
            
            // Write the success response
            dos.writeInt(newID);
            dos.writeLong(miribexID);
            dos.writeLong(storeCreated);
        
            // Return the store name to the client
            byte[] bytes = ResourceUtils.getBytes(storeConfig.getStoreName());
            dos.writeInt(bytes.length);
            dos.write(bytes);
        }
    }
    
    /**
     * Register a given node ID (unlike handleNodeCreationRequest which finds an
     * unused ID and allocates an open store).  Only the owner of the store ID
     * may register it.
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleNodeRegistrationRequest(DataInputStream dis,DataOutputStream dos) throws IOException {
        
        // Read the registration request
        int requestID     =  dis.readInt();
        String storeName  =  readString(dis,1000);
        byte[] rawAddr    =  readRawAddress(dis,16);
        int storeFlags    =  dis.readInt();
        long xuid         =  dis.readLong();
        long storeUID     =  dis.readLong();
        long storeCreated =  dis.readLong();
        int entrySize     =  dis.readInt();
        int distHashWidth =  dis.readInt();
        
        // Check that the MiribexID matches!!
        if (xuid != miribexID) {
            throw new IOException("XID Mismatch");
        }
        
        // OK, return the status code
        dos.writeInt(DistributedTabletStore.REGISTER);
        
        // Check parameters and existing configuration
        if (entrySize < storeConfig.getMaxEntrySize()) {
            dos.writeInt(-2);  // Incompatible max file size
            return;
        } else if (distHashWidth % storeConfig.getHashBinCount() != 0) {
            dos.writeInt(-3);     // Incompatible hash width
            return;
        } else if ((storeName.length() > 0)&&(!storeConfig.getStoreName().equals(storeName))) {
            dos.writeInt(-4);  // Incompatible store name
            return;
        }
        else if (requestID < 0) {
            // A negative node number cannot be registered
            dos.writeInt(-5);
            return;
        }
            
        // OK, now check the store node ID given 
        int newID = -1;
        long lockTime = -1;
        
        // Register address stuff with the bytes parsed
        synchronized (this) {
            // ****** Check that the given store info allows this UID to access ******
            if (storeConfig.getInfo(requestID).isOwner(storeUID, storeCreated)==false) {
                // Error - You are not allowed to access this store ID!!
                throw new IOException("Invalid attempt to access store " + requestID + " from non-owner");
            }

            // Perform the access
            newID = requestID;
            if (storeConfig.registerStoreID(xuid, requestID, rawAddr, storeFlags, storeUID, storeCreated)) {
                // Store the configuration
                byte[] configData = storeConfig.writeToArray(false);
                kvStore.setKeyValue(keyPrefix + STORE_CONFIG_NAME, configData);
                kvStore.flush();
                
                // Store the change time
                configChangeTime = System.currentTimeMillis();
            }
        }
        
        // Write the response
        dos.writeInt(newID); 
    }
    
    /**
     * Handle a client config request
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleConfigRequest(DataInputStream dis,DataOutputStream dos) throws IOException {

        // Get the last registry time known to the client
        long lastConfigKnown = dis.readLong();
        
        // Write the response code and the registry details
        dos.writeInt(DistributedTabletStore.REQUEST_CONFIG);
        dos.writeLong(miribexID);
        dos.writeLong(configChangeTime);
        byte[] bytes = ResourceUtils.getBytes(storeConfig.getStoreName());
        dos.writeInt(bytes.length);
        dos.write(bytes);
        
        // Do we need to send an updated configuration?
        boolean needUpdate;
        synchronized (this) {
            needUpdate = (configChangeTime >= lastConfigKnown);
        }
        
        // Write the update data
        dos.writeBoolean(needUpdate);
        if (needUpdate) {
            byte[] cfgData = storeConfig.writeToArray();
            dos.writeInt(cfgData.length);
            dos.write(cfgData);
        }
    }
    
    /**
     * Handle a client config submission
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleConfigSubmit(DataInputStream dis,DataOutputStream dos) throws IOException {
        // Read the size of the incoming config bytes
        byte[] configData = readBytes(dis);
        
        // Check incoming config versus our one
        synchronized (this) {
            // Load in the config data and merge it into our local StoreConfig object (which
            // throws unless it is a configuration of this same store)
            StoreConfig newConfig = new StoreConfig(storeConfig.getStoreName(),storeConfig.getCreationTime(),storeConfig.getMiribexID());
            newConfig.parseEntryData(configData);
            storeConfig.updateWith(newConfig);
            
            // Store the configuration
            byte[] wConfigData = storeConfig.writeToArray(false);
            kvStore.setKeyValue(keyPrefix + STORE_CONFIG_NAME, wConfigData);
            kvStore.flush();
            
            // Store the change time
            configChangeTime = System.currentTimeMillis();
        }
        
        // Write the success response
        dos.writeInt(DistributedTabletStore.SUBMIT_CONFIG);
    }
    
    /**
     * Handle a reference block allocation request
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleReferenceBlockAllocationRequest(DataInputStream dis,DataOutputStream dos) throws IOException {
        // Perform a thread block as we wait to allocate a new block ID
        // (Will wait up to 30 seconds for a new ID!)
        long startTime = System.nanoTime();
        long counter   = -1;
        long timeLimit = startTime + 30000000000L;
        synchronized (this) {
            for (;;) {
                // Check current time
                long currentTime = System.nanoTime();
                if (currentTime > timeLimit) break;
                
                // Have we issued a counter recently?
                if (((currentTime - counterIssuedAt)/1000000L) < COUNTER_ISSUE_DELAY) {
                    // YES - just keep waiting
                    try { wait(200); } catch (Exception ex) {}
                    continue;
                }
                
                // Time is up for the previous counter allocation
                // Get an entry
                counterIssuedAt = currentTime;
                counter = storeConfig.getNextClientReferenceCounter(nodeNumber,maxNodes);
                
                // Were we able to obtain an unused counter?
                if (counter <= 0) {
                    // No counter available - wait some more (for someone to release a counter
                    continue;
                }
                
                // Save the modified store config to the registry
                byte[] configData = storeConfig.writeToArray(false);
                kvStore.setKeyValue(keyPrefix + STORE_CONFIG_NAME, configData);
                kvStore.flush();
                
                // Store the change time
                configChangeTime = System.currentTimeMillis();
                cp.println("Issued reference counter: " + counter);
                break;
            }
        }
        
        // Write the message code to return
        dos.writeInt(DistributedTabletStore.ALLOCATE_COUNTER);
        dos.writeLong(counter);
    }
    
    /**
     * Handle a key value parameter request
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleKeyValueLogParams(DataInputStream dis,DataOutputStream dos) throws IOException {
        // Write the log file relevant parameters
        dos.writeLong(miribexID);                                     // The XID
        dos.writeInt(16);                                            // The ringbuffer size
        dos.writeLong(AbstractKeyValueStore.toNanos(createdTime));   // The origin time
    }
    
    /**
     * Handle a log request
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleLogEntryRequest(DataInputStream dis,DataOutputStream dos) throws IOException {
        // The log entry from which to start
        long index = dis.readLong();
        
        // Are we requesting the entire log?
        if (index >= 0L) {
            // NO - return the entries from the given index in blocks
        
            // Write the log request data
            KeyValueLogEntry[] entries = new KeyValueLogEntry[1024];
            dos.writeLong(miribexID);              // The XID
            dos.writeLong(createdTime);           // The creation time
            dos.writeLong(index);                 // The starting index to return
        
            int nextIndex = (int)index;           // The next starting index to return
            synchronized (kvLog) {
                for (;;) {
                    int nlogEntries = kvLog.getLogEntries(nextIndex, entries, 0, entries.length);
                    dos.writeInt(nlogEntries);   // The entry count (0 for the end block)
                    if (nlogEntries==0) break;
        
                    // Write elements to the array
                    for (int i=0;i<nlogEntries;i++) {
                        entries[i].writeTo(dos);
                    }
                    nextIndex += nlogEntries;
                }
            }
        } else {
            // YES - return the entire array
            KeyValueLogEntry[] entries = kvLog.getAllEntries();
            
            // Write the log request data
            dos.writeLong(miribexID);               // The XID
            dos.writeLong(createdTime);            // The creation time
            dos.writeLong(index);                  // The starting index to return
            dos.writeInt(entries.length);           // The size of the array
            
            // Write elements to the array
            for (int i=0;i<entries.length;i++) {
                entries[i].writeTo(dos);
            }
            dos.writeInt(0);
            
        }
        
        // Flush the data stream
        dos.flush();
    }
      
    
    /**
     * Handle a request to append an entry to the log
     * 
     * @param dis The Miribex client input stream
     * @param dos The Miribex client output stream
     * @throws IOException In the event of an IO error
     */
    private void handleAppendLogEntry(DataInputStream dis,DataOutputStream dos) throws IOException {
        // The Miribex ID and creation time given by the client
        long xuid = dis.readLong();
        long ctime = dis.readLong();
        
        // The return code
        int ret = NetworkKeyValueLog.REGISTRY_INSTANCE_INCOMPATIBLE;
        
        // Check parameters
        if ((xuid!=miribexID)||(ctime!=createdTime)) {
            // The 'ret' code is already set to validation error
        } else {
            synchronized (kvLog) {
                KeyValueLogEntry entry = KeyValueLogEntry.readFrom(dis);
                ret = kvLog.addNewLogEntry(entry);
                
                // Was the entry added OK?
                if (ret == NetworkKeyValueLog.APPEND_ENTRY_OK) {
                    // Hmmm, have to serialize to save!
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos2 = new DataOutputStream(baos);
                    entry.writeTo(dos2);
                    dos2.close();
                    byte[] entryData = baos.toByteArray();
                    
                    // Save the entry to the key value store
                    kvStore.setKeyValue(keyPrefix + KEY_VALUE_LOG_NAME, entryData);
                }
            }
        }
        
        // Write the response status code
        dos.writeLong(miribexID);
        dos.writeLong(createdTime);
        dos.writeInt(ret);
    }
    
    // =========================================================
    // HANDLE CLIENT (STORE NODE) PROTOCOL
    // =========================================================

    /**
     * Handle the client protocol
     * 
     * @param listenPort The server listen port
     * @param client The client IP address
     * @param ssl True if a secure connection has been negotiated
     * @param is Socket input stream
     * @param os Socket output stream
     * @return False once a registry or realtime request has been handled
     * @throws IOException In the event of an IO error
     */
    @Override
    protected boolean handleSocketStreams(int listenPort, InetAddress client, boolean ssl, InputStream is, OutputStream os) throws IOException {
        // Obtain data I/O streams for reading / returning data
        DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(os));
        
        // Run command processing loop (key value log requests keep the connection open)
        for (;;) {
            
            // Check magic value
            long magic = dis.readLong();
            if (magic != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC) {
                throw new IOException("Protocol magic mismatch from " + client + ":" + listenPort);
            }
            
            // Check protocol version code
            long protocol = dis.readLong();
            if (protocol != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION) {
                throw new IOException("Protocol version mismatch from " + client + ":" + listenPort);
            }
            
            // Get the store request number
            int requestCode = dis.readInt();
                    
            // Set magic number for returning
            dos.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            dos.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);
            
            // Handle command
            switch (requestCode) {
            
            // ========================
            // Distributed cluster allocation
            // ========================
            case DistributedTabletStore.REQUEST_CONFIG : {
                // Client is asking for our current configuration
                handleConfigRequest(dis,dos);
                break;
            }
            
            // ========================
            // Miribex Distributed Registration
            // ========================
            
            case DistributedTabletStore.REGISTER : {
                // Client is registering a given store address
                handleNodeRegistrationRequest(dis,dos);
                break;
            }

            // ========================
            // Miribex Distributed Registration
            // ========================
            case DistributedTabletStore.CREATE_NODE : {
                // Client is asking for the next store address
                handleNodeCreationRequest(dis,dos);
                break;
            }
            
            // ========================
            // Miribex Distributed Registration
            // ========================
            
            case DistributedTabletStore.ALLOCATE_COUNTER : {
                // Client is asking for a new counter allocation
                handleReferenceBlockAllocationRequest(dis,dos);
                break;
            }
            
            // ========================
            // Miribex Distributed Registration
            // ========================
            
            case DistributedTabletStore.SUBMIT_CONFIG : {
                // Client is asking to submit a new configuration
                handleConfigSubmit(dis,dos);
                break;
            }
            
            // ========================
            // Realtime Storage
            // ========================
            
            case RaftProcessManager.REQUEST_RAFT_CONFIG : {
                dos.flush();
                handleRaftConfigRequest(dis,dos);
                break;
            }
            
            case RaftProcessManager.VERIFY_ADDRESS: {
                dos.flush();
                handleRaftVerifyAddressRequest(dis,dos,client,listenPort);
                break;
            }
            
            case RaftProcessManager.REQUEST_RAFT_STATE: {
                dos.flush();
                handleRaftStateRequest(dis,dos);
                break;
            }
            
            case RaftProcessManager.SUBMIT_RAFT_STATE: {
                dos.flush();
                handleRaftStateSubmission(dis,dos);
                break;
            }
            
            // ========================
            // Key Value Store
            // ========================
            
            case NetworkKeyValueLog.REQUEST_PARAMS: {
                handleKeyValueLogParams(dis,dos);
                dos.flush();
                continue;
            }
            
            case NetworkKeyValueLog.REQUEST_LOG_ENTRIES: {
                handleLogEntryRequest(dis,dos);
                dos.flush();
                continue;
            }
            
            case NetworkKeyValueLog.APPEND_LOG_ENTRY: {
                handleAppendLogEntry(dis,dos);
                dos.flush();
                continue;
            }
            
            // ========================
            // Unknown command code - throw exception
            // ========================
            default : {
                throw new IOException("Invalid request code " + requestCode);
            }
            
            }
            
            // Write the response
            dos.flush();
            return false;
        }
        
    }
    
    // =========================================================
    // MAIN APPLICATION ENTRY
    // =========================================================

	/**
	 * Select an avilable node ID
     * 
     * @param regDir The registry directory
     * @param xuid The Miribex UID
     * @param nodeCount The number of registrytion nodes
     * @return The registry node ID (or -1 if none is available)
     * @throws Exception In the event of an error
     */
    private static int getAvailableRegistryNodeID(File regDir,long xuid,int nodeCount) throws Exception {
        for (int i=0;i<nodeCount;i++) {
            try {
                File dkvs = new File(regDir,Long.toHexString(xuid).toUpperCase() + "_" + i + ".kvs");
                if (!dkvs.exists()) {
                    // Node does not exist = an ID is available
                    return i;
                } else {
                    // Try to open with lock on the log (avoids race conditions:
                    // there is no notification event whatsoever to suggest that
                    // a node ID has been freed)
                    FileChannel f = FileChannel.open(dkvs.toPath(),StandardOpenOption.WRITE,StandardOpenOption.READ);
                    FileLock lock = f.tryLock();
                    if (lock==null) continue;  // continue to the next option
                    
                    // Able to run - unlock for next action
                    lock.release();
                    f.close();
                    
                    // The lock was obtained, so this ID is available
                    return i;
                }
            } catch (Exception ex) {
                // Try other allocation position
            }
        }
        
        // Hmmm, failed to allocate an ID
        return -1;
    }
    
    public static void main(String[] args) throws Exception {
        // Read the configuration
        ConfigHandler config = ConfigHandler.buildConfigFromArgs("Registry",args);
        config.getString("listenAddress", null);
        
        // Load up values (will throw exception if these are invalid)
        Date                created          = config.getDate("created",null);
        long                xuid             = config.getHexLong("miribexID", -1L);
        if (config.getString("miribexID", null)==null) {
            throw new IllegalStateException("Miribex config file missing 'miribexID' variable");
        }
        if (xuid==-1L) {
            throw new IllegalStateException("Xandau ID not a valid (hex) number '" + config.getString("miribexID", null)+"'");
        }
        String              realtimeConfigFile = config.getString("realtimeConfig", RAFT_CONFIG_NAME);
        String              registryDirName  =  config.getString("registryDir", "MiribexRegistry");
    
        File registryDir = new File(registryDirName);
        
        // Create the registry directory if required
        registryDir.mkdir();
        
        // Create file objects for the configuration
        File raftConfigFile = new File(realtimeConfigFile);
        
        // Select the registry node number
        int nodeCount = DistributedRegistry.DEFAULT_NODE_COUNT;
        int nodeNumber = config.getInt("registryNodeNumber", getAvailableRegistryNodeID(registryDir,xuid,nodeCount));
        if (nodeNumber<0) {
            throw new IllegalStateException("Failed to find available node number for distributed registry (tried 0 to " + (nodeCount-1) +")");
        }
        // Parse user supplied node address list
        InetSocketAddress[] addrs = config.getIPAddresses("distributedRegistryAddresses",DistributedRegistry.DEFAULT_PORT);
        
        // Set address and port
        InetAddress address = addrs[nodeNumber].getAddress();
        int port = addrs[nodeNumber].getPort();
        
        if (port < 0) {
            throw new IllegalStateException("Cannot open port " + port);
        }

        // Write startup information
        String intro = "";
        cp = new ConsolePrinter(10,intro, "Miribex Distributed Registry > ");
        
        // Initialize the Miribex Distributed Registry
        DistributedRegistry registry = new DistributedRegistry(registryDir,raftConfigFile,nodeNumber,DEFAULT_NODE_COUNT,xuid,created.getTime());
        
        // Start listening on the configured address and port
        registry.listenOn(port, address);
        
        // Write the help message
        String help=intro;
        help+="\n";
        help+="Miribex Distributed Registry: Version " + Attributes.getVersion()+"  Node ID " + nodeNumber + "\n";
        help+="Total registries " + nodeCount +"\n";
        help+=(registry.getRaftConfig()==null)?"*** Realtime layer not in use ***\n":("Realtime Configuration File: " + realtimeConfigFile+"\n") ;
        help+="Registry ID " + Long.toHexString(xuid).toUpperCase() +" created " + created +"\n";
        help+="\n";
        help+="Process Started: " + new Date() +"\n";
        help+="Miribex Distributed Registry listening on " + address+" port " + port +"\n";
        help+="\n";
        help+="Commands:\n";
        help+="         'status' or '?'   display the current connection status of storage nodes\n";
        help+="         'shutdown'        close the Miribex Registry cleanly and exit the JVM\n\n";
        help+="\n";
        
        cp.setHelpMessage(help);
        cp.printHelp();
        
        // Handle control loop
        for (;;) {
            try {
            String line = null;
            while ((line = cp.readInputLine()) == null) {
                cp.printHelp();
            }
    
            cp.println();
            if (line.equalsIgnoreCase("shutdown")) {
                // Close the registry and exit
                cp.println(new Date() + " Closing Miribex Distributed Registry");
                registry.close();
                cp.println(new Date() + " Miribex Distributed Registry Closed");
                System.exit(0);
            } else if ((line.equalsIgnoreCase("?"))||(line.startsWith("status"))) {
                registry.printCurrentRegistrationInfo();
            } else {
            
                cp.printHelp();
                if (line.length() > 0) {
                    cp.println("Command '" + line + "' not understood");
                } else {
                    // Output the store registration information
                    registry.printCurrentRegistrationInfo();
                }
            }
            } catch (Exception ex) {
                cp.println("ERROR: " + ex);
                ex.printStackTrace();
            }
            cp.println();
        }
    }

}
