package com.miribex.server;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Appended bytes collect in buffer before going to the wrapped channel. Offsets below
 * channel.getSize() go straight to the channel; offsets above it map to buffer index (offset minus
 * channel size), up to buffer.position().
 */
public class BufferedStorageChannel extends StorageChannel {
	private final ByteBuffer buffer;
	private final StorageChannel channel;
	
	public BufferedStorageChannel(StorageChannel Channel, int BufferSize) throws IOException {
		this(Channel, BufferSize, false);
	}
	
	public BufferedStorageChannel(StorageChannel Channel, int BufferSize, boolean Direct) throws IOException {
		channel = Channel;
		if(Direct) {
			buffer = ByteBuffer.allocateDirect(BufferSize);
		} else {
			buffer = ByteBuffer.allocate(BufferSize);
		}
		setBufferLimit();
	}
	
	protected void setBufferLimit() throws IOException {
		synchronized(buffer) {
			int newLimit = buffer.capacity();
			// Make sure you don't flush past the max capacity of the channel
			long spaceLeft = Math.max(0, channel.getCapacity()-getSize());
			// Free space of Integer.MAX_VALUE or more keeps the full buffer capacity and avoids an
			// overflowing int cast.
			if(spaceLeft < Integer.MAX_VALUE)
				newLimit = Math.min(newLimit, (int)spaceLeft);
			// Never below the bytes already buffered, which a lower limit would drop
			buffer.limit(Math.max(buffer.position(), newLimit));
		}
	}

	@Override
	public long getCapacity() throws IOException {
		long rval;
		synchronized(buffer) {
			rval = channel.getCapacity()-buffer.position();
		}
		return rval;
	}

	@Override
	public long getSize() throws IOException {
		long rval;
		synchronized(buffer) {
			rval = buffer.position() + channel.getSize();
		}
		return rval;
	}

	@Override
	public void truncateTo(long length) throws IOException {
		synchronized(buffer) {
			// A cut at or below the channel size lies before every buffered byte, so the whole
			// buffer is discarded.
			if(channel.getSize() >= length) {
				buffer.clear();
				channel.truncateTo(length);
			} else {
				// A cut inside the buffered region only moves the buffer position, discarding the
				// buffered tail.
				buffer.position((int)(length-channel.getSize()));
			}
		}
	}

	protected void flushBuffer() throws IOException {
		synchronized(buffer) {
			if(isClosed()) return;
			if(buffer.position() == 0) return;
			buffer.flip();
			try {
				channel.appendData(buffer);
			} finally {
				// Runs even if appendData throws. Any unwritten tail is moved to the front so
				// buffer indexes stay relative to the new channel size and no pending byte is
				// dropped.
				int remaining = buffer.remaining();
				if(remaining > 0) {
					ByteBuffer remainingBuffer = ByteBuffer.allocate(remaining);
					remainingBuffer.put(buffer);
					remainingBuffer.flip();
					buffer.clear();
					buffer.put(remainingBuffer);
				} else {
					buffer.clear();
				}
				setBufferLimit();
			}
		}
	}
	
	@Override
	public void flush() throws IOException {
		flushBuffer();
	}

	@Override
	public void force(boolean commitMetadata) throws IOException {
		flushBuffer();
		channel.force(commitMetadata);
	}

	@Override
	public void close() throws IOException {
		if (isClosed()) return;
		synchronized(buffer) {
			// Checked again under the lock because another thread may have closed in between.
			// Buffered bytes are flushed and forced before the wrapped channel closes.
			if (isClosed()) return;
			force(true);
			channel.close();
			super.close();
		}
	}

