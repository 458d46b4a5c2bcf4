/*
 * An immutable key carrying two hash halves, md5_0 and md5_1, and a reference; construction
 * rejects a reference of 0 or -1 and a null key.
 */
package com.miribex.client;

public final class StringInfo {
    
    public final String key;
    public final long md5_0;
    public final long md5_1;
    public final long reference;
    
    public StringInfo(String key, long md5_0, long md5_1, long reference) {
        
        // Checked before the key, so a bad reference throws IllegalStateException even when the
        // key is also null.
        if ((reference == 0L) || (reference == -1L))
            throw new IllegalStateException("String reference cannot be null or undefined");
        
        if (key == null)
            throw new NullPointerException("String key cannot be null");
        
        this.key = key;
        this.md5_0 = md5_0;
        this.md5_1 = md5_1;
        this.reference = reference;
    }

    @Override public String toString() {
        return key;
    }
}
