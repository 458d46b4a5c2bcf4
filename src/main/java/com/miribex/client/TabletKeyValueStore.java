package com.miribex.client;

import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyState;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueIterator;
import com.miribex.store.SetValueTask;
import com.miribex.util.ReferenceTools;
import com.miribex.util.ResourceUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of a Key Value Store backed by a TabletStore and a
 * KeyValueLog.
 */

public class TabletKeyValueStore extends AbstractKeyValueStore {
	public static final int LOOKUP_REPLICA_LIMIT = 6;
	public static final int DEFAULT_TRANSACTION_LIMIT = 32768;

	protected final KeyValueLog kvLog;
	protected final TabletStore store;

	protected final int logHashBin;

	// Replication value for new writes to the log
	// and other DataStore keys used by the provider
	protected final int logReplicas;

	protected long commitTime;

	public TabletKeyValueStore(long globalMinimumTimeNanos,
			int logHashBin,
			int logReplicas,
			KeyValueLog kvLog,
			TabletStore store) {
		super(globalMinimumTimeNanos);
		this.kvLog = kvLog;
		this.store = store;
		this.logHashBin = logHashBin;
		this.logReplicas = logReplicas;

		// The commit time starts strictly above the global minimum time and never behind the
		// clock; the hash bin is added on first use.
		commitTime = Math.max(getGlobalMinimumTime() + 1, nowNanos());
	}

	/***
	 * Returns the underlying tablet store.
	 */

	public TabletStore getTabletStore() {
		return store;
	}

	/***
	 * Returns the underlying KV log.
	 */

	public KeyValueLog getKeyValueLog() {
		return kvLog;
	}

	/***
	 * Return the hash bin used by this key value store log
	 */
	public int getLogHashBin() {
		return logHashBin;
	}

	@Override
	public boolean isClosed() throws IOException {
		// The store counts as closed when either it or the underlying tablet store is closed.
		if (super.isClosed())
			return true;
		return store.isClosed();
	}

	@Override
	public synchronized void close() throws IOException {
		if (isClosed())
			return;
		super.close();
	}

	@Override
	public long getCommitTime(String key) throws IOException {
		// The key is not used; every key shares the store-wide commit time.
		return getGlobalCommitTime();
	}

	public synchronized long getCommitTime() {
		return commitTime;
	}

	@Override
	public synchronized long getGlobalCommitTime() throws IOException {
		// Make sure the log reference exists
		kvLog.getPreviousLogEntry(logHashBin, 0, Long.MAX_VALUE);
		// Only the low four bits are cleared, so a hash bin above 15 would also set time bits.
		long time = Math.max(nowNanos(), getLatestLogTime());
		// Round and add hash bin
		time = (time & (~0xFL)) | logHashBin;

		// commitTime never moves backwards, so a later call never returns an earlier time.
		commitTime = Math.max(commitTime, time);
		return commitTime;
	}

	/***
	 * Returns a StringInfo object containing the string stored at a reference
	 * together with its MD5 hash. To obtain a StringInfo object given some
	 * String use {@code getStringInfo(String)}
	 * 
	 * @param reference A reference to string data in the tablet store
	 * @return A StringInfo object
	 * @throws IOException If no data is found for the reference or the store
	 *                     read fails.
	 */

	protected StringInfo getStringInfo(long reference) throws IOException {
		long[] md5 = new long[2];
		byte[] stringData = store.readData(reference, md5);
		if (stringData == null)
			throw new IOException("Invalid string reference " + reference + ": no data found");

		String str = ResourceUtils.createString(stringData);
		return new StringInfo(str, md5[0], md5[1], reference);
	}

	/***
	 * Returns a StringInfo object for a string. The string is looked up in the
	 * tablet store and stored there if not found with enough replicas, so that a
	 * reference is obtained.
	 * 
	 * @param str The string to look up or store
	 * @return A StringInfo object
	 * @throws IOException If no reference could be retrieved or stored.
	 */
	protected StringInfo getStringInfo(String str) throws IOException {
		byte[] stringData = ResourceUtils.getBytes(str);
		long[] md5 = ReferenceTools.generateMD5(stringData);
		// Try and find this key...
		long reference = store.lookupData(LOOKUP_REPLICA_LIMIT, logReplicas, md5[0], md5[1], stringData, 0, stringData.length);

		// Both 0 and -1 mean no reference. A hit with fewer replicas than logReplicas is stored
		// again, so new log records point at data with the required replication.
		if (reference == 0 || reference == -1 || ReferenceTools.getNumberOfReplicas(reference) < logReplicas) {
			// Did not store yet - so store..
			reference = store.storeData(ReferenceTools.formatSettableReference(logReplicas), md5[0], md5[1], stringData, 0, stringData.length);
		}
		if (reference == 0 || reference == -1)
			throw new IOException("Failed to retrieve or store reference for string");
		return new StringInfo(str, md5[0], md5[1], reference);
	}

	/***
	 * Get a DataStoreURI from the underlying data store using a reference. This
	 * will perform a data store lookup.
	 * 
	 * @param reference A reference to a stored URI string
	 * @return A DataStoreURI object that corresponds to the reference, or null
	 *         if the reference is 0 or -1
	 * @throws IOException If the string cannot be read
	 */
	protected DataStoreURI getDataStoreURI(long reference) throws IOException {
		if (reference == -1 || reference == 0)
			return null;
		StringInfo info = getStringInfo(reference);
		return new DataStoreURI(info.key);
	}

