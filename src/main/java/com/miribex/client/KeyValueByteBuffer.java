package com.miribex.client;

import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyValue;
import com.miribex.util.ResourceUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  Wrapper for a byte buffer that contains discriptions of key value snapshot
 * or log entries.  This class acts as a wrapper around a byte array so that a
 *set of entries (each 64 bytes long) can be addressed simply by its index.
 * Each entry contains a set of info fields that describe the key and data value
 * associated with the entery.
 *
 *Each entry is formatted as follows
 *
 *      INFO                    TRANSACT         HASH_VALUE
 *       |                            |              |
 *       V                            V              V
 *   --------------------------------------------------------------------------------------------------------
 *   |    8 bytes     |    8 bytes   |    8 bytes    |  ...
 *   --------------------------------------------------------------------------------------------------------
 *
 *      KEY  REF   DSURI REF      DATA REF          TIME                     CHECKSUM
 *       |             |              |                 |                         |
 *       V             V              V                 V                         V
 *   --------------------------------------------------------------------------------------------------------
 *   |   8 bytes  |   8 bytes   |   8 bytes   |   8 bytes    |  .....   |   8 bytes |
 *   --------------------------------------------------------------------------------------------------------
 *
 * The INFO field contains ( In highest to lowest bit order )
 *
 *   [ ENTRY TYPE (8 bits)] [ UNUSED ] [ KEY LENGTH (16 bits) ] [ SEQ (32 bits) ]
 *      63             56    55    48   47                  32   31           0
 *
 * The SEQ is the sequence number of the entry and TRANSACT is the transaction
 * id.
 *
 *  The HASH VALUE is the 64 bit hash of the key value.
 *
 *  The KEY REF is a 64 bit reference into the data store for the key string.
 *
 *  The DSURI REF is a 64 bit reference in the data store for the URI of the
 * data store containing the data value associated with the entry.
 *
 *  The DATA REF is 64 bit reference in the data store containing the data
 * value.
 *
 *  The TIME field contains time in nano seconds that the entry was logged.
 *  The CHECKSUM is simply an XOR of all the other fields in the entry.
 *
 */
public class KeyValueByteBuffer {

    /**
     * 8 fields of 8 bytes each make up one 64-byte entry.
     */
    public final static int ENTRY_SIZE = 8 * 8;

    public final static int SET_KEY = 1;
    public final static int ATOMIC_SET_KEY = 2;

    protected ByteBuffer dataBuffer;

    public KeyValueByteBuffer(int entryCount) {

            dataBuffer = ByteBuffer.allocate(entryCount * ENTRY_SIZE);
    }

    public KeyValueByteBuffer(byte[] buffer) {

        this(buffer, 0);
    }

    public KeyValueByteBuffer(byte[] buffer, int offset) {

        // The available length is rounded down to whole entries; 200 bytes past the offset gives
        // 192, which is 3 entries. The slice makes entry 0 start at the offset.
        this.dataBuffer = ByteBuffer.wrap(buffer, offset, ((buffer.length - offset) / ENTRY_SIZE) * ENTRY_SIZE).slice();
    }

    public KeyValueByteBuffer(byte[] buffer, int offset, int length) {

        this.dataBuffer = ByteBuffer.wrap(buffer, offset, (Math.min(length, buffer.length - offset) / ENTRY_SIZE) * ENTRY_SIZE).slice();
    }

    public KeyValueByteBuffer(ByteBuffer buffer) {

        // duplicate() shares content with the caller's buffer but has its own position and limit,
        // so the position changes made by the getters do not disturb the caller.
        this.dataBuffer = buffer.duplicate();

        // Limit and position are both rounded down to entry boundaries.
        this.dataBuffer.limit((buffer.limit() / ENTRY_SIZE) * ENTRY_SIZE);

        this.dataBuffer.position((buffer.position() / ENTRY_SIZE) * ENTRY_SIZE);
    }

    public int entryCount() {

        return dataBuffer.limit() / ENTRY_SIZE;
    }