	@Override
	public int readData(long position, ByteBuffer dst) throws IOException {
		int rval = 0;
		while(true) {
			int length = dst.remaining();
			if(length == 0) return rval;
			// Try to read from the channel
			long channelSize = channel.getSize();
			if (position < channelSize) {
				int oldLimit = dst.limit();
				int toRead = (int)Math.min(length,channelSize-position);
				try {
					dst.limit(dst.position()+toRead);
					int readAmt = channel.readData(position, dst);
					rval += readAmt;
					position += readAmt;
				} finally {
					dst.limit(oldLimit);
				}
				continue;
			}
			// Otherwise, try to read from buffer
			synchronized(buffer) {
				checkClosed();
				// Check if data has been flushed to the channel
				channelSize = channel.getSize();
				// A flush may have run between the unlocked size read and taking the lock.
				// Re-reading under the lock keeps the buffer index consistent with the channel
				// size.
				if (position < channelSize) {
					// Try to read from the channel again
					continue;
				}
				// No data flushed to channel, so read directly out of buffer if
				// possible
				if(length+position > channelSize+buffer.position()) {
					throw new IOException("Read past end of storage channel");
				}
				int bufferPosition = (int)(position-channelSize);
				int oldBufferLimit = buffer.limit(), oldBufferPosition = buffer.position();
				try {
					buffer.position(bufferPosition);
					buffer.limit(bufferPosition+length);
					dst.put(buffer);
					rval += length;
					position += length;
				} finally {
					// Restoring position and limit leaves the pending append point and flush limit
					// unchanged by reads.
					buffer.limit(oldBufferLimit);
					buffer.position(oldBufferPosition);
				}
			}
		}
	}

	@Override
	public int writeData(long position, ByteBuffer src) throws IOException {
		int rval = 0;
		while(true) {
			int length = src.remaining();
			if(length == 0) return rval;
			// Try to write to the channel
			long channelSize = channel.getSize();
			if (position < channelSize) {
				// Try to write to the channel
				int oldSrcLimit = src.limit();
				int toWrite = (int)Math.min(length, channelSize-position);
				src.limit(src.position()+toWrite);
				int written = channel.writeData(position, src);
				if(written != toWrite) {
					throw new IOException("Channel write failed");
				}
				src.limit(oldSrcLimit);
				position += written;
				rval += written;
				continue;
			}
			// Otherwise, try to write to buffer
			synchronized(buffer) {
				// Check if the channel has been updated
				checkClosed();
				channelSize = channel.getSize();
				if (position < channelSize) {
					// Try to write to the channel again
					continue;
				}
				// Writes may overwrite buffered bytes but never extend them; appending goes
				// through appendData.
				if(length+position > channelSize+buffer.position()) {
					throw new IOException("Write past end of storage channel");
				}
				int oldBufferPosition = buffer.position();
				try {
					int bufferPosition = (int)(position-channelSize);
					buffer.position(bufferPosition);
					buffer.put(src);
					position += length;
					rval += length;
				} finally {
					// Restored so overwriting does not change how many bytes are buffered.
					buffer.position(oldBufferPosition);
				}
			}
		}
	}

	@Override
	public long appendData(ByteBuffer src) throws IOException {
		synchronized(buffer) {
			checkClosed();
			if(src.remaining() == 0) throw new IOException("No data to append");
			// The returned value is the logical offset where the first appended byte lands.
			long rval = channel.getSize()+buffer.position();
			while(src.remaining() != 0) {
				// Flush once no more than three quarters of the limit remain free
				if(buffer.remaining() <= ((buffer.limit()*3)/4)) {
					flushBuffer();
				}
				int toPut = Math.min(buffer.remaining(), src.remaining());
				// No room even after flushing: the limit is taken again from the channel's free
				// space, and if that gives no room either the channel is full.
				if(toPut == 0) {
					setBufferLimit();
					if(buffer.remaining() == 0) throw new IOException("No storage space remaining in Storage Channel");
					continue;
				}
				int oldLimit = src.limit();
				try {
					src.limit(src.position()+toPut);
					buffer.put(src);
				} finally {
					src.limit(oldLimit);
				}
			}
			return rval;
		} 
	}
}
