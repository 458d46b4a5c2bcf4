package com.miribex.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 *  A File Channel comprising an ordered sequence of bytes, and supporting both
 * byte read/write to locations within the sequence, and sequential writes which 
 * can only be appended to the end of the sequence.
 * 
 */
public class FileStorageChannel extends StorageChannel {
    
    private final File srcFile;
    private final FileLock fileLock;
    private final FileChannel channel;
    private final boolean flushWrites;

    /**
     * Create / open a storage channel using the file system file specified
     * 
     * @param file The file to access
     * @throws java.io.IOException 
     */
    public FileStorageChannel(File file) throws IOException {
        this(file, false);
    }
   
    /**
     * Create / open a storage channel using the file system file specified
     * 
     * @param file The file to access
     * @param doSyncWrites True if the storage channel should always flush after writes
     * @throws java.io.IOException 
     */
    public FileStorageChannel(File file, boolean doSyncWrites) throws IOException {
        srcFile = file;
        flushWrites = doSyncWrites;
        // Mode "rw" creates the file if it does not exist yet.
        channel = new RandomAccessFile(file, "rw").getChannel();
        
        // Lock the file so that if we fail to acquire a lock, an error gets thrown.
        try {
            // tryLock returns null when another program holds the lock. It throws if this JVM
            // already holds one. Both cases close the channel and end in the same IOException, so
            // no open descriptor is left behind.
            fileLock = this.channel.tryLock();
            if (this.fileLock == null) throw new Exception();
        } catch (Exception e) {
            try {this.channel.close();} catch (Exception e2) {};
            throw new IOException("Could not aquire exclusive lock on channel file: "+file);
        }
        
        // Starts at the current end of the file. Every transfer below sets its own position before
        // reading or writing.
        channel.position(channel.size());
    }
    
    /**
     * Returns the file this storage channel is built on
     * @return A File object representing the containing file of this storage channel
     */
    public File getFile() {
        return srcFile;
    }
    
    @Override
    public long getCapacity() throws IOException {
        // Every method locks the channel object, because each transfer sets the shared channel
        // position and then reads or writes from it.
        synchronized (channel) {
            // Free space on the file's volume plus the bytes already held. For example, 10 GB free
            // and 2 GB stored gives 12 GB.
            return srcFile.getUsableSpace() + getSize();
        }
    }
    
    @Override
    public long getSize() throws IOException {
        synchronized (channel) {
            return channel.size();
        }
    }

    @Override
    public void truncateTo(long maxsize) throws IOException {
        synchronized (channel) {
            channel.truncate(maxsize);
        }
    }

    @Override
    public void force(boolean metaData) throws IOException {
        synchronized (channel) {
            channel.force(metaData);
        }
    }
    
    @Override
    public void close() throws IOException {
        synchronized (channel) {
            // A second close returns here, so the lock is not released twice.
            if (isClosed()) return;
            // Content and metadata are forced before the lock is released and the channel is
            // closed.
            force(true);
            
            super.close();
            // unlock / close the channel.
            try {fileLock.release();} catch (Exception e){};
            try {channel.close();} catch (Exception e) {};
        }
    }

    @Override
    public int readData(long startPos, ByteBuffer buffer) throws IOException {
        synchronized (channel) {
            int requested = buffer.remaining();
            int totalRead = 0;
            // The whole request must lie within the current size. With size 100, startPos 90 and
            // 20 bytes remaining, this throws rather than returning a short read.
            if (buffer.remaining()+startPos > channel.size()) {
                throw new IOException("Read past end of storage channel");
            }
            long nextPos = startPos;

            // A single FileChannel read may transfer fewer bytes than remain, so the read repeats
            // from the advanced position.
            while (buffer.hasRemaining()) {
                checkClosed();
                // Stops at end of file and returns the partial count.
                if (nextPos >= channel.size()) break;
                
                channel.position(nextPos);
                int count = channel.read(buffer);
                if (count < 0) throw new IOException("Unexepected end of file");
                nextPos += count;
                requested -= count;
                totalRead += count;
            }

            return (totalRead);
            
        }
    }

    
    @Override
    public int writeData(long startPos, ByteBuffer buffer) throws IOException {
        int requested = 0;
        
        synchronized (channel) {
            long fileSize = channel.size();
            if (startPos+buffer.remaining() > fileSize) {
                throw new IOException("Write past end of channel");
            }
            
            requested = buffer.remaining();
            long nextPos = startPos;

            while (buffer.hasRemaining()) {
                checkClosed();
                
                // The caller's limit is saved and restored after each write, so the buffer keeps
                // its original limit.
                int limit = buffer.limit();
                buffer.limit((int) Math.min(limit, buffer.position()+fileSize-nextPos));
                channel.position(nextPos);
                int count = channel.write(buffer);
                buffer.limit(limit);                   
                if (count < 0) {
                        throw new IOException("Internal file channel error - write returned -1");
                }
                nextPos += count;
            }

            // Forces data to storage only when sync writes were chosen at construction.
            if (flushWrites) flush();
        }
        
        return requested;
    }
    
    @Override
    public long appendData(ByteBuffer buffer) throws IOException {
        long addPos;       
        
        synchronized (channel) {
            checkClosed();
            // An empty buffer is rejected, so the returned position always marks at least one
            // appended byte.
            if (buffer.remaining() == 0) {
                throw new IOException("No data to append");
            }
            
            // Taken under the monitor, this is the offset of the first appended byte and is what
            // the caller gets back.
            addPos = channel.size();
            channel.position(addPos);
            while (buffer.hasRemaining()) {
                int count = channel.write(buffer);
                if (count < 0) throw new IOException("Internal file channel error - write returned -1");
                // A zero-byte write is treated as a full disk only when usable space is below the
                // bytes still to write. Otherwise the loop tries again.
                if (count == 0) {
                    // check we have space on our channel, or throw error.
                    if (srcFile.getUsableSpace() < buffer.remaining()) {
                        // No more space left on linked file system
                        throw new IOException("No storage space remaining in Storage Channel");
                    }
                }
            }
            
            if (flushWrites) flush();
        }
        
        return addPos;
    }
}
