/*
 * Client for a remote tablet store. Each operation borrows a pooled connection, writes a request
 * code and its arguments, flushes, checks the response code and reads the reply. A handler is
 * flagged as errored before each exchange, is unflagged only after the whole reply is read, and is
 * handed back with reuse in a finally block. The first use of each connection reads a store
 * header: its details are cached the first time and must match on every later connection, and a
 * mismatch closes the store. Batch calls are split into blocks of MULTIPLE_BLOCK_SIZE entries,
 * with one request and reply per block.
 */
package com.miribex.client;

import com.miribex.util.ResourceUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
* Supports a TabletStore accessed remotely over a connection pool.
* Each store is assigned a logical store ID.  Attempting
* to connect to a store with different details is an error.
**/

public class NetworkTabletStore extends TabletStore
{
	/**
	 * Passed to the connection pool together with VERSION when it is built.
	 */
	public static final long PROTOCOL_MARKER = 205328612196624L;
	public static final long VERSION = 1005L;

	/**
	 * Caps the first buffer readBlock allocates.
	 */
	public static final int TCP_BUFFER_SIZE = 64 * 1024;
	/**
	 * Most references sent in one batch request. For example, 5000 references go out as three
	 * requests of 2048, 2048 and 904.
	 */
	public static final int MULTIPLE_BLOCK_SIZE = 2048;

	/**
	 * Request codes: writeRequest sends one, and checkResponse expects the same code back.
	 */
	public static final int INFO = 4;
	public static final int READ = 5;
	public static final int WRITE = 6;
	public static final int DATA_SIZE = 7;
	public static final int FLUSH = 8;
	public static final int LOOKUP = 9;
	public static final int MULTIPLE_WRITE = 12;
	public static final int MULTIPLE_READ = 13;
	public static final int MULTIPLE_SIZE = 14;
	public static final int UNIQUE_COUNTER = 15;
	public static final int STATUS_FLAGS = 16;
	public static final int CONFIRM_DATA_REFERENCES = 20;
	public static final int INDEX_SIZE = 21;

	/**
	 * Cached store header; -1 or null means no header has been seen yet.
	 */
	private String storeName;
	private int maxEntrySize;
	private int hashBinCount;
	private int storeID;

	private long miribexID;
	private long storeUID;
	private long storeCreated;
	private final ConnectionPool connectionPool;

	public NetworkTabletStore(InetAddress address, int port,
									long timeOut, long sleepRelease)
	{
		connectionPool = new ConnectionPool(address, port, timeOut,
									sleepRelease, PROTOCOL_MARKER, VERSION);
		// storeCreated < 0 is the marker checkStoreDetails uses for "header not yet seen".
		storeUID = -1;
		storeCreated = -1;
		storeID = -1;
		storeName = null;
		miribexID = -1;
		maxEntrySize = -1;
		hashBinCount = -1;
	}

	/**
	 * The first header received is adopted as is. Every later header must match it field by field,
	 * or the store is closed and an IOException is thrown.
	 */
	private synchronized void checkStoreDetails(int storeID, String storeName,
									long miribexID, long storeUID,
									long storeCreated, int maxEntrySize,
									int hashBinCount)
		throws IOException
	{
		if ( this.storeCreated < 0 )
		{
			this.storeID = storeID;
			this.storeUID = storeUID;
			this.miribexID = miribexID;
			this.storeCreated = storeCreated;
			this.storeName = storeName;
			this.maxEntrySize = maxEntrySize;
			this.hashBinCount = hashBinCount;
		}
		else if ( (this.storeID != storeID)
					|| !storeName.equals(this.storeName)
					|| (this.storeUID != storeUID)
					|| (miribexID != this.miribexID)
					|| (this.maxEntrySize != maxEntrySize)
					|| (this.hashBinCount != hashBinCount)
					|| (this.storeCreated != storeCreated) )
		{
			close();
			throw new IOException("Remote store details changed - "
										+ "closing local store connection");
		}
	}