	/***
	 * Returns the time of the latest KV log entry for this hash bin
	 */
	public long getLatestLogTime() throws IOException {
		return kvLog.getMaxTimeNanos(logHashBin);
	}

	/***
	 * Returns the next entry in the KV log for this key-value store within the
	 * range <code>startTimeNanos..endTimeNanos</code>.
	 * 
	 * @param startTimeNanos The query start time
	 * @param endTimeNanos   The query end time
	 * @return The next log entry or null if none exists.
	 * @throws IOException If the log query fails.
	 */
	public KeyValueLogEntry getNextLogEntry(long startTimeNanos, long endTimeNanos) throws IOException {
		return kvLog.getNextLogEntry(logHashBin, startTimeNanos, endTimeNanos);
	}

	/***
	 * Returns the previous entry in the KV log for this key-value store within
	 * the range <code>startTimeNanos..endTimeNanos</code>.
	 * 
	 * @param startTimeNanos The query start time
	 * @param endTimeNanos   The query end time
	 * @return The previous log entry or null if none exists.
	 * @throws IOException If the log query fails.
	 */
	public KeyValueLogEntry getPreviousLogEntry(long startTimeNanos, long endTimeNanos) throws IOException {
		return kvLog.getPreviousLogEntry(logHashBin, startTimeNanos, endTimeNanos);
	}

	/***
	 * Returns the log entries of this key-value store between the specified
	 * <code>startTimeNanos</code> and <code>endTimeNanos</code>.
	 * 
	 * @param startTimeNanos The query start time
	 * @param endTimeNanos   The query end time
	 * @return An array of log entries
	 * @throws IOException If the log query fails.
	 */

	public KeyValueLogEntry[] getLogEntriesBetween(long startTimeNanos, long endTimeNanos) throws IOException {
		return kvLog.getLogEntriesBetween(logHashBin, startTimeNanos, endTimeNanos);
	}

	/***
	 * Add a new entry to the underlying log
	 * 
	 * @param logEntry The new log entry to add
	 * @throws IOException If the log rejects the entry or the write fails.
	 */
	public void addNewLogEntry(KeyValueLogEntry logEntry) throws IOException {
		kvLog.addNewLogEntry(logEntry);
	}

	/***
	 * Retrieves all unique key references of the valid records in a log entry
	 * 
	 * @param logEntry A valid KeyValueLogEntry object
	 * @return An array of key references in the log entry object. Could be of zero size.
	 * @throws IOException If the data for this entry cannot be retrieved or is corrupt.
	 */

	protected Long[] getUniqueKeyReferencesInLogEntry(KeyValueLogEntry logEntry) throws IOException {
		// Invalid records are skipped, and the result has no duplicates and no defined order.
		KeyValueByteBuffer kbuf = getKeyValueBuffer(logEntry.dataReference);
		HashSet<Long> set = new HashSet<>();
		for (int i = kbuf.entryCount() - 1; i >= 0; i--) {
			if (kbuf.entryValid(i))
				set.add(kbuf.getKeyReference(i));
		}

		Long[] keys;
		keys = new Long[set.size()];
		set.toArray(keys);
		return keys;
	}

	/***
	 * Retrieves a KeyValueByteBuffer from the tablet store from a data
	 * reference of a log entry, verifying its MD5 checksum.
	 * 
	 * @param reference Long value of reference to data returned from a KV log entry. 
	 * @return A KeyValueByteBuffer over the data
	 * @throws IOException If the reference or data is invalid.
	 */
	public KeyValueByteBuffer getKeyValueBuffer(long reference) throws IOException {
		long[] checkSum = new long[2];
		byte[] keyValueData = store.readData(reference, checkSum);

		long md5Check[] = ReferenceTools.generateMD5(keyValueData);
		// The checksum is compared before the null and length checks. A block shorter than 64
		// bytes cannot hold even one record.
		if (checkSum[0] != md5Check[0] || checkSum[1] != md5Check[1])
			throw new IOException("Key value data with reference 0x" + Long.toHexString(reference) + " corrupt");

		if (keyValueData == null || keyValueData.length < 64)
			throw new IOException("Invalid key-value data block at reference 0x" + Long.toHexString(reference));

		return new KeyValueByteBuffer(keyValueData);
	}

	/***
	 * Save a KV Byte buffer to the tablet store and create and return a new
	 * log entry record (but not add to the log).
	 * 
	 * @param buffer The record data
	 * @param start  Offset of the first byte to save
	 * @param length Number of bytes to save
	 * @return The new log entry
	 * @throws IOException If the data cannot be stored
	 */
	protected synchronized KeyValueLogEntry saveKeyValueLogData(byte[] buffer, int start, int length) throws IOException {
		long[] checkSum = ReferenceTools.generateMD5(buffer, start, length);
		long reference = store.storeData(ReferenceTools.formatSettableReference(logReplicas), checkSum[0], checkSum[1], buffer, start, length);
		KeyValueByteBuffer kvb = new KeyValueByteBuffer(buffer, start, length);

		// The entry is only built here; the caller must add it to the log for the write to take
		// effect.
		return KeyValueLogEntry.createEntry(logHashBin, reference, kvb);
	}

