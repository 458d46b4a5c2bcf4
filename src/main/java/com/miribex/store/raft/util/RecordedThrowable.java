package com.miribex.store.raft.util;

import java.util.Date;

/**
 * Used for bookkeeping many recently handled exceptions.
 */
public class RecordedThrowable {

    public final Throwable throwable;
    public final long time;
    public final long duration;
    public final Date date; //  Easier than creating a date every time it's needed

    public RecordedThrowable(Throwable e, long t) {
        // Default expiry is 60000 * 1000 ms, i.e. 60,000 seconds (about 16.7 hours).
        this(e, t, 60000 * 1000);
    }

    public RecordedThrowable(Throwable t, long cur, long exprDur) {
        throwable = t;
        time = cur;
        duration = exprDur;
        date = new Date(time);
    }

    /**
     * Current while fewer than duration ms have passed since time.
     */
    public boolean isCurrent() {
        return time > System.currentTimeMillis() - duration;
    }
}
