package com.miribex.client;

import com.miribex.store.DataBlockStore;
import com.miribex.store.DataStoreURI;

import java.io.IOException;

/**
 * Abstract base class for all data block stores.
 *
 */
public abstract class AbstractDataBlockStore implements DataBlockStore {

	/**
	 * Maximum supported block size
	 */
	protected int maxBlockSize;

	/**
	 * URI of this data store
	 */
	protected DataStoreURI myURI;

	/**
	 * Message to return when store is closed
	 */
	protected String isClosedMessage;

	/**
	 * Store closed flag
	 */
	protected volatile boolean closed;

	/**
	 * 1 TB
	 */
	private static final long TB = 1024 * 1024 * 1024 * 1024l;

	/**
	 * 1 GB
	 */
	private static final long GB = 1024 * 1024 * 1024l;

	/**
	 * 1 MB
	 */
	private static final long MB = 1024 * 1024l;

	/**
	 * 1 KB
	 */
	private static final long KB = 1024l;

	/**
	 * Subclass constructor
	 * 
	 * @param maxBlockSize
	 * @param myURI
	 */
	public AbstractDataBlockStore(int maxBlockSize, DataStoreURI myURI) {
		this.maxBlockSize = maxBlockSize;
		this.myURI = myURI;
		closed = false;
		// The message is protected, so subclasses can replace it after this constructor runs.
		isClosedMessage = "Data Store Closed";
	}

	/**
	 * Get the maximum block size that this store supports in bytes. It should be safe to create a read or write buffer with this many bytes.
	 * 
	 * @return max data block size
	 */
	@Override
	public int getMaxBlockSize() {
		return maxBlockSize;
	}

	/**
	 * Get the URI of this data store
	 * 
	 * @return data store URI
	 */
	@Override
	public DataStoreURI getStoreURI() {
		return myURI;
	}

	/**
	 * Check whether the provided reference is a valid data reference. throws IOException ow.
	 * 
	 * @param dataReference to check
	 * @throws IOException
	 */
	protected void checkValidDataReference(long dataReference) throws IOException {
		// Validation is delegated to TabletStore, so every block store accepts the same
		// references.
		TabletStore.checkValidDataReference(dataReference);
	}

	/**
	 * Get a data block size.
	 * 
	 * @param blockReference - returned from store
	 * @throws IOException - implementation specific
	 * @return data block size
	 */
	@Override
	public abstract int getBlockSize(long blockReference) throws IOException;

	/**
	 * Read a data block.
	 * 
	 * @param blockReference - block address
	 * @param dataOut        - buffer to write data to
	 * @param outOffset      - offset in buffer to start writing data
	 * @param outLen         - buffer write length
	 * @throws IOException - if the block cannot be read
	 * @return bytes actually read, may be less than the written block size
	 */
	@Override
	public abstract int readDataBlock(long blockReference, byte[] dataOut, int outOffset, int outLen) throws IOException;

	/**
	 * Write a data block. It is up to the client release the array as fast as possible, as this method will not copy the array bytes but may stream from the byte array.
	 * 
	 * @param dataToStore - block data
	 * @param offset      - offset in data array to start reading data
	 * @param blockLen    - number of bytes to read from the buffer
	 * @throws IOException - if the block cannot be written
	 * @return persistence reference
	 */
	@Override
	public abstract long storeDataBlock(byte[] dataToStore, int offset, int blockLen) throws IOException;

	/**
	 * Alternative flow for the caller to test whether we have the supplied bytes already stored. Returns Long.MIN_VALUE if the data block is not currently in the store. Otherwise it
	 * returns the value of the corresponding dataReference
	 * 
	 * @param data   to lookup
	 * @param ofs    offset
	 * @param length data length
	 * 
	 * @return dataReference or Long.MIN_VALUE if not found
	 */
	@Override
	public abstract long lookupDataBlock(byte[] data, int ofs, int length) throws IOException;

	/**
	 * Flush all pending writes to a persistent store
	 */
	@Override
	public void flush() throws IOException {
		// default to no-op
	}

	/**
	 * Throw an exception if this store is closed
	 * 
	 * @throws IOException
	 */
	protected void checkClosed() throws IOException {
		// closed is volatile, so a close() on another thread is seen by the next check.
		if (closed) {
			throw new IOException(isClosedMessage);
		}
	}

	/**
	 * Is this store closed?
	 * 
	 * @return boolean
	 */
	protected boolean isClosed() {
		return closed;
	}

	/**
	 * Close this data store.
	 */
	@Override
	public void close() throws IOException {
		// Only marks the store closed. Subclasses holding resources must release them in their own
		// close.
		closed = true;
	}

	/**
	 * Format a number of data bytes as a sensible number of KB, MB, GB or TB
	 * 
	 * @param bytes
	 * @return string representation of the data size
	 */
	public static String formatDataSize(long bytes) {
		// Each unit is used only above twice its size, and division truncates. Example: 3221225472
		// bytes (3 GB) gives "3 GB", while exactly 2147483648 (2 GB) gives "2048 MB".
		if (bytes > TB * 2) {
			return (bytes / TB) + " TB";
		}
		if (bytes > GB * 2) {
			return (bytes / GB) + " GB";
		}
		if (bytes > MB * 2) {
			return (bytes / MB) + " MB";
		}
		if (bytes > KB * 2) {
			return (bytes / KB) + " KB";
		}
		// Values of 2048 and below, including zero and negatives, print as plain bytes.
		return bytes + " bytes";
	}
}
