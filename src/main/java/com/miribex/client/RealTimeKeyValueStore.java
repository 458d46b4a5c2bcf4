/*
 * Gives a client view of one hash bin of a realtime store by turning each lookup into a query or
 * write request to a DistributedClient, then reading the returned records through
 * KeyValueByteBuffer. Reads filter records by key hash, then by key reference or cached key
 * string, then by validity and an open time interval. Writes pack each value into a 64-byte record
 * with composeWriteData, either singly or in batches of up to 8192. Every response passes through
 * update, which keeps the highest horizon and commit times seen in state shared under the object's
 * lock.
 */
package com.miribex.client;

import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyState;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueIterator;
import com.miribex.store.KeyValueStore;
import com.miribex.store.SetValueTask;
import com.miribex.store.raft.DistributedClient;
import com.miribex.store.raft.KeyValueLog;
import com.miribex.store.raft.pdu.NodeClientResponse;
import com.miribex.store.raft.pdu.NodeQueryResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;

/**
 * Implements the Realtime Miribex database interface
 * 
 * 
 */
public class RealTimeKeyValueStore extends AbstractKeyValueStore {
	/**
	 * Marks a record written outside a transaction; readers skip records whose key reference is
	 * this value or 0.
	 */
	private static final long NON_TRANSACTION_ID = -1;
	private static final byte[] MARKER_DATA = KeyValueLog.markerData();
	/**
	 * Shared zero-entry buffer used whenever a response carries no data, so the iterators need no
	 * null checks.
	 */
	private static final KeyValueByteBuffer EMPTY_BUFFER = new KeyValueByteBuffer(0);
	/**
	 * A key value iterator built on reconstructed data from the realtime server
	 * 
	 */
	public class RealTimeKeyValueIterator implements ConstantKeyValueIterator {
		/**
		 * Exclusive bounds: only entries strictly after horizonTime and strictly before commitTime
		 * are returned.
		 */
		private final long horizonTime, commitTime;
		private final String key;
		private final long keyHash, keyRef;
		private final KeyValueByteBuffer kbuf;
		/**
		 * Index of the next entry to examine; it moves up for forward iteration and down for
		 * backward iteration.
		 */
		private int pos;
		private boolean isClosed;
		private final boolean forward;
		/**
		 * Constructs a KeyValue iterator on the realtime store
		 * 
		 * @param key
		 *            the key for which to reconstruct the historical series
		 * @param horizonTime
		 *            the horizon time requested for this iterator
		 * @param commitTime
		 *            the commit time requested for this iterator
		 * @param forward
		 *            if false the iterator starts at the last entry
		 * 
		 * 
		 * @throws IOException
		 *             if the query failed or if the key belongs to another hash bin
		 */
		RealTimeKeyValueIterator(String key, long horizonTime, long commitTime,boolean forward) throws IOException {
			// Rejects a key whose hash bin differs from this store's bin before any query is sent.
			ensureHashBin(getHashBin(key));
			this.key = key;
			this.forward = forward;
			this.keyHash = cache.getStringInfo(key).md5_0;
			this.keyRef = cache.getStringInfo(key).reference;
			this.pos = 0;
			// Queries only when at least one time lies strictly between the bounds; for horizon 10
			// and commit 11 the test 11 <= 10 fails, and the iterator stays empty without a
			// request.
			if(horizonTime+1<=commitTime-1){
			NodeQueryResponse response = realTimeClient.submitQuery(horizonTime + 1, commitTime - 1, keyHash, hashBin);
			if (response == null) {
				throw new IOException("Failed to retrieve data from realtime node");
			}
			update(response);
			// Narrows the requested bounds to what the node has covered: the start is raised to
			// the response horizon minus one, and the end is lowered to the response commit plus
			// one but never below the start.
			this.horizonTime = Math.max(horizonTime, response.horizonTime() - 1);
			this.commitTime = Math.max(this.horizonTime, Math.min(commitTime, response.commitTime() + 1));
			if (response.data() != null) {
				this.kbuf = new KeyValueByteBuffer(response.data(), response.offset(), response.length());
			} else {
				this.kbuf = EMPTY_BUFFER;
			}
			// A backward iterator starts at the last entry.
			if(!forward)
				pos = kbuf.entryCount()-1;
			}else{
				this.horizonTime = horizonTime;
				this.commitTime=commitTime;
				kbuf=EMPTY_BUFFER;
			}
		}

