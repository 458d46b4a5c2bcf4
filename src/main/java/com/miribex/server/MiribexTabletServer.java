package com.miribex.server;

import com.miribex.client.AbstractDataStore;
import com.miribex.client.DataCache;
import com.miribex.client.DistributedRegistryClient;
import com.miribex.client.DistributedTabletStore;
import com.miribex.util.Attributes;
import com.miribex.util.ConfigHandler;
import com.miribex.util.ConsolePrinter;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Server process for Miribex Tablet Server nodes
 * 
 * Tablet Servers provide a durable store for data, as well as a secondary layer of data cache
 */
public class MiribexTabletServer extends TabletServer {
	public static final int DEFAULT_PORT_BASE = 5000;
	
	/**
	 * Delay in seconds before retrying a failed startup
	 */
	public final static int STARTUP_DELAY = 10;
	
	/**
	 * Default data cache size on this server
	 */
	public final static int DEFAULT_DATA_CACHE_SIZE=64*1024*1024;
	
	public static final int WRONG_MAX_DATA_SIZE=-2;
	public static final int INCOMPATIBLE_HASH_BINS=-3;

	public static final int INCOMPATIBLE_STORE_NAME=-4;

	public static final int INVALID_STORE_ID = -5;
	
	public static final int INCOMPATIBLE_STORE_VERSION = -6;
	
	private final TabletHealer healer;
	
	private final DistributedTabletStore distributedTabletStore;

	/**
	 * True if the store is confirmed as registered to the Registry cluster. 
	 */
	private volatile boolean isRegistered;
	
	
	/**
	 * Textual status indicator of the latest registration attempt.
	 */
	private volatile String registrationStatus;
	

	private static SecureRandom sr=new SecureRandom();

	public MiribexTabletServer(int storeID, long miribexID, FileTabletStore store, InetSocketAddress[] rAddrs, boolean enableHealer, long dataCacheSize) throws IOException  {
		super(storeID, miribexID, store, dataCacheSize);
		distributedTabletStore =new DistributedTabletStore(rAddrs);
		//reset 
		this.isRegistered = false;
		registrationStatus="Waiting to register...";
		// The registration thread starts before the server listens on any port. If no listening
		// address exists yet, indexing [0] throws, the exception is caught, and the attempt is
		// retried.
		new Thread(new Registrar()).start();
		
		if (enableHealer) {
			healer=new TabletHealer(store,distributedTabletStore);
			healer.startAutoHealing();
		} else {
			healer=null;
		}
	}
	
	public boolean healerRunning() {
		return healer!=null;
	}
	
	public TabletHealer.HealReport getLastRunReport() {
		// With no healer this returns an all-zero report instead of null. The status display
		// checks startTime > 0 before printing it.
		if (healer==null) return new TabletHealer.HealReport(0,0,0,0);
		return healer.getLastRunReport();
	}
	
	public TabletHealer.HealReport getCurrentRunReport() {
		// Null covers both a disabled healer and no run currently in progress.
		if (healer==null) return null;
		return healer.getCurrentRunReport();
	}
	
	/**
	 * True if the store has been seen to be registered to the Registry cluster
	 * 
	 * @return true if registered
	 */
	public boolean isRegistered() {
		return isRegistered;
	}
	
	/**
	 * Current registration status
	 */
	public String getRegistrationStatus() {
		return registrationStatus;
	}
	
	public InetSocketAddress[] getRegistryAddresses() {
		return this.distributedTabletStore.getRegistryClient().getAddresses();
	}
	
	@Override
	public void close() {
		// The healer was given the store in the constructor, so it is stopped before super.close()
		// closes the store.
		if (healer!=null) healer.stopAutoHealing();
		super.close();
	}
	