    public boolean entryValid(int index) {

        // Every accessor sets this buffer's shared position, so one instance must not be read by
        // several threads at once.
        dataBuffer.position(index * ENTRY_SIZE);
        
        long info = dataBuffer.getLong();
        long seqTrans = dataBuffer.getLong();
        long hash = dataBuffer.getLong();
        long keyRef = dataBuffer.getLong();
        long dsRef = dataBuffer.getLong();
        long dataRef = dataBuffer.getLong();
        long time = dataBuffer.getLong();
        long checksum = dataBuffer.getLong();

        // The checksum is the XOR of the first seven longs. A change to any single field makes the
        // entry invalid.
        if (checksum == (info ^ seqTrans ^ hash ^ keyRef ^ dsRef ^ dataRef ^ time)) {

            return true;
        }

        return false;
    }

    public int firstValidPosition() {

        for (int i = 0; i < entryCount(); i++) {

            if (entryValid(i)) {

                return i;
            }
        }

        return -1;
    }

    public int lastValidPosition() {

        for (int i = entryCount() - 1; i >= 0; i--) {

            if (entryValid(i)) {

                return i;
            }
        }

        return -1;
    }

    public long getInfoValue(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE);

        return dataBuffer.getLong();
    }

    public int getEntryType(int valueIndex) {

        // Entry type is the top 8 bits of INFO. For example, info 0x0100000000000005 gives type 1
        // (SET_KEY) and sequence 5.
        return (int) (0xFF & (getInfoValue(valueIndex) >> 56));
    }

    /**
     * Returns the transaction id associated with the entry (if one has been
     * written).
     * 
     * @param valueIndex
     * @return
     */
    public long getTransactionID(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE + 8);

        return dataBuffer.getLong();
    }

    public int getSequenceNumber(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE);

        // The int cast keeps only the low 32 bits, which hold SEQ.
        return (int) dataBuffer.getLong();
    }

    /**
     * Returns the time of the entry in nano seconds
     *
     * @param valueIndex
     * @return
     */
    public long getNanoTime(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE + 6 * 8);

        return dataBuffer.getLong();
    }

    /**
     * Returns the 64 bit hash for the key.
     * 
     * @param valueIndex
     * @return
     */
    public long getKeyHash(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE + 2 * 8);

        return dataBuffer.getLong();
    }

    /**
     * Returns the key string reference
     *
     * @param valueIndex
     * @return
     */
    public long getKeyReference(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE + 3 * 8);

        return dataBuffer.getLong();
    }

    /**
     * Returns the length of the key.
     *
     * @param valueIndex
     * @return
     */
    public int getKeyLength(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE);

        // Key length occupies bits 47..32. For example, info 0x0000001000000000 gives length 16.
        return (int) (0xFFFF & (getInfoValue(valueIndex) >> 32));
    }

    /**
     * Returns the DataStoreURI reference.
     *
     * @param valueIndex
     * @return
     */
    public long getDataStoreURIReference(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE + 4 * 8);

        return dataBuffer.getLong();
    }

    /**
     * Returns the data reference
     * 
     * @param valueIndex
     * @return
     */
    public long getDataReference(int valueIndex) {

        dataBuffer.position(valueIndex * ENTRY_SIZE + 5 * 8);

        return dataBuffer.getLong();
    }

    /**
     * Generates a KeyValue object for the entry object at the given index using
     * the given store to lookup the key and DataStoreURI
     *
     * @param store
     * @param valueIndex
     * @return
     * @throws IOException
     */
    public KeyValue generateKeyValue(TabletStore store, int valueIndex)
            throws IOException {

        // This reads the key and the URI from the store on every call, with no caching. Passing
        // null means no MD5 words are requested.
        String key = ResourceUtils.createString(store.readData(getKeyReference(valueIndex), null));

        String uri = ResourceUtils.createString(store.readData(getDataStoreURIReference(valueIndex), null));

        return new KeyValue(key, getNanoTime(valueIndex), new DataStoreURI(uri), getDataReference(valueIndex));
    }

    /**
     * Generates a KeyValue object for the entry object at the given index using
     * the given keyCache to lookup the key and DataStoreURI
     *
     * @param keyCache
     * @param valueIndex
     * @return
     * @throws IOException
     */
    public KeyValue generateKeyValue(KeyCache keyCache, int valueIndex)
            throws IOException {

        // This resolves through the KeyCache, so repeated references hit its caches instead of the
        // store.
        String key = keyCache.getStringInfo(getKeyReference(valueIndex)).key;

        DataStoreURI dsURI = keyCache.getDataStoreURI(getDataStoreURIReference(valueIndex));

        return new KeyValue(key, getNanoTime(valueIndex), dsURI, getDataReference(valueIndex));
    }
}
