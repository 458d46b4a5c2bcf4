package com.miribex.store;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Represents a store of closed out data blocks. A Data Block is a finite sequence of bytes. 
 * 
 * Implementing classes must provide:
 *  - {@link storeDataBlock(byte[],int,int)} or {@link storeDataBlock(ByteBuffer)} for data storage
 *  - {@link readDataBlock(long,byte[], int)} or {@link readDataBlock(long, ByteBuffer)} for data retrieval
 *  - {@link getStoreURI()}
 *  
 *  Batch versions of {@link storeDataBlock} and {@link readDataBlock} methods are provided for efficiency. These default to serial
 *  execution, but should be overridden where network latency is significant.
 *  
 *  
 * Thread safety: Individual implementations may choose their own policy. Callers should ensure proper synchronization where required.
 * 
 * 
 */

public interface DataBlockStore {
	
	// Basic methods that must be implemented
	
	/** Fetch the maximum data block size for this store.
	 * 
	 * @return The maximum size available in this store implementation.
	 */
	public int getMaxBlockSize();
	
	/** Get the URI which uniquely identifies this data store on the network. */
	public DataStoreURI getStoreURI();
	
	/** Fetch data block size for a specified reference, if known.
	 * 
	 * @param dataReference External reference to data
	 * @return Size of data block, or -1 if unknown.
	 * @throws IOException If an error occurs getting the block size
	 */
	public int getBlockSize(long dataReference) throws IOException;
	/** Optional method to lookup the data reference for a given data block.
	 * 
	 * @param data Data to lookup
	 * @param offset Data array offset
	 * @param length Data array length 
	 * @return The data reference for the the stored block, or KeyValue.UNDEFINED if undefined.
	 */
	public long lookupDataBlock(byte[] data, int offset, int length) throws IOException;
	
	/** Read a data block from the store, into a byte buffer.
	 * 
	 * Should throw an {@link IOException} if reading fails.
	 * 
	 * @param dataReference the data reference that identifies the object to read
	 * @param data target data array
	 * @param offset offset in target array to begin store
	 * @param length number of bytes to read
	 * @return Number of bytes read from data object
	 * @throws IOException If an IO error occurs
	 */
	public int readDataBlock(long dataReference, byte[] data, int offset, int length) throws IOException;
	
	/** Store a data block to the store, returning an associated data reference.
	 * 
	 * Ideally this data reference should be calculable, but it must be unique for the stored data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Data object to store
	 * @param offset Data array offset
	 * @param length Data array length 
	 * @return The external data reference for the the stored block, which may have been calculated, or generated if required.
	 */
	public long storeDataBlock(byte[] data, int offset, int length) throws IOException;
	
	/** Flush any written data to the store, ensuring that it is committed (and therefore available to external queries)
	 * before this method returns.
	 * 
	 * Write operations do not need to be immediately flushed, but a flush may be required for other operations, e.g.
	 * making updates available for invalidation etc.
	 * 
	 * @throws IOException
	 */
	public void flush() throws IOException;
	
	/** Close this DataBlockStore instance. Should flush any queued writes, and finalize the store.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;
	
	/** Optional method to get data block sizes for an array of data references.
	 * This is useful, for example, for partitioning work when doing a query.
	 * 
	 * The default implementation returns the block size for each block using {@link getBlockSize(long)}
	 * which may not be efficient for a remote store: override this method for greater efficiency.
	 */
	public default int[] getBlockSizes(long[] dataReferences) throws IOException {
		// One getBlockSize call per reference, in order. Entries of -1 mark unknown sizes, and the
		// first IOException aborts the whole batch.
		int[] result = new int[dataReferences.length];
		for (int i=0; i<result.length; i++) {
			result[i]=getBlockSize(dataReferences[i]);
		}
		return result;
	}

	// Default implemented methods
	
