/*
 * Keeps an append-only file log of versioned key/value entries, while the keys and values
 * themselves live in a DataStore and are referred to by number. The constructor writes a header
 * into a new empty file, locks the file, and checks the magic, version and URI. It then replays
 * every fixed-size entry into memory: allEntries holds all entries, and keyEntryIndex maps each
 * key to its own sorted set. setKeyValue picks a fresh timestamp and addKeyValue appends and
 * indexes the entry, while readers query the index under the object's lock. keyCache and
 * reverseKeyCache map key references to strings both ways, so a key already seen is neither
 * fetched nor stored again.
 */
package com.miribex.server;

import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyValue;
import com.miribex.util.ReferenceTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class FileKeyValueStore 
	{
	// File format: constants
	public static final long FILE_MAGIC = 32446761918507964L;
	/**
	 * MAX_STORES bounds storeNumber and is also the step setKeyValue adds when bumping a
	 * timestamp.
	 */
	public static final int VERSION = 1, MAX_STORES = 1024;

	// File format: header (fixed fields followed by the URI)
	private static final int HEADER_LENGTH = 2086;
	/**
	 * Four longs per entry, in this order: timestamp, key reference, value reference, commit time.
	 */
	private static final int ENTRY_SIZE = 32; // (8 x 4)

	private TreeSet allEntries;
	private TreeMap keyEntryIndex;
	private Map keyCache, reverseKeyCache;
	private FileChannel channel;
	private FileLock fileLock;
	private long storeID;
	private int storeNumber;
	private DataStore dataSrc;
	private DataStoreURI dataStoreURI;
	private long createdTime, commitTimeNanos, latestTimeNanos;
	private Charset ascii;
	private SecureRandom random = new SecureRandom();

	public FileKeyValueStore(File backingFile, int newstoreNumber, DataStore newdataSrc) throws IOException {
		this.storeNumber = newstoreNumber;
		this.dataSrc = newdataSrc;

		// Store numbers must lie in 0..1023.
		if (storeNumber < 0 || storeNumber >= MAX_STORES)
			throw new IOException("Invalid store number " + storeNumber);
		
		try {
			// Has no effect if the file exists; the length check below tells a new empty file from
			// an existing one.
			backingFile.createNewFile();

			dataStoreURI = dataSrc.getStoreURI();

			latestTimeNanos = ReferenceTools.nowNanos();

			try {
				ascii = Charset.forName("US-ASCII");
			} catch (Exception e) {
			};

			// Only an empty file is initialised; a non-empty file shorter than the header is
			// rejected.
			if (backingFile.length() < HEADER_LENGTH) {
				// Refuse to overwrite a non-empty file that is too short
				//
				if (backingFile.length() > 0)
					throw new IOException("File " + backingFile + " exists and is too short " + "to be a File Key Store");

				RandomAccessFile rwFile = new RandomAccessFile(backingFile, "rw");

				// Size the file to the header length
				rwFile.setLength(HEADER_LENGTH);

				rwFile.seek(0);

				// Write magic number
				rwFile.writeLong(FILE_MAGIC);

				// Write version number
				rwFile.writeInt(VERSION);

				// Write creation timestamp
				rwFile.writeLong(System.currentTimeMillis());

				// Random store ID
				synchronized (random) {
					rwFile.writeLong(random.nextLong());
				}

				// This is the header's commit time, read back below into commitTimeNanos.
				rwFile.writeLong(ReferenceTools.nowNanos());

				// Write URI, together with its length as a short
				// preceding it
				//
				rwFile.writeShort((short) dataStoreURI.spec.length());
				rwFile.writeChars(dataStoreURI.spec);

				rwFile.close();
			}

			channel = FileChannel.open(backingFile.toPath(), StandardOpenOption.WRITE, StandardOpenOption.READ);

			// Hold an exclusive lock on the file while the store is open
			//
			fileLock = channel.lock();

			ByteBuffer readFixedBuffer = ByteBuffer.wrap(new byte[HEADER_LENGTH]);

			// It cannot be expected that read() will actually read as many bytes
			// as requested in the file channel.
			//
			while (readFixedBuffer.hasRemaining()) {
				channel.read(readFixedBuffer);
			}
			// Switch to read mode
			readFixedBuffer.flip();

			// Verify magic number
			if (readFixedBuffer.getLong() != FILE_MAGIC) {
				throw new IOException("File magic mismatch - not a file key value store");
			}

			// Verify file version number
			if (readFixedBuffer.getInt() != VERSION) {
				throw new IOException("File key value store version mismatch");
			}

			// Read in creation timestamp
			createdTime = readFixedBuffer.getLong();

			storeID = readFixedBuffer.getLong();

			// Restore stored commit timestamp
			commitTimeNanos = readFixedBuffer.getLong();

			// The fixed fields take 8+4+8+8+8 bytes, plus 2 for this length, so the URI chars
			// start at offset 38.
			short uriLength = readFixedBuffer.getShort();

			char[] uriChars = new char[uriLength];

			for (int i = 0; i < uriLength; ++i) {
				uriChars[i] = readFixedBuffer.getChar();
			}

			DataStoreURI headerURI = new DataStoreURI(new String(uriChars));

			// Entry references only resolve in the store whose URI is recorded here, so any other
			// store is refused.
			if (!headerURI.equals(dataStoreURI)) {
				throw new IOException("File key value store URI does not match supplied data store " +
						headerURI + " != " + dataStoreURI);
			}

			// Entries start right after the header
			channel.position(HEADER_LENGTH);

			// Read in contents of file

			keyEntryIndex = new TreeMap ();
			allEntries = new TreeSet ();
			keyCache = new HashMap ();
			reverseKeyCache = new HashMap ();

			// 1 << 25 is 33554432 bytes, a multiple of ENTRY_SIZE, so a full chunk ends on an
			// entry boundary.
			ByteBuffer store = ByteBuffer.allocateDirect((1 << 25));

			while (true) {
				// Bulk read
				//
				int toRead = (int)Math.min(channel.size() - channel.position(), store.capacity());

				// End of channel, so break from scan loop

				if (toRead <= 0) {
					break;
				}

				// Limits the read to what is left in the file, so a last short chunk is not
				// overfilled.
				store.limit(toRead);

				while (store.hasRemaining()) {
					channel.read(store);
				}

				store.flip();

				while (store.hasRemaining()) {
					long keyRef, valueRef, kvTimestamp, entryCommitTimeNanos;
					kvTimestamp = store.getLong();
					keyRef = store.getLong();
					valueRef = store.getLong();
					entryCommitTimeNanos = store.getLong();

					// Resolves the key reference through the cache or the data store; an unknown
					// reference aborts the open.
					String key = getKey(keyRef);

					addKeyValueInternal(new TransactionalKeyValue(key,kvTimestamp,valueRef,entryCommitTimeNanos));
				}
				store.clear();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * entryCommitTimeNanos holds the commit time stored in the entry.
	 */
	class TransactionalKeyValue extends KeyValue {

		final long entryCommitTimeNanos;
		
		/**
		 * Timestamp and value reference are kept by KeyValue; the store URI is always this store's
		 * own.
		 */
		TransactionalKeyValue(String key, long nanoTime, long reference, long entryCommitTimeNanos)
		{
			super(key, nanoTime, dataStoreURI, reference);
			this.entryCommitTimeNanos = entryCommitTimeNanos;
		}
	}

	/**
	 * Updates both structures together under the object's lock, so readers never see an entry in
	 * one and not the other.
	 */
	private synchronized void addKeyValueInternal(TransactionalKeyValue kv)
	{
		allEntries.add(kv);
		TreeSet entryList = (TreeSet)keyEntryIndex.get(kv.key);
		if (entryList == null)
		{
			entryList = new TreeSet ();
			keyEntryIndex.put(kv.key,entryList);
		}
		entryList.add(kv);
	}
	
	/**
	 * Checks the cache under its lock, reads the data store outside it, decodes the bytes as
	 * ASCII, then fills both maps. A null read means the reference is unknown.
	 */
	private String getKey(long ref) throws IOException
	{
		String str;
		synchronized (keyCache) { //locker
			if ((str = (String)keyCache.get(ref)) != null)
				return str;
		}
		byte dataBytes[] = dataSrc.readData(ref);

		if (dataBytes == null)
			throw new IOException("Key Reference " + ref + " unknown");

		str = new String(dataBytes,ascii);

		synchronized (keyCache) { //locker
			keyCache.put(ref,str);
			reverseKeyCache.put(str,ref);
		}

		return str;
	}

	/**
	 * Forces data and metadata to disk first. channel is set to null so a later flush reports the
	 * store as closed; errors from releasing the lock or closing the channel are ignored.
	 */
	public synchronized void close() throws IOException
	{
		channel.force(true);
		FileChannel chan = channel;
		channel = null;
		try {
			fileLock.release();
		} catch (Exception e) {}
		try {
			chan.close();
		} catch (Exception e) {};
	}

	private long getKeyRef(String key) throws IOException
	{
		// A null key maps to -1 and stores nothing.
		if (key == null)
			return -1;
		
		Long ref;
		synchronized (keyCache) { //locker
			if ((ref = (Long)reverseKeyCache.get(key)) != null)
				return ref;
		}
		byte keyBytes[] = key.getBytes(ascii);

		// Only an uncached key is stored, and -1 from the store means failure.
		ref = dataSrc.storeData(keyBytes);

		synchronized (keyCache) { //locker
			if (ref == -1)
				throw new IOException("Failed to store Key in data store");

			reverseKeyCache.put(key,ref);
			keyCache.put(ref,key);
		}
		return ref;
	}

	/**
	 * Encodes the entry before taking the lock. The write and the index update then share one
	 * lock, so file order matches index order. After the constructor's scan, the channel's
	 * position is the end of the file, so each write appends.
	 */
	public void addKeyValue(KeyValue kv, long entryCommitTimeNanos) throws IOException
	{
		long keyRef = getKeyRef(kv.key);
		ByteBuffer entryBytes = ByteBuffer.wrap(new byte[ENTRY_SIZE]);
		entryBytes.putLong(kv.nanoTime);
		entryBytes.putLong(keyRef);
		entryBytes.putLong(kv.reference);
		entryBytes.putLong(entryCommitTimeNanos);
		entryBytes.flip();

		TransactionalKeyValue tkv = new TransactionalKeyValue(kv.key,kv.nanoTime,kv.reference,entryCommitTimeNanos);

		synchronized(this){
			while(entryBytes.hasRemaining()) {
				channel.write(entryBytes);
			}
			addKeyValueInternal(tkv);
		}
	}

	public KeyValue getLatestValue(String key)
	{
		// Under the same lock as addKeyValueInternal, which changes the index
		synchronized (this) {
			TreeSet entries = (TreeSet)keyEntryIndex.get(key);
			if (entries == null)
				return null;
			// Return highest entry
			//
			TransactionalKeyValue tKV = (TransactionalKeyValue)entries.last();
			return new KeyValue(tKV.key,tKV.nanoTime,dataStoreURI,tKV.reference);
		}
	}
	
	public byte[] getData(KeyValue kv) throws IOException
	{
		return dataSrc.readData(kv.reference);
	}

	public byte[] getLatestData(String key) throws IOException
	{
		KeyValue kv = getLatestValue(key);
		if (kv == null)
			return null;
		return dataSrc.readData(kv.reference);
	}

	public long setKeyValue(String key, byte[] data) throws IOException
	{
		return setKeyValue(key,dataSrc.storeData(data));
	}

	public long setKeyValue(String key, long ref) throws IOException
	{
		KeyValue kv;
		// Bumped by MAX_STORES until it is above the last value this instance issued, so
		// timestamps here strictly increase. E.g. latest 5000 and a start of 4990 give 6014.
		long curTime = ReferenceTools.nowNanos() + storeNumber;
		synchronized (this) {
			while (curTime <= latestTimeNanos)
				curTime += MAX_STORES;

			kv = new KeyValue(key,curTime,dataStoreURI,ref);
			
			latestTimeNanos = curTime;
		}

		// The commit time recorded is the entry's own timestamp.
		addKeyValue(kv, curTime);

		return curTime;
	}

	/**
	 * Walks a snapshot array taken under the store's lock, so later additions are not seen. next
	 * returns null when the array is exhausted and throws once the iterator is closed.
	 */
	class ArrayConstantKeyValueIterator implements ConstantKeyValueIterator {

		private final String key;
		private final KeyValue values[];
		private final long startTimeNanos, endTimeNanos;
		private int position;
		private boolean closed;

		ArrayConstantKeyValueIterator(String key, KeyValue values[], long startTimeNanos, long endTimeNanos)
		{
			this.key = key;
			this.values = values;
			this.startTimeNanos = startTimeNanos;
			this.endTimeNanos = endTimeNanos;
			position = 0;
		}
	
		public String getKey()
		{
			return key;
		}

		public long getEndTime()
		{
			return endTimeNanos;
		}
		
		public long getStartTime()
		{
			return startTimeNanos;
		}

		public synchronized KeyValue next() throws IOException
		{
			if (closed)
				throw new IOException("Iterator closed");
			if (position >= values.length)
				return null;
			return values[position++];
		}
	
		public synchronized void close()
		{
			closed = true;
		}
	}

	public ConstantKeyValueIterator getKeyValues(String key, boolean ascending, long startTimeNanos, long endTimeNanos) throws IOException
	{
		KeyValue values[];	
		synchronized (this) {
			TreeSet entries = (TreeSet)keyEntryIndex.get(key);
			if (entries == null)
			{
				values = new KeyValue[0];
			}
			else
			{
				// Both bounds are probe entries for the same key: the lower one, at start minus
				// one (not below 0), is included and the upper one, at endTimeNanos, is excluded.
				// E.g. start 100 and end 200 give probes at 99 and 200. Which entries fall between
				// them follows KeyValue's ordering.
				values = (KeyValue[])entries.subSet(
						new TransactionalKeyValue(key,Math.max(startTimeNanos - 1, 0),0,-1), 
						new TransactionalKeyValue(key,endTimeNanos,0,-1)).toArray(new KeyValue[0]);
				if (!ascending)
					Arrays.sort(values,Collections.reverseOrder());
			}
			return new ArrayConstantKeyValueIterator(key,values,startTimeNanos,endTimeNanos);
		}
	}

	public synchronized void flush() throws IOException
	{
		// Reports closure after close has cleared channel.
		if (channel == null)
			throw new IOException("File KV store closed");
		channel.force(true);
	}

	/**
	 * Opens store number 1 at fixed relative paths, backed by a directory data store.
	 */
	public static void main(java.lang.String[] args) throws Exception
	{
		File backingFile = new File("MiribexRegistry/Reg1KV.log");
		File dataStoreDir = new File("MiribexRegistry/Reg1DS");

		SimpleDirectoryDataStore dataStore = new SimpleDirectoryDataStore(dataStoreDir);

		new FileKeyValueStore(backingFile,1,dataStore);
	}	
}
