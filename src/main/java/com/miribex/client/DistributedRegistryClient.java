package com.miribex.client;

import com.miribex.server.DistributedRegistry;
import com.miribex.server.FileTabletStore;
import com.miribex.store.raft.ClusterConfig;
import com.miribex.store.raft.RaftProcessManager;
import com.miribex.store.raft.State;
import com.miribex.util.ConfigHandler;
import com.miribex.util.ResourceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class to handle communications with Miribex Registry processes.
 */
public class DistributedRegistryClient
{
   private RegistryHandler[] handlers;
   private InetSocketAddress[] addresses;
   private KeyValueLog kvLog;
   /**
    * Volatile so that a close() on one thread is seen by requests running on others.
    */
   private volatile boolean closed;
   /**
    * registryUID and registryCreated hold the registry generation fixed by the first reply. A
    * registryCreated of 0 means not yet fixed.
    */
   private long registryUID;
   private long registryCreated;

   /**
    * Creates a new DistributedRegistryClient object.
    */
   public DistributedRegistryClient(InetSocketAddress[] addresses)
      throws IOException
   {
      this.addresses = addresses;
      closed = false;
      registryUID = 0;
      registryCreated = 0;
      handlers = new RegistryHandler[addresses.length];

      for (int i=0; i < handlers.length; i++)
      {
         handlers[i] = new RegistryHandler(addresses[i]);
      }

      // The constructor contacts every registry, so it throws when none can be reached.
      kvLog = initialiseKeyValueLog();
   }

   /**
    * Initialise a local mirror of the data stored in the distributed registry
    * service(s).
    * 
    * @return KeyValueLog to hold mirror copy of the remote registry data, the existing mirror
    * with the entries it lacked once there is one.
    */
   private KeyValueLog initialiseKeyValueLog()
      throws IOException
   {
      KeyValueLogEntry[] latestEntries;
      // Keyed by entry, so equal entries from several registries collapse into one key, and the
      // set records which handlers reported it. A TreeMap without a comparator requires the
      // entries to be mutually Comparable.
      TreeMap latest = new TreeMap();
      Set qset;
      Exception lastException = null;
      int count = 0;
      KeyValueLog ret = (kvLog == null) ? new KeyValueLog(16) : kvLog;

      for (int i=0; i < handlers.length; i++)
      {
         try
         {
            latestEntries = handlers[i].retrieveLatestEntries(-1);
            count++;
            for (int j=0; j < latestEntries.length; j++)
            {
               qset = (Set) latest.get(latestEntries[j]);
               if (qset == null)
               {
                  qset = new HashSet();
                  latest.put(latestEntries[j], qset);
               }
               qset.add(handlers[i]);
            }
         } catch (Exception e)
         {
            lastException = e;
         }
      }

      // Only total failure is fatal; one reachable registry is enough to build the client.
      if (count == 0)
      {
         throw new IOException("Failed to download any KeyValue log data", lastException);
      }

      KeyValueLogEntry[] newEntries = new KeyValueLogEntry[latest.size()];
      latest.keySet().toArray(newEntries);

      // The map sorts the latest first and the log takes each bin's entries oldest first. An
      // entry counts once two registries hold it, as addNewLogEntry requires, or the only one
      // reached does.
      for (int i = newEntries.length - 1; i >= 0; i--)
      {
         if (((Set) latest.get(newEntries[i])).size() >= Math.min(2, count))
         {
            ret.addNewLogEntry(newEntries[i]);
         }
      }

      return(ret);
   }

   /**
    * Return the array of registry addresses used by this client.
    * 
    * @return InetSocketAddress array object.
    */
   public InetSocketAddress[] getAddresses()
   {
      // This is the same array passed to the constructor. The handlers were built from it then, so
      // changing its elements later does not redirect them.
      return(addresses);
   }

   /**
    * Closes down the distributed registry client.
    */
   public void close()
   {
      // Only getNewCounterAllocation checks this flag. Every request opens and closes its own
      // socket, so there is no connection to release.
      closed = true;
   }

   /**
    * Class to handle connections to an individual registry service. This class
    * should normally only be used through the reliability handling of the
    * parent class.
    */
   class RegistryHandler
   {
      final int   regPort;
      final InetAddress regAddr;
      /**
       * -1 until the first configuration is parsed.
       */
      long             lastConfigDownloadTime;
      /**
       * Returned when the registry reports no new configuration.
       */
      StoreConfig   latestConfig;

      /**
       * Constructor to create a new RegistryHandler object.
       */
      RegistryHandler(InetSocketAddress address)
      {
         regAddr = address.getAddress();
         regPort = address.getPort();
         lastConfigDownloadTime = -1;
         latestConfig = null;
      }