	@Override
	public synchronized long setValue(String key, long tofNanos, DataStoreURI storeURI, long referenceValue) throws IOException {
		int length = key.length();

		if (length >= 1024)
			throw new IOException("Key too long");

		// Adding 0x10 before the max and the rounding keeps each commit time at least 0x10 above
		// the previous one while the low four bits keep the hash bin. With bin 3 and a previous
		// time of 0x1233, a clock of 0x1200 gives 0x1243 and a clock of 0x1258 gives 0x1253.
		commitTime += 0x10;
		commitTime = Math.max(commitTime, Math.max(nowNanos(), tofNanos));
		// Round and add hash bin
		commitTime = (commitTime & (~0xFL)) | logHashBin;

		StringInfo keyInfo = getStringInfo(key);

		/* String info object for the store uri */
		/* If we can't store the string this will throw an IO exception */
		long vURIReference = 0;
		if (storeURI != null)
			vURIReference = getStringInfo(storeURI.toString()).reference;
		/* Created updated Key-Value structure as byte array */
		// Record type in the top byte, key length below it
		long header = (long) (0x1000000 | (length & 0xffff)) << 32;
		// A record is eight longs: header, transaction ID (-1 for a single write), low half of the
		// key MD5, key reference, store URI reference or 0, data reference, commit time, and a
		// check value XORed from the others. The header puts 0x01 in the top byte and the key
		// length in bits 32-47, and keys under 1024 characters always fit there.
		byte[] buffer = new byte[64];
		ByteBuffer bb = ByteBuffer.wrap(buffer);

		bb.putLong(header);
		bb.putLong(-1);
		bb.putLong(keyInfo.md5_0);
		bb.putLong(keyInfo.reference);
		bb.putLong(vURIReference);
		bb.putLong(referenceValue);
		bb.putLong(commitTime);
		// Single writes complement header ^ hash and leave the transaction ID out, whereas
		// setValuesAtomic includes the transaction ID and does not complement.
		bb.putLong((~(header ^ keyInfo.md5_0)) ^ keyInfo.reference ^ vURIReference ^ referenceValue ^ commitTime);

		KeyValueLogEntry entry = saveKeyValueLogData(buffer, 0, buffer.length);
		addNewLogEntry(entry);
		return commitTime;
	}

	public synchronized void setValuesInBlock(SetValueTask[] tasks, int start, int length) throws IOException {
		if (length == 0)
			return;

		// The buffer holds at most DEFAULT_TRANSACTION_LIMIT records, so callers must pass no more
		// than that, as setValues does.
		int size = DEFAULT_TRANSACTION_LIMIT;
		size = Math.min(size, length);
		byte[] buffer = new byte[size * 64];
		ByteBuffer bb = ByteBuffer.wrap(buffer);

		for (int i = start, end = start + length; i < end; i++) {
			SetValueTask task = tasks[i];
			String key = task.key;
			int keyLen = key.length();
			// A rejected task gets a zero result and its own exception, and the rest of the block
			// is still written.
			if (keyLen >= 1024) {
				task.setResult(0, new IOException("Key too long"));
				continue;
			}
			StringInfo keyInfo = null;
			long storeURIReference = 0;
			try {
				keyInfo = getStringInfo(key);
				if (task.storeURI != null)
					storeURIReference = getStringInfo(task.storeURI.toString()).reference;
			} catch (IOException ioe) {
				task.setResult(0, new IOException("Key too long", ioe));
				continue;
			}
			long dataReference = task.dataReference;
			long timeNanos = task.getNanoTimeResult();

			long header = (long) (0x1000000 | (keyLen & 0xffff)) << 32;

			bb.putLong(header);
			bb.putLong(-1);
			bb.putLong(keyInfo.md5_0);
			bb.putLong(keyInfo.reference);
			bb.putLong(storeURIReference);
			bb.putLong(dataReference);
			bb.putLong(timeNanos);
			bb.putLong((~(header ^ keyInfo.md5_0)) ^ keyInfo.reference ^ storeURIReference ^ dataReference ^ timeNanos);
		}

		// Using bb.position() rather than the buffer length means skipped tasks leave no empty
		// 64-byte slots in the stored block; a block whose tasks were all skipped is not written.
		if (bb.position() == 0)
			return;
		KeyValueLogEntry entry = saveKeyValueLogData(buffer, 0, bb.position());
		addNewLogEntry(entry);
	}

	@Override
	public synchronized void setValues(SetValueTask[] tasks, int start, int length) {
		commitTime += 0x10;
		commitTime = Math.max(commitTime, nowNanos());
		// Round and add hash bin
		commitTime = (commitTime & (~0xFL)) | logHashBin;
		int blockStart = start;
		try {
			for (int i = start, end = start + length; i < end; i++) {
				commitTime += 0x10;
				commitTime = Math.max(commitTime, tasks[i].timeHintNanos);
				// Round and add hash bin
				commitTime = (commitTime & (~0xFL)) | logHashBin;
				// Times are assigned before the block is written because setValuesInBlock reads
				// them back through getNanoTimeResult. Each task gets a distinct, increasing time.
				tasks[i].setResult(commitTime, null);
				// This flushes exactly DEFAULT_TRANSACTION_LIMIT tasks, blockStart up to i, which
				// is the buffer capacity in setValuesInBlock. With start 0 and length 70000 the
				// blocks are 32768, 32768 and a final 4464.
				if (i - blockStart >= DEFAULT_TRANSACTION_LIMIT) {
					setValuesInBlock(tasks, blockStart, i - blockStart);
					blockStart = i;
				}
			}
			if (blockStart < start + length) {
				setValuesInBlock(tasks, blockStart, length - (blockStart - start));
			}
		} catch (IOException e) {
			// Only tasks from the unwritten block onward are marked failed, replacing their
			// assigned times. Earlier blocks are already in the log and keep theirs.
			for (int i = blockStart, end = start + length; i < end; i++) {
				tasks[i].setResult(0, e);
			}
		}
	}