	/**
	 * Reads exactly len bytes. The buffer starts at no more than TCP_BUFFER_SIZE and doubles as
	 * bytes arrive, so a large length does not allocate everything up front. For example, len
	 * 200000 grows 65536, then 131072, then 200000.
	 */
	private static byte[] readBlock(ConnectionPool.ConnectionHandler handler,
									int len)
		throws IOException
	{
		if ( len < 0 ) throw new IOException("Invalid block length " + len);
		byte[] buf = new byte[Math.min(len, TCP_BUFFER_SIZE)];
		int pos = 0;
		while ( pos < len )
		{
			if ( pos == buf.length ) buf = Arrays.copyOf(buf,
							(int)Math.min(len, (long)buf.length * 2));
			// Reads whatever fits in the current buffer, or whatever remains, whichever is
			// smaller.
			int n = Math.min(len - pos, buf.length - pos);
			handler.din.readFully(buf, pos, n);
			pos += n;
		}
		return buf;
	}

	/**
	 * The handler is marked as errored before any exchange, and callers clear the mark only after
	 * the whole response is read. On a connection's first use the server sends the store header:
	 * int id, int name length, name bytes, long miribexID, long storeUID, long creation time, int
	 * entry size, int hash bins.
	 */
	protected ConnectionPool.ConnectionHandler getHandler()
		throws IOException
	{
		ConnectionPool.ConnectionHandler handler = connectionPool.getHandler();
		handler.setErrorState(true);
		if ( handler.isFirstUse() )
		{
			try
			{
				int storeID = handler.din.readInt();
				int nameLength = handler.din.readInt();
				byte[] nameB = readBlock(handler, nameLength);
				String storeName = ResourceUtils.createString(nameB);
				long miribexID = handler.din.readLong();
				long storeUID = handler.din.readLong();
				long creationTime = handler.din.readLong();
				int entrySize = handler.din.readInt();
				int hashBins = handler.din.readInt();
				checkStoreDetails(storeID, storeName, miribexID,
							storeUID, creationTime, entrySize, hashBins);
			}
			catch ( IOException ex )
			{
				// A connection whose header failed is closed, not left taken from the pool.
				handler.close();
				throw ex;
			}
		}
		return handler;
	}

