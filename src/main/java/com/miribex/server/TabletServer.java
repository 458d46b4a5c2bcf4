/*
 * Serves one FileTabletStore to network clients over a binary DataInput/DataOutput protocol.
 * handleSocketStreams checks the client's marker and version, replies with the store's identity,
 * then loops: it reads a request marker and a transaction code and calls the handler for that
 * code. Each handler reads its arguments, calls the store, and writes the RESPONSE marker, its own
 * code and a payload. Reads can be served from an optional DataCache, which is filled whenever
 * data is read from the store. An exception from a handler is sent back as an error reply and the
 * loop goes on; the handlers and acceptWrite are protected, so subclasses can replace them.
 */
package com.miribex.server;

import com.miribex.client.ConnectionPool;
import com.miribex.client.DataCache;
import com.miribex.client.NetworkTabletStore;
import com.miribex.http.Server;
import com.miribex.store.MiribexException;
import com.miribex.util.ResourceUtils;
import com.miribex.util.ThreadLocalChecksum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class TabletServer extends Server {

    private final int storeID;
    /**
     * Null when maxDataCache is 0 or less; every handler that uses the cache checks for null
     * first.
     */
    private final DataCache dataCache;
    /**
     * Encoded once from the store's name and sent in every handshake.
     */
    private final byte[] storeNameBytes;
    private final FileTabletStore store;
    private final ThreadLocalChecksum checksums;
    private final long protocolMarker;
    private final long protocolVersion;
    private final long miribexID;

    public TabletServer(int storeID, long miribexID, FileTabletStore store, long maxDataCache) throws IOException {
        super(ConnectionPool.DEFAULT_TCP_BUFFER_SIZE, ConnectionPool.DEFAULT_TCP_BUFFER_SIZE);
        this.store = store;
        this.storeID = storeID;
        this.miribexID = miribexID;
        protocolMarker = NetworkTabletStore.PROTOCOL_MARKER;
        protocolVersion = NetworkTabletStore.VERSION;
        if (maxDataCache > 0) {
            dataCache = new DataCache(maxDataCache);
        } else {
            dataCache = null;
        }
        checksums = new ThreadLocalChecksum();
        storeNameBytes = ResourceUtils.getBytes(store.getName());
    }

    protected long getMiribexID() {
        return miribexID;
    }

    protected int getStoreID() {
        return storeID;
    }

    /**
     * Called after the checksum check and before the store write; a false return rejects the write
     * with an IOException, and this version accepts every write.
     */
    protected boolean acceptWrite(long reference, byte[] data) {
        return true;
    }

    protected FileTabletStore getStore() {
        return store;
    }

    protected DataCache getDataCache() {
        return dataCache;
    }

    @Override
    protected void connectionError(int connectionID, InetAddress remoteAddress, boolean isSecure, Throwable error) {

    }

    // Every response starts with status 2 (OK) followed by the response code
    protected void handleInfoRequest(DataInputStream in, DataOutputStream out) throws IOException {
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.INFO);
    }

    protected void handleIndexRequest(DataInputStream in, DataOutputStream out) throws IOException {
        // The store is queried before any output, so if the call fails the stream holds only the
        // error reply.
        long indexSize = store.getIndexSize();
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.INDEX_SIZE);
        out.writeLong(indexSize);
    }

    protected void handleDataSizeRequest(DataInputStream in, DataOutputStream out) throws IOException {
        long reference = in.readLong();
        // The read handler treats a negative size as unknown; the value is passed to the client
        // unchanged.
        int dataLength = store.getDataSize(reference);
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.DATA_SIZE);
        out.writeInt(dataLength);
    }

    protected void handleReadRequest(DataInputStream in, DataOutputStream out) throws IOException {
        long reference = in.readLong();
        int maxLength = in.readInt();
        // One cache lookup serves both the size check and the reply, so the two agree.
        DataCache.DataElement dataElement = null;
        if (dataCache != null) {
            dataElement = dataCache.getCachedData(reference);
        }
        // A negative maxLength skips the check; otherwise a known size above it fails before any
        // output, e.g. a 150-byte entry with maxLength 100 throws "Supplied data buffer too
        // small".
        if (maxLength >= 0) {
            int length = -1;
            if (dataElement != null) {
                length = dataElement.data.length;
            } else {
                length = store.getDataSize(reference);
            }
            if (length >= 0 && length > maxLength) {
                throw new IOException("Supplied data buffer too small");
            }
        }
        byte[] data = null;
        long[] md5 = new long[2];
        if (dataElement == null) {
            data = store.readData(reference, md5);
            // Data read from the store is cached along with its checksum halves, so later reads
            // and size requests for that reference can skip the store.
            if (dataCache != null && data != null) {
                dataCache.cacheData(reference, data, md5[0], md5[1]);
            }
        } else {
            data = dataElement.data;
            md5[0] = dataElement.md5_0;
            md5[1] = dataElement.md5_1;
        }
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.READ);
        // A missing entry is sent as length -1 with no bytes or checksum; otherwise the reply
        // holds the length, the bytes, then both checksum halves.
        if (data == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(data.length);
            out.write(data);
            out.writeLong(md5[0]);
            out.writeLong(md5[1]);
        }
    }

    protected void handleWriteRequest(DataInputStream in, DataOutputStream out) throws IOException {
        long reference = in.readLong();
        long md5A = in.readLong();
        long md5B = in.readLong();
        int dataLength = in.readInt();
        // References 0 and -1 are refused as write targets.
        if (dataLength < 0 || reference == -1 || reference == 0) {
            throw new IOException("Protocol error: code 221");
        }
        // The limit is checked before allocating, so a length sent by the client can't make the
        // server allocate more than the store's maximum entry size.
        if (dataLength > store.getMaxEntrySize()) {
            throw new IOException("Data too large for store (limit is " +
                    store.getMaxEntrySize() + " bytes)");
        }
        byte[] data = new byte[dataLength];
        if (data.length > 0) {
            in.readFully(data, 0, data.length);
        }
        // The MD5 of the bytes received must match the two halves the client sent; this catches
        // corruption in transit before anything is stored.
        long[] resultChecksums = checksums.generateMD5Checksum(data);
        if (resultChecksums[0] != md5A || resultChecksums[1] != md5B) {
            throw new IOException("Data checksum mismatch - error during transmission");
        }
        if (!acceptWrite(reference, data)) {
            throw new IOException("Invalid write - server refused to accept data");
        }

        // The reply carries the reference that storeData returns.
        long storeReference = store.storeData(reference, md5A, md5B, data, 0, data.length);

        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.WRITE);
        out.writeLong(storeReference);

    }

    protected void handleLookupRequest(DataInputStream in, DataOutputStream out) throws IOException {
        // Request body: level, replicas, two checksum halves, length, then the data bytes; all go
        // to lookupData, and the reference it returns is the reply.
        int level = in.readInt();
        int replicas = in.readInt();
        long md5A = in.readLong();
        long md5B = in.readLong();
        int dataLength = in.readInt();
        if (dataLength < 0) {
            throw new IOException("Protocol error");
        }
        if (dataLength > store.getMaxEntrySize()) {
            throw new IOException("Data too large for store (limit is " +
                    store.getMaxEntrySize() + " bytes)");
        }
        byte[] data = new byte[dataLength];
        in.readFully(data, 0, data.length);

        long storeReference = store.lookupData(level, replicas, md5A, md5B, data, 0, data.length);

        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.LOOKUP);
        out.writeLong(storeReference);
    }

    protected void handleMultipleReadRequest(DataInputStream in, DataOutputStream out) throws IOException {
        int numberEntries = in.readInt();
        if (numberEntries < 0) {
            throw new IOException("Protocol error - negative entry count");
        }
        if (numberEntries > NetworkTabletStore.MULTIPLE_BLOCK_SIZE) {
            throw new IOException("Multiple read number exceeded");
        }
        // All references are read before the response header is written; each entry is then
        // answered in the same form as a single read reply body.
        long[] references = new long[numberEntries];
        for (int i = 0; i < references.length; i++) {
            references[i] = in.readLong();
        }
        long[] md5info = new long[2];
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.MULTIPLE_READ);
        for (int i = 0; i < references.length; i++) {
            // Cleared for each entry so checksum values from the previous entry don't carry over.
            md5info[0] = md5info[1] = 0;
            byte[] data = null;
            DataCache.DataElement dataElement = null;
            if (dataCache != null) {
                dataElement = dataCache.getCachedData(references[i]);
            }
            if (dataElement == null) {
                data = store.readData(references[i], md5info);
                if (dataCache != null && data != null) {
                    dataCache.cacheData(references[i], data, md5info[0], md5info[1]);
                }
            } else {
                data = dataElement.data;
                md5info[0] = dataElement.md5_0;
                md5info[1] = dataElement.md5_1;
            }
            if (data == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(data.length);
                out.write(data);
                out.writeLong(md5info[0]);
                out.writeLong(md5info[1]);
            }
        }
    }

    protected void handleMultipleSizeRequest(DataInputStream in, DataOutputStream out) throws IOException {
        int numberEntries = in.readInt();
        // Only the upper bound is checked; a negative count skips the loop, and the reply holds
        // just the two header ints.
        if (numberEntries > NetworkTabletStore.MULTIPLE_BLOCK_SIZE) {
            throw new IOException("Multiple size number exceeded");
        }
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.MULTIPLE_SIZE);
        for (int i = 0; i < numberEntries; i++) {
            // References are read one per iteration, and each size is written straight away, from
            // the cache when present and otherwise from the store.
            long reference = in.readLong();
            int dataSize = -1;
            DataCache.DataElement element = null;
            if (dataCache != null) {
                element = dataCache.getCachedData(reference);
            }
            if (element != null) {
                dataSize = element.data.length;
            } else {
                dataSize = store.getDataSize(reference);
            }
            out.writeInt(dataSize);
        }
    }

    protected void handleMultipleWriteRequest(DataInputStream in, DataOutputStream out) throws IOException {
        int numberEntries = in.readInt();
        if (numberEntries > NetworkTabletStore.MULTIPLE_BLOCK_SIZE) {
            throw new IOException("Multiple write number exceeded");
        }
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.MULTIPLE_WRITE);
        // One buffer serves all entries and grows only for a larger entry: entries of 10, 200 and
        // 50 bytes leave it at 200 bytes from the second entry on.
        byte[] data = new byte[64];
        for (int i = 0; i < numberEntries; i++) {
            long reference = in.readLong();
            // For reference 0 or -1 only the reference is read, so the client sends no checksum or
            // data for that entry, and 0 takes its place in the reply.
            if (reference == -1 || reference == 0) {
                out.writeLong(0);
                continue;
            }
            long md5A = in.readLong();
            long md5B = in.readLong();
            int dataLength = in.readInt();
            if (dataLength < 0) {
                throw new IOException("Protocol error - negative length");
            }
            if (dataLength > store.getMaxEntrySize()) {
                // The exception carries the reference, so the client learns which entry was too
                // large; it is answered in the MIRIBEX_EXCEPTION form.
                throw new MiribexException(reference, "Data too large for store (limit is " +
                        store.getMaxEntrySize() + " bytes)");
            }
            if (dataLength > data.length) {
                data = new byte[dataLength];
            }
            if (dataLength > 0) {
                in.readFully(data, 0, dataLength);
            }
            // Only the first dataLength bytes are hashed, because the reused buffer can be longer.
            long[] resultChecksums = checksums.generateMD5Checksum(data, 0, dataLength);
            if (resultChecksums[0] != md5A || resultChecksums[1] != md5B) {
                throw new IOException("Data checksum mismatch - error during transmission");
            }
            if (!acceptWrite(reference, data)) {
                throw new IOException("Invalid write - server refused to accept data");
            }

            long storeReference = store.storeData(reference, md5A, md5B, data, 0, dataLength);

            // One long per entry, in request order.
            out.writeLong(storeReference);
        }
    }

    protected void handleFlushRequest(DataInputStream in, DataOutputStream out) throws IOException {
        // The flush runs before the reply, so the reply means the flush has returned.
        store.flush();
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.FLUSH);
    }

    protected void handleCounterRequest(DataInputStream in, DataOutputStream out) throws IOException {
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.UNIQUE_COUNTER);
        out.writeLong(store.generateUniqueCounter());
    }

    protected void handleStatusRequest(DataInputStream in, DataOutputStream out) throws IOException {
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.STATUS_FLAGS);
        out.writeLong(store.getStatusFlags());
    }

    protected void handleConfirmReferencesRequest(DataInputStream in, DataOutputStream out) throws IOException {
        int numberEntries = in.readInt();
        if (numberEntries < 0) {
            throw new IOException("Protocol error - negative entry count");
        }
        if (numberEntries > NetworkTabletStore.MULTIPLE_BLOCK_SIZE) {
            throw new IOException("Maximum confirm data references exceeded");
        }
        long[] references = new long[numberEntries];
        for (int i = 0; i < references.length; i++) {
            references[i] = in.readLong();
        }
        // The reply holds one boolean for each element of the array the store returns.
        boolean[] result = store.confirmDataReferences(references);
        out.writeInt(ConnectionPool.RESPONSE);
        out.writeInt(NetworkTabletStore.CONFIRM_DATA_REFERENCES);
        for (int i = 0; i < result.length; i++) {
            out.writeBoolean(result[i]);
        }
    }

    @Override
    protected boolean handleSocketStreams(int connectionID, InetAddress remoteAddress, boolean isSecure,
            InputStream socketInputStream, OutputStream socketOutputStream) throws IOException {
        // Because the streams are buffered, replies reach the socket only when out is flushed at
        // the top of the loop.
        DataInputStream in = new DataInputStream(new BufferedInputStream(socketInputStream));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socketOutputStream));
        // The client sends the marker, then the version; a mismatch throws out of this method,
        // since this happens before the request try block.
        long marker = in.readLong();
        if (marker != protocolMarker) {
            throw new IOException("Protocol Magic number mismatch");
        }
        long version = in.readLong();
        if (version != protocolVersion) {
            throw new IOException("Wrong protocol version: " + version + " expected " + protocolVersion);
        }
        // Handshake reply: marker, version, storeID, name length and bytes, then the store's
        // miribexID, storeUID, creation time, maximum entry size and hash bin count.
        out.writeLong(protocolMarker);
        out.writeLong(protocolVersion);
        out.writeInt(storeID);
        out.writeInt(storeNameBytes.length);
        out.write(storeNameBytes);
        out.writeLong(store.getMiribexID());
        out.writeLong(store.getStoreUID());
        out.writeLong(store.getCreationTime());
        out.writeInt(store.getMaxEntrySize());
        out.writeInt(store.getHashBinCount());
        while (true) {
            // Flushing here sends the handshake, and then each earlier reply, before the server
            // blocks waiting for the next request.
            out.flush();
            // The marker and code are read outside the try, so a wrong marker or a closed
            // connection ends the method instead of producing an error reply; the loop has no
            // other way out.
            int requestType = in.readInt();
            if (requestType != ConnectionPool.REQUEST) {
                throw new IOException("Protocol error - no request marker found");
            }
            int requestTransaction = in.readInt();
            try {
                // Inside the try, so a closed store is reported as an error reply and the
                // connection stays open.
                store.checkClosed();
                switch (requestTransaction) {
                    case NetworkTabletStore.READ:
                        handleReadRequest(in, out);
                        break;
                    case NetworkTabletStore.WRITE:
                        handleWriteRequest(in, out);
                        break;
                    case NetworkTabletStore.INFO:
                        handleInfoRequest(in, out);
                        break;
                    case NetworkTabletStore.FLUSH:
                        handleFlushRequest(in, out);
                        break;
                    case NetworkTabletStore.DATA_SIZE:
                        handleDataSizeRequest(in, out);
                        break;
                    case NetworkTabletStore.LOOKUP:
                        handleLookupRequest(in, out);
                        break;
                    case NetworkTabletStore.MULTIPLE_READ:
                        handleMultipleReadRequest(in, out);
                        break;
                    case NetworkTabletStore.MULTIPLE_WRITE:
                        handleMultipleWriteRequest(in, out);
                        break;
                    case NetworkTabletStore.MULTIPLE_SIZE:
                        handleMultipleSizeRequest(in, out);
                        break;
                    case NetworkTabletStore.UNIQUE_COUNTER:
                        handleCounterRequest(in, out);
                        break;
                    case NetworkTabletStore.STATUS_FLAGS:
                        handleStatusRequest(in, out);
                        break;
                    case NetworkTabletStore.INDEX_SIZE:
                        handleIndexRequest(in, out);
                        break;
                    case NetworkTabletStore.CONFIRM_DATA_REFERENCES:
                        handleConfirmReferencesRequest(in, out);
                        break;

                    default:
                        throw new IOException("Unknown Command " + requestTransaction);
                }
            } catch (MiribexException e) {
                out.writeInt(ConnectionPool.MIRIBEX_EXCEPTION);
                out.writeInt(e.errorCode);
                out.writeLong(e.reference);
                out.writeUTF(e.getMessage());
            } catch (Exception e) {
                // Any other failure, including an unknown command, sends EXCEPTION with the
                // message and class name, and the loop then waits for the next request.
                out.writeInt(ConnectionPool.EXCEPTION);
                out.writeUTF(e.getMessage() + " [Remote Exception: " + e.getClass() + "]");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        // Each close sits in its own try, so the store is still closed if closing the server
        // fails; failures from both are ignored.
        try {
            super.close();
        } catch (Exception e) {
        }
        try {
            store.close();
        } catch (Exception e) {
        }
    }

}