	@Override
	public synchronized long setValuesAtomic(String[] keys, long timeHint, DataStoreURI storeURI, long[] ref) throws IOException {
		// All records of one call go into a single log entry, so the count is capped at the same
		// limit that keeps the remaining-records field within 16 bits.
		if (keys.length > DEFAULT_TRANSACTION_LIMIT)
			throw new IOException("Transation size is limited to " + DEFAULT_TRANSACTION_LIMIT + " updates");

		commitTime += 0x10;
		commitTime = Math.max(commitTime, Math.max(nowNanos(), timeHint));
		// Round and add hash bin
		commitTime = (commitTime & (~0xFL)) | logHashBin;
		// Every record of the call shares this ID and the same commit time.
		long transactionID = commitTime;
		byte[] buffer = new byte[keys.length * 64];
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		// storeURI must not be null here, unlike in setValue, and ref needs at least keys.length
		// elements.
		StringInfo sdurl = getStringInfo(storeURI.toString());
		long sdurlRef = 0;
		if (sdurl != null)
			sdurlRef = sdurl.reference;

		for (int i = 0; i < keys.length; i++) {
			int length = keys[i].length();
			// A long key throws before the log entry is written, so no record of the transaction
			// reaches the log, though strings for earlier keys may already be stored.
			if (length >= 1024)
				throw new IOException("Key too long");

			StringInfo stringInfo = getStringInfo(keys[i]);
			// Low bits hold the number of records remaining in the transaction
			long header = (0x1000000L | (length & 0xffff)) << 32 | (0xffff & keys.length - i - 1);

			bb.putLong(header);
			bb.putLong(transactionID);
			bb.putLong(stringInfo.md5_0);
			bb.putLong(stringInfo.reference);
			bb.putLong(sdurlRef);
			bb.putLong(ref[i]);
			bb.putLong(commitTime);
			bb.putLong(header ^ stringInfo.md5_0 ^ transactionID ^ stringInfo.reference ^ sdurlRef ^ ref[i] ^ commitTime);
		}

		KeyValueLogEntry entry = saveKeyValueLogData(buffer, 0, buffer.length);
		addNewLogEntry(entry);
		return commitTime;
	}

	@Override
	public KeyState getStateBefore(String key, long queryLowNanos, long queryHighNanos) throws IOException {
		checkClosed();

		// Get bounds...
		queryLowNanos = Math.max(globalMinTimeNanos - 1, queryLowNanos);

		if (queryLowNanos >= queryHighNanos)
			throw new IOException("Empty time range");

		// Start at the log entry immediately before queryHighNanos
		KeyValueLogEntry logEntry = getPreviousLogEntry(queryLowNanos, queryHighNanos);
		// No log entry in range - return an empty state
		if (logEntry == null) {
			return new KeyState(Math.min(kvLog.getMaxTimeNanos(logHashBin), queryHighNanos - 1));
		}

		// NowNanos is the TOF for this query
		long nowNanos = Math.min(logEntry.endTimeNanos, queryHighNanos - 1);

		// Get key references and MD5 of metadata
		StringInfo keyString = getStringInfo(key);
		long keyReference = keyString.reference;
		long keyHash = keyString.md5_0;
		// Go back through the log entries
		HashSet<Long> uniqueKeyReferences = null;
		// Entries are walked newest first, and records within each from last to first, so the
		// first match is the latest value in the range.
		while (logEntry != null) {
			if (logEntry.mayContain(key)) {
				KeyValueByteBuffer kbuf = getKeyValueBuffer(logEntry.dataReference);
				for (int i = kbuf.entryCount() - 1; i >= 0; i--) {
					long keyTime = kbuf.getNanoTime(i);

					// The first valid record older than the range ends the search, because
					// everything behind it is older still.
					if (keyTime < queryLowNanos && kbuf.entryValid(i))
						return new KeyState(nowNanos);
					if (keyTime < queryHighNanos && kbuf.getKeyHash(i) == keyHash && kbuf.entryValid(i)) {
						boolean refCheck;
						long recordKeyRef = kbuf.getKeyReference(i);
						// A match needs the same MD5 half and either the same key reference or an
						// equal stored string, since one key can be stored under several
						// references. A failed read counts as no match.
						refCheck = recordKeyRef == keyReference;
						if (!refCheck) {
							Long kr = recordKeyRef;
							refCheck = uniqueKeyReferences != null && uniqueKeyReferences.contains(kr);
							// Cached?
							if (!refCheck) {
								// Slow check... weak reference required and not already checked
								try {
									StringInfo si = getStringInfo(recordKeyRef);
									String okey = si.key;
									refCheck = key.equals(okey);
									if (refCheck) {
										if (uniqueKeyReferences == null)
											uniqueKeyReferences = new HashSet<>();
										uniqueKeyReferences.add(kr);
									}
								} catch (Exception e) {
									// Do nothing - just keep refCheck as is
								}
							}
						}

						if (!refCheck)
							continue; // Same hash, but a different key

						return new KeyState(new KeyValue(key, keyTime, getDataStoreURI(kbuf.getDataStoreURIReference(i)), kbuf.getDataReference(i)), nowNanos);
					}
				}
			}
			logEntry = getPreviousLogEntry(queryLowNanos, logEntry.startTimeNanos);
		}

		return new KeyState(nowNanos);
	}

