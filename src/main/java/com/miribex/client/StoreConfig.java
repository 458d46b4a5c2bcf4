/*
 * Holds a table of 65,536 store slots, indexed by store ID, along with header fields: an ID, a
 * creation time, an entry size limit, a hash bin count and a reference counter. It moves this
 * table to and from one big-endian binary layout. writeToArray produces the layout and
 * parseEntryData reads it back when the name matches. Slots are filled by registerStoreID, by
 * parsing, or by merging in another config through updateWith, which keeps the newer entry for
 * each slot. Most accessors lock on the config, and StoreInfo entries are replaced whole rather
 * than edited, except for lastContact.
 */
package com.miribex.client;

import com.miribex.util.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

public class StoreConfig {

    /**
     * Upper bound on the length of a raw array that parseEntryData will accept.
     */
    public static final int STORE_DISK_SIZE = 3736608;
    public static final long MAGIC_NUMBER = 1121440527928712105L;
    
    /**
     * Final and set once, which is why getStoreName reads it without locking; parseEntryData
     * rejects any data that carries a different name.
     */
    private final String name;
    private long miribexID;
    private long creationTime;
    private int maxEntrySize;
    private int hashBinCount;
    /**
     * Starts at 1 and only grows, either through getNextClientReferenceCounter or when updateWith
     * adopts a higher value from another config.
     */
    private long clientReferenceCounter;
    
    /**
     * Always 0x10000 slots indexed by store ID; an unused slot holds a placeholder with
     * storeCreated 0, so its isAllocated is false. parseEntryData swaps in a whole new array
     * instead of editing this one.
     */
    private StoreInfo [] storeDetails;
    
    /**
     * Non-static, so each entry can reach its enclosing config's name through getStoreName.
     */
    public class StoreInfo {
        
        public final byte [] address;   // MUST be either 4 or 16 bytes in length
        public final int port;
        public final int storeID;
        public final long storeUID;
        
        // A positive value means the store has been allocated.
        public final long storeCreated;
        
        /**
         * The only mutable field, and it is left out of structurallyDifferent, so refreshing it
         * never counts as a structural change.
         */
        public long lastContact;    // Time of last contact; zero means never.
        
        /**
         * Delegates to the main constructor, so the clone gets its own copy of the address array
         * instead of sharing the original's.
         */
        public StoreInfo(StoreInfo original) { // Clone ctor
            this(
                original.storeID,
                original.address,
                original.port,
                original.storeUID,
                original.storeCreated);
            lastContact = original.lastContact;
        }
        
        public StoreInfo(int storeID, byte [] address, int port, long storeUID, long storeCreated) {
            
            if ((address.length != 4) && (address.length != 16)) // Must be either ipv4 or ipv6!
                throw new IllegalStateException("Raw IP address must be 4 or 16 bytes");
            
            this.storeID = storeID;
            this.address = Arrays.copyOf(address, address.length); // Safe copy
            this.port = port;
            this.storeUID = storeUID;
            this.storeCreated = storeCreated;
            lastContact = 0L;
        }
        
        public int getStoreID() { return storeID; }
        public String getStoreName() { return StoreConfig.this.getStoreName(); }

        public boolean isAllocated() {
            return (storeCreated > 0);
        }
        
        /**
         * Returns null whenever InetAddress.getByAddress throws.
         */
        public InetAddress getAddress() {
            try {
                return InetAddress.getByAddress(address);
            } catch (Exception e) { 
            }
            return null;
        }
        
        public boolean isOwner(long storeOwnerUID, long storeOwnerCreated) {
            return (storeOwnerUID == storeUID) && (storeCreated == storeOwnerCreated);
        }
        
        /**
         * Compares every field except lastContact and returns true at the first one that differs.
         */
        public boolean structurallyDifferent(StoreInfo storeInfo) {
            if (storeInfo.port != port)
                return true;
            
            if (storeInfo.storeID != storeID)
                return true;
            
            if (storeInfo.storeUID != storeUID)
                return true;
            
            if (storeInfo.storeCreated != storeCreated)
                return true;
            
            if (!Arrays.equals(storeInfo.address, address))
                return true;
            
            return false;
        }
        
        @Override public String toString() {
            
            InetAddress ia = null;
            
            try {
                ia = InetAddress.getByAddress(address);
            } catch (Exception e) { 
                // Ignored
            }
            
            // If the address conversion throws, ia prints as "null"; both times are millisecond
            // values shown as dates.
            return storeID + ": " + ia + ":" + port + " " + Long.toHexString(storeUID) + " " + new Date(storeCreated) + "  " + new Date(lastContact);
        }
    }
    