		public KeyValueStore getStore() {
			return RealTimeKeyValueStore.this;
		}

		public String getKey() {
			return key;
		}

		public long getStartTime() {
			return horizonTime;
		}

		public long getEndTime() {
			return commitTime;
		}

		@Override
		public KeyValue next() throws IOException {
			if (isClosed)
				throw new IOException("Iterator is closed.");
			// A backward iterator gives its values newest first.
			if (!forward)
				return previous();
			// Brings pos back into range after a previous() scan ran below the first entry.
			if (pos < 0)
				pos = 0;
			while (pos < kbuf.entryCount()) {
				if (kbuf.getKeyHash(pos) != keyHash)
					pos++;
				else {
					// hash_match
					long keyReference = kbuf.getKeyReference(pos);
					// Entries without a usable key reference are skipped.
					if (keyReference == NON_TRANSACTION_ID || keyReference == 0) {
						pos++;
						continue;
					}
					// A hash match alone is not enough: when the reference differs, the cached key
					// string must equal this key.
					if (keyReference != keyRef && !getKey().equals(cache.getStringInfo(keyReference).key)) {
						pos++;
						continue;
						// absolute match exceptional case
					}
					if (!kbuf.entryValid(pos)) {
						// next fragment
						pos++;
						continue;
					}
					long nanoTime = kbuf.getNanoTime(pos);
					// Stops at the first matching entry at or after the end bound without scanning
					// further, which relies on entries being in time order.
					if (nanoTime >= getEndTime())
						return null;
					long ref = kbuf.getDataReference(pos);
					long uriRef = kbuf.getDataStoreURIReference(pos);
					DataStoreURI storeURI = cache.getDataStoreURI(uriRef);
					pos++;
					// Entries at or before the start bound are consumed but not returned, and the
					// scan goes on.
					if (nanoTime > getStartTime())
						return new KeyValue(key, nanoTime, storeURI, ref);
				}
			}
			return null;
		}

		public KeyValue previous() throws IOException {
			if (isClosed)
				throw new IOException("Iterator is closed.");
			// Clamps pos back into range after next() ran past the last entry.
			if (pos >= kbuf.entryCount())
				pos = kbuf.entryCount()-1;
			while (pos >= 0) {
				if (kbuf.getKeyHash(pos) != keyHash)
					pos--;
				else {
					// hash_match
					long keyReference = kbuf.getKeyReference(pos);
					if (keyReference == NON_TRANSACTION_ID || keyReference == 0) {
						pos--;
						continue;
					}
					if (keyReference != keyRef && !getKey().equals(cache.getStringInfo(keyReference).key)) {
						pos--;
						continue;
						// absolute match exceptional case
					}
					if (!kbuf.entryValid(pos)) {
						// next fragment
						pos--;
						continue;
					}
					long nanoTime = kbuf.getNanoTime(pos);
					// Going backward, the first matching entry at or before the start ends the
					// scan.
					if (nanoTime <= getStartTime())
						return null;
					long ref = kbuf.getDataReference(pos);
					long uriRef = kbuf.getDataStoreURIReference(pos);
					DataStoreURI storeURI = cache.getDataStoreURI(uriRef);
					pos--;
					return new KeyValue(key, nanoTime, storeURI, ref);
				}
			}
			return null;
		}

		@Override
		public void close() {
			isClosed=true;
			
		}
	}
	/**
	 * Lists each distinct key that has a valid entry strictly inside the time bounds, taken from
	 * one key-set response.
	 */
	class RealTimeKeyIterator extends SimpleKeyIterator {
		private int pos, length;
		private final KeyValueByteBuffer kbuf;
		/**
		 * Keys already returned; a key that appears again is skipped.
		 */
		private HashSet<String> keys;