	@Override
	public KeyState getStateAfter(String key, long queryLowNanos, long queryHighNanos) throws IOException {
		checkClosed();

		// Get bounds...
		queryLowNanos = Math.max(globalMinTimeNanos - 1, queryLowNanos);

		if (queryLowNanos >= queryHighNanos)
			throw new IOException("Empty time range");

		// Go to the log entry containing queryLowNanos, or else the next one after it
		KeyValueLogEntry logEntry = getPreviousLogEntry(0, queryLowNanos + 1);
		// The previous entry only contains queryLowNanos if it ends after it; otherwise the scan
		// starts from the next entry in range.
		if (logEntry == null || logEntry.endTimeNanos <= queryLowNanos)
			logEntry = getNextLogEntry(queryLowNanos, queryHighNanos);

		// The TOF for this query when returning values after queryLowNanos
		// This can be a maximum of queryHighNanos
		long nowNanos;
		// If no entries in TOF range then return an empty state
		if (logEntry == null) {
			return new KeyState(Math.min(kvLog.getMaxTimeNanos(logHashBin), queryHighNanos));
		} else {
			nowNanos = Math.min(queryHighNanos, logEntry.endTimeNanos);
		}

		// Get key references and MD5 of metadata
		StringInfo keyString = getStringInfo(key);
		long keyReference = keyString.reference;
		long keyHash = keyString.md5_0;
		HashSet<Long> uniqueKeyReferences = null;
		while (logEntry != null) {
			if (logEntry.mayContain(key)) {
				KeyValueByteBuffer kbuf = getKeyValueBuffer(logEntry.dataReference);
				int count = kbuf.entryCount();
				for (int i = 0; i < count; i++) {
					long keyTime = kbuf.getNanoTime(i);
					// Unlike in getStateBefore, a record exactly at queryHighNanos is still
					// accepted, and only later ones end the search.
					if (keyTime > queryHighNanos && kbuf.entryValid(i))
						return new KeyState(nowNanos);

					// Records at queryLowNanos itself are excluded.
					if (keyTime > queryLowNanos && kbuf.getKeyHash(i) == keyHash && kbuf.entryValid(i)) {
						boolean refCheck;
						long recordKeyRef = kbuf.getKeyReference(i);
						refCheck = recordKeyRef == keyReference;
						if (!refCheck) {
							Long kr = recordKeyRef;
							refCheck = uniqueKeyReferences != null && uniqueKeyReferences.contains(kr);
							// Cached?
							if (!refCheck) {
								// Slow check... weak reference required and not already checked
								try {
									StringInfo si = getStringInfo(recordKeyRef);
									String okey = si.key;
									refCheck = key.equals(okey);
									if (refCheck) {
										if (uniqueKeyReferences == null)
											uniqueKeyReferences = new HashSet<>();
										uniqueKeyReferences.add(kr);
									}
								} catch (Exception e) {
									// Do nothing - just keep refCheck as is
								}
							}
						}

						if (!refCheck)
							continue; // Same hash, but a different key

						return new KeyState(new KeyValue(key, keyTime, getDataStoreURI(kbuf.getDataStoreURIReference(i)), kbuf.getDataReference(i)), nowNanos);
					}
				}
			}
			logEntry = getNextLogEntry(logEntry.endTimeNanos, queryHighNanos);
		}
		// No value for the key was found in the range
		// so the result will be a KeyState with a null value.
		return new KeyState(nowNanos);
	}

	/***
	 * Key value iterator that works one log entry at a time.
	 */
	class FastKeyValueIterator extends SimpleConstantKeyValueIterator {
		// MD5 Hash used to quickly determine whether key is in a log entry
		long keyMD5;
		// Reference to the key string
		long keyRef;
		// Position in the current tablet
		int position;

		KeyValueLogEntry currentEntry;
		KeyValueByteBuffer currentBuffer;
		boolean isAscending;
		// Other references that have been previously compared and found to be
		// of the key (same md5 hash, different reference)
		HashSet<Long> alternatives;

		/**
		 * startTime and endTime are both exclusive bounds. A descending iterator's next() walks
		 * backwards through previous(); an ascending one's previous() returns null.
		 */
		FastKeyValueIterator(String key, boolean ascending, long timeStart, long timeEnd) throws IOException {
			super(ascending, key, timeStart, timeEnd);

			StringInfo keyInfo = getStringInfo(key);
			keyRef = keyInfo.reference;
			keyMD5 = keyInfo.md5_0;
			currentEntry = null;
			currentBuffer = null;
			isAscending = ascending;
			alternatives = new HashSet<Long>();
		}