    /**
     * Each config's lock is taken only inside its getInfo, one call at a time, so two configs
     * compared against each other on two threads cannot deadlock.
     */
    public boolean structurallyDifferent(StoreConfig storeConfig) {
        
        // Compares slot by slot and stops at the first differing pair; lastContact values are
        // ignored, as in StoreInfo.structurallyDifferent.
        for (int i = 0; i < storeDetails.length; ++i)
            if (getInfo(i).structurallyDifferent(storeConfig.getInfo(i)))
                return true;

        return false;
    }

    /**
     * Names longer than 1000 characters are rejected here, while parseEntryData separately caps
     * the encoded name at 1000 bytes.
     */
    public StoreConfig(String name, long creationTime, long miribexID) {
        
        if (name.length() > 1000)
            throw new IllegalStateException("Store name too long");
        
        this.name = name;
        this.miribexID = miribexID;
        this.creationTime = creationTime;
        // 64 MiB, which is 67,108,864 bytes.
        maxEntrySize = 64 * 1024 * 1024;
        hashBinCount = 1024;
        clientReferenceCounter = 1L;
        storeDetails = new StoreInfo[0x10000];
        for (int i = 0; i < storeDetails.length; ++i) {
            // Placeholder: four zero address bytes, port -1 and storeCreated 0, so the slot is
            // unallocated and writeToArray skips it.
            storeDetails[i] = new StoreInfo(i, new byte[4], -1, 0L, 0L);
        }
    }

    public String getStoreName() { return name; }
    public synchronized long getCreationTime() { return creationTime; }    
    public synchronized long getMiribexID() { return miribexID; }
    public synchronized int getMaxEntrySize() { return maxEntrySize; }
    public synchronized int getHashBinCount() { return hashBinCount; }
    public synchronized StoreInfo getInfo(int id) { return storeDetails[id]; }
        
    public synchronized long getClientReferenceCounter() { return clientReferenceCounter; }
    
    /**
     * Moves to the next multiple of counterCount plus counterID, which is always above the current
     * value for a non-negative counterID. Example: counter 1, count 4, ID 2 gives (1/4+1)*4+2 = 6,
     * and the next call gives (6/4+1)*4+2 = 10. Callers that share a counterCount and use distinct
     * IDs in 0..counterCount-1 land in different residue classes. A counterCount of zero throws
     * ArithmeticException.
     */
    public synchronized long getNextClientReferenceCounter(int counterID, int counterCount) {
                
        // Refuses once the counter reaches 2^31, which is 2,147,483,648.
        if (clientReferenceCounter >= (1L << 31)) 
            throw new IllegalStateException("Client reference counters exhausted");

        clientReferenceCounter = ((clientReferenceCounter / counterCount) + 1) * counterCount + counterID;
        return getClientReferenceCounter();
    }
    
