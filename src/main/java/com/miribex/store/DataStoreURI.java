/*
 * Wraps a non-null store specification string of at most 1024 characters; equality, hash code and
 * text all come from that string alone.
 */
package com.miribex.store;

/**
 * 标识数据存储的URI.
 */
public final class DataStoreURI {
    public static final int MAX_LENGTH = 1024;
    public final String spec;

    public DataStoreURI(String spec) {
        // A spec of 1025 characters, or a null spec, fails with IllegalStateException rather than
        // IllegalArgumentException.
        if (spec == null || spec.length() > MAX_LENGTH) {
            throw new IllegalStateException("Invalid Data store spec: " + spec);
        }
        this.spec = spec;
    }

    @Override
    public int hashCode() {
        return spec.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // An object of another type fails the cast and is reported unequal.
        try {
            return spec.equals(((DataStoreURI) other).getURI());
        } catch (Exception e) {
            return false;
        }
    }

    public String getURI() {
        return spec;
    }

    @Override
    public String toString() {
        return spec;
    }
}