		@Override
		public KeyValue next() throws IOException {
			if (closed)
				throw new IOException("Iterator closed");
			if (!isAscending)
				return previous();

			while (true) {
				if (currentBuffer == null) {
					if (currentEntry == null) {
						// The scan begins at the entry containing startTime, or else the first one
						// after it.
						currentEntry = getPreviousLogEntry(0, startTime + 1);
						if (currentEntry == null || currentEntry.endTimeNanos <= startTime)
							currentEntry = getNextLogEntry(startTime, endTime);
						if (currentEntry == null || currentEntry.endTimeNanos <= startTime || currentEntry.startTimeNanos >= endTime) {
							currentEntry = null;
							return null;
						}
					} else {
						KeyValueLogEntry nextEntry = getNextLogEntry(currentEntry.endTimeNanos, endTime - 1);
						if (nextEntry == null)
							return null;
						currentEntry = nextEntry;
					}

					// Entries that cannot hold this key's hash are skipped without reading their
					// data.
					if (!currentEntry.mayContain(keyMD5))
						continue;

					currentBuffer = getKeyValueBuffer(currentEntry.dataReference);
					if (currentBuffer == null)
						throw new IOException("Failed to load time series data from reference 0x" + Long.toHexString(currentEntry.dataReference));

					position = 0;
				}

				if (position >= currentBuffer.entryCount()) {
					currentBuffer = null;
				} else {
					if (!currentBuffer.entryValid(position)) {
						position++;
						continue;
					}

					long nanoTime = currentBuffer.getNanoTime(position);
					// Records are in time order, so the first valid one at or past endTime ends
					// the iteration.
					if (nanoTime >= endTime)
						return null;

					if (nanoTime > startTime && currentBuffer.getKeyHash(position) == keyMD5) {
						long dRef = currentBuffer.getDataReference(position);
						long recordKeyRef = currentBuffer.getKeyReference(position);
						boolean refCheck;
						refCheck = recordKeyRef == keyRef;
						if (!refCheck) {
							Long rr = recordKeyRef;
							refCheck = alternatives.contains(rr);
							// Cached?
							if (!refCheck) {
								// Slow check... weak reference required and not already checked
								try {
									StringInfo si = getStringInfo(recordKeyRef);
									String okey = si.key;
									refCheck = key.equals(okey);
									if (refCheck)
										alternatives.add(rr);
								} catch (Exception e) {
									// Do nothing - just keep refCheck as is
								}
							}
						}

						if (refCheck) {
							DataStoreURI curi = getDataStoreURI(currentBuffer.getDataStoreURIReference(position));
							// The position moves past the returned record so that the next call
							// resumes after it.
							position++;
							return new KeyValue(key, nanoTime, curi, dRef);
						}
					}
					position++;
				}
			}
		}

		@Override
		public KeyValue previous() throws IOException {
			if (closed)
				throw new IOException("Iterator closed");

			while (true) {
				if (currentBuffer == null) {
					if (currentEntry == null) {
						if (isAscending)
							return null;

						currentEntry = getPreviousLogEntry(startTime + 1, endTime);
						if (currentEntry == null || currentEntry.endTimeNanos <= startTime || currentEntry.startTimeNanos >= endTime) {
							currentEntry = null;
							return null;
						}
					} else {
						KeyValueLogEntry nextEntry = getPreviousLogEntry(startTime + 1, currentEntry.startTimeNanos);
						if (nextEntry == null)
							return null;
						currentEntry = nextEntry;
					}
					if (currentEntry == null)
						return null;

					if (!currentEntry.mayContain(keyMD5))
						continue;

					currentBuffer = getKeyValueBuffer(currentEntry.dataReference);
					if (currentBuffer == null)
						throw new IOException("Failed to load time series data from reference 0x" + Long.toHexString(currentEntry.dataReference));

					// A descending scan starts from the last record of the entry.
					position = currentBuffer.entryCount() - 1;
				}

				if (position < 0) {
					currentBuffer = null;
				} else {
					// Check to see if position is a control value
					if (!currentBuffer.entryValid(position)) {
						position--;
						continue;
					}

					long nanoTime = currentBuffer.getNanoTime(position);

					// The first valid record at or before the exclusive start ends the descending
					// iteration.
					if (nanoTime <= startTime)
						return null;

					if (nanoTime < endTime && currentBuffer.getKeyHash(position) == keyMD5) {
						long dRef = currentBuffer.getDataReference(position);
						long recordKeyRef = currentBuffer.getKeyReference(position);
						boolean refCheck;
						refCheck = recordKeyRef == keyRef;
						if (!refCheck) {
							Long rr = recordKeyRef;
							refCheck = alternatives.contains(rr);
							// Cached?
							if (!refCheck) {
								// Slow check... weak reference required and not already checked
								try {
									StringInfo si = getStringInfo(recordKeyRef);
									String okey = si.key;
									refCheck = key.equals(okey);
									if (refCheck)
										alternatives.add(rr);
								} catch (Exception e) {
									// Do nothing - just keep refCheck as is
								}
							}
						}

						if (refCheck) {
							DataStoreURI curi = getDataStoreURI(currentBuffer.getDataStoreURIReference(position));
							position--;
							return new KeyValue(key, nanoTime, curi, dRef);
						}
					}
					position--;
				}
			}
		}
	}

	@Override
	public ConstantKeyValueIterator getKeyValues(String key, boolean ascending, long queryLowNanos, long queryHighNanos) throws IOException {
		checkClosed();
		// Get bounds...
		queryLowNanos = Math.max(getGlobalMinimumTime() - 1, queryLowNanos);

		// The first time argument is used as the exclusive start and clamped to the global
		// minimum, and the second as the exclusive end.
		return new FastKeyValueIterator(key, ascending, queryLowNanos, queryHighNanos);
	}

	private final static boolean useCachedKeysInRange = true;

	/**
	 * This holds the keys seen in a time range. Equality and ordering use only the two bounds,
	 * ordering by start and then by end, and the key set is never compared.
	 */
	class KeysInRange implements Comparable {
		Set<String> uniqueKeys;
		long startTimeNanos;
		long endTimeNanos;

