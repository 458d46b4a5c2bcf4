package com.miribex;

import com.miribex.client.CachedTabletKeyValueStore;
import com.miribex.client.CompositeHashBinKeyValueStore;
import com.miribex.client.CompositeKeyValueStore;
import com.miribex.client.DistributedRegistryClient;
import com.miribex.client.DistributedTabletStore;
import com.miribex.client.KeyCache;
import com.miribex.client.KeyValueTabletCache;
import com.miribex.client.NetworkKeyValueLog;
import com.miribex.client.RealTimeKeyValueStore;
import com.miribex.client.StoreConfig;
import com.miribex.client.TabletDataStore;
import com.miribex.client.TabletKeyValueStoreAdapter;
import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyValueStore;
import com.miribex.store.raft.ClusterConfig;
import com.miribex.store.raft.DistributedClient;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 Default connection factory for Miribex clients.
*/
public class MiribexConnectionFactory
{
	/**
	 The default replication count for {@link DataStore}s.
	 */
	public static final int DEFAULT_STORE_REPLICAS_COUNT = 1;

	/**
	 The default replication count for {@link KeyValueStore}s.
	 */
	public static final int DEFAULT_KEY_VALUE_REPLICATION_COUNT = 1;

	/**
	 The default connect timeout - how long to wait for Store nodes to respond.
	 */
	public static final int DEFAULT_CONSTRUCTION_TIMEOUT = 30000;

	/**
	 The name of the directory in which the default client cache directory
	 is stored.
	 */
	public static final String CLIENT_CACHE_DIR_NAME = "MiribexCache";

	private static File defaultCache;

	/**
	 * Runs once at class load. The cache directory sits under the working directory of the JVM.
	 * mkdirs reports failure by its return value rather than an exception, so defaultCache may
	 * name a directory that does not exist, which createKeyValueStore treats the same as no cache.
	 */
	static
	{
		defaultCache = null;
		try
		{
			defaultCache = new File(new File(System.getProperty("user.dir")), CLIENT_CACHE_DIR_NAME);
			defaultCache.mkdirs();
		}
		catch (Exception e)
		{
			// An exception here, such as one from a missing user.dir property, leaves no default
			// cache directory.
			defaultCache = null;
		}
	}

	/**
	 Set a cache directory that should be used by default by the creation methods.
	 @param defaultCache The default cache directory for Miribex clients.
	 */
	public static void setDefaultClientCacheDir(File defaultCache)
	{
		// Passing null makes the overloads without a localDir argument create stores with no cache
		// files.
		MiribexConnectionFactory.defaultCache = defaultCache;
	}

	/**
	 Get the default cache directory - used when connection methods do not
	 specify one explicitly.
	 @return The default Miribex directory for a client to use.
	 */
	public static File getDefaultClientCacheDir()
	{
		return defaultCache;
	}

	/**
	 Create a new {@link DataStore}. This will distribute the storage
	 of data between multiple nodes in a Miribex cluster.
	 @param address The addresses of initial Miribex servers/nodes in the cluster.
	 @param uri The URI of the new store. If null a new URI will be constructed
	 from the name of the distributed tablet store.
	 @param replicationCount The number of replicas of data to store.
	 @param maxDataSize The maximum size for a single piece of data.
	 @param readOnly Whether to make this store read/write (<code>false</code>) or
	 read only.
	 @return The new {@link DataStore} instance.
	 @throws IOException On any error
	 */
	public static DataStore createDataStore(
		InetSocketAddress[] address,
		DataStoreURI uri,
		int replicationCount,
		int maxDataSize,
		boolean readOnly
	)
	throws IOException
	{
		return createDataStore(address,uri,replicationCount,maxDataSize,readOnly,DEFAULT_CONSTRUCTION_TIMEOUT);
	}