	/** Read a data block from the store, returning a newly allocated byte buffer.
	 * 
	 * Should throw an {@link IOException} if reading fails.
	 * 
	 * @param dataReference the data reference that identifies the object to read
	 * @return The data block, or null if the block size is unknown
	 * @throws IOException If an IO error occurs
	 */
	public default byte[] readDataBlock(long dataReference) throws IOException {
		// A negative size means unknown, so nothing is read and null is returned. A zero size
		// returns an empty array without calling the store.
		int length=getBlockSize(dataReference);
		if (length<0) return null;
		if (length==0) return new byte[0];

		byte[] data=new byte[length];
		// The four-argument read must fill exactly length bytes. A short read, e.g. 10 of 16,
		// throws rather than returning a partly filled block.
		int r=readDataBlock(dataReference,data,0,length);
		if (r!=length) {
			throw new IOException("Failed to read all required data ("+r+" bytes of "+length+")");
		}
		return data;
	}
	
	/** Read a data block from the store, into a byte buffer.
	 * 
	 * Should throw an {@link IOException} if reading fails.
	 * 
	 * @param dataReference the data reference that identifies the object to read
	 * @param data target data array
	 * @param offset offset in target array to begin store
	 * @return Number of bytes copied from data object, or -1 if the block could not be read
	 * @throws IOException If an IO error occurs
	 */
	public default int readDataBlock(long dataReference, byte[] data, int offset) throws IOException {
		// Copies the whole block, so data needs at least offset plus block size bytes. Otherwise
		// System.arraycopy throws IndexOutOfBoundsException after the block has already been read.
		byte[] block=readDataBlock(dataReference);
		if (block==null) return -1;
		System.arraycopy(block, 0, data, offset, block.length);
		return block.length;
	}
	
	/** Batch reading of multiple data blocks from the store, into byte buffers.
	 * 
	 * Should throw an {@link IOException} if reading fails.
	 * 
	 * @param dataReferences the data references that identify the objects to read
	 * @param data target data arrays
	 * @param offsets offsets in target arrays to begin store
	 * @return Number of bytes per data object
	 * @throws IOException If an IO error occurs
	 */
	public default int[] readDataBlock(long[] dataReferences, byte[][] data, int[] offsets) throws IOException {
		// The three arrays are parallel and sized by dataReferences; shorter data or offsets
		// arrays throw ArrayIndexOutOfBoundsException. Entries of -1 mark unknown sizes, and an
		// IOException on any entry discards the earlier results.
		int[] result=new int[dataReferences.length];
		for (int i=0; i<result.length; i++) {
			result[i]=readDataBlock(dataReferences[i], data[i], offsets[i]);
		}
		return result;
	}
	
	/** Optional method to read a data block from the store, into a {@link ByteBuffer}. 
	 * 
	 * Default implementation just reads the data to a newly allocated array. Override for optimisation.
	 * Should throw an {@link IOException} if reading fails.
	 * 
	 * @param dataReference the data reference that identifies the object to read
	 * @param data target {@link ByteBuffer}
	 * @return Number of bytes read from data object, or -1 if the block could not be read
	 * @throws IOException If an IO error occurs
	 */
	public default int readDataBlock(long dataReference, ByteBuffer data) throws IOException {
		// Writes at the buffer's position and advances it by the block length. A buffer with too
		// little remaining space throws BufferOverflowException.
		byte[] d=readDataBlock(dataReference);
		if (d==null) return -1;
		data.put(d);
		return d.length;
	}
	
	/** Batch reading of multiple data blocks from the store, into {@link ByteBuffer} objects. 
	 * 
	 * Default implementation just reads the data to a newly allocated array. Override for optimisation.
	 * Should throw an {@link IOException} if reading fails.
	 * 
	 * @param dataReferences the data references that identify the objects to read
	 * @param data target {@link ByteBuffer} objects
	 * @return Number of bytes read from each data object
	 * @throws IOException If an IO error occurs
	 */
	public default int[] readDataBlock(long[] dataReferences, ByteBuffer[] data) throws IOException {
		// Each buffer receives its own block; -1 marks an entry whose size is unknown.
		int[] result=new int[dataReferences.length];
		for (int i=0; i<result.length; i++) {
			result[i]=readDataBlock(dataReferences[i], data[i]);
		}
		return result;
	}
	
