package com.miribex.server;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  A storage channel comprising an ordered sequence of bytes, and supporting both
 * byte read/write to locations within the sequence, and sequential writes which 
 * can only be appended to the end of the sequence.
 * 
 */
public abstract class StorageChannel {
    /**
     * Each wrapper retries up to this many times on OutOfMemoryError, sleeping 100 ms each time,
     * so a failure can take about 10 s before the IOException.
     */
    public static final int MEM_TRIES = 100; /* attempts to make when allocating direct memory */
    
    /**
     * Volatile so that isClosed and checkClosed see a close made on another thread without
     * locking.
     */
    private volatile boolean closed;

    /**
     * Returns the status of the storage channel object. If close() has been 
     * previously invoked this method will return TRUE.
     * @return 
     */
    public boolean isClosed() {
        return closed;
    }
    
    // Throw an exception if closed
    protected void checkClosed() throws IOException {
        if (closed) throw new IOException("File channel closed");
    }
    
    /**
     * @return The total number of bytes this channel could grow to, given the
     * current capacity of the underlying storage
     */
    public abstract long getCapacity() throws IOException;
    
    /**
     * @return The size of data currently held in this channel, in bytes.
     */
    public abstract long getSize() throws IOException;
    
    /**
     * If currently larger, truncates the channel to the size specified, otherwise
     * does nothing.
     * @param maxsize The maximum size to truncate the channel to (in bytes)
     */    
    public abstract void truncateTo(long maxsize) throws IOException;
    
    /**
     * Forces any updates to this channel's file to be written to the storage 
     * device that contains it.
     *
     * @param metaData true if the file's metadata should be forced out
     *                 as well as its content
     */
    public abstract void force(boolean metaData) throws IOException;

    /**
     * Calls force(false) to ensure locally cached data is written to storage.
     *
     */
    public void flush() throws IOException {
        // Passes false, so content is forced but file metadata is not.
        force(false);
    }
    
    /**
     * Marks the storage channel as closed. Subsequent writes will fail, 
     * and isClosed() will return true. Any additional subclass behaviour would
     * generally be implemented by overriding this method, but 
     * super.close() should be called to ensure the common behaviour is maintained.
     */
    public void close() throws IOException {
        // Subclasses call this from their own close so isClosed and checkClosed keep working.
        this.closed = true;
    }

       
    
    /**
     * Reads data from the storage channel starting at the position specified
     * and stores it in the buffer supplied.
     *
     * <p> Because the file has a maximum size, this method may read fewer bytes
     * than were requested.  Callers are responsible for ensuring that the desired    
     * number of bytes is sufficiently less than the maximum.
     *
     * @param  startPos
     *         The file position at which the transfer is to begin;
     *         must be non-negative
     *
     * @param  buffer
     *         The Buffer specifying the data to be read 
     *
     * @return  The number of bytes read, possibly zero
     *
     * @throws  IOException
     *          If some other I/O error occurs
     */
    public int readData(long startPos, byte[] buffer) throws IOException {
        // Reads into the whole array, starting at index 0.
        return readData(startPos, buffer, 0, buffer.length);
    }

    /**
     * Reads the specified amount of data from the storage channel starting at the 
     * position specified and stores it in the buffer supplied.
     *
     * <p> Because the file has a maximum size, this method may read fewer bytes
     * than were requested.  Callers are responsible for ensuring that the desired    
     * number of bytes is sufficiently less than the maximum.
     *
     * @param  startPos
     *         The file position at which the transfer is to begin;
     *         must be non-negative
     *
     * @param  buffer
     *         The byte array to be populated.
     *
     * @param offset
     *         The buffer offset to write data to
     * 
     * @param length
     *         The expected length of data to read
     *
     * @return  The number of bytes read, possibly zero
     *
     * @throws  IOException
     *          If some other I/O error occurs
     */
    
    public int readData(long startPos, byte[] buffer, int offset, int length) throws IOException {
        // The length is clipped to the room after offset. A 10-byte array with offset 4 and length
        // 8 reads 6 bytes. An offset past the end gives a negative count and throws. Zero returns
        // without touching the channel.
        int toRead = Math.min(length, buffer.length-offset);
        if (toRead < 0) throw new IOException("Not enough space left in buffer supplied");
        if (toRead == 0) return 0;
        
        // Wrapping shares the array, so bytes land directly in the caller's array.
        ByteBuffer bBuf = ByteBuffer.wrap(buffer, offset, toRead);
        
        // On OutOfMemoryError a GC is requested and the read retried with the same buffer, up to
        // MEM_TRIES times.
        for (int i=0; i<MEM_TRIES;i++) {
        try {
            return readData(startPos, bBuf);
        } catch (OutOfMemoryError e) {
            // Assume we have too many references to ByteBuffers - try a GC
            System.gc();
            try{Thread.sleep(100);} catch (Exception  e2){}
        }}
        
        throw new IOException("Read Failed after "+MEM_TRIES+" attempts - Direct memory exhausted");
    }
    
    
    public abstract int readData(long startPos, ByteBuffer buffer) throws IOException;

 
    