	/**
	 Create a new {@link DataStore}. This will distribute the storage
	 of data between multiple nodes in a Miribex cluster.
	 @param address The addresses of initial Miribex servers/nodes in the cluster.
	 @param uri The URI of the new store. If null a new URI will be constructed
	 from the name of the distributed tablet store.
	 @param replicationCount The number of replicas of data to store.
	 @param maxDataSize The maximum size for a single piece of data.
	 @param readOnly Whether to make this store read/write (<code>false</code>) or
	 read only.
	 @param connectTimeout Timeout for connecting to nodes in milliseconds.
	 @return The new {@link DataStore} instance.
	 @throws IOException On any error
	 */
	public static DataStore createDataStore(
		InetSocketAddress[] address,
		DataStoreURI uri,
		int replicationCount,
		int maxDataSize,
		boolean readOnly,
		long connectTimeout
	)
	throws IOException
	{
		// ok marks success: on any failure the tablet store is closed below, on success it belongs
		// to the returned store. If the constructor itself throws, tabletStore is still null and
		// the error from close is absorbed by the empty catch, so the original exception
		// propagates.
		boolean ok = false;
		DistributedTabletStore tabletStore = null;
		try
		{
			tabletStore = new DistributedTabletStore(address,replicationCount);
			tabletStore.waitForNodes(replicationCount,connectTimeout);
			if (uri == null)
			{
				// A store URI can only be derived after connecting, since it comes from the tablet
				// store's name.
				uri = new DataStoreURI(tabletStore.getName());
			}
			DataStore store = new TabletDataStore(tabletStore,uri,replicationCount,maxDataSize,readOnly);
			ok = true;
			return store;
		}
		finally
		{
			if (! ok)
			{
				try
				{
					tabletStore.close();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 Create a new read/write {@link KeyValueStore}. This will distribute the storage
	 of key-values between multiple nodes in a Miribex cluster. The store will have
	 a replica count of 1 and use the default client cache directory.
	 @param address The addresses of initial Miribex servers/nodes in the cluster.
	 @return The new {@link KeyValueStore} instance.
	 @throws IOException On any error
	 */
	public static KeyValueStore createKeyValueStore(
		InetSocketAddress[] address
	)
	throws IOException
	{

		return createKeyValueStore(address,getDefaultClientCacheDir(),DEFAULT_KEY_VALUE_REPLICATION_COUNT);
	}

	/**
	 Create a new read/write {@link KeyValueStore}. This will distribute the storage
	 of key-values between multiple nodes in a Miribex cluster, using the default
	 client cache directory.
	 @param address The addresses of initial Miribex servers/nodes in the cluster.
	 @param replicationCount The number of replicas of data to store.
	 @return The new {@link KeyValueStore} instance.
	 @throws IOException On any error
	 */
	public static KeyValueStore createKeyValueStore(
		InetSocketAddress[] address,
		int replicationCount
	)
	throws IOException
	{
		return createKeyValueStore(address,getDefaultClientCacheDir(),replicationCount);
	}

	/**
	 Create a new read/write {@link KeyValueStore}. This will distribute the storage
	 of key-values between multiple nodes in a Miribex cluster. The store will have
	 a replica count of 1.
	 @param address The addresses of initial Miribex servers/nodes in the cluster.
	 @param localDir A local directory to use for caching. If null or not existing,
	 no cache files will be used.
	 @return The new {@link KeyValueStore} instance.
	 @throws IOException On any error
	 */
	public static KeyValueStore createKeyValueStore(
		InetSocketAddress[] address,
		File localDir
	)
	throws IOException
	{
		return createKeyValueStore(address,localDir,DEFAULT_KEY_VALUE_REPLICATION_COUNT);
	}

	/**
	 Create a new read/write {@link KeyValueStore}. This will distribute the storage
	 of key-values between multiple nodes in a Miribex cluster.
	 @param address The addresses of initial Miribex servers/nodes in the cluster.
	 @param localDir A local directory to use for caching. If null or not existing,
	 no cache files will be used.
	 @param replicationCount The number of replicas of data to store.
	 @return The new {@link KeyValueStore} instance.
	 @throws IOException On any error
	 */
	public static KeyValueStore createKeyValueStore(
		InetSocketAddress[] address,
		File localDir,
		int replicationCount
	)
	throws IOException
	{
		return createKeyValueStore(address,localDir,replicationCount,DEFAULT_CONSTRUCTION_TIMEOUT);
	}

	/**
	 Create a new read/write {@link KeyValueStore}. This will distribute the storage
	 of key-values between multiple nodes in a Miribex cluster.
	 @param address The addresses of initial Miribex servers/nodes in the cluster.
	 @param localDir A local directory to use for caching. If null or not existing,
	 no cache files will be used.
	 @param replicationCount The number of replicas of data to store.
	 @param connectTimeout Timeout for connecting to nodes in milliseconds.
	 @return The new {@link KeyValueStore} instance.
	 @throws IOException On any error
	 */
	public static KeyValueStore createKeyValueStore(
		InetSocketAddress[] address,
		File localDir,
		int replicationCount,
		int connectTimeout
	)
	throws IOException
	{
		boolean ok = false;
		KeyValueStore store = null;
		DistributedTabletStore tabletStore = null;
		try
		{
			tabletStore = new DistributedTabletStore(address,replicationCount);
			tabletStore.waitForNodes(replicationCount,connectTimeout);
			DistributedRegistryClient registryClient = new DistributedRegistryClient(address);
			StoreConfig config = registryClient.getConfigFromRegistry();

			// The network log must use the same number of hash bins as the realtime client.
			NetworkKeyValueLog log = NetworkKeyValueLog.open(registryClient);
			// Exactly 16 bins are accepted; kvStores below gets one entry per bin, indexed 0 to
			// 15.
			int hashBins = log.getHashBinCount();
			if (hashBins != 16)
			{
				throw new IOException("Network log hash bins does not match the realtime client hashbins");
			}
			// 10L * 1024 * 1024 = 10,485,760.
			KeyValueTabletCache kvCache = new KeyValueTabletCache(tabletStore,10L * 1024 * 1024);
			KeyCache keyCache;
			// Cache files are used only for an existing directory. Their names come from the
			// tablet store name with the .xkc and .xkle extensions, so several stores can share
			// one cache directory.
			if (localDir != null && localDir.exists())
			{
				File keysInTabletsFile = new File(localDir,tabletStore.getName()+".xkc");
				keyCache = new KeyCache(tabletStore,replicationCount, keysInTabletsFile);
				File keyValueListFile = new File(localDir,tabletStore.getName()+".xkle");
				kvCache.setKeysInTabletsCacheFile(keyValueListFile);
			}
			else
			{
				keyCache = new KeyCache(tabletStore,replicationCount);
			}

			ClusterConfig clusterConfig = registryClient.getClusterConfigFromRegistry();
			DistributedClient distributedClient = null;
			// The realtime layer is added only when the registry reports a cluster group larger
			// than one; otherwise distributedClient stays null and each bin is served by its
			// cached tablet store alone.
			if (clusterConfig != null && clusterConfig.groupSize() > 1)
			{
				distributedClient = new DistributedClient(address);
			}
			KeyValueStore[] kvStores = new KeyValueStore[hashBins];
			// i is a short, matching the bin parameter of the per-bin store constructors.
			for (short i = 0; i < kvStores.length; i++)
			{
				CachedTabletKeyValueStore historicStore = new CachedTabletKeyValueStore(config.getCreationTime(),i,replicationCount,log,tabletStore,keyCache,kvCache);
				kvStores[i] = historicStore;

				if (distributedClient != null)
				{
					RealTimeKeyValueStore realTimeStore = new RealTimeKeyValueStore(config.getCreationTime(),distributedClient,i,keyCache);
					// The composite replaces the plain historic entry, pairing the historic store
					// with the realtime one for the same bin.
					kvStores[i] = new CompositeHashBinKeyValueStore(historicStore,realTimeStore);
				}
			}

			store = new TabletKeyValueStoreAdapter(
				new CompositeKeyValueStore(kvStores),
				tabletStore,distributedClient,log);
			ok = true;
			return store;
		}
		finally
		{
			if (! ok)
			{
				try
				{
					store.close();
				}
				catch (Exception e) {}
				try
				{
					// On failure the tablet store is closed so it does not outlive the failed
					// call; errors from close are dropped so the original exception reaches the
					// caller.
					tabletStore.close();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 Get the name of a key value store created using this connection factory.
	 @param store The key value store.
	 @return The name of the store or null if this was not a Miribex key/value store
	 made through this factory.
	 @see #getKeyValueStoreCreationTime(KeyValueStore)
	 @see #getKeyValueStoreUID(KeyValueStore)
	 */
	public static String getKeyValueStoreName(KeyValueStore store)
	{
		try
		{
			// Any store not built by this factory fails the cast, and a null store fails the call;
			// both end in the null return.
			TabletKeyValueStoreAdapter kvStore = (TabletKeyValueStoreAdapter)store;
			return kvStore.getTabletStore().getName();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 Get the UID of a key value store. This can be used alongside 
	 {@link #getKeyValueStoreCreationTime(KeyValueStore)} as a uniqueness
	 test of the store.
	 @param store The key value store.
	 @return The unique ID of the store or -1 if no UID can be obtained.
	 */
	public static long getKeyValueStoreUID(KeyValueStore store)
	{
		try
		{
			// -1 is the result for a store not made by this factory or a null store.
			TabletKeyValueStoreAdapter kvStore = (TabletKeyValueStoreAdapter)store;
			return kvStore.getTabletStore().getStoreUID();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 Get the creation time of a key value store. This can be used alongside 
	 {@link #getKeyValueStoreUID(KeyValueStore)} as a uniqueness
	 test of the store.
	 @param store The key value store.
	 @return The creation time of the store or -1 if no time can be obtained.
	 @see com.miribex.util.ReferenceTools#minuteDate(long)
	 @see com.miribex.util.ReferenceTools#nanoDate(long)
	 @see com.miribex.util.ReferenceTools#toNanos(long)
	 */
	public static long getKeyValueStoreCreationTime(KeyValueStore store)
	{
		try
		{
			TabletKeyValueStoreAdapter kvStore = (TabletKeyValueStoreAdapter)store;
			return kvStore.getTabletStore().getCreationTime();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

}
