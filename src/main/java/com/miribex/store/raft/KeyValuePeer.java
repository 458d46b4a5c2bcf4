package com.miribex.store.raft;

import com.miribex.client.DistributedTabletStore;
import com.miribex.client.KeyValueByteBuffer;
import com.miribex.client.KeyValueLogEntry;
import com.miribex.client.NetworkKeyValueLog;
import com.miribex.store.raft.pdu.AppendEntriesCommand;
import com.miribex.store.raft.pdu.NodeClientRequest;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.pdu.NodeQueryRequest;
import com.miribex.store.raft.pdu.NodeQueryResponse;
import com.miribex.store.raft.pdu.WriteToStorageRequest;
import com.miribex.store.raft.pdu.WriteToStorageResponse;
import com.miribex.store.raft.protocol.ClientRequest;
import com.miribex.store.raft.protocol.ClientResponse;
import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;
import com.miribex.store.raft.protocol.RaftPeer;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.RecordedThrowable;
import com.miribex.store.raft.util.Utils;
import com.miribex.util.ReferenceTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KeyValuePeer extends RaftNodePeer {
	
	/**
	 * Length in milliseconds of one buffer time period
	 */
	public static final long BUFFER_LEASE=60000L;
	
	/**
	 * How many hash-bins to partition the full data-hashtable into.
	 * This must be a power of 2, in order to use low-order bits to
	 * hash data into bins
	 */
	public static final int HASH_BIN_COUNT=16;
	/**
	 * Number of low-order bits to use for a uniqueness sequence which
	 * guarantees a unique log time for every record inserted into the
	 * log.
	 */
	public static final int COUNTER_BIT_COUNT=20;
	/**
	 * Max number of counters allowed per millisecond.
	 */
	public static final int MAX_COUNTER=1 << 16;
	/**
	 * Size in bytes of an operation record stored in append-only logs.
	 * This is the unit size for any log write
	 */
	public static final int OP_LENGTH=64;
	
	/**
	 * One tablet is 1 MiB. A storage write starts once buffered length reaches this, and one write
	 * never exceeds it.
	 */
	public static final int TABLET_LENGTH=(1 << 20);
	
	/**
	 * offset to MemoryLogEntry keyValue hash region
	 */
	public static final int KEY_HASH_FORWARD_OFFSET=2*Long.BYTES;
	/**
	 * offset to MemoryLogEntry keyValue integer pointer region
	 */
	public static final int KEY_REFERENCE_FORWARD_OFFSET=KEY_HASH_FORWARD_OFFSET+Long.BYTES;
	/**
	 * offset to MemoryLogEntry registry URI for distributed-store reference
	 */
	public static final int STORE_URI_FORWARD_OFFSET=KEY_REFERENCE_FORWARD_OFFSET+Long.BYTES;
	/**
	 * offset to MemoryLogEntry data payload: key-value region
	 */
	public static final int DATA_REFERENCE_FORWARD_OFFSET=STORE_URI_FORWARD_OFFSET+Long.BYTES;
	/**
	 * offset to MemoryLogEntry timestamp forward region
	 */
	public static final int TIMESTAMP_FORWARD_OFFSET=DATA_REFERENCE_FORWARD_OFFSET+Long.BYTES;
	/**
	 * offset to MemoryLogEntry checksum region
	 */
	public static final int CHECKSUM_FORWARD_OFFSET=TIMESTAMP_FORWARD_OFFSET+Long.BYTES;
	/**
	 * offset, counted back from the end of an entry, to MemoryLogEntry timestamp reverse region
	 */
	public static final int TIMESTAMP_REVERSE_OFFSET=2*Long.BYTES;
	
	public static final int MAX_RETRIES=30;
	
	public static final int WRITE_ACK_TIMEOUT=5000;
	
	private long lastTime=0L;
	
	private synchronized long getLastBufferTime() {
		return getLastBufferTime(lastTime);
	}
	
	private synchronized long getNextBufferTime() {
		return getNextBufferTime(lastTime);
	}
	
	/**
	 * Rounds down to the start of a lease period. For example, 125000 gives 120000, and
	 * getNextBufferTime gives 180000.
	 */
	public static long getLastBufferTime(long time) {
		return (time/BUFFER_LEASE)*BUFFER_LEASE;
	}
	
	public static long getNextBufferTime(long time) {
		return getLastBufferTime(time)+BUFFER_LEASE;
	}

	/**
	 * Number of whole tablets in length. For example, 2.5 MiB gives 2.
	 */
	public static int getCounter(long length) {
		return (int)(length/TABLET_LENGTH);
	}

	class KeyValueLeadershipActor extends RaftPeer.LeadershipActor {
		
		KeyValueLeadershipActor() {
			super();
		}
		
		public synchronized long time() { return lastTime; }
		
		private void logUpdate() throws Exception {
			long time=System.currentTimeMillis();
			
			synchronized (KeyValuePeer.this) {
				// The writing peer is re-chosen and re-announced on every tick, even when no
				// marker is due.
				ensureWritingPeer();
				
				// A marker is appended at most once per lease period. lastTime advances only when
				// one is due.
				if ( time < getNextBufferTime() ) {
					return;
				}
				
				Log.log("groupID "+groupID()+" log length = "+kvLog.logLength()+" writing peer "+writingPeerID,Log.Level.DEBUG);
				
				lastTime=time;
			}
			
			//
			//append a marker entry to the log
			//to start a new buffer
			//
			submitMarker();
			
		
		}
		
		private void checkHandoff() throws Exception {
			// The first peer returned by findRaftPeers is treated as the preferred leader.
			short leaderID=findRaftPeers()[0];
			if (leaderID==peerID()) {
				return;
			}
			Log.log(getState()+" peer "+peerID()+" group "+groupID()+" is not preferred leader "+leaderID+" : accepting writes ? "+canAcceptWrites+", containsNode("+leaderID+") ? "+connection.containsNode(leaderID),Log.Level.DEBUG);
			
			//if the preferred leader is live,
			//then stall writes
			synchronized (KeyValuePeer.this) {
				// Writes stay enabled unless the preferred leader is connected.
				canAcceptWrites=true;
				if (connection.containsNode(leaderID)) {
					canAcceptWrites=false;
					//
					// once the preferred leader has caught up,
					// sleep for a double timeout
					// to give it a chance to take over.
					//
					if (matchIndices[leaderID]==lastAppliedIndex()) {
						Thread.sleep(2*timeout());
					}
				}
			}
		}
		protected void leaderTickAction() throws Exception {
			super.leaderTickAction();
			// Separate try blocks, so a failure in logUpdate still lets checkHandoff run.
			try {
				logUpdate();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				checkHandoff();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	

	//concatenate the data of all non-marker entries
	//from earliestIndex to latestIndex
	public synchronized byte[] getData(long earliestIndex,long latestIndex) {

		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		for ( long index=earliestIndex; index<=latestIndex; index++ ) {
			int pos=kvLog.position(index);
			LogEntry entry=kvLog.entries[pos];
			if ( entry == null ) {
				throw new IllegalStateException("null ref for entry with index "+index);
			}
			if (KeyValueLog.isMarker(entry.data(),entry.offset())) {
				continue;
			}
			baos.write(entry.data(),entry.offset(),entry.length());
		}

		return baos.toByteArray();
	}
	

	/**
	 * find the latest index whose data, together with the data
	 * of all indices from the lowest index on, fits in maxLength
	 * (stopping before any shutdown entry)
	 * @param maxLength maximum total data length for one tablet
	 * @return max index such that we can store all indices between
	 * that index and the lowest index in one tablet, or -1 if none. 
	 */
	public synchronized long getLatestIndexBefore(int maxLength) {
		long latest=kvLog.lowestIndex();
		int totalLength=0;
		
		//search for the first place where we break the limit, get the
		//earliest index before that.  That's the highest index to use.
		for ( ; latest <= kvLog.highestIndex(); ) {
			int pos=kvLog.position(latest);
			LogEntry entry=kvLog.entries[pos];
			if (entry == null) {
				Log.log("entry at pos "+pos+" is null",Log.Level.DEBUG);
				break;
			}
			if (kvLog.isShutdown(entry.data(),entry.offset())) {
				//stop before shutdown marker
				break;
			}
			if (kvLog.isMarker(entry.data(),entry.offset())) {
				//keep going if we are at a marker
				latest++;
				continue;
			}
			// Markers are counted in the range but add no length. If the first data entry alone
			// exceeds maxLength, the result is the index before it.
			if (totalLength+entry.length() > maxLength) {
				if (Log.isVerbose())
				Log.log("entry at pos "+pos+ 
				" has length "+entry.length()+
				"which pushes total length "+totalLength+
				" over max "+maxLength,Log.Level.DEBUG);
				break;
			}
			totalLength+=entry.length();
			latest++;
		}

		// Returns -1 when nothing could be taken, for example when the lowest entry is null or a
		// shutdown marker.
		if (latest == kvLog.lowestIndex()) {
			return -1L;
		}
		return latest-1;
	}

	public short getHashBinStart() { return groupID(); }

	/**
	 * A return of 0 means no write is due. Otherwise it returns the lowest index. A closed log
	 * forces a write whatever its length.
	 */
	private synchronized long getWriteIndex() {
		long logLength=kvLog.logLength();
		
		if (kvLog.getEntry(commitIndex())==null) {
			return 0L;
		}
		if (peerID()!=writingPeerID) {
			return 0L;
		}
		if (isClosed) {
			return kvLog.lowestIndex();
		}
		if (logLength < TABLET_LENGTH) {
			return 0L;
		}
		//nothing to do if the lowest entry has already been written
		if (kvLog.lowestIndex <= lastWriteIndex) { return 0; }

		return kvLog.lowestIndex();
	}
	
	class StorageLayerWriter implements Runnable {

		class StorageLayerWriteTask {
			private final byte[] data;
			private final int length;
			private final long time;
			private final int counter;
			private final long startIndex;
			private final long finishIndex;

			StorageLayerWriteTask(byte[] data,int length,long time,int counter,long startIndex,long finishIndex) {
				this.data=data;
				this.length=length;
				this.time=time;
				this.counter=counter;
				this.startIndex=startIndex;
				this.finishIndex=finishIndex;
			}
		}

		/**
		 * Reads entries without the peer lock. Any missing entry in the range throws
		 * IllegalStateException.
		 */
		private byte[] collectData(long toIndex) {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			long fromIndex;
			synchronized (KeyValuePeer.this) {
				fromIndex=kvLog.lowestIndex();
			}
			for (long index=fromIndex; index<=toIndex; index++) {
				int pos=kvLog.position(index);
				LogEntry entry=kvLog.entries[pos];
				if ( entry == null ) {
					throw new IllegalStateException("null ref for entry with index "+index);
				}
				if (KeyValueLog.isMarker(entry.data(),entry.offset())) {
					continue;
				}
				baos.write(entry.data(),entry.offset(),entry.length());
			}
			return baos.toByteArray();
		}
		// write the task data to the distributed tablet store,
		// create a key-value log entry for that data,
		// post it to the registry log,
		// then inform the leader that the indices are written

		private void write(StorageLayerWriteTask writeTask) throws IOException {
			
			Log.log("peer "+peerID()+", hash-bin "+groupID()
				+"writing to time "+writeTask.time+" with counter "+writeTask.counter
				+" from index "+writeTask.startIndex+" to index "+writeTask.finishIndex
				+" with length "+writeTask.length,
				Log.Level.DEBUG);

			// A range of only markers skips storage and registry but still advances lastWriteIndex
			// and acks the leader.
			if (writeTask.data.length>0) {
				long targetReference=ReferenceTools.formatSettableReference(storageReplicas);
				
				//
				// store all the data and get the registry reference
				//
				long targetRef=-1;
				try {
					targetRef=tabletStore.storeData(targetReference,writeTask.data,0,writeTask.length);
					setLastDistributedTabletStoreThrowable(null);
				} catch (IOException ie) {
					// The error is kept for getLastDistributedTabletStoreThrowable, and a success
					// clears it. Nothing is posted or acked, so the writer tries the range again.
					setLastDistributedTabletStoreThrowable(new RecordedThrowable(ie,System.currentTimeMillis()));
					throw ie;
				}

				Log.log("peer "+peerID()+", hash-bin "+groupID()+" finished writing\n",Log.Level.DEBUG);

				KeyValueByteBuffer buffer=new KeyValueByteBuffer(writeTask.data,0,writeTask.length);
				KeyValueLogEntry distributedLogEntry=KeyValueLogEntry.createNewLogEntry(groupID(),targetRef,buffer);
				//
				// now post to the registry that this entry is logged,
				// retrying until the registry accepts or rejects it
				//
				while (true) {
					int result=-1;
					try {
						result=registryLog().addNewLogEntry(distributedLogEntry);
						setLastNetworkKeyValueLogThrowable(null);
					} catch (IOException ie) {
						setLastNetworkKeyValueLogThrowable(new RecordedThrowable(ie,System.currentTimeMillis()));
					}

					if (result==NetworkKeyValueLog.APPEND_ENTRY_TIME_PAST) {
						Log.log("Failed to store log entry in Registry key-value log: NetworkKeyValueLog.APPEND_ENTRY_TIME_PAST",Log.Level.PRODUCTION);
						break;
					}
					if (result==NetworkKeyValueLog.APPEND_ENTRY_OK || result==NetworkKeyValueLog.APPEND_ENTRY_DIFFERENT_REFERENCE) {
						break;
					}

					try {
						Thread.sleep(1000L);
					} catch (InterruptedException ie) { }
				}
				Log.log("peer "+peerID()+", hash-bin "+groupID()+" reported write to registry\n",Log.Level.DEBUG);
					
			}
			
			//side-effects: set the lastWriteIndex
			synchronized (KeyValuePeer.this) {
				// lastWriteIndex never drops below the current lowest index.
				lastWriteIndex=Math.max(kvLog.lowestIndex,writeTask.startIndex);
			}
		
			WriteToStorageResponse response=new WriteToStorageResponse(
				peerID(),leaderID(),groupID(),
				writeTask.startIndex,writeTask.finishIndex,WriteToStorageResponse.Status.SUCCESS
			);
			// The leader turns finishIndex into the new horizon index.
			sendPDU(response,leaderID());
			lastWriteTime=Math.max(System.currentTimeMillis(),lastWriteTime);
			
			Log.log("peer "+peerID()+" finished storage-layer-write sending ack to leader",Log.Level.DEBUG);
		}

		// build a task covering the lowest committed indices
		// that fit in one tablet, or return null if no write is due
		private StorageLayerWriteTask buildWriteTask() {
			int counter=0;
			long startIndex=-1L;
			long finishIndex=-1L;

			synchronized (KeyValuePeer.this) {
				//
				// do we need to write?  only if there's nothing next,
				// or the nextWriteIndex has been passed by the 
				// commitIndex, or the log is closed
				//
				if (nextWriteIndex<=0L || commitIndex() > nextWriteIndex || isClosed) {

					//
					// what is the maximum index we can handle with one buffer write?
					// note that this will return -1 if only markers can be written
					//
					startIndex=kvLog.lowestIndex();
					finishIndex=getLatestIndexBefore(TABLET_LENGTH);

					// unless the commitIndex has passed the
					// highest index involved, we have to wait to
					// write.
					if (commitIndex()>finishIndex && finishIndex>=0L) {
					} else {
						//
						// do not write, wait till later
						//
						nextWriteIndex=finishIndex;
						return null;
					}

					//
					// final verification:
					//
					assert kvLog.entries[kvLog.position(kvLog.lowestIndex)] != null;
				} else {
					//
					// do not write, wait till later
					//
					return null;
				}
			}

			MemoryLogEntry writeFirstEntry=null;
			Log.log("getting data to index "+finishIndex,Log.Level.DEBUG);
			// Data is copied outside the lock, so the lowest entry is rechecked afterwards. If the
			// log was truncated meanwhile, the task is dropped.
			byte[] writeData=collectData(finishIndex);

			synchronized (KeyValuePeer.this) {
				//fetch the first entry for a consistency check
				writeFirstEntry=(MemoryLogEntry)kvLog.entries[kvLog.position(kvLog.lowestIndex)];

				if (writeFirstEntry == null || writeFirstEntry.index() != startIndex) {
					Log.log("Log altered, abandoning write",Log.Level.DEBUG);
					nextWriteIndex=0L;
					return null;
				}
			}

			long timeMask=KeyValueLog.firstTime(writeFirstEntry.data(),writeFirstEntry.offset()) >> COUNTER_BIT_COUNT;
			counter=getCounter(writeFirstEntry.logLength());

			int length=(writeData==null) ? 0 : writeData.length;
			String outstr="creating task with counter "+counter+" : commitIndex , toIndex "+commitIndex()+", "+finishIndex+" logLength "+writeFirstEntry.logLength()+" data-length  "+length;
			Log.log(outstr,Log.Level.DEBUG);

			StorageLayerWriteTask writeTask=new StorageLayerWriteTask(writeData,length,timeMask,counter,startIndex,finishIndex);
			nextWriteIndex=0;

			return writeTask;
		}
		
		public void run() {
			// Polls every second, or sooner when appendOrReplaceEntry notifies the writer.
			while (!isFinished) {
			
				synchronized (this) {
					try {
						wait(1000);
					} catch (Exception ex) {}
				}
			
				StorageLayerWriteTask writeTask=null;
			
				synchronized (KeyValuePeer.this) {
					// The task is built under the peer lock. Storage and registry I/O in write run
					// without it.
					if (getWriteIndex() > 0) {
						writeTask=buildWriteTask();
					}
				}

				if (writeTask==null) {
					continue;
				}

				try {
					write(writeTask);
				} catch (IOException ie) {
					Log.log(Utils.toString(ie),Log.Level.DEBUG);
				} 
			}
			
		}
	}
	
	private final DistributedTabletStore tabletStore;
	private final StorageLayerWriter writer;
	private final int storageReplicas;
	//highest index written to storage so far
	private long lastWriteIndex;
	private long nextWriteIndex;
	private long lastWriteTime;
	private KeyValueLog kvLog;

	private int markerRequestID;
	private short writingPeerID;
	private LogEntry lastEntry;
	private long closingTime;
	private volatile boolean isClosed;
	private volatile boolean canAcceptWrites;
	
	private static com.miribex.client.KeyValueLog registryLog;

	public KeyValuePeer(
		NodeConnection connection,
		RaftNodeClient connector,
		short nodeID,short groupID,
		int heartBeat,int timeout,short[] peerIDs,
		LogEntry[] entries,
		DistributedTabletStore tabletStore
	) throws IOException {

		super(
			connection,
			connector,
			nodeID,groupID,
			heartBeat,timeout,
			peerIDs
		);

		kvLog=(KeyValueLog)entryHistory;
		// Existing entries replace everything from their first index on.
		if (entries != null) {
			//truncate previous log entries, only if
			//creating memory-store from existing append-only store
			kvLog.truncate(entries[0].index()-1);
			init(entries);
		}

		StringBuilder sb=new StringBuilder();
		sb.append("peer "+nodeID+" in group "+groupID+" with members :");
		for (short id: peerIDs) {
			sb.append(id+", ");
		}
		Log.log(sb.toString(),Log.Level.DEBUG);

		this.tabletStore=tabletStore;
		writer=new StorageLayerWriter();
		writingPeerID=-1;
		storageReplicas=((RaftProcess)connection).config().storageReplicas();
	}
	
	public void start() throws IOException {
		super.start();
		new Thread(writer,"storage-layer-writer").start();
	}

	protected RaftLog raftLogFactory() {
		// 1<<23 bytes is 8 MiB, which holds 131072 slots of OP_LENGTH bytes.
		int initCapacity=1 << 23;
		int numEntries=initCapacity/OP_LENGTH;
		return new KeyValueLog(numEntries,horizonIndex(),TABLET_LENGTH,initCapacity);
	}

	protected RaftPeer.LeadershipActor createLeadershipActor() {
		return new KeyValueLeadershipActor();
	}

	// time stamp stored at the end of the committed entry,
	// or -1 if that entry is not in the log
	public synchronized long getCommitTime() {
		LogEntry entry=kvLog.getEntry(commitIndex());
		if (entry != null) {
			// The reverse timestamp occupies the 8 bytes starting 16 bytes before the end of the
			// entry.
			int fence=entry.offset()+entry.length();
			return Utils.toLong(entry.data(),fence-TIMESTAMP_REVERSE_OFFSET);
		}
		Log.log("getCommitTime failure : "+
			getState()+" lowest, highest index "+kvLog.lowestIndex()+", "+kvLog.highestIndex()+
			" horizon / commit index "+horizonIndex()+", "+commitIndex(),
			Log.Level.DEBUG
		);
		return -1L;
	}
	
	/**
	 * appends the entry, checks it for shutdown
	 * and wakes the storage-layer writer when a write is due.
	 */
	protected boolean appendOrReplaceEntry(LogEntry entry) {
		if (Log.isVerbose())
		Log.log("appending entry "+entry.index()+" with length "+entry.length()+", logLength "+((MemoryLogEntry)entry).logLength());
		
		super.appendOrReplaceEntry(entry);
		checkShutdown(entry);

		assert entry instanceof MemoryLogEntry;
		
		boolean canWrite=false;
		synchronized (this) {
			if (getWriteIndex() > 0L) {
				canWrite=true;
			}
		}
		
		// The writer is woken outside the peer lock, which was released at the end of the block
		// above.
		if (canWrite) {
			synchronized (writer) {
				writer.notify();
			}
		}

		return true;
		
	}

	protected LogEntry createLogEntry(ClientRequest request) throws IOException {
		MemoryLogEntry entry=null;
		long lastLogLength=0L;
		long lastTimeMask=0L;
		long index=0L;
		
		synchronized(this) {
			index=++indexFactory;
			LogEntry lastEntry=getLogEntry(index-1);
			if (lastEntry != null) {
				entry=(MemoryLogEntry)lastEntry;
			}
		}
		
		if (entry != null) {
			// Dropping the low COUNTER_BIT_COUNT bits leaves the millisecond time of the first
			// stamp.
			lastTimeMask=KeyValueLog.firstTime(entry.data(),entry.offset())  >> (COUNTER_BIT_COUNT);
			long timeMask=KeyValueLog.firstTime(request.data(),request.offset())  >> (COUNTER_BIT_COUNT);
			// Log length accumulates only within one BUFFER_LEASE period. In a new period it
			// restarts at 0 and excludes this entry. Markers add no length.
			if ((timeMask/BUFFER_LEASE) == (lastTimeMask/BUFFER_LEASE)) {
				lastLogLength=entry.logLength();
				if (!KeyValueLog.isMarker(request.data(),request.offset())) {
					lastLogLength+=request.length();
				}
			}
		}
		return new MemoryLogEntry(index,currentTerm(),request.data(),request.offset(),request.length(),request.clientID(),request.requestID(),lastLogLength);
	}

	private long getWaitLengthForWrite() {
		float delayFraction=0;
		synchronized (this) {
			delayFraction=(float)kvLog.logLength()/(float)kvLog.maxLogLength();
		}

		// Below 51% of capacity, writes are not throttled.
		if (delayFraction < 0.51) { return 0; }

		Log.log("delay frac = "+delayFraction, Log.Level.DEBUG);
		// (int)(delayFraction-0.5) is 0 for any fraction below 1.5. For example, a log 80% full
		// waits 10<<0 = 10 ms.
		return 10<<(((int)(delayFraction-0.5))*10);
	}

	private int counter=0;
	private long lastCounterTime=0;

	private synchronized long generateTimeStampFor(int numEntries) {
		if (numEntries > MAX_COUNTER) {
			throw new IllegalStateException();
		}

		int tries=0;
		long time=0;
		while (true) {
			time=System.currentTimeMillis();
			if (time > lastCounterTime) {
				counter=0;
				lastCounterTime=time;
			}
			//
			// reserve one counter value for each
			// 64-byte entry contained in the data
			//
			if (counter+numEntries < MAX_COUNTER) {
				int curCounter=counter;
				counter+=numEntries;
				
				// The stamp packs three fields: milliseconds shifted left by COUNTER_BIT_COUNT,
				// the counter shifted left by 4, and groupID in the low 4 bits. The 16 counter
				// bits plus 4 group bits fill the 20 low bits, so groupID must stay below 16. For
				// example, counter 3 and group 5 give low bits 3<<4|5 = 53.
				long tabletStamp=time << COUNTER_BIT_COUNT;
				long counterStamp=curCounter << 4;				
				long timestamp=tabletStamp | counterStamp | groupID();
				return timestamp;
			}

			try {
				// The first 10 retries use wait, which releases this peer's monitor. Later retries
				// use Thread.sleep, which keeps holding it.
				if (tries < 10) {
					wait(10);
				} else {
					Thread.sleep(10);
				}
			} catch (InterruptedException ie) {
				//do nothing
			}
			tries++;
		}
	}

	/**
	 * respond with a fail-follower or fail-candidate
	 * if this peer is not leader, with a failure
	 * if it cannot accept writes, otherwise stamp
	 * the entries and hand the request on
	 */
	@Override
	protected synchronized ClientResponse generateResponse(ClientRequest request) throws IOException {
		
		RaftPeer.State state=getState();
		if (state != RaftPeer.State.LEADER) {
			ClientResponse.Status status=null;
			if (state== RaftPeer.State.FOLLOWER) {
				status=ClientResponse.Status.FAILURE_FOLLOWER;
			}
			if (state==RaftPeer.State.CANDIDATE) {
				status=ClientResponse.Status.FAILURE_CANDIDATE;
			}
			return createClientResponse(request.clientID(),request.requestID(),status,0);
		}

		// When writes are stalled for handoff, this waits up to one second with the monitor
		// released, then reports FAILURE.
		if (!canAcceptWrites) {
			try {
				wait(1000);
			} catch (InterruptedException ie) {}
			ClientResponse.Status status=ClientResponse.Status.FAILURE;
			return createClientResponse(request.clientID(),request.requestID(),status,0);
		}

		byte[] data=request.data();
		int offset=request.offset();
		int length=request.length();
		int numEntries=(length)/OP_LENGTH;

		// Markers skip throttling and the space wait, so buffer markers are never delayed by a
		// full log.
		if (!KeyValueLog.isMarker(data,0)) {
			long timeToSleep=getWaitLengthForWrite();
			if ( timeToSleep > 0 ) {
				try {
					wait(timeToSleep);
				} catch (InterruptedException ie) {}
			}

			int numRetries=0;
			// This waits up to MAX_RETRIES one-second periods for the log to shrink. wait releases
			// the monitor, so acks and horizon updates can run meanwhile; notify in
			// handleWriteToStorageResponse ends a wait early.
			while (kvLog.logLength()+request.length() > kvLog.maxLogLength()) {
				if (numRetries >= MAX_RETRIES) {
					throw new IOException("Took too long to generate cache space for entry.");
				}

				try {
					wait(1000);
				} catch (InterruptedException ie) {}
				numRetries++;
			}

		}

		long time=generateTimeStampFor(numEntries);

		//stamp each entry with its time stamp
		//and fold the stamp into the checksum
		for (int index=offset; index < length; index+=OP_LENGTH) {
			long keyRef=Utils.toLong(data,index+KEY_REFERENCE_FORWARD_OFFSET);
			// A zero key reference rejects the whole request. Ops before it in the same request
			// have already been restamped in place.
			if (keyRef==0L) {
				ClientResponse.Status status=ClientResponse.Status.FAILURE_INVALID_REQUEST;
				return createClientResponse(request.clientID(),request.requestID(),status,0);
			}

			long timestampForward=Utils.toLong(data,index+TIMESTAMP_FORWARD_OFFSET);
			long checksumForward=Utils.toLong(data,index+CHECKSUM_FORWARD_OFFSET);
			long xor=checksumForward;
			xor^=timestampForward;
			xor^=time;

			Utils.toBytes(time,data,index+TIMESTAMP_FORWARD_OFFSET);
			Utils.toBytes(xor,data,index+CHECKSUM_FORWARD_OFFSET);
			//next counter value
			time+=16;
		}

		return super.generateResponse(request);
	}

	public void handleClientRequest(ClientRequest request) throws IOException {
		// Once the shutdown entry is seen, every client request is rejected after a 100 ms pause.
		if (isClosed) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			ClientResponse.Status status=ClientResponse.Status.FAILURE_INVALID_REQUEST;
			sendClientResponse(createClientResponse(request.clientID(),request.requestID(),status,0));
			return;
		}

		assert request instanceof NodeClientRequest;
		//make sure that body is formatted correctly
		byte[] data=request.data();
		int length=request.length();

		// Bodies must be whole 64-byte ops. A zero-length body passes this check.
		boolean badEntry=data==null || length % OP_LENGTH != 0;
		
		if (badEntry) {
			Log.log("handling invalid client-request "+request,Log.Level.DEBUG);
			ClientResponse.Status status=ClientResponse.Status.FAILURE_INVALID_REQUEST;
			sendClientResponse(createClientResponse(request.clientID(),request.requestID(),status,0));
			return;
		}

		super.handleClientRequest(request);
	}

	private synchronized void handleWriteToStorageRequest(WriteToStorageRequest request) throws IOException {
		
		// Only the current leader may assign the writing peer.
		if (request.senderID() != leaderID()) {
			Log.log("Peer "+peerID()+" with group "+groupID()+" cannot accept Write-to-storage request from "+request.senderID()+" with writing-peerID "+request.writingPeerID()+" since leaderID is "+leaderID(),Log.Level.DEBUG);
			return;
		}

		writingPeerID=request.writingPeerID();
	
		// Non-writing peers only record the assignment.
		if (writingPeerID != peerID()) {
			return;
		}

		if (!request.kick()) {
			return;
		}
		
		//re-send the last write to the leader
		WriteToStorageResponse response=new WriteToStorageResponse(peerID(),leaderID(),groupID(),0,lastWriteIndex,WriteToStorageResponse.Status.SUCCESS);
		sendPDU(response,leaderID());
		Log.log("peer "+peerID()+" re-sending last write sending to leader kick.",Log.Level.DEBUG);
	}

	private synchronized void handleWriteToStorageResponse(WriteToStorageResponse response) throws IOException {
		
		Log.log("handling written-to-storage-ack: start, finish indices "+response.startIndex()+", "+response.finishIndex()+" lowest log index "+kvLog.lowestIndex,Log.Level.DEBUG);
		if (getState() != RaftPeer.State.LEADER) {
			return;
		}

		long writeIndex=response.finishIndex();

		//horizon index is used for history queries.
		//don't return anything below the horizonIndex 
		long horizonIndex=horizonIndex();
		// The horizon index never moves backward.
		writeIndex=Math.max(writeIndex,horizonIndex);
		Log.log("updating horizon index to  "+writeIndex,Log.Level.DEBUG);

		updateHorizonIndex(writeIndex);

		//broadcast the new horizon index
		AppendEntriesCommand command=new AppendEntriesCommand(
			peerID,currentTerm(),
			lastAppliedIndexTerm(),lastAppliedIndex(),
			null,
			commitIndex(),horizonIndex(),(short)-1
		);
		broadcastPDU(command);
		// Wakes requests waiting in generateResponse for space.
		notify();
	}

	public void handleQueryRequest(NodeQueryRequest request) throws IOException {
		
		long startTime=request.startTime();
		long finishTime=request.finishTime();
		boolean entireRange=request.isEntireRange();
		byte[] results=null;
		short leaderID=-1;

		RaftPeer.State state=null;
		
		ClientResponse.Status status=null;
		long earliestTime;
		long latestTime;

		synchronized(this) {
			state=getState();
			switch(state) {
				case FOLLOWER : 
					status=ClientResponse.Status.FAILURE_FOLLOWER;
					break;
				case CANDIDATE : 
					status=ClientResponse.Status.FAILURE_CANDIDATE;
					break;
				case LEADER :
					status=ClientResponse.Status.SUCCESS;
					if (request.getKeysOnly()) {
						results=kvLog.getKeySet(startTime,finishTime);
					} else if (entireRange) { 
						results=kvLog.getAllValuesFromLog(startTime,finishTime);
					} else if (request.getNextValue()) {
						results=kvLog.getNextValue(request.keyHashs()[0],startTime,finishTime);
					} else if (request.getPreviousValue()) {
						results=kvLog.getPreviousValue(request.keyHashs()[0],startTime,finishTime);
					} else {
						ByteArrayOutputStream baos=null;
						for (long keyHash : request.keyHashs()) {
							byte[] values=kvLog.getValues(keyHash,startTime,finishTime);
							if (values != null) {
								if (baos==null) { 
									baos=new ByteArrayOutputStream();
								}
								baos.write(values,0,values.length);
							}
						}
						if (baos != null) {
							results=baos.toByteArray();
						}
					}
			}

			earliestTime=kvLog.earliestTime();
			latestTime=getCommitTime();
			leaderID=leaderID();
		}

		int resultLength=(results==null) ? 0 : results.length;

		NodeQueryResponse response=new NodeQueryResponse(
			peerID(),
			request.clientID(),
			groupID(),leaderID,
			earliestTime,latestTime,
			results,0,resultLength,status
		);
		connection.sendRequest(response);
	}


	public void processIncomingPDU(NodeProtocolDataUnit pdu) throws IOException {
		if (pdu instanceof WriteToStorageResponse) {
			this.handleWriteToStorageResponse((WriteToStorageResponse)pdu);
			return;
		}
		if (pdu instanceof WriteToStorageRequest) {
			this.handleWriteToStorageRequest((WriteToStorageRequest)pdu);
			return;
		}
		if (pdu instanceof NodeQueryRequest) {
			this.handleQueryRequest((NodeQueryRequest)pdu);
			return;
		}
		super.processIncomingPDU(pdu);
	}

	/**
	 * on becoming leader, accept writes, append
	 * marker entries and choose a writing peer
	 */
	protected synchronized void ascendToLeader() {
		// Markers go through handleClientRequest like client writes. An IOException from any of
		// them is dropped, and a writing peer is still chosen.
		super.ascendToLeader();
		canAcceptWrites=true;
		try {
			submitMarker();
			submitMarker();
			submitMarker();
		} catch (IOException ie) {}
		setAndNotifyWritingPeer();
	}
	
	private void ensureWritingPeer() {
		synchronized (this) {
			if (getState() != RaftPeer.State.LEADER) { return; }
			setAndNotifyWritingPeer();
		}
	}

	private synchronized short writingPeerID() {
		return writingPeerID;
	}

	private synchronized void setAndNotifyWritingPeer() {

		short fellowPeerID=getAliveFellowPeer();
		
		if (fellowPeerID<0) {
			Log.log("All group peers are not connected.",Log.Level.DEBUG);
			return;
		}
		
		writingPeerID=fellowPeerID;
		short senderID=peerID;
		short receiverID=-1;
		
		// The writer is kicked only when the log is over half full.
		boolean kick=kvLog.logLength() > kvLog.maxLogLength()/2;
		WriteToStorageRequest request=new WriteToStorageRequest(senderID,receiverID,groupID(),writingPeerID,kick);
		
		try {
			broadcastPDU(request);
		} catch (IOException ie) {
			Log.log(Utils.toString(ie),Log.Level.DEBUG);
		}
	}
	
	/**
	 * Returns the first connected peer other than this one in findRaftPeers order, or -1 if there
	 * is none.
	 */
	private short getAliveFellowPeer() {
		short[] peerIDs=findRaftPeers();
		for (short peerID : peerIDs) {
			if (peerID==peerID()) { continue; }
			if (connection.containsNode(peerID)) { 
				return peerID; 
			}
		}
		
		return -1;
	}

	protected synchronized void descendToFollower(long term,short leaderID) {
		super.descendToFollower(term,leaderID);
		canAcceptWrites=false;
		// A step down with no known leader keeps the write state.
		if (leaderID < 0) { return; }

		writingPeerID=-1;
		nextWriteIndex=0;
		lastWriteIndex=0;
	}
	
	protected void submitShutdown() throws IOException {
		
		int requestID=0;
		synchronized (this) {
			requestID=++markerRequestID;
		}
		
		byte[] data=kvLog.shutdownData();
		//NOTICE that we just send the data to the leader to handle.
		NodeClientRequest request=new NodeClientRequest(
			nodeID,leaderID(),groupID(),
			data,0,data.length,requestID
		);
		connection.sendRequest(request);
	}

	protected void submitMarker() throws IOException {
		int requestID=0;

		synchronized (this) {
			requestID=++markerRequestID;
		}

		byte[] data=kvLog.markerData();
		//the marker is handled locally as a client request
		
		NodeClientRequest request=new NodeClientRequest(
			nodeID,leaderID(),groupID(),
			data,0,data.length,requestID
		);
		handleClientRequest(request);
	}
	
	public synchronized LogEntry lastLogEntry() {
		return kvLog.getEntry(kvLog.highestIndex());
	}
	
	private void checkShutdown(LogEntry entry) {
		byte[] data=entry.data();
		if (!KeyValueLog.isShutdown(data,0)) {
			return;
		}

		Log.log("Received shutdown entry",Log.Level.DEBUG);
		
		synchronized (this) {
			if (isClosed) {
				return;
			}
			isClosed=true;
			lastEntry=entry;
		}
		
	}
	
	public boolean isClosed() { return isClosed; }

	public synchronized LogEntry lastEntry() { return lastEntry; }
	
	public synchronized boolean isReadyForShutdown() {
		if (!isClosed) { return false; }
		if (lastEntry==null) { return false; }
		long horizonIndex=horizonIndex();
		// Ready only once the horizon sits just below the shutdown entry, meaning everything
		// before it is stored.
		if (horizonIndex+1 != lastEntry.index()) { return false; }
		if (getState() != RaftPeer.State.LEADER) {
			return true;
		}
		short[] peerIDs=findRaftPeers();
		// As leader, every connected peer must also hold the shutdown entry. Disconnected peers
		// are ignored.
		for (short peerID : peerIDs) {
			if (!connection.containsNode(peerID)) {
			} else if (!peerHasIndex(peerID,lastEntry.index())) {
				return false;
			}
		}
		return true;
	}
	
	public long lastWriteTime() { return lastWriteTime; }

	public synchronized long logLength() { return kvLog.logLength(); }
	
	/**
	 * The registry log is static, so all peers in the process share it.
	 */
	public static synchronized void setRegistryAddress(NetworkKeyValueLog log) {
		registryLog=log;
	}
	
	private static synchronized com.miribex.client.KeyValueLog registryLog() { return registryLog; }
	
	private static RecordedThrowable lastNetworkKeyValueLogThrowable;
	
	private static synchronized void setLastNetworkKeyValueLogThrowable(RecordedThrowable t) {
		lastNetworkKeyValueLogThrowable=t;
	}
	
	private static RecordedThrowable lastDistributedTabletStoreThrowable;
	
	private static synchronized void setLastDistributedTabletStoreThrowable(RecordedThrowable t) {
		lastDistributedTabletStoreThrowable=t;
	}
	
	public static synchronized RecordedThrowable getLastNetworkKeyValueLogThrowable() { return lastNetworkKeyValueLogThrowable; }
	
	public static synchronized RecordedThrowable getLastDistributedTabletStoreThrowable() { return lastDistributedTabletStoreThrowable; }
	
	public String toString() {
		return "group "+groupID()+" "+super.toString();
	}
}