      /**
       * The first reply seen by any handler fixes the registry UID and creation time for the whole
       * client. A later reply from a different generation fails every request. A registryCreated
       * of 0 means nothing is fixed yet. Locking the outer instance keeps concurrent handlers from
       * fixing different identities.
       */
      private void checkRegistryInstance(DataInputStream input)
         throws IOException
      {
         long tmpUID = input.readLong();
         long tmpCreated = input.readLong();

         synchronized (DistributedRegistryClient.this)
         {
            if (DistributedRegistryClient.this.registryCreated == 0)
            {
               DistributedRegistryClient.this.registryCreated = tmpCreated;
               DistributedRegistryClient.this.registryUID = tmpUID;
            } else
            {

               if ((tmpUID != DistributedRegistryClient.this.registryUID) || (DistributedRegistryClient.this.registryCreated != tmpCreated))
               {
                  throw new IOException("Registry instance changed - system restart required");
               }
            }
         }
      }

      KeyValueLogEntry[] retrieveLatestEntries(long length)
         throws IOException
      {
         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataOutputStream output = new DataOutputStream(s.getOutputStream());

            // Every request starts with the same two longs and an int request code. Replies echo
            // the two longs, which are checked before any payload is read.
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);
            output.writeInt(NetworkKeyValueLog.REQUEST_LOG_ENTRIES);

            output.writeLong(length);
            output.flush();
  
            DataInputStream input = new DataInputStream(s.getInputStream());
            long magic = input.readLong();
            long version = input.readLong();

            if ((magic != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC) || (version != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION))
            {
               throw new IOException("Remote service for Network Key Value Log is incompatible with the client protocol");
            }

            checkRegistryInstance(input);

            long latestPointer = input.readLong();

            ArrayList entries = new ArrayList();
            int count;

            // Entries arrive in batches, each prefixed by its count. A count of zero or less ends
            // the list.
            while ((count = input.readInt()) > 0)
            {
               for (int i=0 ;i < count; i++)
               {
                  entries.add(KeyValueLogEntry.readFrom(input));
               }
            }

            KeyValueLogEntry[] ret = new KeyValueLogEntry[entries.size()];
            entries.toArray(ret);

            return(ret);
         } 

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      int addNewLogEntry(long length, KeyValueLogEntry entry)
         throws IOException
      {
         if (entry == null)
         {
            throw new NullPointerException("null entry");
         }

         // The request below carries the fixed registry identity. When nothing has been fixed yet,
         // a retrieval is done first just to learn it, and its entries are discarded.
         if (DistributedRegistryClient.this.registryCreated == 0)
         {
            retrieveLatestEntries(length);
         }

         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataOutputStream output = new DataOutputStream(s.getOutputStream());

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);
            output.writeInt(NetworkKeyValueLog.APPEND_LOG_ENTRY);

            // Identifies the registry generation this entry was written against. The remote side
            // can compare it with its own.
            output.writeLong(DistributedRegistryClient.this.registryUID);
            output.writeLong(DistributedRegistryClient.this.registryCreated);

            entry.writeTo(output);

            output.flush();
  
            DataInputStream input = new DataInputStream(s.getInputStream());
            long magic = input.readLong();
            long version = input.readLong();

            if ((magic != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC) || (version != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION))
            {
               throw new IOException("Remote service for Network Key Value Log is incompatible with the client protocol");
            }

            checkRegistryInstance(input);