		RealTimeKeyIterator(NodeQueryResponse response, long startTime, long commitTime) throws IOException {
			// Bounds are clamped to the node's reported horizon and commit times, as in
			// RealTimeKeyValueIterator.
			super(Math.max(startTime, response.horizonTime() - 1), Math.min(commitTime, response.commitTime() + 1));
			if (response.data() != null) {
				this.kbuf = new KeyValueByteBuffer(response.data(), response.offset(), response.length());
			} else {
				this.kbuf = EMPTY_BUFFER;
			}
			this.pos = 0;
			this.length = kbuf.entryCount();
			this.keys = new HashSet<String>();
		}

		@Override
		public String next() throws IOException {
			while (pos < length) {
				if (!kbuf.entryValid(pos)) {
					pos++;
					continue;
				}
				long time = kbuf.getNanoTime(pos);
				long ref = kbuf.getKeyReference(pos);
				pos++;
				if (time <= getStartTime() || time >= getEndTime())
					continue;
				if (ref == NON_TRANSACTION_ID || ref == 0)
					continue;
				StringInfo strInfo = cache.getStringInfo(ref);
				// A key reference that the cache cannot resolve ends iteration with an error.
				if (strInfo == null)
					throw new IOException("Unknown reference " + ref);
				String key = strInfo.key;
				if (keys.add(key))
					return key;
			}
			pos = length;
			return null;
		}
	};

	private final KeyCache cache;
	private final DistributedClient realTimeClient;
	private final short hashBin;

	/**
	 * Counter for nextRequestID, read and changed only under the object's lock.
	 */
	private int requestCounter = 0;
	/**
	 * Highest horizon and commit times seen in any response; update only ever raises them.
	 */
	private long lastHorizonTime = 0L;
	private long lastCommitTime = 0L;

	public RealTimeKeyValueStore(long horizonTime, DistributedClient client, short hashBin, KeyCache cache)
			throws IOException {
		super(horizonTime);
		this.realTimeClient = client;
		this.hashBin = hashBin;
		this.cache = cache;
	}

	private synchronized int nextRequestID() {
		return ++requestCounter;
	}

	@Override
	public long getGlobalCommitTime() throws IOException {
		// Sends the marker record as a write so the node answers with a current time; the result
		// is the highest commit time seen so far, which can exceed this response's time.
		update(realTimeClient.submitRequest(MARKER_DATA, 0, MARKER_DATA.length, hashBin));
		return lastCommitTime();
	}

	@Override
	public long getCommitTime(String key) throws IOException {
		StringInfo strInfo = cache.getStringInfo(key);
		// A zero-width query on the key's hash, used here only for the commit time the node
		// reports.
		NodeQueryResponse response = realTimeClient.submitQuery(0, 0, strInfo.md5_0, hashBin);
		update(response);
		return response.commitTime();
	}

	@Override
	public KeyState getStateAfter(String key, long horizonTime, long commitTime) throws IOException {
		if (horizonTime >= commitTime)
			throw new IOException("Empty time range");
		StringInfo strInfo = cache.getStringInfo(key);
		long hash = strInfo.md5_0, ref = strInfo.reference;
		int pos = 0;
		// Only the first entry of each response is examined. time is moved past each examined
		// entry, invalid ones too, so every round asks the node for a strictly later value.
		long time = horizonTime + 1;
		long absCommitTime = commitTime;
		NodeQueryResponse response = null;
		// Example: horizon 100 and commit 200 start the search at 101; if the first returned
		// entry, at 150, belongs to another key, the next round asks from 151.
		while (time<=commitTime) {
			response = realTimeClient.getNextValue(time, absCommitTime, strInfo.md5_0, hashBin);
			if (response == null)
				throw new IOException("No response from realtime store");
			update(response);
			byte[] data = response.data();
			// With no data the key has no value left in range, so the state carries only the
			// commit time, capped at the requested one.
			if (data == null)
				// no data returned with this response
				return new KeyState(Math.min(commitTime, response.commitTime()));
			// expect data to be sorted by time
			KeyValueByteBuffer kbuf = new KeyValueByteBuffer(data, response.offset(), response.length());
			long optime = kbuf.getNanoTime(pos);
			if (!kbuf.entryValid(pos)) {
				// last fragment
				time = optime + 1;
				continue;
			}
			time = optime + 1;
			if (kbuf.getKeyHash(pos) != hash)
				// no hash match
				continue;
			long keyRef = kbuf.getKeyReference(pos);
			if (keyRef == NON_TRANSACTION_ID || keyRef == 0)
				continue;
			// A differing reference may still name the same key, so it is resolved through the
			// cache and compared as a string.
			if (keyRef != ref) {
				StringInfo strInfo2 = cache.getStringInfo(keyRef);
				if (strInfo2 == null)
					throw new IOException("Failed to retrieve key data under reference " + keyRef);
				if (!strInfo2.key.equals(key))
					continue;
			}
			long dataRef = kbuf.getDataReference(pos);
			long uriRef = kbuf.getDataStoreURIReference(pos);
			DataStoreURI uri = cache.getDataStoreURI(uriRef);
			return new KeyState(new KeyValue(key, optime, uri, dataRef), Math.min(commitTime, response.commitTime()));
		}
		// Reached when every entry up to commitTime was skipped; the state then carries the last
		// response's commit time without the cap.
		if (response == null)
			return new KeyState(0);
		else
			return new KeyState(response.commitTime());
	}