	/**
	 * An INFO round trip with no payload. It borrows a connection, and if that connection is new,
	 * getHandler reads and caches the header as a side effect.
	 */
	private void getInfo()
		throws IOException
	{
		checkClosed();
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.writeRequest(INFO);
			handler.dout.flush();
			handler.checkResponse(INFO);
			handler.setErrorState(false);
		}
		finally
		{
			handler.reuse();
		}
	}

	/**
	 * Returns the cached name if known, otherwise tries getInfo. Failures are swallowed, so the
	 * result can still be null.
	 */
	public String getName()
	{
		synchronized(this)
		{
			if ( storeName != null ) return storeName;
		}
		try { getInfo(); } catch ( Exception ex ) {}
		return storeName;
	}

	public long getStoreUID()
	{
		synchronized(this)
		{
			// storeCreated > 0 means a header is cached. If getInfo fails, the -1 set in the
			// constructor is returned.
			if ( storeCreated > 0 ) return storeUID;
		}
		try { getInfo(); } catch ( Exception ex ) {}
		return storeUID;
	}

	public long getCreationTime()
	{
		synchronized(this)
		{
			if ( storeCreated > 0 ) return storeCreated;
		}
		try { getInfo(); } catch ( Exception ex ) {}
		return storeCreated;
	}

	public int getMaxEntrySize()
	{
		synchronized(this)
		{
			if ( storeCreated > 0 ) return maxEntrySize;
		}
		try { getInfo(); } catch ( Exception ex ) {}
		return maxEntrySize;
	}

	public int getHashBinCount()
	{
		synchronized(this)
		{
			if ( storeCreated > 0 ) return hashBinCount;
		}
		try { getInfo(); } catch ( Exception ex ) {}
		return hashBinCount;
	}

	public long getStatusFlags()
		throws IOException
	{
		checkClosed();
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(STATUS_FLAGS);
			handler.dout.flush();
			handler.checkResponse(STATUS_FLAGS);
			long res = handler.din.readLong();
			handler.setErrorState(false);
			return res;
		}
		finally
		{
			handler.reuse();
		}
	}

	/**
	 * Rejects the 0 and -1 references before any traffic, then sends sizes requests in blocks and
	 * fills the result at matching indexes.
	 */
	public int[] getDataSizes(long[] dataPtr)
		throws IOException
	{
		checkClosed();
		if ( dataPtr == null ) throw new NullPointerException(
							"Null data references array");
		for ( int i=0;i<dataPtr.length;i++ )
		{
			if ( dataPtr[i] == 0 ) throw new NullPointerException(
									"Cannot read from the null(0) reference");
			if ( dataPtr[i] == -1 ) throw new NullPointerException(
									"Cannot read from the undefined (-1) reference");
		}
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			int[] sizes = new int[dataPtr.length];
			for ( int i=0;i<dataPtr.length;i+=MULTIPLE_BLOCK_SIZE )
			{
				int rem = dataPtr.length - i;
				int sz = Math.min(rem, MULTIPLE_BLOCK_SIZE);
				if ( sz <= 0 ) break;
				handler.writeRequest(MULTIPLE_SIZE);
				handler.dout.writeInt(sz);
				for ( int j=0;j<sz;j++ )
							handler.dout.writeLong(dataPtr[j+i]);
				handler.dout.flush();
				handler.checkResponse(MULTIPLE_SIZE);
				for ( int j=0;j<sz;j++ )
							sizes[j+i] = handler.din.readInt();
			}
			handler.setErrorState(false);
			return sizes;
		}
		finally
		{
			handler.reuse();
		}
	}

	public int getDataSize(long dataPtr)
		throws IOException
	{
		checkClosed();
		checkValidDataReference(dataPtr);
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(DATA_SIZE);
			handler.dout.writeLong(dataPtr);
			handler.dout.flush();
			handler.checkResponse(DATA_SIZE);
			int res = handler.din.readInt();
			handler.setErrorState(false);
			return res;
		}
		finally
		{
			handler.reuse();
		}
	}

	/**
	 * For each reference the reply holds an int length, then, if the length is not negative, the
	 * bytes and two longs copied into md5 when md5 is given.
	 */
	public byte[][] readData(long[] dataPtr, long[][] md5)
		throws IOException
	{
		checkClosed();
		if ( dataPtr == null ) throw new NullPointerException(
							"Null data references array");
		for ( int i=0;i<dataPtr.length;i++ )
					checkValidDataReference(dataPtr[i]);
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			byte[][] bufs = new byte[dataPtr.length][];
			for ( int i=0;i<dataPtr.length;i+=MULTIPLE_BLOCK_SIZE )
			{
				int rem = dataPtr.length - i;
				int sz = Math.min(rem, MULTIPLE_BLOCK_SIZE);
				if ( sz <= 0 ) break;
				handler.writeRequest(MULTIPLE_READ);
				handler.dout.writeInt(sz);
				for ( int j=0;j<sz;j++ )
							handler.dout.writeLong(dataPtr[j+i]);
				handler.dout.flush();
				handler.checkResponse(MULTIPLE_READ);
				for ( int j=0;j<sz;j++ )
				{
					int index = j + i;
					int v = handler.din.readInt();
					// A negative length means no data for that reference: the slot is null and no
					// metadata longs follow. When md5 is given, its rows need at least two
					// slots.
					if ( v < 0 ) bufs[index] = null;
					else
					{
						bufs[index] = readBlock(handler, v);
						long md5_0 = handler.din.readLong();
						long md5_1 = handler.din.readLong();
						if ( md5 != null )
						{
							md5[index][0] = md5_0;
							md5[index][1] = md5_1;
						}
					}
				}
			}
			handler.setErrorState(false);
			return bufs;
		}
		finally
		{
			handler.reuse();
		}
	}

	public byte[] readData(long dataPtr, long[] md5)
		throws IOException
	{
		checkClosed();
		checkValidDataReference(dataPtr);
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(READ);
			handler.dout.writeLong(dataPtr);
			// -1 asks for the whole item, unlike the buffer variant, which sends the space left in
			// its buffer.
			handler.dout.writeInt(-1);
			handler.dout.flush();
			handler.checkResponse(READ);
			int v = handler.din.readInt();
			byte[] res = null;
			if ( v >= 0 )
			{
				res = readBlock(handler, v);
				long md5_0 = handler.din.readLong();
				long md5_1 = handler.din.readLong();
				if ( md5 != null )
				{
					md5[0] = md5_0;
					md5[1] = md5_1;
				}
			}
			handler.setErrorState(false);
			return res;
		}
		finally
		{
			handler.reuse();
		}
	}

	/**
	 * Asks for at most buf.length - off bytes and returns the server's length. A negative result
	 * means no data; the buffer and md5 are then left untouched.
	 */
	public int readData(long dataPtr, byte[] buf, int off, long[] md5)
		throws IOException
	{
		checkClosed();
		checkValidDataReference(dataPtr);
		int len = buf.length - off;
		if ( len < 0 ) throw new IOException(
							"Offset out of range");
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(READ);
			handler.dout.writeLong(dataPtr);
			handler.dout.writeInt(len);
			handler.dout.flush();
			handler.checkResponse(READ);
			int v = handler.din.readInt();
			if ( v >= 0 )
			{
				handler.din.readFully(buf, off, v);
				long md5_0 = handler.din.readLong();
				long md5_1 = handler.din.readLong();
				if ( md5 != null )
				{
					md5[0] = md5_0;
					md5[1] = md5_1;
				}
			}
			handler.setErrorState(false);
			return v;
		}
		finally
		{
			handler.reuse();
		}
	}

	/**
	 * Each entry sends its flag. Only flags other than 0 and -1 also carry the two md5 longs, a
	 * length and the bytes; the server returns one long per entry.
	 */
	public long[] storeData(long[] dataFlags, long[] md5_0, long[] md5_1,
								byte[][] buf, int[] off, int[] len)
		throws IOException
	{
		checkClosed();
		if ( buf == null )
					throw new NullPointerException("Data buffers are null");
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			// dataFlags, md5_0 and md5_1 must be at least as long as buf.
			long[] refPtrV = new long[buf.length];
			for ( int i=0;i<buf.length;i+=MULTIPLE_BLOCK_SIZE )
			{
				int rem = buf.length - i;
				int sz = Math.min(rem, MULTIPLE_BLOCK_SIZE);
				if ( sz <= 0 ) break;
				handler.writeRequest(MULTIPLE_WRITE);
				handler.dout.writeInt(sz);
				for ( int j=0;j<sz;j++ )
				{
					int idx = j + i;
					long dataFlag = dataFlags[idx];
					handler.dout.writeLong(dataFlag);
					if ( (dataFlag != -1) && (dataFlag != 0) )
					{
						handler.dout.writeLong(md5_0[idx]);
						handler.dout.writeLong(md5_1[idx]);
						int off2 = 0;
						if ( off != null ) off2 = off[idx];
						int len2 = buf[idx].length;
						if ( len != null ) len2 = len[idx];
						// Clips to the bytes available after the offset. For example, a buffer of
						// 100, off 10 and len 200 sends 90 bytes.
						int len3 = Math.min(buf[idx].length - off2, len2);
						handler.dout.writeInt(len3);
						handler.dout.write(buf[idx], off2, len3);
					}
				}
				handler.dout.flush();
				handler.checkResponse(MULTIPLE_WRITE);
				for ( int j=0;j<sz;j++ )
								refPtrV[j + i] = handler.din.readLong();
			}

			handler.setErrorState(false);
			return refPtrV;
		}
		finally
		{
			handler.reuse();
		}
	}

	/**
	 * Sends start, count, the two hash values and the key bytes, and returns the single long from
	 * the server.
	 */
	public long lookupData(int start, int count,
						long hashv1, long hashv2, byte[] buf, int off, int len)
		throws IOException
	{
		checkClosed();
		if ( buf == null )
						throw new NullPointerException("Data buffer is null");
		if ( off + len > buf.length ) throw new IOException(
							"Buffer too small for offset and length parameters");
		int len2 = Math.min(buf.length - off, len);
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(LOOKUP);
			handler.dout.writeInt(start);
			handler.dout.writeInt(count);
			handler.dout.writeLong(hashv1);
			handler.dout.writeLong(hashv2);
			handler.dout.writeInt(len2);
			handler.dout.write(buf, off, len2);
			handler.dout.flush();
			handler.checkResponse(LOOKUP);
			long val = handler.din.readLong();
			handler.setErrorState(false);
 			return val;
		}
		finally
		{
			handler.reuse();
		}
	}


	public long storeData(long dataPtr, long md5_0,
						long md5_1, byte[] buf, int off, int len)
		throws IOException
	{
		checkClosed();
		if ( dataPtr == -1 ) throw new IOException(
							"Invalid data reference - "
										+ "cannot store using the Undefined reference");
		if ( dataPtr == 0 ) throw new IOException(
							"Invalid data reference - "
										+ "cannot store using the Null reference");
		if ( buf == null )
						throw new NullPointerException("Data buffer is null");
		if ( off + len > buf.length ) throw new IOException(
							"Buffer too small for offset and length parameters");
		int len2 = Math.min(buf.length - off, len);
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(WRITE);
			handler.dout.writeLong(dataPtr);
			handler.dout.writeLong(md5_0);
			handler.dout.writeLong(md5_1);
			handler.dout.writeInt(len2);
			handler.dout.write(buf, off, len2);
			handler.dout.flush();
			handler.checkResponse(WRITE);
			long val = handler.din.readLong();
			handler.setErrorState(false);
 			return val;
		}
		finally
		{
			handler.reuse();
		}
	}

	/**
	 * Checks len2 references starting at off and gets one boolean each. Results are indexed from
	 * 0, not off: with off 5 and len 3, vals[0] is for dataPtr[5].
	 */
	public boolean[] confirmDataReferences(long[] dataPtr,
						int off, int len)
		throws IOException
	{
		checkClosed();
		// A len past the end of the array is clipped to what remains after off.
		int len2 = Math.min(dataPtr.length - off, len);
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			boolean[] vals = new boolean[len2];
			for ( int i=0;i<len2;i+=MULTIPLE_BLOCK_SIZE )
			{
				int rem = len2 - i;
				int sz = Math.min(rem, MULTIPLE_BLOCK_SIZE);
				if ( sz <= 0 ) break;
				handler.writeRequest(CONFIRM_DATA_REFERENCES);
				handler.dout.writeInt(sz);
				for ( int j=0;j<sz;j++ )
					handler.dout.writeLong(dataPtr[j + i + off]);
				handler.dout.flush();
				handler.checkResponse(CONFIRM_DATA_REFERENCES);
				for ( int j=0;j<sz;j++ )
								vals[j + i] = handler.din.readBoolean();
			}
			handler.setErrorState(false);
 			return vals;
		}
		finally
		{
			handler.reuse();
		}
	}

	public long getIndexSize()
		throws IOException
	{
		checkClosed();
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(INDEX_SIZE);
			handler.dout.flush();
			handler.checkResponse(INDEX_SIZE);
			long val = handler.din.readLong();
			handler.setErrorState(false);
 			return val;
		}
		finally
		{
			handler.reuse();
		}
	}

	public long generateUniqueCounter()
		throws IOException
	{
		checkClosed();
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(UNIQUE_COUNTER);
			handler.dout.flush();
			handler.checkResponse(UNIQUE_COUNTER);
			long val = handler.din.readLong();
			handler.setErrorState(false);
 			return val;
		}
		finally
		{
			handler.reuse();
		}
	}


	/**
	 * A FLUSH round trip with no payload; it returns once the server acknowledges.
	 */
	public void flush()
		throws IOException
	{
		checkClosed();
		ConnectionPool.ConnectionHandler handler = getHandler();
		try
		{
			handler.setErrorState(true);
			handler.writeRequest(FLUSH);
			handler.dout.flush();
			handler.checkResponse(FLUSH);
			handler.setErrorState(false);
		}
		finally
		{
			handler.reuse();
		}
	}

	/**
	 * The superclass close runs first, then the pool's connections close.
	 */
	public void close()
		throws IOException
	{
		super.close();
		connectionPool.close();
	}
}
