/*
 * Pairs a key value, which may be null, with a commit time. Two states are equal only when both
 * match, while ordering looks at the commit time alone, latest first.
 */
package com.miribex.store;

import com.miribex.util.ReferenceTools;

public final class KeyState implements Comparable {
    public final KeyValue keyValue;
    public final long commitTimeNanos;

    public KeyState(long commitTimeNanos) {
        this(null, commitTimeNanos);
    }

    public KeyState(KeyValue keyValue, long commitTimeNanos) {
        this.keyValue = keyValue;
        this.commitTimeNanos = commitTimeNanos;
    }

    @Override
    public String toString() {
        return "KS[" + keyValue + "  " + ReferenceTools.nanoDate(commitTimeNanos) + "]";
    }

    public boolean keyValuesEqual(KeyState state) {
        KeyValue otherValue = state.keyValue;
        // Two null key values count as equal; otherwise KeyValue.equals decides.
        if (otherValue == null) return (keyValue == null);
        else return otherValue.equals(keyValue);
    }

    @Override
    public boolean equals(Object other) {
        // A null or non-KeyState argument throws inside the try and yields false.
        try {
            KeyState state = (KeyState) other;
            return ((state.commitTimeNanos == commitTimeNanos) && keyValuesEqual(state));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Equal states have equal commit times and equal key values, so they hash alike.
        return (int) commitTimeNanos ^ (keyValue == null ? 0 : keyValue.hashCode());
    }

    @Override
    public int compareTo(Object other) {
        // Sorts in descending order: with this at 5 and other at 9 the result is +1, so the later
        // state sorts first. A non-KeyState argument gives -1.
        try {
            long otherTime = ((KeyState) other).commitTimeNanos;
            long thisTime = commitTimeNanos;
            if (otherTime > thisTime) return +1;
            else if (otherTime != thisTime) return -1;
            else return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
