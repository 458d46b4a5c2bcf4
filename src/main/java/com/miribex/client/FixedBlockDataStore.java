package com.miribex.client;

import com.miribex.store.DataBlockStore;
import com.miribex.store.DataStore;
import com.miribex.store.DataStoreURI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** 
 * Implementation of DataStore for writing binary data into a local data store.
 * 
 * The following steps are performed in writing data
 * <li>Create DataStore
 * <li>Store and get refId: long
 * <li>Retrieve a filestream given the refId
 * 
 * This class is not a thread safe data store implementation.
 * 
 */
public class FixedBlockDataStore implements DataStore {
	/**
	 * Stored data is an index block: an 8-byte length, then one 8-byte block reference per data
	 * block, in order.
	 */
	private final int blockSize;
	private final long maxDataSize;
	protected DataBlockStore blockStore;
	
	/**
	 * Constructor using an existing DataBlockStore.
	 * 
	 * Block size is determined by the DataBlockStore implementation.
	 * 
	 * @param ds
	 */
	public FixedBlockDataStore(DataBlockStore ds) {
		this(ds,ds.getMaxBlockSize());
	}

	/**
	 * Constructor using an existing DataBlockStore.
	 * 
	 * @param ds
	 * @param blockSize Size of blocks to use
	 */
	public FixedBlockDataStore(DataBlockStore ds, int blockSize) {
		this.blockSize=blockSize;
		this.blockStore=ds;
		// Theoretical maximum: block size * (block size/8 - 1) bytes, since the index block
		// holds the 8-byte length and one 8-byte reference per data block.
		// For 512 byte blocks this means 32,256 bytes (63 blocks)
		this.maxDataSize=((long)blockSize)*(blockSize/8-1);
	}

	public long getMaxDataSize() {
		return maxDataSize;
	}

	public DataStoreURI getStoreURI() {
		return blockStore.getStoreURI();
	}

	public long getDataSize(long dataReference) throws IOException {
		byte[] buffer=new byte[blockSize];
		int r=blockStore.readDataBlock(dataReference,buffer,0,buffer.length);
		// Fewer than 8 bytes cannot hold the length header.
		if (r<8) throw new IOException("Unknown data reference "+dataReference);
		DataInputStream din=new DataInputStream(new ByteArrayInputStream(buffer));
		return din.readLong();
	}

	public void flush() throws IOException {
		blockStore.flush();
	}

	public void close() throws IOException {
		blockStore.close();
	}
	
	@Override
	public InputStream readData(long dataReference) throws IOException {
		// Need to read the index block
		int len=blockStore.getBlockSize(dataReference);
		if (len<0) throw new IOException("Unknown data reference "+dataReference);
		
		// The whole index block is needed, because every data reference it lists is read in turn.
		byte indexBlock[]=new byte[len];
		if (blockStore.readDataBlock(dataReference, indexBlock, 0, indexBlock.length)!=indexBlock.length) throw new IOException("Failed to retrieve file index");
		
		// Return stream for reading data blocks
		return new DataBlockStream(indexBlock);
	}
	
	class DataBlockStream extends InputStream {
		private long length;
		private byte blockBuffer[];
		private int currentPos, limit;
		private DataInputStream indexData;
		
		DataBlockStream(byte[] indexBlock) throws IOException {
			this.indexData=new DataInputStream(new ByteArrayInputStream(indexBlock));
			this.length=indexData.readLong();
			this.blockBuffer=new byte[blockSize];
			// The first block is loaded at once, so available() is meaningful straight after
			// opening.
			readNextChunk();
		}
		
		public int available() throws IOException {
			return limit-currentPos;
		}
		
		private boolean readNextChunk() throws IOException {
			try {
				// An EOFException here means the index has no more references, which is the end of
				// the stream.
				long chunkReference=indexData.readLong();
				currentPos=0;
				limit=blockStore.readDataBlock(chunkReference,blockBuffer, 0, blockBuffer.length);
				if (limit<0) throw new IOException("Data index corrupted"); // unknown block, shouldn't happen
				// Empty blocks are rejected so the read loops cannot spin without progress.
				if (limit==0) throw new IOException("Corrupted file - read empty data block");
				return true;
			} catch (EOFException e) {
				return false;
			}
		}

		public int read() throws IOException {
			while (currentPos>=limit) {
				if (!readNextChunk()) return -1;
			}
			// The mask keeps bytes in 0..255, so 0xFF is not mistaken for -1.
			return 0xFF&blockBuffer[currentPos++];
		}

		public int read(byte[] b) throws IOException {
			return read(b,0,b.length);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int toRead=Math.min(b.length-off, len);
			// Returns -1 when nothing can be requested, for example when len is 0.
			if (toRead<=0) return -1;
			int read=0;
			while (true) {
				if (currentPos>=limit) {
					if (!readNextChunk()) return (read>0)?read:-1;
				} 
				int readable=Math.min(limit-currentPos, toRead-read);
				if (readable<=0) return read;
				System.arraycopy(blockBuffer,currentPos,b,off,readable);
				off+=readable;
				read+=readable;
				currentPos+=readable;
			}
		}
		
	}
	
	/**
	 * Write a fresh file to the current database based on the provided input stream.
	 * 
	 * A file consists of an index reference and a list of data references which collectively comprise the file contents
	 * 
	 * @param length Expected data length.
	 * @param src Input stream of source data
	 * @return Data reference to the stored file
	 * @throws IOException
	 */
	public long storeData(long length, InputStream src) throws IOException {
		// Lengths above getMaxDataSize are refused before any block is written.
		if (length>this.getMaxDataSize()) throw new IOException("Data size too large for store");
		
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		DataOutputStream dout=new DataOutputStream(bout);
		// Generate the index
		dout.writeLong(length);
		long read=0;
		
		byte buffer[]=new byte[blockSize];
		DataInputStream din=new DataInputStream(src);
		while(read<length){
			// Every block is full except the last. Example: 1,200 bytes at 512 give 512, 512 and
			// 176.
			int toRead=(int)Math.min(blockSize, length-read);
			
			// Throws EOFException if src ends before length bytes.
			din.readFully(buffer,0,toRead);
			read+=toRead;
			long ref=blockStore.storeDataBlock(buffer,0,toRead);
			dout.writeLong(ref);
		}
		dout.close();
		byte indexData[]=bout.toByteArray();
		// The index is itself stored as a block, and its reference identifies the stored data.
		return blockStore.storeDataBlock(indexData,0, indexData.length);
	}
}
