package com.miribex.store;

import java.io.IOException;

/** Provides an iterator over key -> Value pairs.
 * 
 *
 */

public interface KeyValueIterator {
	
	/**
	 * Bounds of the time range this iterator covers, in nanoseconds; getAllValues treats them as
	 * inclusive.
	 */
	public long getStartTime();
	
	public long getEndTime();
	
	/** Get next key-value, not necessarily sorted by keys. Will return null if there are no more entries. */
	public KeyValue next() throws IOException;
	
	/** Close this iterator, freeing associated resources */
	public void close();
}