    /**
     * Writes as much as possible of the data contained in the buffer
     * starting at the position specified.
     *
     * <p> Because the file has a maximum size, this method may write fewer bytes
     * than were requested.  Callers are responsible for ensuring that the desired    
     * number of bytes is sufficiently less than the maximum.
     *
     *
     * @param startPos
     *         The file position at which the transfer is to begin;
     *         must be non-negative
     *
     * @param data
     *         An array containing the data to be written
     *
     * @return  The number of bytes written, possibly zero
     *
     * @throws IOException
     *          If storage channel is full or some other I/O error occurs
     */
    public int writeData(long startPos, byte[] data) throws IOException {
        // Writes the whole array, starting at index 0.
        return writeData(startPos, data, 0, data.length);
    }
    
    
    
    /**
     * Writes data from the array specified to the storage channel starting at the 
     * position specified.
     *
     * <p> Because the file has a maximum size, this method may write fewer bytes
     * than were requested.  Callers are responsible for ensuring that the desired    
     * number of bytes is sufficiently less than the maximum.
     *
     *
     * @param destPos
     *         The file position at which the transfer is to begin;
     *         must be non-negative
     *
     * @param data
     *         An array containing the data to be written
     *         
     * @param offset 
     *         The position in the data array to read from
     * 
     * @param length 
     *         The expected length of data to write   
     *
     * @return  The number of bytes written, possibly zero
     *
     * @throws IOException
     *          If storage channel is full or some other I/O error occurs
     */    
    public int writeData(long destPos, byte[] data, int offset, int length) throws IOException {
        // Unlike readData, a negative or zero count returns 0 instead of throwing.
        int toWrite = Math.min(length, data.length-offset);
        if (toWrite <= 0) return 0;
        
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, toWrite);
        
        // Same GC-and-retry policy as readData.
        for (int i=0; i<MEM_TRIES;i++) {
        try {
            return writeData(destPos, buffer);
        } catch (OutOfMemoryError e) {
            // Assume we have too many references to ByteBuffers - try a GC
            System.gc();
            try{Thread.sleep(100);} catch (Exception  e2){}
        }}
        
        throw new IOException("Write Failed after "+MEM_TRIES+" attempts - Direct memory exhausted");
    }
    
    
    
    /**
     * Writes data from the buffer specified to the storage channel starting at the 
     * position specified.
     *
     * <p> Because the file has a maximum size, this method may write fewer bytes
     * than were requested.  Callers are responsible for ensuring that the desired    
     * number of bytes is sufficiently less than the maximum.
     *
     *
     * @param startPos
     *         The file position at which the transfer is to begin;
     *         must be non-negative
     *
     * @param buffer
     *         The ByteBuffer specifying the data to be written
     * @return The number of bytes written
     * 
     * @throws IOException
     *          If some other I/O error occurs
     */
    public abstract int writeData(long startPos, ByteBuffer buffer) throws IOException;

    
    
    /**
     * Appends all data from the array specified to the storage channel
     * 
     *
     * @param data
     *         An array containing the data to be written
     *
     * @return  The position corresponding to the data appended, or -1 if none.
     *
     * @throws IOException
     *          If storage channel is full or some other I/O error occurs
     */
    public long appendData(byte[] data) throws IOException {
        // Appends the whole array.
        return appendData(data,0, data.length);
    }
    
       
    /**
     * Appends data from the array specified to the storage channel.
     *
     * @param data
     *         An array containing the data to be written
     *         
     * @param offset 
     *         The position in the data array to read from
     * 
     * @param length 
     *         The expected length of data to write   
     *
     * @return The position corresponding to the data appended, or -1 if none.
     *
     * @throws IOException
     *          If storage channel is full or some other I/O error occurs
     */
    public long appendData(byte[] data, int offset, int length) throws IOException {
        // A negative count, such as an offset beyond the array, throws. An empty slice returns -1
        // and appends nothing.
        int toWrite =  Math.min(length, data.length-offset);
        if (toWrite < 0) throw new IOException("Invalid offset/length for writing data from buffer");
        if (toWrite == 0) return -1;
        
        
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, toWrite);
        
        for (int i=0; i<MEM_TRIES;i++) {
        try {
            return appendData(buffer);
        } catch (OutOfMemoryError e) {
            // Assume we have too many references to ByteBuffers - try a GC
            System.gc();
            try{Thread.sleep(100);} catch (Exception  e2){}
        }}
        
        throw new IOException("Append Failed after "+MEM_TRIES+" attempts - Direct memory exhausted");
    }
    
    
    
    /**
     * Appends data from the buffer specified to the storage channel.
     *
     * @param buffer
     *         The ByteBuffer specifying the data to be written
     *
     * @return The position corresponding to the data appended.
     *
     * @throws IOException
     *          If storage channel is full or some other I/O error occurs
     */
    public abstract long appendData(ByteBuffer buffer) throws IOException;
    
    
}