            return(input.readInt());
         } 

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      /**
       * Connects to a Miribex Distributed Registry and requests the basic
       * registry parameters that uniquely identifies the current generation
       * of the registry.
       *
       * @return long[] holding the parameters in the order sent by the
       * registry, starting with the registry UID.
       */
      long[] getBasicParams()
         throws IOException
      {
         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataOutputStream output = new DataOutputStream(s.getOutputStream());

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(NetworkKeyValueLog.REQUEST_PARAMS);
            output.flush();
  
            DataInputStream input = new DataInputStream(s.getInputStream());

            long magic = input.readLong();
            long version = input.readLong();

            if ((magic != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC) || (version != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION))
            {
               throw new IOException("Remote service for Network Key Value Log is incompatible with the client protocol");
            }

            long uid = input.readLong();
            // The counter arrives as an int and is widened into the returned long array, in the
            // order UID, counter, time.
            int counter = input.readInt();
            long time = input.readLong();

            return(new long[]{uid, counter, time});
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      /**
       * Sends a request to the registry for a new counter allocation.
       */
      long getNewCounterAllocation()
         throws IOException
      {
         if (closed)
         {
            throw new IOException("Registry handler closed");
         }

         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataOutputStream output = new DataOutputStream(s.getOutputStream());

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(DistributedTabletStore.ALLOCATE_COUNTER);
            output.flush();
  
            DataInputStream input = new DataInputStream(s.getInputStream());

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Registry Protocol Error");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Registry Protocol Error");
            }

            // Unlike the log requests, these replies echo the request code after the header, and
            // it must match too.
            if (input.readInt() != DistributedTabletStore.ALLOCATE_COUNTER)
            {
               throw new IOException("Registry Protocol Error");
            }

            return(input.readLong());
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      /**
       * Send a new combined keyValue store configuration to the registry.
       * 
       * @param config StoreConfig object containing the combined configuration.
       */
      synchronized void sendCombinedConfigToRegistry(StoreConfig config)
         throws IOException
      {
         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(DistributedTabletStore.SUBMIT_CONFIG);
            byte[] data = config.writeToArray();
            output.writeInt(data.length);
            output.write(data);
            output.flush();
  
            DataInputStream input = new DataInputStream(new BufferedInputStream(s.getInputStream()));

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Registry Protocol Error");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Registry Protocol Error");
            }

            if (input.readInt() != DistributedTabletStore.SUBMIT_CONFIG)
            {
               throw new IOException("Registry Protocol Error");
            }
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      /**
       * Connect to a registry service and download the latest KeyValueStore
       * configuration object from it. If the registry sends no new data, the
       * previously downloaded configuration is returned.
       *
       * @return A new local copy of the StoreConfig data.
       */ 
      synchronized StoreConfig getConfigFromRegistry()
         throws IOException
      {
         // Synchronized on the handler so that lastConfigDownloadTime and latestConfig change
         // together and config exchanges with one registry do not interleave.
         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(DistributedTabletStore.REQUEST_CONFIG);
            // This is -1 until the first successful parse, then the local time of that parse.
            output.writeLong(lastConfigDownloadTime);
            output.flush();
  
            DataInputStream input = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Registry Protocol Error");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Registry Protocol Error");
            }

            if (input.readInt() != DistributedTabletStore.REQUEST_CONFIG)
            {
               throw new IOException("Registry Protocol Error");
            }

            long uid = input.readLong();
            long cTime = input.readLong();
            int nameLen = input.readInt();
            // Length fields from the registry are bounded before allocation: names to 1024 bytes
            // and data to 10 MiB (10485760 bytes).
            if (nameLen > 1024)
            {
               throw new IOException("Config Name too large");
            }

            byte[] nameBuf = new byte[nameLen];
            input.readFully(nameBuf);
            String name = ResourceUtils.createString(nameBuf);

            // With no new data the cached configuration is returned. It is null before the first
            // successful download.
            if (!input.readBoolean())
            {
               return(latestConfig);
            }

            int dataLen = input.readInt();

            if (dataLen > (10*1024*1024))
            {
               throw new IOException("Config too large");
            }
          
            byte[] dataBuf = new byte[dataLen];
            input.readFully(dataBuf);

            StoreConfig config = new StoreConfig(name,  cTime, uid);

            try
            {
               config.parseEntryData(dataBuf);

               // The cache and timestamp change only after the data parses, so a bad payload
               // leaves the previous state untouched.
               lastConfigDownloadTime = System.currentTimeMillis();
               latestConfig = config;

               return(latestConfig);
            } catch (Exception e)
            {
               throw new IOException("Invalid Store Config data", e);
            }
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      /**
       * Registers a new store with the registry. If a store of that ID already exists in the
       * miribex system with different parameters ( such
       * as having a different maximum entry size or Hash Bin count), then
       * an IOException is thrown. Registration problems are also indicated by IOExceptions.
       *
       * @param store An open FileTabletStore instance that will be registered
       * with the system.
       *
       * @return true if the registration was successfully completed.
       */
      boolean registerStore(InetSocketAddress storeAddress, FileTabletStore store)
         throws IOException
      {
         Socket s = null;
         boolean stage2Complete = false;
         try
         {
            s = new Socket(regAddr, regPort);
            DataOutputStream output = new DataOutputStream(s.getOutputStream());

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(DistributedTabletStore.REGISTER);

            output.writeInt(store.getStoreID());

  
            byte[] data = ResourceUtils.getBytes(store.getName());
  
            output.writeInt(data.length);
            output.write(data);

            // The flag tells the registry whether 4 (IPv4) or 16 (IPv6) address bytes follow.
            byte[] adr = storeAddress.getAddress().getAddress();
            output.writeBoolean(adr.length == 4);
            output.write(adr);
            output.writeInt(storeAddress.getPort());

            output.writeLong(store.getMiribexID());
            output.writeLong(store.getStoreUID());
            output.writeLong(store.getCreationTime());
            output.writeInt(store.getMaxEntrySize());
            output.writeInt(store.getHashBinCount());

            output.flush();

            DataInputStream input = new DataInputStream(s.getInputStream());

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Protocol Error");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Protocol Error");
            }

            if (input.readInt() != DistributedTabletStore.REGISTER)
            {
               throw new IOException("Protocol Error");
            }

            int remoteStoreID = input.readInt();
            checkStoreID(remoteStoreID);

            // -1 passes checkStoreID and is handled here as an occupied slot.
            if (remoteStoreID == -1)
            {
               throw new IOException("Failed to register as store ID " + store.getStoreID() + ". Registry slot already occupied");
            }

            if (remoteStoreID != store.getStoreID())
            {
               throw new IOException("Registration error - registry reports different store ID");
            }

            stage2Complete = true;
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }

         // Reached only when the registry confirmed the same ID. Every failure throws, so the
         // value returned is always true.
         return(stage2Complete);
      }

      /**
       * Reads exactly len bytes in chunks of at most 64 KiB, so a large length claimed by the peer
       * allocates memory only as data actually arrives. For len 150000 the reads are 65536, 65536
       * and 18928 bytes. A len of 0 gives an empty array, and a stream ending early throws
       * EOFException.
       */
      private byte[] readBytes(DataInputStream input, int len)
         throws IOException
      {
         if (len < 0)
         {
            throw new IOException("Invalid data length " + len);
         }

         int chunkSize = Math.min(len, 64 * 1024);
         ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
         byte[] chunk = new byte[chunkSize];
         int remaining = len;

         while (remaining > 0)
         {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            buf.write(chunk, 0, n);
            remaining -= n;
         }

         return(buf.toByteArray());
      }

      /**
       * Maps the registry's error codes -2 to -6 to specific exceptions. Any other value,
       * including -1, is returned unchanged for the caller to interpret.
       */
      private int checkStoreID(int storeID)
         throws IOException
      {
         if (storeID == -5)
         {
            throw new IOException("Registration error - invalid store ID submitted to registry");
         }

         if (storeID == -2)
         {
            throw new IOException("Registration error - registry reports incompatible maxDataEntry size");
         }

         if (storeID == -3)
         {
            throw new IOException("Registration error - registry reports incompatible hash bin count");
         }

         if (storeID == -4)
         {
            throw new IOException("Registration error - registry reports incompatible store name");
         }

         if (storeID == -6)
         {
            throw new IOException("Registration error - registry reports file store incompatible with this store instance");
         }

         return(storeID);
      }

      /**
       * Registers a new store with the registry service. A new UID and creation
       * time will be generated for this store, and the local store is formatted
       * with the parameters returned by the registry.
       *
       * @param name the name of the store (or null to use the name already contained
       * on the remote registry).
       *
       * @return the new storeID.
       */
      int createNewStore(String name, File fileSystem)
         throws IOException
      {
         // -1 is never used as a store UID; draws are repeated until another value comes up.
         SecureRandom secRandom = new SecureRandom();
         long uid = secRandom.nextLong();

         while (uid == -1L)
         {
            uid = secRandom.nextLong();
         }

         long creationTime = System.currentTimeMillis();
         int storeID = -1;

         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataOutputStream output = new DataOutputStream(s.getOutputStream());

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(DistributedTabletStore.CREATE_NODE);

            // A null name goes out as a zero-length name, and the name the registry returns is
            // then adopted.
            byte[] data = new byte[0];
            if (name != null)
            {
               data = ResourceUtils.getBytes(name);
            }
  
            output.writeInt(data.length);
            output.write(data);
            output.writeLong(uid);
            output.writeLong(creationTime);
            output.writeInt(64 * 1024 * 1024);
            output.writeInt(16 * 1024 * 1024);

            output.flush();

            DataInputStream input = new DataInputStream(s.getInputStream());

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Protocol Error");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Protocol Error");
            }

            if (input.readInt() != DistributedTabletStore.CREATE_NODE)
            {
               throw new IOException("Protocol Error");
            }


            storeID = input.readInt();
            checkStoreID(storeID);

            // Refuses to touch an existing local store with the allocated ID. This check runs
            // before the rest of the reply is read.
            if (FileTabletStore.storeExists(fileSystem, storeID))
            {
               throw new IOException("Store " + storeID + " exists");
            }

            long miribexID = input.readLong();
            long registryCreationTime = input.readLong();
            int nameLength = input.readInt();
            byte[] nameBuf = readBytes(input, nameLength);

            String testName = ResourceUtils.createString(nameBuf);

            if (name == null)
            {
               name = testName;
            }

            // A supplied name must match the registry's copy exactly.
            if (!name.equals(testName))
            {
               throw new IOException("Incompatible store name for registry (local " + name + " remote " + testName + ")");
            }

            // Formatting uses the registry's creation time, not the local one sent above. It is
            // retried every 2 seconds for as long as it returns false, and exceptions from it
            // propagate.
            while (!FileTabletStore.formatTabletStore(fileSystem, name, miribexID, storeID , uid, registryCreationTime))
            {
               /* retry until the store has been formatted */
               
               try {Thread.sleep(2000);} catch (Exception e) {}
            }

            // Opening and closing the new store checks that the formatted files can be read back
            // before the ID is returned.
            File indexFile = FileTabletStore.findIndexFile(fileSystem, storeID);
            FileTabletStore.openTabletStore(indexFile, FileTabletStore.findStorageFile(indexFile)).close();

            return(storeID);
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      /**
       * Fetches a cluster config snapshot from a registry.
       *
       * @return the latest cluster config snapshot, or null if the registry
       * reports that it holds none.
       */
      ClusterConfig getClusterConfigFromRegistry()
         throws IOException
      {
         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataInputStream input = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(RaftProcessManager.REQUEST_RAFT_CONFIG);
            // Both streams are buffered, so this flush is what actually sends the request before
            // the reply is awaited.
            output.flush();
  
            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Protocol magic mismatch.");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Protocol version mismatch");
            }

            int len = input.readInt();
     
            // A zero length means the registry holds no cluster config. A negative one is rejected
            // by readBytes.
            if (len == 0)
            {
                return(null);
            }
   
            byte[] data = readBytes(input, len);

            ClusterConfig metaData = ClusterConfig.fromByteArray(data);

            return(metaData);
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      /**
       * Contacts a registry instance to check whether the specified address is
       * registered appropriately for this registry.
       */
      boolean isAddressVerifiedByRegistry(InetAddress clientAddress)
         throws IOException
      {
         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataInputStream input = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(RaftProcessManager.VERIFY_ADDRESS);

            byte[] adr = clientAddress.getAddress();
  
            // Length-prefixed so that either 4-byte or 16-byte addresses can be sent.
            output.writeInt(adr.length);
            output.write(adr);
            output.flush();
  
            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Protocol magic mismatch.");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Protocol version mismatch");
            }

            return(input.readBoolean());
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }

      /**
       * Contacts a registry instance in an attempt to download a serialized
       * RaftState object stored for this instance of a dataRouter. If no
       * state is stored, null is returned.
       *
       * @param selfInfo A ServerInfo object that describes the dataRouter. The
       * registry service may need this to find the correct stored state for
       * this dataRouter.
       *
       * @return A RaftState object, or null if no stored object exists for the
       * current server.
       */
      State getRaftStateFromRegistry(ClusterConfig.ServerInfo selfInfo)
         throws IOException
      {
         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataInputStream input = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(RaftProcessManager.REQUEST_RAFT_STATE);
            output.flush();
  
            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Protocol magic mismatch.");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Protocol version mismatch");
            }

            // selfInfo is sent only after the reply header has been read, so the registry answers
            // the header before it reads the server description.
            selfInfo.serialize(output);
            output.flush();

            int len = input.readInt();
  
            // A negative length is an error code from the registry, and zero means no stored
            // state.
            if (len < 0)
            {
               throw new IOException("REQUEST_RAFT_STATE from registry returned " + len);
            } else if (len == 0)
            {
               return(null);
            }

            byte[] pseudoFile = readBytes(input, len);

            return(State.fromByteArray(pseudoFile));
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }
   

      /**
       * Sends a serialized RaftState object to the registry service, together
       * with the term and index it belongs to.
       *
       * @param selfInfo A ServerInfo object that identifies the dataRouter instance
       * using this registry for storage.
       *
       * @param obj The RaftState object to used as the latest dataRouter state.
       */
      void submitStateToRegistry(long iTerm, long iIndex, ClusterConfig.ServerInfo selfInfo, State obj)
         throws IOException
      {
         Socket s = null;
         try
         {
            s = new Socket(regAddr, regPort);
            DataInputStream input = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC);
            output.writeLong(DistributedTabletStore.REGISTRY_PROTOCOL_VERSION);

            output.writeInt(RaftProcessManager.SUBMIT_RAFT_STATE);
            output.writeLong(iTerm);
            output.writeLong(iIndex);
            selfInfo.serialize(output);
            byte[] pseudoFile = obj.toByteArray();

            output.writeInt(pseudoFile.length);
            output.write(pseudoFile);
            output.flush();

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_MAGIC)
            {
               throw new IOException("Protocol magic mismatch.");
            }

            if (input.readLong() != DistributedTabletStore.REGISTRY_PROTOCOL_VERSION)
            {
               throw new IOException("Protocol version mismatch");
            }

            // A negative status is an error code.
            int result = input.readInt();

            if (result < 0)
            {
               throw new IOException("SUBMIT_RAFT_STATE from registry returned " + result);
            }
         }

         finally
         {
            try
            {
               s.close();
            } catch (Exception e) {}
         }
      }


      public String toString()
      {
         return("Registry Handler " + regAddr + ":" + regPort);
      }
   }

   /**
    * Connects to a Miribex Distributed Registry and requests the basic
    * registry parameters that uniquely identifies the current generation
    * of the registry. Registries are tried in turn, starting from a
    * time-dependent index.
    *
    * @return long[] holding the parameters in the order sent by the
    * registry, starting with the registry UID.
    */
   public long[] getBasicParams()
      throws IOException
   {
      IOException lastException = null;
      // Starting at a time-dependent index spreads requests across registries, and each is tried
      // once. With 5 registries and a time ending in 7, the order is 2, 3, 4, 0, 1.
      int startIndex = (int) (System.currentTimeMillis() % handlers.length);

      for (int i=0 ; i < handlers.length; i++)
      {
         try
         {
            return(handlers[((i+startIndex) % handlers.length)].getBasicParams());
         } catch (IOException e)
         {
            lastException = e;
         }
      }

      throw lastException;
   }

   /**
    * Returns key-value log entries from the local copy of the registry log.
    *
    * @return all entries if length is negative, otherwise the entries
    * selected by the given length.
    */
   public KeyValueLogEntry[] retrieveLatestEntries(long length)
      throws IOException
   {
      // Entries that others appended since are brought into the mirror first. A negative length
      // returns the whole local log; otherwise length is narrowed to int.
      initialiseKeyValueLog();

      if (length < 0)
      {
         return(kvLog.getAllEntries());
      }

      return(kvLog.getLogEntries((int) length));
   }

   /**
    * Appends an entry to every registry; the entry is added to the local log
    * once at least two registries have accepted it.
    */
   public int addNewLogEntry(long length, KeyValueLogEntry kvEntry)
      throws IOException
   {
      IOException lastException = null;
      int count = 0;
      int effectiveValue;
      int[] statuses = new int[handlers.length];

      for (int i=0; i < handlers.length; i++)
      {
         try
         {
            statuses[i] = handlers[i].addNewLogEntry(length, kvEntry);
            // Only the status 20000 counts as acceptance. Other status values are neither counted
            // nor reported.
            if (statuses[i] == NetworkKeyValueLog.APPEND_ENTRY_OK)
            {
               count++;
            }
         } catch (IOException e)
         {
            lastException = e;
         }
      }

      // Acceptance needs two registries returning 20000, whatever the number configured, so with a
      // single registry this can never succeed. Registries that did accept keep the entry even
      // when the call then throws.
      if (count >= 2)
      {
         effectiveValue = NetworkKeyValueLog.APPEND_ENTRY_OK;
     
         /* lodge with local version */

         kvLog.addNewLogEntry(kvEntry);
      } else
      {
         if (lastException != null)
         {
            throw lastException;
         } else
         {
            throw new IOException("Failed to append KV log entries to sufficient redundant registries");
         }
      }

      // Always 20000 when returning, because every other outcome throws.
      return(effectiveValue);
   }

   /**
    * Sends a request to a registry service for the next free counter allocation.
    *
    * @return the counter allocation returned by the registry.
    */
   public synchronized long getNewCounterAllocation()
      throws IOException
   {
      IOException lastException = null;
      // Same rotation as getBasicParams. Synchronized so that allocation requests from this client
      // go out one at a time.
      int startIndex = (int) (System.currentTimeMillis() % handlers.length);

      for (int i=0 ; i < handlers.length; i++)
      {
         try
         {
            return(handlers[((i+startIndex) % handlers.length)].getNewCounterAllocation());
         } catch (IOException e)
         {
            lastException = e;
         }
      }

      throw lastException;
   }

   /**
    * Registers a new store with the registry. If a store of that ID already exists in the
    * miribex system with different parameters ( such
    * as having a different maximum entry size or Hash Bin count), then
    * an IOException is thrown. Registration problems are also indicated by IOExceptions.
    *
    * @param storeAddress The address that accessed store instance can be contacted
    * through.
    *
    * @param store An open FileTabletStore instance that will be registered
    * with the system.
    */
   public synchronized boolean registerStore(InetSocketAddress storeAddress, FileTabletStore store)
      throws IOException
   {
      IOException lastException = null;
      int successCount = 0;

      for (int i=0; i < handlers.length; i++)
      {
         try
         {
            if (handlers[i].registerStore(storeAddress, store))
            {
               successCount++;
            }
         } catch (IOException e)
         {
            lastException = e;
         }
      }

      // Throws only when no registry accepted the store. Partial registration counts as success,
      // and with no registries configured the result is still true.
      if ((successCount == 0) && (lastException != null))
      {
         throw lastException;
      }

      return(true);
   }

   /**
    * Contacts a set of registry servers in an attempt to download a serialized
    * RaftState object stored for this instance of a dataRouter. A value is
    * returned once a quorum of the reachable registries report the same
    * state; otherwise the registries are polled again after a short delay.
    *
    * @param selfInfo A ServerInfo object that describes the dataRouter. The
    * registry service may need this to find the correct stored state for
    * this dataRouter.
    *
    * @return A RaftState object, or null if no stored object exists for the
    * current server.
    */
   public synchronized State getRaftStateFromRegistry(ClusterConfig.ServerInfo selfInfo)
      throws IOException
   {
      // Quorum is a strict majority of all configured registries, not of those reachable. 3
      // registries need 2, 4 need 3, and 5 need 3.
      int quorum = (handlers.length / 2) + 1;

      State[] values = new State[handlers.length];
      boolean[] available = new boolean[values.length];

      for(;;)
      {
         int availCount = 0;
         // Reset each round so that a value left in values[] from an earlier round is ignored when
         // that registry is unreachable now.
         Arrays.fill(available, false);

         for (int i=0; i < handlers.length; i++)
         {
            try
            {
               values[i] = handlers[i].getRaftStateFromRegistry(selfInfo);
               available[i] = true;
               availCount++;
            } catch (Exception e) {}
         }
     
         // This fails at once only when too few registries answer. If enough answer but disagree,
         // the loop keeps polling every second with no upper bound.
         if (availCount < quorum)
         {
            /* insufficient available registry servers for quorum to be reached */

            throw new IOException("Too few registries available for consensus - can only contact " + availCount);
         }

         // count, for each available registry, how many available registries
         // report the same value.

         int[] matches = new int[handlers.length];

         // matches[i] counts registry i itself plus every other reachable registry whose state
         // serializes to the same bytes. Two null states count as agreeing, so a quorum of
         // registries holding no state yields null.
         for (int i=0; i < handlers.length; i++)
         {
            if (available[i])
            {
               byte[] mainValue = null;

               if (values[i] != null)
               {
                  mainValue = values[i].toByteArray();
               }

               matches[i]++;
   
               for (int j=0; j < handlers.length; j++)
               {
                  if (available[j] && (i != j))
                  {
                     if ((mainValue == null) && (values[j] == null))
                     {
                        matches[i]++;
                     } else if ((mainValue != null) && (values[j] != null) && Arrays.equals(mainValue, values[j].toByteArray()))
                     {
                        matches[i]++;
                     }
                  }
               }
            }
         }

         // The first registry reaching quorum supplies the returned object. With a strict
         // majority, at most one distinct value can reach it.
         for (int i=0; i < matches.length; i++)
         {
            if (matches[i] >= quorum)
            {
               return(values[i]);
            }
         }

         /* no quorum available at this moment in time to settle on a value -
          * retry after short delay.
          */

         try
         {
            Thread.sleep(1000);
         } catch (Exception e) {}
      }
   }
  

   /**
    * Connect to registry services and download the latest KeyValueStore
    * configuration objects from them, combining them into a single
    * configuration. If any registry is missing parts of the combined
    * configuration, the combined configuration is sent to all registries.
    *
    * @return A new local copy of the StoreConfig data.
    */
   public StoreConfig getConfigFromRegistry()
      throws IOException
   {
      StoreConfig config = null;
      StoreConfig[] latestConfigs = new StoreConfig[handlers.length];

      // Polls every registry until at least one supplies a configuration, sleeping 200 ms between
      // rounds. There is no upper bound on the wait, and per-registry errors are dropped.
      for(;;)
      {
         for (int i=0; i < handlers.length; i++)
         {
            try
            {
               latestConfigs[i] = handlers[i].getConfigFromRegistry();

               if (config == null)
               {
                  config = latestConfigs[i];
               } else
               {
                  // Merges each later registry's configuration into the first one obtained.
                  config.updateWith(latestConfigs[i]);
               }
            } catch (Exception e) {}
         }

         if (config != null)
         {
            break;
         }

         try { Thread.sleep(200); } catch (Exception e) {}
      }

      /* now test whether parts of stores are missing - if so, supply
       * them from combined config to registry services
       */

      boolean missingDetected = false;

      for (int i=0; i < handlers.length; i++)
      {
         // A true result from updateWith is taken to mean that this registry lacked part of the
         // combined configuration.
         if ((latestConfigs[i] != null) && latestConfigs[i].updateWith(config))
         {
            missingDetected = true;
         }
      }

      if (missingDetected && (config != null))
      {
         /* send the combined config to each registry in turn */

         for (int i=0; i < handlers.length; i++)
         {
            // Delivery is best effort. A registry that fails here keeps its older configuration
            // until a later call.
            try
            {
               handlers[i].sendCombinedConfigToRegistry(config);
            } catch (Exception e) {}
         }
      }

      return(config);
   }

   /**
    * Sends a serialized RaftState object to all available registry services. 
    * An exception is only thrown if too few registries accepted the state.
    *
    * @param selfInfo A ServerInfo object that identifies the dataRouter instance
    * using this registry for storage.
    *
    * @param obj The RaftState object to used as the latest dataRouter state.
    */
   public void submitStateToRegistry(long iTerm, long iIndex, ClusterConfig.ServerInfo selfInfo, State obj)
      throws IOException
   {
      IOException lastException = null;
      int successCount = 0;

      for (int i=0; i < handlers.length; i++)
      {
         try
         {
            handlers[i].submitStateToRegistry(iTerm, iIndex, selfInfo, obj);
            successCount++;
         } catch (IOException e)
         {
            e.printStackTrace();

            lastException = e;
         }
      }

      // A strict majority must accept, the quorum getRaftStateFromRegistry reads from: 2 of 3
      // registries, 3 of 5, and both of 2.
      if (successCount < (handlers.length / 2) + 1)
      {
         if (lastException != null)
         {
            throw lastException;
         }
      }
   }


   /**
    * Registers a new store with the registry service. A new UID and creation
    * time will be generated for this store. Registries are tried in turn
    * until one succeeds.
    *
    * @param name the name of the store (or null to use the name already contained
    * on the remote registry).
    *
    * @return the new storeID.
    */
   public int createNewStore(String name, File fileSystem)
      throws IOException
   {
      int resultID = -1;
      IOException lastException = null;

      // Registries are tried in order. The first to return a non-negative ID ends the loop, and
      // registries after it are not contacted.
      for (int i=0; i < handlers.length; i++)
      {
         try
         {
            resultID = handlers[i].createNewStore(name, fileSystem);
            
            if (resultID >= 0)
            {
               break;
            }
         } catch (IOException e)
         {
            lastException = e;
         }
      }

      if (resultID < 0)
      {
         if (lastException != null)
         {
            throw lastException;
         } else
         {
            throw new IOException("Failed to register new store ID");
         }
      }

      return(resultID);
   }

   public ClusterConfig getClusterConfigFromRegistry()
      throws IOException
   {
      IOException lastException = null;

      // The first registry that answers wins, even when it reports no cluster config (null). The
      // order always starts at index 0.
      for (int i=0; i < handlers.length; i++)
      {
         try
         {
            return(handlers[i].getClusterConfigFromRegistry());
         } catch (IOException e)
         {
            lastException = e;
         }
      }

      if (lastException != null)
      {
         throw lastException;
      }

      throw new IOException("Failed to connect to any registry");
   }

   /**
    * Test whether a specified address
    * is correctly registered with the registry service (or services).
    * No reachable registry may reject the address, and at least
    * one must accept it, in order for this method to return true.
    */
   public boolean isAddressVerifiedByRegistry(InetAddress clientAddress)
      throws IOException
   {
      int count = 0;
      IOException lastException = null;

      for (int i=0; i < handlers.length; i++)
      {
         try
         {
            // A single rejection returns false at once without asking the remaining registries.
            // Unreachable ones are skipped.
            if (handlers[i].isAddressVerifiedByRegistry(clientAddress))
            {
               count++;
            } else
            {
               /* a registry rejected the address - therefore address is not valid. */

               return(false);
            }

         } catch (IOException e)
         {
            lastException = e;
         }
      }

      if (count > 0)
      {
         return(true);
      } else
      {
         if (lastException != null)
         {
            throw lastException;
         } else
         {
            throw new IOException("Failed to connect to any registry");
         }
      }
   }


   /** 
    * Connects to the registry addresses given by the configuration arguments,
    * and calls a few remote procedures for testing purposes.
    */
   public static void main(String[] args)
      throws Exception
   {
      ConfigHandler config = ConfigHandler.buildConfigFromArgs("Registry", args);
   
      InetSocketAddress[] adrs = config.getIPAddresses("distributedRegistryAddresses", DistributedRegistry.DEFAULT_PORT);

      DistributedRegistryClient registry = new DistributedRegistryClient(adrs);

      // Exercises counter allocation and config download 100 times, about 1.1 s apart.
      for (int i=0; i < 100; i++)
      {
         long val = registry.getNewCounterAllocation();

         System.out.println("Got allocation " + i + "   " + val);

         registry.getConfigFromRegistry();
         try { Thread.sleep(1100); } catch (Exception e) {}
      }
   }
}
