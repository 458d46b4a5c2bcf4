package com.miribex.client;

import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
  Base implementation of a DataStore.

*/
public abstract class AbstractDataStore implements DataStore
{
    /**
     * A new store starts open. isClosedMessage is protected, so subclasses may replace the text
     * that checkClosed reports.
     */
    public AbstractDataStore(int maxDataSize, DataStoreURI myURI)
    {
        this.maxDataSize = maxDataSize;
        this.myURI = myURI;
        this.closed = false;
				this.isClosedMessage = "Data Store Closed";
    }

    /**
      Get the URI of this {@link DataStore}.
      @return The URI of this data store.
    */
    @Override
    public DataStoreURI getStoreURI()
    {
        return myURI;
    }

    /**
      Get the size of a chunk of data in a data store given a reference.
      @param dataReference  The reference to the data.
      @return The size of the piece of data or a negative value if no data could be found
        at the given reference.
      @throws IOException on any error
    */
    @Override
    public abstract int getDataSize(long dataReference)
    throws IOException;

		/** 
			Fetch the specified data from the store - note if it returns -1 that is not an error 
			- it means there was no data at that reference.
			@param dataReference A reference to the data requested.
			@param data Where to place the data - must be big enough!
			@param offset Where in the array to start writing data.
			@return  The number of bytes read. Return -1 if no data was read from this store.
			@throws IOException On any error.
		*/
		@Override
		public abstract int readData(long dataReference, byte[] data, int offset)
		throws IOException;

		/** 
			Store the given data.
			@param data The array holding the data.
			@param offset Where the data starts in the passed array.
			@param length The length of data to store.
			@return The DataStoreReference of the data
			@throws IOException On any error.
		*/
		@Override
		public abstract long storeData(byte[] data, int offset, int length)
		throws IOException;

		/** 
			Look up the reference of the given data in the store.
			@param data An array of data to lookup.
			@param offset Where the data starts in the passed array.
			@param length The length of data to lookup.
			@return The reference of the data.
			@throws IOException On any error.
		*/
		@Override
		public abstract long lookupData(byte[] data, int offset, int length)
		throws IOException;

		/** Flush any locally buffered writes.
			@throws IOException on any error
		*/
		@Override
		public abstract void flush()
		throws IOException;

		/** 
			Query the maximum data size storable in this instance.
			@return The maximum size of a single piece of data that can be stored by this store.
			@throws IOException on any error
		*/
		@Override
		public int getMaxDataSize()
		throws IOException
		{
			return maxDataSize;
		}

		/** Check that this data store is open.
			@throws IOException Thrown if this store is closed.
		*/
		protected void checkClosed()
		throws IOException
		{
			if (closed)
				throw new IOException(isClosedMessage);
		}

		/** Is this data store closed.
			@return <code>true</code> if closed; <code>false</code> if open.
		*/
		protected boolean isClosed()
		{
			return closed;
		}

		/** Check a data reference for validity.
			@param dataReference The data reference. See {@link TabletStore} for
			details of the format of these references.
			@throws IOException on any error
		*/
		protected void checkValidDataReference(long dataReference)
		throws IOException
		{
			// The reference format is defined and checked by TabletStore.
			TabletStore.checkValidDataReference(dataReference);
		}

		@Override
		public int[] getDataSizes(long[] dataReferences)
		throws IOException
		{
			// Each entry is the result of getDataSize for that reference, so missing data shows as
			// a negative value rather than an exception.
			int[] dataSize = new int[dataReferences.length];

			for (int i = 0; i < dataReferences.length; i++)
			{
				dataSize[i] = getDataSize(dataReferences[i]);
			}
			return dataSize;
		}

		@Override
		public byte[] readData(long dataReference)
		throws IOException
		{
			// The reference is validated before any lookup. A negative size means no data, so null
			// is returned; otherwise the buffer is sized exactly to the stored data.
			checkValidDataReference(dataReference);
			int dataSize = getDataSize(dataReference);
			if (dataSize < 0)
				return null;
			byte[] buffer = new byte[dataSize];
			readData(dataReference, buffer, 0);
			return buffer;
		}