	/** Reads multiple data blocks, returning a newly allocated byte array for each data block.
	 * 
	 * Should throw an {@link IOException} if reading fails.
	 * 
	 * @param dataReferences Array of data reference elements to read from the store
	 * @return A byte[][] array with blocks for each data Reference. Null elements are used for any references that couldn't be read.
	 */
	public default byte[][] readDataBlock(long[] dataReferences) throws IOException {
		// A null entry marks a reference whose size is unknown. A read failure still throws and
		// abandons the whole batch.
		byte[][] results=new byte[dataReferences.length][];
		for (int i=0; i<results.length; i++) {
			results[i]=readDataBlock(dataReferences[i]);
		}
		return results;
	}
	
	/** Store a data block to the store, returning an associated data reference.
	 * 
	 * Ideally this data reference should be calculable, but it must be unique for the stored data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Data object to store
	 * @return The external data reference for the the stored block, which may have been calculated, or generated if required.
	 * @throws IOException If an IO error occurs
	 */
	public default long storeDataBlock(byte[] data) throws IOException {
		// The whole array is stored from offset 0; a null array throws NullPointerException before
		// the store is called.
		return storeDataBlock(data,0,data.length);
	}
	
	/** Store multiple data blocks to the store, returning an associated data references.
	 * 
	 * Ideally this data reference should be calculable, but it must be unique for the stored data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Array of block data objects to store
	 * @param offsets Array of block data offsets
	 * @param lengths Array of block data lengths
	 * @return An array of the external data references for the the stored blocks.
	 * @throws IOException If an IO error occurs
	 */
	public default long[] storeDataBlock(byte[][] data, int[] offsets, int[] lengths) throws IOException {
		// Blocks are stored one at a time. If one fails, the earlier blocks stay stored, but their
		// references are lost with the exception. The loop is sized by data, so offsets and
		// lengths must be at least as long.
		int n=data.length;
		long[] results=new long[n];
		for (int i=0; i<n; i++) {
			results[i]=storeDataBlock(data[i], offsets[i], lengths[i]);
		}
		return results;
	}
	
	/** Store multiple data blocks to the store, returning an associated data references.
	 * 
	 * Ideally this data reference should be calculable, but it must be unique for the stored data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Array of block data objects to store
	 * @return An array of the external data references for the the stored blocks.
	 * @throws IOException If an IO error occurs
	 */
	public default long[] storeDataBlock(byte[][] data) throws IOException {
		int n=data.length;
		long[] results=new long[n];
		for (int i=0; i<n; i++) {
			// Each whole array is stored; a null element throws NullPointerException after the
			// earlier blocks were stored.
			results[i]=storeDataBlock(data[i], 0, data[i].length);
		}
		return results;
	}
	
	/** Store a data block to the store, returning an associated data reference.
	 * 
	 * Ideally this data reference should be calculable, but it must be unique for the stored data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Data object to store
	 * @return The external data reference for the the stored block, which may have been calculated, or generated if required.
	 * @throws IOException If an IO error occurs
	 */
	public default long storeDataBlock(ByteBuffer data) throws IOException {
		// Copies only the remaining bytes and consumes them, leaving the position at the limit.
		// Storing the same buffer again stores an empty block.
		byte[] d=new byte[data.remaining()];
		data.get(d);
		return storeDataBlock(d,0,d.length);
	}
	