	@Override
	public KeyState getStateBefore(String key, long horizonTime, long commitTime) throws IOException {
		if (horizonTime >= commitTime)
			throw new IOException("Empty time range");
		StringInfo strInfo = cache.getStringInfo(key);
		long ref = strInfo.reference, hash = strInfo.md5_0;
		int pos = 0;
		// Mirror of getStateAfter: the search runs down from commitTime - 1, and each examined
		// entry lowers time to one below its own.
		long time = commitTime - 1;
		long absHorizonTime = horizonTime;
		NodeQueryResponse response = null;
		while (time>=absHorizonTime) {
			response = realTimeClient.getPreviousValue(absHorizonTime, time, hash, hashBin);
			if (response == null)
				throw new IOException("No response from realtime store");
			update(response);
			byte[] data = response.data();
			if (data == null)
				return new KeyState(Math.min(commitTime - 1, response.commitTime()));
			KeyValueByteBuffer kbuf = new KeyValueByteBuffer(data, response.offset(), response.length());
			long optime = kbuf.getNanoTime(pos);
			if (!kbuf.entryValid(pos)) {
				// next fragment
				time = optime - 1;
				continue;
			}
			time = optime - 1;
			if (kbuf.getKeyHash(pos) != hash)
				// no hash match
				continue;
			long keyRef = kbuf.getKeyReference(pos);
			if (keyRef == NON_TRANSACTION_ID || keyRef == 0)
				continue;
			if (keyRef != ref) {
				StringInfo strInfo2 = cache.getStringInfo(keyRef);
				if (strInfo2 == null)
					throw new IOException("Failed to retrieve key data under reference " + keyRef);
				if (!strInfo2.key.equals(key))
					continue;
			}
			long dataRef = kbuf.getDataReference(pos);
			long uriRef = kbuf.getDataStoreURIReference(pos);
			DataStoreURI uri = cache.getDataStoreURI(uriRef);
			return new KeyState(new KeyValue(key, optime, uri, dataRef), Math.min(response.commitTime(), commitTime
					- 1));

		}
		if (response == null)
			return new KeyState(0);
		else
			return new KeyState(response.commitTime());
	}

	@Override
	public ConstantKeyValueIterator getKeyValues(String key, boolean useForward, long horizonTime, long commitTime)
			throws IOException {
		return new RealTimeKeyValueIterator(key, horizonTime, commitTime,useForward);
	}

	@Override
	public KeyIterator getKeys(long horizonTime, long commitTime) throws IOException {
		// When no time lies strictly between the bounds, returns a SimpleKeyIterator spanning no
		// time without asking the node.
		if((horizonTime+1>commitTime-1))
			return new SimpleKeyIterator(horizonTime,horizonTime);
		NodeQueryResponse response = realTimeClient.getKeySet(horizonTime + 1, commitTime - 1, hashBin);
		update(response);
		return new RealTimeKeyIterator(response, horizonTime, commitTime);
	}