		@Override
		public int[] readData(long[] dataReferences, byte[][] dataArrays, int[] offsets)
		throws IOException
		{
			// Lengths are checked before any read, so a mismatch never leaves a partially filled
			// result.
			if ((dataReferences.length != dataArrays.length) || (dataArrays.length != offsets.length))
				throw new IllegalArgumentException(
					"Lengths of array arguments must be equal");

			int[] dataSize = new int[dataReferences.length];

			for (int i = 0; i < dataReferences.length; i++)
			{
				dataSize[i] = readData(dataReferences[i], dataArrays[i], offsets[i]);
			}
			return dataSize;
		}

		@Override
		public byte[][] readData(long[] dataReferences)
		throws IOException
		{
			byte[][] dataArrays = new byte[dataReferences.length][];

			for (int i = 0; i < dataReferences.length; i++)
			{
				dataArrays[i] = readData(dataReferences[i]);
			}
			return dataArrays;
		}

		@Override
		public int readData(long dataReference, ByteBuffer data)
		throws IOException
		{
      
			checkValidDataReference(dataReference);
			if (data.hasArray())
			{
				// Reads straight into the backing array at the buffer's position. The position
				// advances only on a positive count, so a -1 for missing data leaves the buffer
				// untouched.
				int count = readData(dataReference, data.array(), data.arrayOffset() + data.position());
				if (count > 0)
				{
					data.position(data.position() + count);
				}
				return count;
			}
			// Buffers without an accessible array go through a temporary array; put throws
			// BufferOverflowException if the buffer has less room than the data.
			byte[] tmpArray = readData(dataReference);
			// No data at this reference
			if (tmpArray == null)
				return -1;
			data.put(tmpArray);
			return tmpArray.length;
		}

		@Override
		public int[] readData(long[] storeReferences, ByteBuffer[] data)
		throws IOException
		{
			int[] dataSize = new int[storeReferences.length];

			for (int i = 0; i < storeReferences.length; i++)
			{
				dataSize[i] = readData(storeReferences[i], data[i]);
			}
			return dataSize;
		}

		@Override
		public long storeData(byte[] data)
		throws IOException
		{
			return storeData(data, 0, data.length);
		}

	@Override
	public long[] storeData(byte[][] dataArrays, int[] offsets, int[] lengths)
	throws IOException
	{
			if ((lengths.length != dataArrays.length) || (dataArrays.length != offsets.length))
				throw new IllegalArgumentException(
					"Lengths of array arguments must be equal");
			long[] references = new long[dataArrays.length];

			for (int i = 0; i < dataArrays.length; i++)
			{
				references[i] = storeData(dataArrays[i], offsets[i], lengths[i]);
			}
			return references;
	}

	@Override
	public long[] storeData(byte[][] dataArrays)
	throws IOException
	{
			// Offsets stay at their default of zero, so each array is stored whole.
			int[] offsets = new int[dataArrays.length];
			int[] lengths = new int[dataArrays.length];

			for (int i = 0; i < dataArrays.length; i++)
			{
				lengths[i] = dataArrays[i].length;
			}
			return storeData(dataArrays, offsets, lengths);
	}

	/** 
		Store the remaining data of the given buffer.
		@param data The buffer holding the data.
		@return The DataStoreReference of the data
		@throws IOException on any error
	*/
	@Override
	public long storeData(ByteBuffer data)
	throws IOException
	{
		if (data.hasArray())
		{
			// This path leaves the buffer's position unchanged, whereas the copy path below
			// consumes the remaining bytes with get.
			return storeData(data.array(), data.arrayOffset() + data.position(), data.remaining());
		}
		byte[] tmpArray = new byte[data.remaining()];
		data.get(tmpArray, 0, tmpArray.length);
		return storeData(tmpArray);
	}

	/** 
		Store the remaining data of each of the given buffers.
		@param data The buffers holding the data.
		@return The DataStoreReferences of the data
		@throws IOException on any error
	*/
	@Override
	public long[] storeData(ByteBuffer[] data)
	throws IOException
	{
			long[] references = new long[data.length];

			for (int i = 0; i < data.length; i++)
			{
				references[i] = storeData(data[i]);
			}
			return references;
	}