	class Registrar implements Runnable {
		public void run() {
			// Ends once the server is closed, which closes its store
			while (!getStore().isClosed()) {
				try {
					InetSocketAddress addr=getListeningAddresses()[0];
					isRegistered=distributedTabletStore.getRegistryClient().registerStore(addr, getStore());
					registrationStatus="OK";
					// Refresh local Configuration
					distributedTabletStore.getRegistryClient().getConfigFromRegistry();
				} catch (Exception e) {
					// indicate latest status
					registrationStatus="Failed to register Miribex Tablet Server: "+e;
				}
				long delay = 5000L;
				// A successful registration is refreshed every 5 s. After a failure the next
				// attempt comes after 0.5 s.
				if (!registrationStatus.equals("OK")) delay=500L; //shorter when we need to register
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Opens an available Miribex Store from the local file system.
	 * 
	 * @param storeDir directory to search for store files
	 * @return The opened store, or null if none is available.
	 */
	public static FileTabletStore openAvailableStore(File storeDir) {
		File[] indexFiles = FileTabletStore.listIndexFiles(storeDir);
		// The first index file that has a storage file, a store ID and opens without error wins.
		// Any exception moves on to the next file, and null means none qualified.
		for (int i=0; i<indexFiles.length; i++) {
			try  {
				File indexFile=indexFiles[i];
				File storageFile=FileTabletStore.findStorageFile(storeDir, indexFile);
				if (storageFile==null) continue;
				// validates that the file names carry a store ID
				FileTabletStore.extractStoreIDFromFileNames(indexFile,storageFile);
				return FileTabletStore.openTabletStore(indexFile, storageFile);
			}
			catch (Exception e) {
				// failed to open this tablet store
				continue;
			}
		}
		return null;
	}
	
	private static MiribexTabletServer startServer(String[] args) throws Exception {
		final ConfigHandler config=ConfigHandler.buildConfigFromArgs("MiribexTabletServer",args);
		// A store ID of -1 means none was configured, so any local store may be opened. A MiribexID
		// of -1 is fatal.
		int propStoreID = config.getInt("storeID",-1);
		final long miribexID = config.getHexLong("miribexID",-1);
		if (miribexID==-1) throw new IOException("Cannot find MiribexID in config file/arg list");

		// Get addresses of Distributed registry
		InetSocketAddress[] rAddrs = config.getIPAddresses("distributedRegistryAddresses",DistributedRegistry.DEFAULT_PORT);
		
		cp.println("\n");
		for (int i = 0; i<rAddrs.length; i++) {
			cp.println("Miribex Registry address "+i+": "+rAddrs[i]);
		}
		
		if (propStoreID>=0) cp.println("Miribex Store ID set from configuration as "+propStoreID);
		cp.println("");
		

		final String storeDirName=config.getString("storeDir","MiribexStore");

		final File dir = new File(storeDirName);
		// The result of mkdirs is not checked. Existence and directory type are tested again on
		// the next line.
		if (!dir.exists()) dir.mkdirs();
		if (!dir.exists() || !dir.isDirectory()) {
			throw new Exception("Cannot find data storage directory '" + dir + "'");
		}

		FileTabletStore myStore;
		int storeID;
		if (propStoreID>=0) {
			// use configured storeID
			if (!FileTabletStore.storeExists(dir, propStoreID)) throw new Exception("Cannot find storage files for store "+propStoreID+" in '"+dir+"'");
			File indexFile=FileTabletStore.findIndexFile(dir, propStoreID);
			myStore = FileTabletStore.openTabletStore(indexFile, FileTabletStore.findStorageFile(indexFile));
			storeID=propStoreID;
		} else {
			myStore = openAvailableStore(dir);
			// no stores available yet
			storeID=-1;
			if (myStore!=null) {
				storeID=myStore.getStoreID();
			}
		}
		// A local store linked to a different MiribexID is closed and dropped, so a new store is
		// requested from the Registry below.
		if (myStore!=null) { 
			if (myStore.getMiribexID()!=miribexID) {
				myStore.close();
				myStore=null;
				System.out.println("WARNING: Mismatching MiribexIDs for file store found locally - creating a new store with MiribexID "+Long.toHexString(miribexID));
			}
		}
		
		if (myStore==null) {
			// Need to request new ID
			
			String storeName=config.getString("storeName",null);
					
			// A negative ID means the Registry gave no store. On success the new store's files are
			// expected in dir under that ID.
			storeID=(new DistributedRegistryClient(rAddrs)).createNewStore(storeName,dir);
			if (storeID<0) {
				throw new Exception("Failed to receive a new store ID from Registry");
			}
			File indexFile=FileTabletStore.findIndexFile(dir, storeID);
			myStore = FileTabletStore.openTabletStore(indexFile,FileTabletStore.findStorageFile(indexFile));
		}
 
		// Check we now have a genuine store!
		if (storeID<0) {
			throw new Exception("Could not start storage node");
		}

		cp.println("Miribex Storage Server Version "+Attributes.getVersion());
		cp.println();
		cp.println("Store '"+myStore.getName()+"' with StoreID "+storeID+" in directory '" + dir+"'");
		cp.println("Store UID: '" + Long.toHexString(myStore.getStoreUID()) +" Created "+new Date(myStore.getCreationTime()));
		cp.println("Store Linked to Registry "+Long.toHexString(myStore.getMiribexID()).toUpperCase());
		
		boolean enableHealer=config.getBoolean("healer",true);
		// The default port is DEFAULT_PORT_BASE plus the store ID modulo 32768, so each store on a
		// host gets its own port below 37768. For example, store 7 gets 5007 and store 40000 gets
		// 12232.
		InetSocketAddress address=config.getIPAddresses("listenAddress",DEFAULT_PORT_BASE+(storeID%32768))[0];
		
		// Calculate data cache size
		long max=Runtime.getRuntime().maxMemory();
		
		// by default, data cache gets one third of heap size
		// less 200mb
		long cacheDefault=Math.max(0, (max-200*1024*1024)/3);
		// A negative or missing dataCacheSize falls back to a third of (max heap minus 200 MB),
		// never below zero. For example, an 800 MB heap gives 200 MB, and a heap under 200 MB
		// gives 0.
		long cacheSize = config.getLong("dataCacheSize", -1);
		if (cacheSize < 0L) {
			cacheSize=cacheDefault;
		}

		cp.println("Data Cache Size is "+String.format("%3.2f",(cacheSize/1048576.0))+" MB");
		MiribexTabletServer server=new MiribexTabletServer(storeID, miribexID, myStore, rAddrs, enableHealer, cacheSize);
		
		// try up to 16 different ports
		boolean listening=false;
		InetAddress addr = address.getAddress();
		int portbase=address.getPort();
		// Only a BindException moves on to the next port, trying 16 ports from portbase to
		// portbase+15. Any other failure leaves startServer, and main retries the whole startup.
		for (int p=portbase; p<portbase+16; p++) {
			try {
				server.listenOn(p,addr);
				listening=true;
				cp.println("Server listening on "+addr+":"+p);
				break;
			} catch (BindException e) {
				continue; // try next port number
			}
		}
		if (!listening) {
			cp.println("Server could not listen on "+addr+" : ports from " + portbase+" to "+(portbase+16)+" already in use");
			try {server.close();} catch (Exception e) {/* ignore */};
			
			throw new Exception("Server could not open any network ports");
		}
		cp.println();

		return server;
	}

	public static ConsolePrinter cp;

	/**
	 * Run a Miribex Tablet Server.
	 */
	public static void main(String args[]) throws Exception {
		final Date date = new Date();
		String helpMessage="";
		helpMessage+="Commands:\n";
		helpMessage+="          'shutdown'   close the server cleanly and exit the JVM\n";
		helpMessage+="          '?'          Report current status information\n";
		helpMessage+="          'flush'      Force a flush of data to disk\n";
		helpMessage+="          'help'       Print this message\n\n";
		cp=new ConsolePrinter(10,helpMessage,"Miribex > ");
		// A failed startup is retried every STARTUP_DELAY seconds with no limit. Only the shutdown
		// command leaves this loop, through System.exit.
		while (true) {
			MiribexTabletServer server;
			try {
				server = startServer(args); 
			} catch (Exception e) {
				e.printStackTrace();
				cp.println((new Date())+"   STARTUP ERROR: "+e.getMessage());
				cp.println("     Waiting "+STARTUP_DELAY+" seconds to retry");
				try {Thread.currentThread().sleep(STARTUP_DELAY*1000);} catch (Exception ee) {/* Ignore */};
				continue;
			}
			
			// Main console loop
			cp.printHelp(); 
			while (true) {
				try {
					String line=null;
					// A null input line reprints the help text and reads again, so line is never
					// null below.
					while (line==null) {
						line=cp.readInputLine();
						if (line==null) cp.printHelp(); 
					}
					cp.println();
					
					// shutdown and flush match case-insensitively, while help must be lowercase.
					// Unknown commands are ignored.
					if (line.equalsIgnoreCase("shutdown")) {
						cp.println((new Date())+" Closing server");
						server.close();
						cp.println((new Date())+" Storage Node closed");
						System.exit(0);
					} else if (line.equalsIgnoreCase("flush")) {
						cp.println((new Date())+" Flushing data to disk. Please wait....");
						try {
							server.getStore().flush();
							cp.println((new Date())+" Flush Complete");
						} catch (Exception e) {
							cp.println((new Date())+" Flush failed: "+e.getMessage());
						}
					} else if (line.startsWith("?")||(line.length()==0)) {
						// Report status
						FileTabletStore store=server.getStore();
						DataCache cache=server.getDataCache();
						long tsize=store.getTotalSize();
						long freeSpace = store.estimateFreeSpace();
						long indexSize = store.getIndexSize();
						cp.println("Status at "+new Date());
						cp.println("Miribex Node ID "+server.getStoreID()+" started "+date);		
						cp.println("Store '"+server.getStore().getName()+"' in directory "+server.getStore().getStoreDirectory());
						cp.println("Store UID: '" + Long.toHexString(server.getStore().getStoreUID()) +"' Created "+new Date(server.getStore().getCreationTime()));
						cp.println("Used Storage:        "+AbstractDataStore.formatDataSize(tsize) +"   Objects Stored:   "+indexSize);
						cp.println("Free space estimate: "+AbstractDataStore.formatDataSize(freeSpace));
						cp.println("Data cache status: "+String.format("%3.2f",(cache.getCurrentTotalSize()/1048576.0))+" MB of "+String.format("%3.2f",(cache.getMaxCacheSize()/1048576.0))+" MB");
						
						InetSocketAddress[] rAddrs=server.getRegistryAddresses();
						for (int i=0; i<rAddrs.length; i++) {
							cp.println("Targeting Registry "+i+"   "+rAddrs[i]);
						}
						// When registered this shows OK. Otherwise it shows the latest failure
						// text.
						cp.println("Registration status: "+(server.isRegistered()?"OK":server.getRegistrationStatus()));
						cp.println();
						
						for (InetSocketAddress addr: server.getListeningAddresses()) {
							cp.println("Listening on "+addr);
						}
						cp.println();

						if (server.healerRunning()) {
							TabletHealer.HealReport lastHR=server.getLastRunReport();
							if (lastHR.startTime>0L) {
								cp.println("Last Heal Run at "+new Date(lastHR.startTime)+" took "+(lastHR.duration()/1000)+" seconds with "+lastHR.updates+" updates");
							}
							TabletHealer.HealReport currentHR=server.getCurrentRunReport();
							if (currentHR!=null) {
								cp.println("Heal Run in progress. Started at "+new Date(currentHR.startTime)+" has taken "+(currentHR.duration()/1000)+" seconds ("+currentHR.percentComplete+" % Complete) with "+currentHR.updates+" updates");
							} else {
								cp.println("No Heal Run in progress");								
							}
						} else {
							cp.println("Auto healing disabled");
						}
					} else if (line.equals("help")) {
						cp.printHelp();
					}
				} catch (Exception e) {
					cp.println("ERROR: "+e);
					e.printStackTrace();
				}
				cp.println();
			}
		}	
	}
}