	@Override
	public long setValue(String key, long horizonTime, DataStoreURI storeURI, long dataReference) throws IOException {
		// One 64-byte record outside any transaction; the node's response time becomes the value's
		// time.
		byte[] data = new byte[64];
		composeWriteData(data, 0, key, horizonTime, NON_TRANSACTION_ID, storeURI, dataReference);
		NodeClientResponse response = realTimeClient.submitRequest(data, 0, data.length, hashBin);
		update(response);
		return response.time();
	}

	private void ensureHashBin(short hashBin) throws IOException {
		if (hashBin != this.hashBin)
			throw new IOException("wrong hash-bin specified " + hashBin + " for this store: " + this.hashBin);
	}

	@Override
	public void setValues(SetValueTask[] tasks, int offset, int length) {
		// All tasks are validated before anything is composed, so a bad argument leaves every task
		// untouched.
		if (tasks == null || tasks.length < offset + length)
			throw new IllegalArgumentException("Specified input tasks " + tasks
					+ " must have length greater than specified offset " + offset + " and specified length " + length);
		for (int i = offset; i < offset + length; i++)
			if (tasks[i] == null)
				throw new NullPointerException("Task cannot be null");
		int size = 0, batchStart = 0, i = offset;
		/**
		 * Batch tasks together before sending to server
		 */
		byte[] data = null;
		while (i < offset + length) {
			if (data == null) {
				// A batch holds at most 8192 records (512 KiB). Example: 10000 tasks go out as
				// 8192 and then 1808 records. batchStart holds the index of the batch's first task.
				data = new byte[Math.min(8192, offset + length - i) * 64];
				batchStart = i;
				size = 0;
			}
			SetValueTask next = tasks[i];
			try {
				KeyValue keyValue = next.getKeyValue();
				composeWriteData(data, size, keyValue.key, keyValue.nanoTime, NON_TRANSACTION_ID, keyValue.storeURI,
						keyValue.reference);
				size += 64;
				// A full buffer is sent at once, and the next task opens a new buffer.
				if (size == data.length) {
					sendRequest(tasks, batchStart, size, data);
					data = null;
				}
			} catch (IOException e) {
				// On a composing failure the records already packed are sent first, then only the
				// failing task gets the error, and the next task opens a new batch.
				if (size > 0)
					sendRequest(tasks, batchStart, size, data);
				tasks[i].setResult(0, e);
				data = null;
				size += 64;
			}
			i++;
		}
	}

	/**
	 * Sends one batch covering tasks[offset] to tasks[offset + size/64 - 1]. On success each task
	 * gets the response time plus 16 per position (time 1000 gives 1000, 1016, 1032), skipping
	 * tasks that already hold an error; on failure every task in the batch gets the exception.
	 */
	private void sendRequest(SetValueTask[] tasks, int offset, int size, byte[] data) {
		int i;
		try {
			NodeClientResponse response = realTimeClient.submitRequest(data, 0, size, hashBin);
			long time = response.time();
			for (i = offset; i < offset + size / 64; i++) {
				if (tasks[i].getError() == null)
					tasks[i].setResult(time, null);
				time += 16;
			}
		} catch (IOException e) {
			for (i = offset; i < offset + size / 64; i++) {
				tasks[i].setResult(0, e);
			}
		}
	}

	@Override
	public long setValuesAtomic(String[] keyValues, long nanoTime, DataStoreURI storeURI, long[] dataReferences)
			throws IOException {
		throw new IOException("Not implemented in Miribex Enterprise Standard");
	}

	public short hashBin() {
		return hashBin;
	}

	public short getHashBin(String key) throws IOException {
		// Masks to the low four bits, so the bin is always between 0 and 15.
		return (short) (stringHash(key) & 0xF);
	}

	/**
	 * Write responses carry only a time, which can only raise lastCommitTime.
	 */
	private synchronized void update(NodeClientResponse response) {
		if (response == null)
			return;
		lastCommitTime = Math.max(lastCommitTime, response.time());
	}

	private synchronized void update(NodeQueryResponse response) {
		if (response == null)
			return;
		lastHorizonTime = Math.max(lastHorizonTime, response.horizonTime());
		lastCommitTime = Math.max(lastCommitTime, response.commitTime());
	}

	public synchronized long lastHorizonTime() {
		return lastHorizonTime;
	}