    /**
     * Reads a two-byte name length, the name bytes, and zero padding up to offset 1024. Then come
     * miribexID and creationTime (8 bytes each), maxEntrySize and hashBinCount (4 each) and the
     * counter (8), ending at 1056. After that come 49-byte records: ID 4, version 1, address 16,
     * port 4, storeUID 8, storeCreated 8, lastContact 8. Three records make 1056 + 3*49 = 1203
     * bytes. Data that ends mid-record makes ByteBuffer throw BufferUnderflowException.
     */
    public synchronized void parseEntryData(byte [] raw) throws IOException {
        
        if (raw.length > STORE_DISK_SIZE)
            throw new IOException("Raw data array incorrect size (" + raw.length + " > " + STORE_DISK_SIZE + ")");
        
        // ByteBuffer defaults to big-endian, the same byte order that DataOutputStream uses in
        // writeToArray.
        ByteBuffer bb = ByteBuffer.wrap(raw);
        final short len = bb.getShort();
        if ((len < 0) || (len > 1000))
            throw new IllegalStateException("Invalid store name length");
        
        final byte [] data = new byte[len];
        bb.get(data);
        String storeName = ResourceUtils.createString(data);
        
        if (!storeName.equals(name)) 
            throw new IOException("Store name mismatch"
                + " - name in data is '" + storeName + "'"
                + " but store configured for '" + name + "'");
                
        // Jumps past the name padding to the fixed header offset, whatever the name's length.
        bb.position(1024);        
        miribexID = bb.getLong();
        creationTime = bb.getLong();
        maxEntrySize = bb.getInt();
        hashBinCount = bb.getInt();
        clientReferenceCounter = bb.getLong();
        
        // Slots absent from the data stay unallocated placeholders, just as in the constructor.
        final StoreInfo [] sis = new StoreInfo[0x10000];
        
        for (int i = 0; i < 0x10000; ++i) {
            sis[i] = new StoreInfo(i, new byte[4], -1, 0L, 0L);
        }

        // Each pass consumes exactly one 49-byte record until no bytes remain.
        while (bb.remaining() > 0) {
            
            final int storeID = bb.getInt();
            
            if ((storeID < 0) || (storeID >= sis.length))
                throw new IOException("Invalid store ID " + storeID + " in store data");
            
            // Read as a signed byte: 0 means a 4-byte IPv4 address, and any other value means 16
            // bytes.
            final int version = bb.get();
            
            byte [] address = null;
            
            if (version == 0) {
                address = new byte[4]; // IPv4
                bb.get(address);
                // Skips the 12 padding bytes, so IPv4 and IPv6 records are the same length.
                bb.getInt();   // Padding up to the IPv6 address size
                bb.getLong();
            } else {
                address = new byte[16];
                bb.get(address);
            }
            
            final int port = bb.getInt();
            final long storeUID = bb.getLong();
            final long storeCreated = bb.getLong();
            final long lastContact = bb.getLong();
            // If an ID appears twice, the later record wins.
            sis[storeID] = new StoreInfo(storeID, address, port, storeUID, storeCreated);
            sis[storeID].lastContact = lastContact;
        }

        // The new table replaces the old one only after every record has been read.
        storeDetails = sis;
    }
    
    /**
     * Checks first, first+stride, first+2*stride and so on, returning the first unallocated ID or
     * -1 if there is none; e.g. first 3 and stride 4 checks 3, 7, 11 and onward. Stride must be
     * positive.
     */
    public synchronized int getAvailableID(int first, int stride) {

        int freeID = -1;
        
        for (int storeID = first; storeID < storeDetails.length; storeID += stride) {
            if (!storeDetails[storeID].isAllocated()) {
                freeID = storeID;
                break;
            }
        }
        
        return freeID;
    }

    /**
     * Returns false if the slot already holds the same structure, refreshing only its lastContact.
     * Otherwise it installs a new entry stamped with the current time and returns true. A bad
     * address length throws from the StoreInfo constructor, and an out-of-range storeID throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized boolean registerStoreID(long miribexID, int storeID, byte [] address, int port, long storeUID, long created) {
    
        if (miribexID != this.miribexID) 
            throw new IllegalStateException("XID Mismatch");
        
        StoreInfo requestInfo = new StoreInfo(storeID, address, port, storeUID, created);
        StoreInfo existingInfo = storeDetails[storeID];
        
        if (!existingInfo.structurallyDifferent(requestInfo)) {
            existingInfo.lastContact = System.currentTimeMillis();
            return false;
        }
        
        requestInfo.lastContact = System.currentTimeMillis();
        storeDetails[storeID] = requestInfo;
        return true;
    }
    
    public void print() {
        print(System.out);
    }
    
    /**
     * Lists only allocated slots, after the header fields.
     */
    public void print(PrintStream out) {
        out.println("MiribexID UID  " + Long.toHexString(miribexID).toUpperCase());
        out.println("  Max Entry Size " + maxEntrySize);
        out.println("  Hash bin count " + hashBinCount);
        out.println("  Client Ref Counter " + clientReferenceCounter);
        for (int i = 0; i < 0x10000; ++i) {
            final StoreInfo info = storeDetails[i];
            if (!info.isAllocated()) continue;
            out.print("   " + i + "  ");
            // Masking with 0xFF turns each signed byte into 0..255, so -64 prints as 192; 16-byte
            // addresses are also printed dot-separated.
            for (int a = 0; a < info.address.length; ++a)
                out.print((a > 0 ? "." : "") + (0xFF & info.address[a]));
            out.println(": " + info.port + "   [UID " + Long.toHexString(info.storeUID).toUpperCase() + "]   " + info.lastContact);
        }
    }

    public byte [] writeToArray() {
        return writeToArray(true);
    }
        