	/** Store multiple data blocks to the store, returning an associated data reference.
	 * 
	 * Each data reference should be unique for the stored data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Array of data blocks objects to store
	 * @return Array of external data references for the the stored blocks.
	 * @throws IOException If an IO error occurs
	 */
	public default long[] storeDataBlock(ByteBuffer[] data) throws IOException {
		// Each buffer is consumed in turn, with the same partial-failure behaviour as the array
		// batches.
		int n=data.length;
		long[] results=new long[n];
		for (int i=0; i<n; i++) {
			results[i]=storeDataBlock(data[i]);
		}
		return results;
	}
	
	/** Looks up multiple data blocks in the store, returning external data references for each.
	 * 
	 * Data references should ideally be calculated from the data, but should be unique for each stored data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Array of block data objects to store
	 * @param offsets Array of block data offsets
	 * @param lengths Array of block data lengths
	 * @return An array of the external data references for the the stored blocks, or KeyValue.UNDEFINED if undefined 
	 * @throws IOException If an IO error occurs
	 */
	public default long[] lookupDataBlock(byte[][] data, int[] offsets, int[] lengths) throws IOException {
		// Lookups run one entry at a time; UNDEFINED entries mark blocks with no known reference,
		// and any IOException aborts the batch.
		int n=data.length;
		long[] results=new long[n];
		for (int i=0; i<n; i++) {
			results[i]=lookupDataBlock(data[i], offsets[i], lengths[i]);
		}
		return results;
	}
	
	/** Looks up multiple data blocks in the store, returning external data references for each.
	 * 
	 * Data references should ideally be calculated from the data, but should be unique for each stored data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Array of data blocks objects to store
	 * @return Array of external data references for the the stored blocks, or KeyValue.UNDEFINED if undefined.
	 * @throws IOException If an IO error occurs
	 */
	public default long[] lookupDataBlock(byte[][] data) throws IOException {
		// Goes through lookupDataBlock(byte[]), so overriding that method also changes this batch.
		int n=data.length;
		long[] results=new long[n];
		for (int i=0; i<n; i++) {
			results[i]=lookupDataBlock(data[i]);
		}
		return results;
	}
	
	/** Optional method to lookup a data reference for a data block in the store. If not possible, may return KeyValue.UNDEFINED.  
	 * 
	 * If a well-defined scheme is implemented, data references _may_ be calculable from the data, but this is not required: may be
	 * more secure to have entirely random data references for each data block.
	 * 
	 * Should throw an {@link IOException} if storing fails.
	 * 
	 * @param data Data object to calculate a reference for
	 * @return The external data reference for the the stored block, which may have been calculated, or generated if required.
	 * @throws IOException If an IO error occurs, or if the data reference is invalid
	 */
	public default long lookupDataBlock(byte[] data) throws IOException {
		return lookupDataBlock(data,0,data.length);
	}

	/** Optional method to lookup a data reference for a given data block.
	 * 
	 * Should throw an {@link IOException} if looking up fails.
	 * 
	 * @param data Data object to calculate reference for
	 * @return The external data reference for the the stored block, which may have been calculated, or generated if required.
	 * @throws IOException If an IO error occurs, or if the data reference is invalid
	 */
	public default long lookupDataBlock(ByteBuffer data) throws IOException {
		// Consumes the buffer's remaining bytes, as storeDataBlock(ByteBuffer) does. To reuse the
		// data, reset the position or pass a duplicate.
		byte[] d=new byte[data.remaining()];
		data.get(d);
		return lookupDataBlock(d,0,d.length);
	}
	
	/** Optional method to lookup data references for multiple data blocks. Will return an array of data references for a given input array of data buffers.
	 * 
	 * Should throw an {@link IOException} if looking up fails.
	 * 
	 * @param data Array of data objects to look up
	 * @return The array of data references, corresponding to each input buffer.
	 * @throws IOException If an IO error occurs, or if the data reference is invalid
	 */
	public default long[] lookupDataBlock(ByteBuffer[] data) throws IOException {
		int n=data.length;
		long[] results=new long[n];
		for (int i=0; i<n; i++) {
			results[i]=lookupDataBlock(data[i]);
		}
		return results;
	}
}
