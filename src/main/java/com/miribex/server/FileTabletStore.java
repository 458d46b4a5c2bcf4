package com.miribex.server;

import com.miribex.client.TabletStore;
import com.miribex.store.MiribexException;
import com.miribex.util.ReferenceTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * A virtual storage tablet that is mapped to files on
 * disk. The files are an index file (holding the references
 * and offsets for each piece of data) and a storage file (referred to
 * as the data store file).<P>
 * 
 */
public class FileTabletStore
    extends TabletStore
{
    final private static int ENTRY_SIZE = 44;
    final private static int HEADER_SIZE = 1024;
    final private static long MIN_FREE_SPACE = 64 * 1024 * 1024; // free space expected in store (and index)
    final private static int INTERNAL_HASH_BIN_MASK = 0xFFFFFF;
    final private static int GROWTH_RATE = 64;
    public final static int DEFAULT_MAX_BLOCK_SIZE = 64 * 1024 * 1024;
    final private static int CRASH_MARKER_POS = 60;
    final private static long STORE_VERSION = 1006;
    final private static long STORE_MAGIC_MARKER = -43047025481665962L;
    
    private final StorageChannel storageChannel;
    private final StorageChannel indexChannel;
    private final IndexHead[] dataHashes;
    private final long maxSize;
    private final int maxEntrySize;
    private final long miribexID;
    private final long storeUID;
    private final int storeID;
    private final long created;
    private final String name;
    private final File storeDir;
    private final boolean wasShutdownOK;
    
    private IndexEntry lastEntryInIndex;
    private long totalSize;
    private long uniqueCounterBase, uniqueCounterOffset;
    private final SecureRandom random;
    private long indexSize;
    
    public FileTabletStore(File indexFile, File storageFile)
	throws IOException
    {
	this(indexFile, storageFile, STORE_MAGIC_MARKER, STORE_VERSION);
    }

    public FileTabletStore(File indexFile, 
			   File storageFile, 
			   long storeMagicMarker, 
			   long storeVersion)
	throws IOException
    {
	super();
	if (!storageFile.exists())
	    throw new IOException("Cannot find storage file "+storageFile);
	if (!indexFile.exists())
	    throw new IOException("Cannot find index file "+indexFile);
	name = extractNameFromFileNames(indexFile, storageFile);
	storeID = extractStoreIDFromFileNames(indexFile, storageFile);
	if (storeID<0 || storeID>=ReferenceTools.MAX_STORE_ID)
	    throw new IOException("Invalid store ID: "+storeID);
	storeDir = indexFile.getParentFile();
	if (storeDir==null)
	    throw new IOException("No parent directory for index file - index files " +
				  "cannot be at the top level of a filesystem");
	if (!storeDir.equals(storageFile.getParentFile()))
	    throw new IOException("Index and storage files must be in the same directory");
	storageChannel = openStorageChannel(storageFile);
	indexChannel = openIndexChannel(indexFile);
	byte[] headerBytes = new byte[HEADER_SIZE];
	// Header fields are read big-endian, the order in which formatFileTabletStore writes them with
	// RandomAccessFile.
	if (storageChannel.readData(0, headerBytes)!=HEADER_SIZE)
	    throw new IOException("Unexpected EOF in storage file");
	ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes);
	long marker = headerBuffer.getLong();
	if (marker!=storeMagicMarker)
	    throw new IOException("Magic number mismatch - file not of the type expected");
 	long version = headerBuffer.getLong();
 	if (version!=storeVersion)
	    throw new IOException("Version mismatch - expected version "+storeVersion);
	miribexID = headerBuffer.getLong();
	storeUID = headerBuffer.getLong();
	created = headerBuffer.getLong();
	int storedStoreID = headerBuffer.getInt();
	if (storedStoreID!=storeID)
	    throw new IOException("Internal store ID ("+storedStoreID+") does not match value in filename ("+storeID+")");
	maxEntrySize = headerBuffer.getInt();
	maxSize = headerBuffer.getLong();
	random = new SecureRandom();
	uniqueCounterBase = (random.nextLong()&0x7FFFFFFFL)<<6; // random starting point
	uniqueCounterOffset = 0;
	// The leg marker at offset 56 is 0 in the storage file and 1 in the index file. This is what
	// rejects a swapped pair of files.
	if (headerBuffer.getInt()!=0)
	    throw new IOException("File "+storageFile+" is not a Miribex storage file");

	// Read in the index file and look for structure errors...
	    
	boolean shutdownOK = true;
	byte[] indexHeaderBytes = new byte[HEADER_SIZE];
	if (indexChannel.readData(0, indexHeaderBytes)!=HEADER_SIZE)
	    throw new IOException("Unexpected EOF in index file");
	ByteBuffer indexHeaderBuffer = ByteBuffer.wrap(indexHeaderBytes);
	marker = indexHeaderBuffer.getLong();
	if (marker!=storeMagicMarker)
	    throw new IOException("Magic number mismatch - file not of the type expected");
 	version = indexHeaderBuffer.getLong();
 	if (version!=storeVersion)
	    throw new IOException("Version mismatch - expected version "+storeVersion);
	long checkID = indexHeaderBuffer.getLong();
	if (checkID!=miribexID)
	    throw new IOException("Index/Store files incompatible - different Miribex IDs reported");
	if (indexHeaderBuffer.getLong()!=storeUID)
	    throw new IOException("Index/Store files incompatible - different store IDs reported");
	if (indexHeaderBuffer.getLong()!=created)
	    throw new IOException("Index/Store files incompatible - different creation times reported");
	if (indexHeaderBuffer.getInt()!=storeID)
	    throw new IOException("Index/Store files incompatible - different server IDs reported");
	if (indexHeaderBuffer.getInt()!=maxEntrySize)
	    throw new IOException("Index/Store files incompatible - different maximum entry sizes reported");
	if (indexHeaderBuffer.getLong()!=maxSize)
	    throw new IOException("Index/Store files incompatible - different maximum sizes reported");
	if (indexHeaderBuffer.getInt()!=1)
	    throw new IOException("File "+indexFile+" is not a Miribex index file");
	// The index header holds 56 bytes of fields, then a 4-byte leg marker at offset 56, then the
	// crash marker byte at offset 60. The crash marker is 1 while the store is open.
	shutdownOK &= (indexHeaderBuffer.get()==0);
	long indexLength = indexChannel.getSize();
	if (((indexLength-HEADER_SIZE)%ENTRY_SIZE)!=0) {
	    // Example: a 1484-byte index holds 1024 header bytes, 10 whole records (440 bytes) and 20
	    // stray bytes. It is cut back to 1464.
	    indexLength = ((indexLength-HEADER_SIZE)/ENTRY_SIZE)*ENTRY_SIZE+HEADER_SIZE; // hack off any incomplete end block
	    indexChannel.truncateTo(indexLength);
	    shutdownOK = false; // truncation indicates problems
	}

	// Read in all the entries from the index...
	
	dataHashes = new IndexHead[ReferenceTools.INTERNAL_HASH_BIN_COUNT]; // one bin per hash value in the least significant 24 bits
	long position = HEADER_SIZE;
	ByteBuffer chunk = ByteBuffer.allocate(ENTRY_SIZE*256*1024);
	lastEntryInIndex = null;
	while (position<indexLength) {
	    chunk.clear();
	    // Each pass reads up to 262,144 records (11,534,336 bytes). indexLength has already been
	    // trimmed to whole records, so this division is exact.
	    int entryCount = (int)(Math.min(indexLength-position, chunk.capacity())/ENTRY_SIZE);
	    chunk.limit(entryCount*ENTRY_SIZE);
	    long readCount = indexChannel.readData(position, chunk);
	    if (readCount<entryCount*ENTRY_SIZE)
		throw new IOException("Unexpected EOF in index");
	    position += readCount;
	    chunk.flip();
	    for (int i=0;i<entryCount;i++) {
		int length = chunk.getInt();
		long mdToken0 = chunk.getLong();
		long mdToken1 = chunk.getLong();
		long dataPos = chunk.getLong();
		long ref = chunk.getLong();
		long checkSum = chunk.getLong();
		lastEntryInIndex = new IndexEntry(ref, length, mdToken0, mdToken1, dataPos, checkSum, lastEntryInIndex);
	    }
	}

	// Set up the entry table - if possible, make the heads big enough to
	// contain all the data hashed to them, that avoids expanding the array
	// heads all the way up (occasionally) during the load - if the data
	// is insufficient, the entries will just be 64 entries long (0x40 at
	// the start), and will then expand as normal later.
	
	int[] entryCounts = new int[dataHashes.length];
	// This counting pass lets each head be allocated once at its final size. entryCounts holds 16M
	// ints (64 MiB) and is used only during the load.
	IndexEntry entry = lastEntryInIndex;
	while (entry!=null) {
	    entryCounts[(int)(entry.externalRef&INTERNAL_HASH_BIN_MASK)]++;
	    entry = entry.previousEntry;
	}
	    
	for (int i=0;i<entryCounts.length;i++) {
	    if (entryCounts[i]>0)
		dataHashes[i] = new IndexHead(entryCounts[i]);
	}
	    
	entry = lastEntryInIndex;
	while (entry!=null) {
	    int bin = (int)(entry.externalRef&INTERNAL_HASH_BIN_MASK);
	    IndexHead head = dataHashes[bin];
	    if (head==null)
		head = dataHashes[bin] = new IndexHead();
	    head.addEntry(entry);
	    entry = entry.previousEntry;
	}
	
	// Check the data journal matches the listed entries - if any entries overflow beyond the
	// end of the storage file, something has gone wrong - potentially data loss... if this happens,
	// mark the entries as invalid. Also check if there's
	// unexpected data trailing the end of the storage file. If either occurs, we cannot report
	// a successful (and clean) shutdown, otherwise assume it was clean...
	
	boolean modifiedIndex = false;
	boolean notDone;
	long storageFileLength, storageDataLength;
	ByteBuffer indexMarkerBuffer = ByteBuffer.allocate(8);
	// This repeats until a pass neither invalidates an entry nor truncates the file.
	// storageDataLength starts at HEADER_SIZE, so the header block is never cut away.
	do {
	    notDone = false;
	    storageDataLength = HEADER_SIZE;
	    storageFileLength = storageChannel.getSize();
	    for (int h=0;h<dataHashes.length;h++) {
		if (dataHashes[h]==null)
		    continue;
		IndexHead head = dataHashes[h];
		int count = head.getEntryCount();
		for (int i=0;i<count;i++) {
		    entry = head.getEntryAt(i);
		    if (!entry.isValid)
			continue;
		    long dataEnd = entry.storageEnd();
		    // storageEnd() is -1 for data of 8 bytes or less. That data lives inside the entry and
		    // occupies no storage bytes.
		    if (dataEnd>0) {
			// An entry whose data runs past the end of the storage file has lost its data. Only
			// in-bounds ends raise storageDataLength, so afterwards the valid entries ending
			// beyond it are exactly these.
			if (dataEnd>storageFileLength) {
			    shutdownOK = false;
			    modifiedIndex = true;
			    notDone = true;
			}
			else {
			    storageDataLength = Math.max(dataEnd, storageDataLength);
			}
		    }
		}
	    }
	    if (notDone) {
		// Co-erce the index to show we've marked entries after
		// storageDataLength as invalid - if we ever lose the data
		// at the end of the file, we don't want any progress on the
		// index numbers to be lost, so we do not truncate the file
		// straight away.
		long indexPosition = indexLength;
		entry = lastEntryInIndex;
		while (entry!=null) {
		    if (entry.isValid && entry.storageEnd()>storageDataLength) {
			long hash = entry.getHeaderChecksum();
			hash ^= 1; // flip the lowest bit so the stored checksum no longer matches
			indexMarkerBuffer.clear();
			indexMarkerBuffer.putLong(hash);
			indexMarkerBuffer.flip();
			// Each index record is 44 bytes: a 4-byte length, then md5_0, md5_1, position, ref and
			// checksum as longs. The checksum of the record ending at indexPosition is therefore
			// its last 8 bytes. indexPosition stays in step with entry because lastEntryInIndex is
			// the last record in the file and each previousEntry is the record 44 bytes before it.
			indexChannel.writeData(indexPosition-8, indexMarkerBuffer);
			entry.markInvalid();
		    }
		    entry = entry.previousEntry;
		    indexPosition -= ENTRY_SIZE;
		}
	    }
	    // Now, oversize data we know about, remove it from the storage file, if
	    // needs be - do it last, though, i.e., after the index is marked.
	    while (storageChannel.getSize()>storageDataLength) {
		shutdownOK = false;
		notDone = true;
		// Truncation happens only after the flipped checksums are written. A crash in between
		// therefore leaves no valid entry pointing at cut-off data.
		storageChannel.truncateTo(storageDataLength);
		// Ensure contents on disk before proceeding...
		storageChannel.force(false);
	    }
	} while (notDone);

	if (modifiedIndex)
	    shutdownOK = false;
	
	// Set the crash marker in the index header; close() clears it
	// again, so a marker still set on opening means the store was
	// not closed cleanly.
	indexChannel.writeData(CRASH_MARKER_POS, ByteBuffer.wrap(new byte[]{1}));
	// The marker is forced to disk before any data is stored, so a crash anywhere in this session
	// shows up on the next open.
	indexChannel.flush();
	indexChannel.force(false);
	wasShutdownOK = shutdownOK;
	
	// Get a first estimate of the total size on disk...
	totalSize = storageChannel.getSize() + indexChannel.getSize();
	// Only valid entries are counted. Entries invalidated above stay in the linked list.
	indexSize = 0;
	entry = lastEntryInIndex;
	while (entry!=null) {
	    if (entry.isValid)
		indexSize++;
	    entry = entry.previousEntry;
	}
    }

    protected StorageChannel openIndexChannel(File file)
	throws IOException
    {
	return new FileStorageChannel(file);
    }

    
    protected StorageChannel openStorageChannel(File file)
	throws IOException
    {
	return new FileStorageChannel(file);
    }

    /**
     * Returns <code>false</code> if the tablet store was not properly
     * closed last time, or if the index or storage file had to be
     * repaired while opening.
     */
    public boolean wasShutdownOK()
    {
	return wasShutdownOK;
    }
    
    public File getStoreDirectory()
    {
	return storeDir;
    }
    
    @Override
    public String getName()
    {
	return name;
    }

    /**
     * Get a time/date (millis since epoch) when the storage was set up.
     */
    @Override
    public long getCreationTime()
    {
	return created;
    }
    
    public long getMiribexID()
    {
	return miribexID;
    }

    @Override
    public long getStoreUID()
    {
	return storeUID;
    }

    public synchronized long getIndexSize()
    {
	return indexSize;
    }
    
    public synchronized long getTotalSize()
    {
	return totalSize;
    }
    
    @Override
    public int getStoreID()
    {
	return storeID;
    }
    
    @Override
    public int getMaxEntrySize()
    {
	return maxEntrySize;
    }

    public long getMaxStorageSize()
    {
	return maxSize;
    }

    public long estimateFreeSpace()
    {
	return storeDir.getUsableSpace();
    }
    
    @Override
    public long getStatusFlags()
	throws IOException
    {
	long storeSpace = storageChannel.getCapacity()-storageChannel.getSize();
	long indexSpace = indexChannel.getCapacity()-indexChannel.getSize();
	long flags = super.getStatusFlags();
	// Bit 0 is set when either channel has under 64 MiB (67,108,864 bytes) of capacity left.
	if ((indexSpace<MIN_FREE_SPACE) || (storeSpace<MIN_FREE_SPACE))
	    flags |= 1L; // low on free space
	return flags;
    }


    protected synchronized void incrementTotalSize(long l)
    {
	totalSize += l;
    }

    @Override
    public synchronized long generateUniqueCounter()
	throws IOException
    {
	// The base is a random 31-bit value shifted left by 6, and the offset stays below 64. The result
	// is therefore always non-negative and below 2^37.
	long counterValue = uniqueCounterBase | uniqueCounterOffset;
	
	uniqueCounterOffset++; // after 64 values, pick a fresh random base
	if (uniqueCounterOffset>=64) {
	    uniqueCounterBase = (random.nextLong()&0x7FFFFFFFL)<<6;
	    uniqueCounterOffset = 0;
	}
	return counterValue;
    }

    // Entry class - essentially a link-list, but one
    // that links in reverse chronological order. This
    // is as the index is appended for each new block.
    
    protected class IndexEntry
    {
	final protected int dataLength;
	final protected long md5_0, md5_1;
	final protected IndexEntry previousEntry;
	final protected long filePosition;
	final protected long externalRef;
	protected boolean isValid;

	protected IndexEntry(long ref,
			     int length,
			     long token0,
			     long token1,
			     long dataPos,
			     IndexEntry previous)
	{
	    externalRef = ref;
	    dataLength = length;
	    md5_0 = token0;
	    md5_1 = token1;
	    filePosition = dataPos;
	    previousEntry = previous;
	    isValid = true;
	}

	protected IndexEntry(long ref,
			     int length,
			     long token0,
			     long token1,
			     long dataPos,
			     long checksum,
			     IndexEntry previous)
	{
	    externalRef = ref;
	    dataLength = length;
	    md5_0 = token0;
	    md5_1 = token1;
	    filePosition = dataPos;
	    previousEntry = previous;
	    // An entry read from the index is valid only if its stored checksum matches. Open-time
	    // repair flips bit 0 of the stored checksum for entries whose data was lost, so they stay
	    // invalid on every later load.
	    isValid = (getHeaderChecksum()==checksum);
	}
	
	protected long storageEnd()
	{
	    if (dataLength<=8)
		return -1;
	    else
		return filePosition+dataLength;
	}

	protected long getHeaderChecksum()
	{
	    // This is a plain XOR of the fields, with dataLength widened to long. A change to any
	    // single bit of one field changes the result.
	    return dataLength^md5_0^md5_1^filePosition^externalRef;
	}
	
	protected void markInvalid()
	{
	    isValid = false;
	}
	
	protected boolean dataMatches(byte[] data, int offset, int length)
	    throws IOException
	{
	    // The cheap length and validity checks come before reading the whole stored record.
	    if (length!=dataLength)
		return false;
	    if (!isValid)
		return false;
	    byte[] dataRecord = new byte[dataLength];
	    if (readData(dataRecord, 0, null)!=length)
		throw new IOException("Unexpected short read of underlying data");
	    int di = offset;
	    for (int i=0;i<dataLength;i++) {
		if (data[di++]!=dataRecord[i])
		    return false;
	    }
	    return true;
	}

	protected int readData(byte[] buffer, int offset, long[] md5Out)
	    throws IOException
	{
	    if (!isValid)
		throw new IOException("Index entry corrupt");
	    // buffer must hold dataLength bytes from offset onwards. No caller-supplied length applies
	    // here.
	    if (buffer.length-offset<dataLength)
		throw new IOException("Not enough space in buffer to load data");
	    if (dataLength<=8) {
		// storeData packed data of 8 bytes or less into filePosition. dataLength selects how many
		// bytes are unpacked.
		ReferenceTools.formatLongIntoBytes(filePosition, buffer, offset, dataLength);
	    }
	    else {
		if (storageChannel.readData(filePosition, buffer, offset, dataLength)!=dataLength)
		    throw new IOException("Unexpected EOF from storage channel");
	    }
	    if (md5Out!=null) {
		// We opt not to allocate extra memory to contain the MD5 if we're not interested
		// in getting it back from this call (because we'd have had it for the lookup/
		// store already!).
		md5Out[0] = md5_0;
		md5Out[1] = md5_1;
	    }
	    return dataLength;
	}

	protected byte[] readData(long[] md5Out)
	    throws IOException
	{
	    if (!isValid)
		throw new IOException("Index entry corrupt");
	    byte[] buffer = new byte[dataLength];
	    if (dataLength<=8)
		ReferenceTools.formatLongIntoBytes(filePosition, buffer, 0, dataLength);
	    else if (storageChannel.readData(filePosition,
					     buffer,
					     0,
					     dataLength)!=dataLength)
		throw new IOException("Unexpected EOF from storage channel");
	    if (md5Out!=null) {
		// We opt not to allocate extra memory to contain the MD5 if we're not interested
		// in getting it back from this call (because we'd have had it for the lookup/
		// store already!).
		md5Out[0] = md5_0;
		md5Out[1] = md5_1;
	    }
	    return buffer;
	}
    }

    protected class IndexHead
    {
	private IndexEntry[] head;
	private int count;

	protected IndexHead()
	{
	    this(0);
	}
	
	protected IndexHead(int size)
	{
	    // The capacity is the number of entries known at load plus GROWTH_RATE (64) spare slots. A
	    // head made without a count starts with 64 slots.
	    head = new IndexEntry[size+GROWTH_RATE];
	    count = 0;
	}

	protected IndexEntry getEntryAt(int i)
	{
	    return head[i];
	}

	protected synchronized int getEntryCount()
	{
	    return count;
	}

	protected synchronized void addEntry(IndexEntry entry)
	{
	    if (count>=head.length) {
		// The array grows by GROWTH_RATE (64) slots at a time.
		IndexEntry[] newHead = new IndexEntry[head.length+GROWTH_RATE];
		System.arraycopy(head, 0, newHead, 0, head.length);
		head = newHead;
	    }
	    head[count++] = entry;
	}

	protected IndexEntry getEntry(long ref)
	{
	    IndexEntry[] head;
	    int count;
		
	    synchronized (this) {
		head = this.head;
		count = this.count;
	    }
	    // The array and count are snapshotted under the lock, then scanned without it. addEntry
	    // only appends, and when it grows it copies into a new array, so the first count slots of
	    // the snapshot never change.
	    for (int i=0;i<count;i++) {
		IndexEntry entry = head[i];
		if (entry.isValid && (entry.externalRef==ref))
		    return entry;
	    }
	    return null;
	}

	protected boolean confirmDataReference(long ref)
	{
	    return (getEntry(ref)!=null);
	}
	
	protected int getMatchingEntry(int startAt,
				       int length,
				       long token0,
				       long token1)
	{
	    // Hopefully shouldn't be called often - expect
	    // one hit or less - shouldn't need optimising
	    // at all at present, though we synchronize to
	    // allow the head size to change while we're
	    // checking (no need to synchronize for every
	    // check of the entries, just the array and
	    // the count.
	    
	    IndexEntry[] head;
	    int count;
		
	    synchronized (this) {
		head = this.head;
		count = this.count;
	    }
	    for (int i=startAt;i<count;i++) {
		IndexEntry entry = head[i];
		if (entry.isValid &&
		    (entry.dataLength==length) &&
		    (entry.md5_0==token0) &&
		    (entry.md5_1==token1))
		    return i;
	    }
	    return -1;
	}

	protected IndexEntry lookupEntry(int replicas,
					 long token0,
					 long token1,
					 byte[] data,
					 int offset,
					 int length)
	    throws IOException
	{
	    // Checks for a data entry of the same replication
	    // count. If it finds one, then it returns it, if
	    // not it keeps a note of the largest replica it
	    // can find along the way, but continues to look.
	    // After finishing the entry list, it returns the
	    // largest replica entry it came across, or null.
	    
	    int startAt = 0;
	    length = Math.min(data.length-offset, length); // avoid throwing AIOOBE :)
	    IndexEntry bestEntry = null;
	    int bestEntryReplicas = -1;
	    while (true) {
		// getMatchingEntry compares only the length and the two MD5 tokens. dataMatches then
		// checks every byte, so a token collision cannot return an entry holding other data.
		int idx = getMatchingEntry(startAt, length, token0, token1);
		if (idx<0) // proper way of finding no entry
		    return bestEntry;
		IndexEntry entry = head[idx];
		if (entry==null) // defensive null entry check 
		    return bestEntry;
		if (entry.dataMatches(data, offset, length)) {
		    int entryReplicas = ReferenceTools.getNumberOfReplicas(entry.externalRef);
		    if (entryReplicas==replicas)
			return entry;
		    if (entryReplicas>bestEntryReplicas) {
			bestEntryReplicas = entryReplicas;
			bestEntry = entry;
		    }
		}
		startAt = idx+1;
	    }
	}

	protected long generateUniqueCounterInBin(int replicas, long token0)
	{
	    // Build a reference that is unique within this bin. From
	    // the top, the bits are: the replica count (shifted up
	    // with the low bit set), the 16-bit store ID, a 20-bit
	    // counter, and the low 24 bits of token0 (which selects
	    // this bin).

	    for (int i=0;i<(1<<20);i++) {
		boolean clash = false;
		long ref =
		    (((((long)((replicas<<1)|1))<<16)|storeID)<<20)|i;
		ref = (ref<<24)|(token0&INTERNAL_HASH_BIN_MASK);
		IndexEntry[] entries = this.head;
		int count = this.count;
		for (int j=0;j<count;j++) {
		    IndexEntry entry = entries[j];
		    if (!entry.isValid)
			continue;
		    if (entry.externalRef==ref) {
			clash = true;
			break;
		    }
		}
		if (!clash)
		    return ref;
	    }
	    // Returned once all 2^20 counter values clash in this bin; storeData turns it into an
	    // error.
	    return -1;
	}

	protected synchronized long storeData(long ref,
					      long token0,
					      long token1,
					      byte[] data,
					      int offset,
					      int length)
	    throws IOException
	{
	    if (ref==-1L || ref==0L) {
		throw new MiribexException(MiribexException.REFERENCE_DEFINITION_REQUIRED, ref,
					  "Cannot store data under the Undefined or Null reference");
	    }
	    IndexEntry entry;
	    length = Math.min(length, data.length-offset); // avoid AIOOBE
	    long dataPos = 0;
	    long bytesAdded = 0;
	    int replicas = ReferenceTools.getNumberOfReplicas(ref);
	    if (replicas==0)
		throw new MiribexException(MiribexException.INTERNAL_ERROR, ref,
					  "Replica portion of data reference cannot be zero");
	    if (ReferenceTools.referenceNeedsSetting(ref)) {
		// Generate a reference that is unique within this bin...
		long newRef = generateUniqueCounterInBin(replicas, token0);
		if (newRef==-1)
		    throw new MiribexException(MiribexException.REFERENCE_DEFINITION_REQUIRED, ref,
					      "File store requires external reference to be set");
		ref = newRef;
	    }
	    entry = lookupEntry(replicas, token0, token1, data, offset, length);
	    if (entry!=null) {
		// Data already stored - reuse its ref if it has at least
		// as many replicas, otherwise add an index entry pointing
		// at the same data.
		int entryReplicas = ReferenceTools.getNumberOfReplicas(entry.externalRef);
		if (entryReplicas>=replicas) {
		    // The caller gets back the existing ref, which can differ from the ref passed in.
		    return entry.externalRef;
		}
		else {
		    // Enforce capacity constraints before adding new index entry
		    if ((maxSize>0) && (getTotalSize()+ENTRY_SIZE)>maxSize)
			throw new MiribexException(MiribexException.NOT_ENOUGH_STORAGE_SPACE, ref,
						  "Store failed - capacity exceeded");
		    bytesAdded += ENTRY_SIZE; // record the slight increase in usage
		    synchronized(FileTabletStore.this) {
			// The new entry shares the existing data's file position, so only a 44-byte index
			// record is added.
			entry = new IndexEntry(ref, length, token0, token1, entry.filePosition, lastEntryInIndex);
			lastEntryInIndex = entry;
			indexSize++;
		    }
		}
	    }
	    // No matching data found, so check whether the
	    // reference is already in use
	    
	    if (entry==null) {
		// A given ref with no matching data is accepted only when it is unused, or when it already
		// holds identical bytes and tokens.
		entry = getEntry(ref);
		if (entry!=null) {
		    // Some data exists, but either the token, the length
		    // or the data does not match the stored reference...
		    // Very unlikely for a token collision, likely for a
		    // data mismatch - check the data...
		    if ((entry.md5_0==token0) &&
			(entry.md5_1==token1) &&
			(entry.dataMatches(data, offset, length)))
			return ref;
		    else
			throw new MiribexException(MiribexException.REFERENCE_CONFLICT, ref,
						  "Reference conflict - different data " +
						  "already exists under supplied reference");
		}
		// Enforce capacity constraints before data stored
		if ((maxSize>0) &&
		    (length+getTotalSize()+ENTRY_SIZE)>maxSize)
		    throw new MiribexException(MiribexException.NOT_ENOUGH_STORAGE_SPACE, ref,
					      "Store failed - capacity exceeded");
		// Data of 8 bytes or less is kept in the entry's file
		// position field instead of the storage file.

		if (length>8) {
		    // No existing entry, so write in the data
		    dataPos = storageChannel.appendData(data, offset, length);
		    if (dataPos<0)
			throw new IOException("Data storage failed");
		    bytesAdded = length+ENTRY_SIZE; // add actual entry size
		}
		else {
		    dataPos = ReferenceTools.extractLongFromBytes(data, offset, length);
		    bytesAdded = ENTRY_SIZE;
		}
		
		// Create a new index entry (which also serves as
		// an in-memory copy of the data we write to the
		// index.
		
		synchronized(FileTabletStore.this) {
		    entry = new IndexEntry(ref, length, token0, token1, dataPos, lastEntryInIndex);
		    lastEntryInIndex = entry;
		    indexSize++;
		}
	    }

	    // This layout must match the loader: length, md5_0, md5_1, position, ref, checksum, 44
	    // bytes in all. For data of 8 bytes or less, position holds the packed bytes.
	    ByteBuffer buffer = ByteBuffer.wrap(new byte[ENTRY_SIZE]);
	    buffer.putInt(length);
	    buffer.putLong(token0);
	    buffer.putLong(token1);
	    buffer.putLong(entry.filePosition);
	    buffer.putLong(ref);
	    buffer.putLong(entry.getHeaderChecksum());
	    buffer.flip();
	    indexChannel.appendData(buffer);
	    incrementTotalSize(bytesAdded); // fairly crude measure....
	    addEntry(entry); // record the entry in memory
	    return ref;
	}
    }

    private IndexHead getHead(long tokenZero, boolean force)
    {
	int index = (int)(tokenZero&INTERNAL_HASH_BIN_MASK);
	IndexHead head;
	// Synchronized so that concurrent callers never create
	// two heads for the same bin.
	synchronized (dataHashes) {
	    head = dataHashes[index];
	    if (head==null) {
		if (!force)
		    return null;
		head = dataHashes[index] = new IndexHead();
	    }
	}
	return head;
    }
    
    private IndexEntry getEntry(long ref)
    {
	// 0 and -1 are never stored, so they can never find an entry.
	if (ref==0L || ref==-1L)
	    return null;
	IndexHead head = getHead(ref, false);
	if (head==null)
	    return null;
	return head.getEntry(ref);
    }

    @Override
    public void checkClosed()
	throws IOException
    {
	if (storageChannel.isClosed())
	    throw new IOException("Tablet store closed");
    }
    
    @Override
    public int getDataSize(long ref)
	throws IOException
    {
	checkClosed();
	if (ref==-1L || ref==0L)
	    throw new MiribexException(ref, "Invalid data reference");
	else {
	    IndexEntry entry = getEntry(ref);
	    if (entry==null)
		return -1;
	    else
		return entry.dataLength;
	}
    }
    
    @Override
    public byte[] readData(long ref, long[] md5Out)
	throws IOException
    {
	checkClosed();
	if (ref==-1L || ref==0L)
	    throw new MiribexException(ref, "Invalid data reference");
	else {
	    IndexEntry entry = getEntry(ref);
	    if (entry==null)
		return null;
	    else
		return entry.readData(md5Out);
	}
    }
    
    @Override
    public int readData(long ref, byte[] buffer, int offset, long[] md5Out)
	throws IOException
    {
	checkClosed();
	if (ref==-1L || ref==0L)
	    throw new MiribexException(ref, "Invalid data reference");
	else {
	    IndexEntry entry = getEntry(ref);
	    if (entry==null)
		return -1;
	    else
		return entry.readData(buffer, offset, md5Out);
	}
    }

    @Override
    public long lookupData(int store, 
			   int replicas, 
			   long md5Token0, 
			   long md5Token1, 
			   byte[] data, 
			   int offset, 
			   int length)
	throws IOException
    {
	checkClosed();
	length = Math.min(length, data.length-offset);
	if (length<0)
	    throw new IOException("Invalid offset/length for writing data from buffer");
	if (length>maxEntrySize)
	    throw new IOException("Data too large for store (limit is "+maxEntrySize+" bytes)");
	IndexHead head = getHead(md5Token0, false);
	if (head==null)
	    return 0;
	IndexEntry entry = head.lookupEntry(replicas, md5Token0, md5Token1, data, offset, length);
	if (entry==null)
	    return 0;
	return entry.externalRef;
    }

    @Override
    public long storeData(long ref, 
			  long md5Token0, 
			  long md5Token1, 
			  byte[] data, 
			  int offset, 
			  int length)
	throws IOException
    {
	checkClosed();
	length = Math.min(length, data.length-offset);
	if (length<0)
	    throw new MiribexException(ref, "Invalid offset/length for writing data from buffer");
	if (length>maxEntrySize)
	    throw new MiribexException(ref, "Data too large for store (limit is "+maxEntrySize+" bytes)");
	if (ref==-1L)
	    throw new MiribexException(ref, "Invalid external data reference");
	long observedRef = ref;
	if (ReferenceTools.referenceNeedsSetting(ref))
	    observedRef = md5Token0;
	return getHead(observedRef, true).storeData(ref, md5Token0, md5Token1, data, offset, length);
    }

    @Override
    public int getHashBinCount()
    {
	return dataHashes.length;
    }
    
    @Override
    public boolean[] confirmDataReferences(long[] refs, int offset, int length)
	throws IOException
    {
	boolean[] results = new boolean[Math.min(refs.length-offset, length)];
	for (int i=0;i<results.length;i++) {
	    long ref = refs[i+offset];
	    if (ref==0L || ref==-1L)
		continue;
	    IndexHead head = getHead(ref, false);
	    if (head!=null)
		results[i] = head.confirmDataReference(ref);
	}
	return results;
    }

    public synchronized IndexEntry getLastIndexEntry()
    {
	return lastEntryInIndex;
    }
    
    public IndexEntry getIndexEntryAt(long position)
	throws IOException
    {
	IndexEntry indexEntry = null;
	long indexSize = -1;
	// The last entry and the count are taken under one lock so that they agree. previousEntry is
	// final, so the walk needs no lock.
	synchronized (this) {
	    indexEntry = getLastIndexEntry();
	    indexSize = getIndexSize()-1;
	}
	// The count is of valid entries only, so invalid entries in the list take no position.
	while ((indexSize>=0) && (indexEntry!=null)) {
	    if (indexEntry.isValid && indexSize==position)
		return indexEntry;
	    if (indexEntry.isValid)
		indexSize--;
	    indexEntry = indexEntry.previousEntry;
	}
	return null;
    }
    
    @Override
    public void flush()
	throws IOException
    {
	if (isClosed())
	    return; 
	storageChannel.flush();
	indexChannel.flush();
    }

    @Override
    public void close()
	throws IOException
    {
	super.close(); // call parent class close to indicate state
	storageChannel.close();
	// The crash marker is cleared only after the storage channel has closed without throwing. If
	// that close fails, the marker stays set and the next open reports an unclean shutdown.
	indexChannel.writeData(CRASH_MARKER_POS, ByteBuffer.wrap(new byte[]{0}));
	indexChannel.close();
    }

    // Some static file access methods...
    
    public static File[] listIndexFiles(File directory)
    {
	if ((!directory.exists()) || (!directory.isDirectory()))
            return null;
        ArrayList list = new ArrayList();
        File[] files = directory.listFiles();
        for (int i=0;i<files.length;i++) {
            String filename = files[i].getName();
            if (filename.endsWith(".xix"))
                list.add(files[i]);
        }
        File[] filenames = new File[list.size()];
        list.toArray(filenames);
        return filenames;
    }

    public static File findIndexFile(File directory,
                                     int storeID)
    {
        return findIndexFile(directory, null, storeID);
    }

    public static File findIndexFile(File directory,
                                     String name,
                                     int storeID)
    {
        if (name==null) {
            // Search out an index file to match this id
            File[] files = directory.listFiles();
            for (int i=0;i<files.length;i++) {
                String fileName = files[i].getName();
                if (fileName.endsWith("_"+storeID+".xix")) {
                    // A store counts only when its .xds file sits beside the index file.
                    File testFile = new File(directory, fileName.replace(".xix",".xds"));
                    if (testFile.exists())
                        return files[i];
                }
            }
            return null;
        }
        File index = new File(directory, name+"_"+storeID+".xix");
        // With a name given, only a not-yet-existing index path is returned. A null result means
        // that store is already there.
        if (index.exists())
            return null;
        return index;
    }

    public static File findStorageFile(File indexFile)
    {
	return findStorageFile(null, indexFile);
    }

    public static File findStorageFile(File directory,
				       File indexFile)
    {
	if (directory==null)
	    directory = indexFile.getParentFile();
	String name = indexFile.getName();
	File storageFile = new File(directory, name.replace(".xix",".xds"));
	if (storageFile.exists())
	    return storageFile;
	else
	    return null;
    }

    public static boolean storeExists(File directory,
				      int storeID)
    {
	return storeExists(directory, null, storeID);
    }
    
    public static boolean storeExists(File directory,
				      String name,
				      int storeID)
    {
	if ((!directory.exists()) || (!directory.isDirectory()))
	    return false;
	if (name==null) {
	    File[] files = directory.listFiles();
	    for (int i=0;i<files.length;i++) {
		String fileName = files[i].getName();
		if (fileName.endsWith("_"+storeID+".xix")) {
		    File testFile = new File(directory, fileName.replace(".xix",".xds"));
		    if (testFile.exists())
			return true;
		}
	    }
	    return false;
	}
	else {
	    name += "_"+storeID;
	    if (name==null)
		return false;
	    File dataFile = new File(directory, name+".xds");
	    File indexFile = new File(directory, name+".xix");
	    return ((dataFile.exists()) && (indexFile.exists()));
	}
    }

    public static String extractNameFromFileNames(File indexFile, File storageFile)
	throws IOException
    {
	int storeID = extractStoreIDFromFileNames(indexFile, storageFile);
	String indexName = indexFile.getName();
	String ending = "_"+storeID+".xix";
	if (!indexName.toLowerCase().endsWith(ending))
	    throw new IOException("Invalid index file name (should end with "+ending+")");
	String dataName = storageFile.getName();
	ending = "_"+storeID+".xds";
	if (!dataName.toLowerCase().endsWith(ending))
	    throw new IOException("Invalid storage file name (should end with "+ending+")");
	// Example: "main_12.xix" is 11 characters, and 11 - 4 - 1 - 2 = 4 gives the stem "main".
	String indexBase = indexName.substring(0, indexName.length()-".xix".length()-1-Integer.toString(storeID).length());
	String dataBase = dataName.substring(0, dataName.length()-".xds".length()-1-Integer.toString(storeID).length());
	if (indexBase.equals(dataBase))
	    return indexBase;
	else
	    throw new IOException("Names of the index and storage files must have the same stem");
    }

    public static int extractStoreIDFromFileNames(File indexFile, File storageFile)
	throws IOException
    {
	int storeID;
	    
	try {
	    String name = indexFile.getName();
	    int extPos = name.lastIndexOf(".");
	    if (extPos<0)
		extPos = name.length();
	    // This takes the text between the last '_' and the last '.'; "main_12.xix" gives 12.
	    // Without a '_', the whole stem is parsed. Any parse or range failure becomes the same
	    // IOException.
	    String sID = name.substring(name.lastIndexOf("_")+1, extPos);
	    storeID = Integer.parseInt(sID);
	    if ((storeID<0) || (storeID>=ReferenceTools.MAX_STORE_ID))
	    throw new IOException();
	}
	catch (Exception e) {
	    throw new IOException("No valid server ID formatted in index file name");
	}

	try {
	    String name = storageFile.getName();
	    int extPos = name.lastIndexOf(".");
	    if (extPos<0)
		extPos = name.length();
	    String sID = name.substring(name.lastIndexOf("_")+1, extPos);
	    int altID = Integer.parseInt(sID);
	    if (altID!=storeID)
		throw new Exception();
	}
	catch (Exception e) {
	    throw new IOException("No matching server ID found in storage file "+
				  "name (expected "+storeID+")");
	}
	return storeID;
    }

    public static boolean formatFileTabletStore(File directory,
						String name,
						long miribexID,
						int storeID,
						long storeUID,
						long formatMagicMarker,
						long formatVersionMarker,
						int maxEntrySize,	
						long maxSize,
						long creationTime)
	throws IOException
    {
	// Format a new file storage tablet virtual storage device
	// by writing a header and then padding out the header block
	// for both the storage and the index file. Returns false if
	// the directory lock cannot be obtained.
	
	if ((storeID>=ReferenceTools.MAX_STORE_ID) || (storeID<0))
	    throw new IOException("Invalid server ID (must be between 0 and 0x10000)");
	// Given the range check above, only 65535 is rejected here.
	if ((storeID&0xFFFF)==0xFFFF)
	    throw new IOException("Invalid server ID: 0xFFFF is reserved");
	if (name==null)
	    throw new IOException("Cannot create new store with NULL store name");
	if (miribexID==0)
	    throw new IOException("Invalid MiribexID for storage node");
	File file = new File(directory, name+"_"+storeID+".xds");
	File indexFile = new File(directory, name+"_"+storeID+".xix");
	// Directory-wide lock...
	File lockFile = new File(directory, "MiribexLock");
	lockFile.createNewFile();
	FileLock lock = null; 
	FileChannel lockChannel = null;
	try {
	    try {
		lockChannel = (new RandomAccessFile(lockFile, "rw")).getChannel();
		// tryLock returns null when another process holds the directory lock. This method then
		// returns false rather than waiting.
		lock = lockChannel.tryLock();
	    }
	    catch (Exception e) {
		return false;
	    }
	    if (lock==null)
		return false;
	    if (file.exists())
		throw new IOException("Storage file "+file+" already exists");
	    if (indexFile.exists())
		throw new IOException("Index file "+indexFile+" already exists");
	    file.createNewFile();
	    indexFile.createNewFile();

	    // Storage file:
	    
	    RandomAccessFile storageChannel = new RandomAccessFile(file, "rw");
	    storageChannel.writeLong(formatMagicMarker);
	    storageChannel.writeLong(formatVersionMarker);
	    storageChannel.writeLong(miribexID);
	    storageChannel.writeLong(storeUID);
	    storageChannel.writeLong(creationTime);
	    storageChannel.writeInt(storeID);
	    storageChannel.writeInt(maxEntrySize);
	    storageChannel.writeLong(maxSize);
	    // The header fields fill 56 bytes. The leg marker (0 for storage) sits at offset 56, then
	    // four zero bytes, then zero padding up to HEADER_SIZE.
	    storageChannel.writeInt(0); // data leg
	    storageChannel.writeInt(0);
	    while (storageChannel.length()<HEADER_SIZE)
		storageChannel.write(0);
	    storageChannel.close();
	    file.setLastModified(creationTime);
	    
	    // Index file:
	    
	    RandomAccessFile indexChannel = new RandomAccessFile(indexFile, "rw");
	    indexChannel.writeLong(formatMagicMarker);
	    indexChannel.writeLong(formatVersionMarker);
	    indexChannel.writeLong(miribexID);
	    indexChannel.writeLong(storeUID);
	    indexChannel.writeLong(creationTime);
	    indexChannel.writeInt(storeID);
	    indexChannel.writeInt(maxEntrySize);
	    indexChannel.writeLong(maxSize);
	    indexChannel.writeInt(1); // index leg
	    // These bytes start at CRASH_MARKER_POS (60), so a new store begins marked as cleanly
	    // closed.
	    indexChannel.writeInt(0); // crash marker (clear)
	    while (indexChannel.length()<HEADER_SIZE)
		indexChannel.write(0);
	    indexChannel.close();
	    indexFile.setLastModified(creationTime);
	    return true;
	}
	finally {
	    // lock and lockChannel may still be null here; the empty catches absorb that.
	    try { lock.release(); } catch (Exception e) { }
	    try { lockChannel.close(); } catch (Exception e) { }
	}
    }

    public static FileTabletStore openTabletStore(File indexFile,
						  File storageFile)
	throws IOException
    {
	return new FileTabletStore(indexFile, storageFile);
    }
    
    public static boolean formatTabletStore(File directory,
					    String name,
					    long miribexID,
					    int storeID,
					    long storeUID,
					    long creationTime)
	throws IOException
    {
	// A maxSize of -1 disables the capacity checks in storeData, which apply only when maxSize is
	// positive.
	return formatFileTabletStore(directory,
				     name,
				     miribexID,
				     storeID,
				     storeUID,
				     STORE_MAGIC_MARKER,
				     STORE_VERSION,
				     DEFAULT_MAX_BLOCK_SIZE,
				     -1,
				     creationTime);
    }
}