    /**
     * Writes the layout parseEntryData reads, including only allocated slots. Passing false writes
     * zero for every lastContact, so the output depends only on structural fields.
     */
    public byte [] writeToArray(boolean includeLastContactTimes) {
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        try {
            
            DataOutputStream dos = new DataOutputStream(bos);

            // Name
            final byte [] nameData = ResourceUtils.getBytes(name);
            dos.writeShort((short) nameData.length);
            dos.write(nameData);
            // Pads with zeros up to offset 1024, where the header fields begin.
            for (int i = 2 + nameData.length; i < 1024; ++i) dos.write(0);
            
            // Control Data
            dos.writeLong(miribexID);
            dos.writeLong(creationTime);
            dos.writeInt(maxEntrySize);
            dos.writeInt(hashBinCount);
            dos.writeLong(clientReferenceCounter);
            
            // Store Data
            for (int id = 0; id < 0x10000; ++id) {
                
                final StoreInfo info = storeDetails[id];
                
                if (!info.isAllocated())
                    continue;
                
                dos.writeInt(id);
                                
                // Version 0 is followed by 4 address bytes and 12 zero bytes, and version 1 by 16
                // bytes, so every record is 49 bytes.
                if (info.address.length == 4) { // Version
                    dos.write(0); // IPv4
                    dos.write(info.address); // Just the four bytes please
                    dos.writeInt(0); // Padding up to the IPv6 address size
                    dos.writeLong(0L);
                } else if (info.address.length == 16) { 
                    dos.write(1); // IPv6
                    dos.write(info.address); // Just the 16 bytes please.
                } else 
                    throw new IllegalStateException("Unknown IP address length " + info.address.length);
                
                dos.writeInt(info.port);
                dos.writeLong(info.storeUID);
                dos.writeLong(info.storeCreated);
                if (includeLastContactTimes)
                    dos.writeLong(info.lastContact);
                else 
                    dos.writeLong(0L);
            }
            
            dos.flush();
        } catch (IOException e) {
            // Ignored
        }

        // Any bytes written before an IOException are still returned.
        return bos.toByteArray();
    }
    
    /**
     * Throws if the name, creation time, ID, entry size or bin count differ. It then adopts the
     * higher counter and merges slots, returning true if anything changed. For example, if this
     * slot's lastContact is 100 and the other's is 200, the other's entry is copied in. A slot
     * allocated here but not in the other config is kept.
     */
    public boolean updateWith(StoreConfig storeConfig) {
        
        if (!getStoreName().equals(storeConfig.getStoreName()))
            throw new IllegalStateException("Store name mismatch (" + getStoreName() + " != " + storeConfig.getStoreName() + ")");
        
        if (getCreationTime() != storeConfig.getCreationTime())
            throw new IllegalStateException("Creation time mismatch");
        
        if (getMiribexID() != storeConfig.getMiribexID())
            throw new IllegalStateException("Miribex ID mismatch");
        
        if (getMaxEntrySize() != storeConfig.getMaxEntrySize())
            throw new IllegalStateException("Max entry size mismatch");

        if (getHashBinCount() != storeConfig.getHashBinCount())
            throw new IllegalStateException("Hash bin count mismatch");
        
        boolean changed = false;
        final long counter = storeConfig.getClientReferenceCounter();
        
        synchronized (this) {
            // The counter never moves backwards during a merge.
            if (counter > clientReferenceCounter) {
                clientReferenceCounter = counter;
                changed = true;
            }
        }
        
        for (int i = 0; i < 0x10000; ++i) {
            
            final StoreInfo thisInfo = storeDetails[i];
            final StoreInfo thatInfo = storeConfig.getInfo(i);
            
            // When both sides are allocated, the entry with the more recent lastContact wins; ties
            // keep this side's entry.
            if (thisInfo.isAllocated() && thatInfo.isAllocated()) {
                if (thatInfo.lastContact > thisInfo.lastContact) {
                    synchronized (this) {
                        storeDetails[i] = new StoreInfo(thatInfo);
                        changed = true;
                    }
                }
            } else if (!thisInfo.isAllocated() && thatInfo.isAllocated()) {
                // A slot that is free here takes the other config's entry as a copy, never a
                // shared reference.
                synchronized (this) {
                    storeDetails[i] = new StoreInfo(thatInfo);
                    changed = true;
                }
            } 
        }

        return changed;
    }
}