	public synchronized long lastCommitTime() {
		return lastCommitTime;
	}

	/**
	 * Packs one record as eight big-endian longs: length and type, transaction, key hash, key
	 * reference, store reference, data reference, time, and an XOR of the first seven.
	 */
	private void composeWriteData(byte[] buf, int offset, String key, long horizonTime, long transaction,
			DataStoreURI storeURI, long dataReference) throws IOException {
		// The whole buffer must be a multiple of 64 bytes and must hold a full record from offset.
		if (buf.length % 64 != 0)
			throw new IOException("Input data length must be aligned to 64");
		if (buf.length - offset < 64)
			throw new IOException("Not enough room for write of length 64"
					+ " at specified position " + offset + " of data with length " + buf.length);
		int keyLen = key.length();
		// Key length is counted in chars and must stay under 1024.
		if (keyLen >= 1024)
			throw new IOException("Key too long");
		StringInfo strInfo = cache.getStringInfo(key);
		StringInfo strInfo2 = storeURI == null ? null : cache.getStringInfo(storeURI.getURI());
		long storeReference = 0;
		// A null store URI, or one the cache does not know, is written as reference 0.
		if (strInfo2 != null)
			storeReference = strInfo2.reference;
		ByteBuffer dbb = ByteBuffer.wrap(buf, offset, 64);
		// Places the key length in bits 32 to 47 beside a fixed bit at 56; the lower 32 bits stay
		// zero.
		long lengthType = (((long) (0x1000000 | (0xFFFF & keyLen)) << 32));
		dbb.putLong(lengthType);
		dbb.putLong(transaction);
		dbb.putLong(strInfo.md5_0);
		dbb.putLong(strInfo.reference);
		dbb.putLong(storeReference);
		dbb.putLong(dataReference);
		dbb.putLong(horizonTime);
		// checksum over all preceding fields
		dbb.putLong(lengthType ^ strInfo.md5_0 ^ transaction ^ strInfo.reference ^ storeReference ^ dataReference
				^ horizonTime);
	}

	/**
	 * Returns every valid entry of any key strictly inside the time bounds, in buffer order,
	 * resolving key and store references through the cache.
	 */
	class KeyValueByteBufferIterator extends SimpleKeyValueIterator {
		private int pos = 0;
		private KeyValueByteBuffer kBuf;

		KeyValueByteBufferIterator(KeyValueByteBuffer kBuf, long horizonTime, long commitTime) {
			super(horizonTime, commitTime);
			this.kBuf = kBuf;
		}

		@Override
		public KeyValue next() throws IOException {
			while (pos < kBuf.entryCount()) {
				int index = pos++;
				long strRef = kBuf.getKeyReference(index);
				if (strRef == NON_TRANSACTION_ID || strRef == 0l)
					// skip entries without a key reference
					continue;
				long time = kBuf.getNanoTime(index);
				if (time <= startTime || time >= endTime)
					continue;
				if (!kBuf.entryValid(index))
					// skip invalid entries
					continue;
				long storeRef = kBuf.getDataStoreURIReference(index);
				DataStoreURI uri = cache.getDataStoreURI(storeRef);
				StringInfo strInfo = cache.getStringInfo(strRef);
				return new KeyValue(strInfo.key, time, uri, kBuf.getDataReference(index));
			}
			return null;
		}

	}

	@Override
	public KeyValueIterator getAllValues(long horizonTime, long commitTime) throws IOException {
		// Passing no key hash asks for entries of all keys in the range at once.
		NodeQueryResponse response = realTimeClient.submitQuery(horizonTime + 1, commitTime - 1, null, hashBin, false, false, false);
		update(response);
		// Bounds are clamped to the node's coverage the same way as in RealTimeKeyValueIterator.
		long startTime = Math.max(horizonTime, response.horizonTime() - 1);
		long endTime = Math.max(startTime, Math.min(commitTime, response.commitTime() + 1));
		KeyValueByteBuffer buf = EMPTY_BUFFER;
		if (response.data() != null)
			buf = new KeyValueByteBuffer(response.data(), response.offset(), response.length());
		return new KeyValueByteBufferIterator(buf, startTime, endTime);
	}

}