		KeysInRange(long startTimeNanos, long endTimeNanos) {
			this.startTimeNanos = startTimeNanos;
			this.endTimeNanos = endTimeNanos;
			uniqueKeys = EMPTY_SET;
		}

		KeysInRange(long startTimeNanos, long endTimeNanos, Set<String> uniqueKeys) {
			this.startTimeNanos = startTimeNanos;
			this.endTimeNanos = endTimeNanos;
			// The set is wrapped read-only but not copied, so the caller must not change it
			// afterwards.
			this.uniqueKeys = Collections.unmodifiableSet(uniqueKeys);
		}

		public int size() {
			return uniqueKeys.size();
		}

		public boolean isEmpty() {
			return uniqueKeys.size() == 0;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (o == this)
				return true;
			try {
				KeysInRange kin = (KeysInRange) o;
				return kin.startTimeNanos == startTimeNanos && kin.endTimeNanos == endTimeNanos;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public int compareTo(Object o) {
			if (o == null)
				return -1;
			if (o == this)
				return 0;
			try {
				KeysInRange kin = (KeysInRange) o;
				if (kin.startTimeNanos < startTimeNanos)
					return 1;
				if (kin.startTimeNanos > startTimeNanos)
					return -1;
				if (kin.endTimeNanos < endTimeNanos)
					return 1;
				else if (kin.endTimeNanos <= endTimeNanos)
					return 0;
				else
					return -1;
			} catch (Exception e) {
				return -1;
			}
		}

		@Override
		public String toString() {
			return "KIR{" + Long.toHexString(startTimeNanos) + " to " + Long.toHexString(endTimeNanos) + " " + uniqueKeys.size() + "}";
		}
	}

	/***
	 * Returns a KeysInRange holding the unique key strings that are known to
	 * exist between two nanoTimes where startTimeNanos is not included (start +
	 * 1) and the range endTimeNanos is excluded too (end)
	 * 
	 * @param startTimeNanos Start of the range (exclusive)
	 * @param endTimeNanos   End of the range (exclusive)
	 * @return The keys found and the range actually covered
	 * @throws IOException If log or string data cannot be read
	 */
	protected KeysInRange getUniqueKeysInTimeRange(long startTimeNanos, long endTimeNanos) throws IOException {
		// Get bounds...
		startTimeNanos = Math.max(getGlobalMinimumTime() - 1, startTimeNanos);

		// Fast exit - no log entry in the range
		KeyValueLogEntry logEntry = getPreviousLogEntry(startTimeNanos + 1, endTimeNanos);
		if (logEntry == null)
			return new KeysInRange(startTimeNanos, Math.max(startTimeNanos + 1, getLatestLogTime()));

		// Limit the upper bound of the range to the latest log entry found
		long upperTime = Math.min(endTimeNanos, logEntry.endTimeNanos + 1);
		HashSet<Long> keys = new HashSet<>();

		while (logEntry != null && logEntry.startTimeNanos < upperTime && logEntry.endTimeNanos > startTimeNanos) {
			// Entries only partly inside the range are scanned record by record;
			// entries fully inside contribute all their keys

			if (logEntry.startTimeNanos <= startTimeNanos || logEntry.endTimeNanos >= upperTime) {
				KeyValueByteBuffer kbuf = getKeyValueBuffer(logEntry.dataReference);
				if (kbuf == null)
					throw new IOException("Failed to retrieve tablet data for reference " + Long.toHexString(logEntry.dataReference));
				for (int i = kbuf.entryCount() - 1; i >= 0; i--) {
					long keyTime = kbuf.getNanoTime(i);
					if (keyTime < upperTime && kbuf.entryValid(i)) {
						// A record at or before the start means older entries lie wholly outside
						// the range, so the whole walk stops here.
						if (keyTime <= startTimeNanos) {
							logEntry = null;
							break;
						}

						long keyRef = kbuf.getKeyReference(i);
						// Records without a key reference are skipped.
						if (keyRef != 0 && keyRef != -1)
							keys.add(keyRef);
					}
				}
			} else {
				Long[] k = getUniqueKeyReferencesInLogEntry(logEntry);
				for (int i = 0; i < k.length; i++)
					keys.add(k[i]);
			}

			if (logEntry != null)
				logEntry = getPreviousLogEntry(startTimeNanos + 1, logEntry.startTimeNanos);
		}

		// References are resolved to strings, so a key stored under several references appears
		// only once.
		HashSet<String> uKeys = new HashSet<>();
		Iterator<Long> i = keys.iterator();
		while (i.hasNext()) {
			Long l = i.next();
			StringInfo s = getStringInfo(l);
			uKeys.add(s.key);
		}

		return new KeysInRange(startTimeNanos, upperTime, uKeys);
	}

	/***
	 * Key iterator over the keys of a precomputed KeysInRange set. Used when
	 * a getKeys() call is made.
	 * @see AbstractKeyValueStore#getKeys(long, long)
	 */
	class KeyInRangeIterator extends SimpleKeyIterator {
		Iterator allKeys;

		KeyInRangeIterator(KeysInRange keys, long startTimeNanos, long endTimeNanos) throws IOException {
			super(startTimeNanos, endTimeNanos);
			this.allKeys = keys.uniqueKeys.iterator();
		}

		@Override
		public String next() throws IOException {
			checkClosed();
			if (allKeys.hasNext()) {
				return (String) allKeys.next();
			}
			return null;
		}
	}

	class TabletKeyIterator extends SimpleKeyIterator {
		Iterator allKeys;

		/**
		 * All keys in the range are collected up front in the constructor, and next() only walks
		 * that set.
		 */
		TabletKeyIterator(long startTimeNanos, long endTimeNanos) throws IOException {
			super(startTimeNanos, endTimeNanos);

			HashSet<String> uKeys = new HashSet<>();

			// Work backwards through log entries..
			KeyValueLogEntry logEntry = getPreviousLogEntry(startTimeNanos + 1, endTimeNanos);
			if (logEntry == null) {
				this.allKeys = uKeys.iterator();
				return;
			}
			// Set of unique keys found in log entries intersecting the key range
			HashSet<Long> keys = new HashSet<>();
			while (logEntry != null && logEntry.startTimeNanos < endTime && logEntry.endTimeNanos > startTime) {
				// Entries wholly inside the range contribute all their keys without per-record
				// time checks.
				if (logEntry.startTimeNanos > startTime && logEntry.endTimeNanos < endTime) {
					Long[] k = getUniqueKeyReferencesInLogEntry(logEntry);
					for (int i = 0; i < k.length; i++)
						keys.add(k[i]);
				} else {
					KeyValueByteBuffer kbuf = getKeyValueBuffer(logEntry.dataReference);
					if (kbuf == null)
						throw new IOException("Failed to retrieve tablet data for reference " + Long.toHexString(logEntry.dataReference));
					for (int i = kbuf.entryCount() - 1; i >= 0; i--) {
						long keyTime = kbuf.getNanoTime(i);
						if (keyTime < endTime && kbuf.entryValid(i)) {
							if (keyTime <= startTime) {
								logEntry = null;
								break;
							}

							long keyRef = kbuf.getKeyReference(i);
							if (keyRef != 0 && keyRef != -1)
								keys.add(keyRef);
						}
					}
				}
				if (logEntry != null)
					logEntry = getPreviousLogEntry(startTime + 1, logEntry.startTimeNanos);
			}
			Iterator<Long> i = keys.iterator();
			while (i.hasNext()) {
				Long l = i.next();
				StringInfo s = getStringInfo(l);
				uKeys.add(s.key);
			}

			allKeys = uKeys.iterator();
		}

		@Override
		public String next() throws IOException {
			checkClosed();
			if (allKeys.hasNext()) {
				return (String) allKeys.next();
			}
			return null;
		}
	}

	@Override
	public KeyIterator getKeys(long timeNanos, long endTimeNanos) throws IOException {
		checkClosed();

		// Get bounds
		timeNanos = Math.max(getGlobalMinimumTime() - 1, timeNanos);
		// Unique keys in the time range
		KeysInRange kir = getUniqueKeysInTimeRange(timeNanos, endTimeNanos);
		// Create an iterator for the keys..
		return new KeyInRangeIterator(kir, kir.startTimeNanos - 1, endTimeNanos);
	}

	class TabletIterator extends SimpleKeyValueIterator {
		KeyValueLogEntry currentEntry;
		KeyValueByteBuffer currentBuffer;
		/**
		 * A value of -1 marks an iterator that has not yet found its first entry.
		 */
		int position = -1;

		TabletIterator(long startTimeNanos, long endTimeNanos) throws IOException {
			super(startTimeNanos, endTimeNanos);
		}

		@Override
		public KeyValue next() throws IOException {
			if (closed)
				throw new IOException("Iterator closed");

			while (true) {
				if (position < 0) {
					currentEntry = getPreviousLogEntry(0, startTime + 1);
					if (currentEntry == null || currentEntry.endTimeNanos <= startTime)
						currentEntry = getNextLogEntry(startTime, endTime - 1);
					if (currentEntry == null)
						return null;
					currentBuffer = getKeyValueBuffer(currentEntry.dataReference);
					position = 0;
				}

				if (currentEntry == null)
					return null;

				if (position >= currentBuffer.entryCount()) {
					currentEntry = getNextLogEntry(currentEntry.endTimeNanos, endTime - 1);
					if (currentEntry == null)
						return null;
					currentBuffer = getKeyValueBuffer(currentEntry.dataReference);
					if (currentBuffer == null)
						throw new IOException("Failed to retrieve data for key-value tablet entry (Ref: " + Long.toHexString(currentEntry.dataReference) + ")");
					position = 0;
				} else {
					long nanoTime = currentBuffer.getNanoTime(position);
					// Invalid records and those at or before the exclusive start are passed over.
					if (!currentBuffer.entryValid(position) || nanoTime <= startTime) {
						position++;
						continue;
					}

					if (nanoTime >= endTime) {
						// With currentEntry null, every later call returns null.
						currentEntry = null;
						return null;
					}

					int currentPos = position;
					position++;

					StringInfo si = getStringInfo(currentBuffer.getKeyReference(currentPos));
					if (si != null) {
						DataStoreURI curi = getDataStoreURI(currentBuffer.getDataStoreURIReference(currentPos));
						long dRef = currentBuffer.getDataReference(currentPos);
						return new KeyValue(si.key, nanoTime, curi, dRef);
					}
				}
			}
		}
	}

	@Override
	public KeyValueIterator getAllValues(long timeNanos, long endTimeNanos) throws IOException {
		// Values stamped before the global minimum time are never returned.
		timeNanos = Math.max(getGlobalMinimumTime() - 1, timeNanos);
		return new TabletIterator(timeNanos, endTimeNanos);
	}

	private final static Set<String> EMPTY_SET = Collections.unmodifiableSet(new HashSet<>());
}