	/** 
		Look up the references of the given pieces of data.
		@param dataArrays The arrays holding the data.
		@param offsets Where the data starts in each array.
		@param lengths The length of each piece of data.
		@return The references of the data.
		@throws IOException on any error
	*/
	@Override
	public long[] lookupData(byte[][] dataArrays, int[] offsets, int[] lengths)
	throws IOException
	{
			if ((lengths.length != dataArrays.length) || (dataArrays.length != offsets.length))
				throw new IllegalArgumentException(
					"Lengths of array arguments must be equal");
			long[] references = new long[dataArrays.length];

			for (int i = 0; i < dataArrays.length; i++)
			{
				references[i] = lookupData(dataArrays[i], offsets[i], lengths[i]);
			}
			return references;
	}

	/** 
		Look up the references of the given pieces of data.
		@param dataArrays The data to look up.
		@return The references of the data.
		@throws IOException on any error
	*/
	@Override
	public long[] lookupData(byte[][] dataArrays)
	throws IOException
	{
		long[] references = new long[dataArrays.length];

		for (int i = 0; i < dataArrays.length; i++)
		{
			references[i] = lookupData(dataArrays[i], 0, dataArrays[i].length);
		}
		return references;
	}

	/** 
		Look up the reference of the given data.
		@param data The data to look up.
		@return The reference of the data.
		@throws IOException on any error
	*/
	@Override
	public long lookupData(byte[] data)
	throws IOException
	{
		return lookupData(data, 0, data.length);
	}

	/** 
		Look up the reference of the remaining data of the given buffer.
		@param data The buffer holding the data.
		@return The reference of the data.
		@throws IOException on any error
	*/
	@Override
	public long lookupData(ByteBuffer data)
	throws IOException
	{
		if (data.hasArray())
		{
			// As with storeData, only the copy path below advances the buffer's position.
			return lookupData(data.array(), data.arrayOffset() + data.position(), data.remaining());
		}
		byte[] tmpArray = new byte[data.remaining()];
		data.get(tmpArray, 0, tmpArray.length);
		return lookupData(tmpArray);
	}

	/** 
		Look up the references of the remaining data of each of the given buffers.
		@param data The buffers holding the data.
		@return The references of the data.
		@throws IOException on any error
	*/
	@Override
	public long[] lookupData(ByteBuffer[] data)
	throws IOException
	{
		long[] references = new long[data.length];

		for (int i = 0; i < data.length; i++)
		{
			references[i] = lookupData(data[i]);
		}
		return references;
	}

	/** 
		Mark this data store as closed.
		@throws IOException on any error
	*/
	@Override
	public void close()
	throws IOException
	{
		closed = true;
	}

	/**
	 * A unit is chosen only when the size is above twice that unit, and the value is truncated by
	 * integer division. For example 3,000,000 bytes exceeds 2 MB (2,097,152) and prints as "2 MB",
	 * while exactly 2,097,152 is not above the threshold and prints as "2048 KB".
	 */
	public static String formatDataSize(long size)
	{
		if (size > 2*TB)
		{
			return (size/TB+" TB");
		}
		if (size > 2*GB)
		{
			return (size/GB+" GB");
		}
		if (size > 2*MB)
		{
			return (size/MB+" MB");
		}
		if (size > 2*KB)
		{
			return (size/KB+" KB");
		}
		return (size+" bytes");
	}

	protected int maxDataSize;
	protected DataStoreURI myURI;
	/**
	 * Volatile so a close on one thread is seen by checkClosed on another.
	 */
	protected volatile boolean closed;
	protected String isClosedMessage;
	/**
	 * The cast makes the product long; 1024 to the fourth power overflows int. GB still fits in
	 * int at 1,073,741,824, and 2*GB is computed as long because GB is declared long.
	 */
	private static final long TB = ((long)1024 * 1024 * 1024 * 1024);
	private static final long GB = (1024 * 1024 * 1024);
	private static final long MB = (1024 * 1024);
	private static final long KB = 1024;

}
