/*
 * Keeps a log entry in memory. The constructor copies the caller's slice into a private array
 * starting at 0, so the entry never aliases the request buffer. setData, by contrast, stores the
 * given array by reference together with its offset and length. The mutable data, offset and
 * length are read and written only under the entry's lock, and offset() and length() report 0
 * while data is null.
 */
package com.miribex.store.raft.protocol;

public class MemoryLogEntry extends LogEntry {

    private final long index;
    private final long term;
    /**
     * Carried only; the seven-argument constructor sets it to 0.
     */
    private final long logLength;
    
    private final int requestID;
    
    private int offset;
    
    private int length;
    
    private final ClientID clientID;
    
    private byte[] data;
    
    public MemoryLogEntry(long index, long term, byte[] arr, int offset, int length, ClientID clientID, int requestID) {
        this(index, term, arr, offset, length, clientID, requestID, 0L);
    }
    
    public MemoryLogEntry(long index, long term, byte[] arr, int offset, int length, ClientID clientID, int requestID, long logLength) {
        // Accepts length 0 with any array, null included, or a non-null array holding offset +
        // length bytes; e.g. a 64-byte array passes with offset 0 and length 64 but throws with
        // offset 10 and length 60.
        if (length == 0 || (arr != null && arr.length >= offset + length)) {
            // Even for length 0 this allocates an array, so data is never null right after
            // construction.
            data = new byte[length];
            // Null data with length 0 leaves nothing to copy.
            if (arr != null)
                System.arraycopy(arr, offset, data, 0, length);
            this.offset = 0;
            this.length = length;
            this.index = index;
            this.term = term;
            this.clientID = clientID;
            this.requestID = requestID;
            this.logLength = logLength;
        } else 
            throw new IllegalArgumentException();
    }
    
    /**
     * Copies only the visible slice into a new entry; logLength is not carried over and becomes 0.
     */
    public static MemoryLogEntry toMemoryLogEntry(LogEntry entry) {
        return new MemoryLogEntry(entry.index(), entry.term(), entry.data(), entry.offset(), entry.length(), entry.clientID(), entry.requestID());
    }
    
    @Override
    public ClientID clientID() {return clientID;}
    
    @Override
    public int requestID() {return requestID;}
    
    @Override
    public long index() {return index;}
     
    @Override
    public long term() {return term;}
    
    public long logLength() {return logLength;}
    
    @Override
    public synchronized byte[] data() {return data;}
    
    @Override
    public synchronized void setData(byte[] arr, int offset, int length) {
        // A null array is accepted with any offset and length, which offset() and length() then
        // hide by returning 0.
        if (arr == null || arr.length >= offset + length) {
            data = arr;
            this.offset = offset;
            this.length = length;    
        } else 
            throw new IllegalArgumentException();    
    }
    
    @Override
    public synchronized int offset() {return data == null ? 0 : offset;}
    
    @Override
    public synchronized int length() {return data == null ? 0 : length;}
   
}
