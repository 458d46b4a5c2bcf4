/*
 * Binds a key, at a time in nanoseconds, to a reference inside a data store named by a URI;
 * reference 0 marks a null entry and -1 an undefined one. Instances are immutable and the main
 * constructor enforces the field rules, while the copy constructors change only the key or the
 * time. Equality compares all four fields, hashing uses key and time, and natural ordering is by
 * time, earliest first.
 */
package com.miribex.store;

import java.util.Date;

/**
 * 与指定时间和存储引擎实现相关的数据引用的逻辑key-pos绑定.
 */
public class KeyValue implements Comparable {
    /**
     * 空数据块
     */
    public static final long NULL = 0L;
    /**
     * 未定义的引用
     */
    public static final long UNDEFINED = -1L;
    public static final int MAX_KEY_SIZE = 1024;

    public final String key;
    /**
     * 数据所在的存储
     */
    public final DataStoreURI storeURI;
    /**
     * 时间(纳秒)
     */
    public final long nanoTime;
    /**
     * 标识存储引擎的数据节点
     */
    public final long reference;

    /**
     * Copies time, store and reference from the given value, which must be non-null, under a new
     * key.
     */
    public KeyValue(String key, KeyValue reference) {
        this(key, reference.nanoTime, reference.storeURI, reference.reference);
    }

    /**
     * Copies key, store and reference from the given non-null value, replacing only the time.
     */
    public KeyValue(long nanoTime, KeyValue reference) {
        this(reference.key, nanoTime, reference.storeURI, reference.reference);
    }

    public KeyValue(String key, long nanoTime, DataStoreURI storeURI) {
        // Creates a null entry whose reference is NULL.
        this(key, nanoTime, storeURI, NULL);
    }

    public KeyValue(String key, long nanoTime, DataStoreURI storeURI, long reference) {
        if (key == null) {
            throw new NullPointerException("Key cannot be null");
        }
        if (key.length() > MAX_KEY_SIZE) {
            throw new IllegalArgumentException("Key too long");
        }
        if (nanoTime < 0) {
            throw new IllegalArgumentException("Cannot have negative time value");
        }
        // A positive reference requires a store URI. A null URI is accepted with 0, -1 or any
        // other non-positive reference.
        if ((storeURI == null) && (reference > 0)) {
            throw new IllegalArgumentException("Null or undefined reference must have null storeURI");
        }
        this.key = key;
        this.nanoTime = nanoTime;
        this.reference = reference;
        this.storeURI = storeURI;
    }

    public long getTimeMillis() {
        // These "nanos" are milliseconds shifted left by 20 (ReferenceTools.toNanos), so the shift
        // back gives the milliseconds exactly.
        return (nanoTime >> 20);
    }

    public boolean isNull() {
        return reference == NULL;
    }

    public boolean isUndefined() {
        return reference == UNDEFINED;
    }

    /**
     * @return 引用既不是{@link #NULL}也不是{@link #UNDEFINED}时返回true
     */
    public boolean isValid() {
        return !(isNull() || isUndefined());
    }

    @Override
    public String toString() {
        String referenceText = "??";
        if (reference == UNDEFINED) {
            referenceText = "UNDEFINED";
        } else if (reference == NULL) {
            referenceText = "NULL";
        } else {
            // Real references print as uppercase hex, so 255 shows as FF.
            referenceText = Long.toHexString(reference).toUpperCase();
        }
        return ("'" + key + "' [" + (new Date(getTimeMillis())) + " " + Long.toHexString(nanoTime) + "] -> [" +
                storeURI + "][" + referenceText + "]");
    }

    @Override
    public int hashCode() {
        // Uses only key and time, which equals also compares, so equal values hash alike. The
        // (int) cast keeps the low 32 bits of the time.
        return key.hashCode() ^ (int) nanoTime;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        try {
            KeyValue value = (KeyValue) other;
            if (!key.equals(value.key)) {
                return false;
            }
            if (nanoTime != value.nanoTime) {
                return false;
            }
            DataStoreURI otherURI = value.storeURI;
            // The store URIs match when both are null or when they are equal by spec.
            if (storeURI == null) {
                if (otherURI != null) {
                    return false;
                }
            } else {
                if (!storeURI.equals(otherURI)) {
                    return false;
                }
            }
            if (reference != value.reference) {
                return false;
            }
            return true;
        } catch (ClassCastException e) {
        }
        return false;
    }

    public KeyValue nullIfNull() {
        // Lets callers treat a null-reference entry the same as a missing one.
        if (isNull()) {
            return null;
        }
        return this;
    }

    @Override
    public int compareTo(Object other) {
        try {
            // Sorts in ascending order by time: this at 5 against other at 9 gives -1. A
            // non-KeyValue or null argument lands in the catch and gives +1.
            long otherTime = ((KeyValue) other).nanoTime;
            long thisTime = nanoTime;
            if (otherTime > thisTime) {
                return -1;
            } else if (otherTime != thisTime) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return +1;
        }
    }

    /**
     * A missing value counts as null. referenceValid likewise needs a non-null value whose
     * reference is neither NULL nor UNDEFINED.
     */
    public static boolean isNull(KeyValue ident) {
        return (ident == null) || ident.isNull();
    }

    public static boolean referenceValid(KeyValue ident) {
        return (ident != null) && ident.isValid();
    }
}
