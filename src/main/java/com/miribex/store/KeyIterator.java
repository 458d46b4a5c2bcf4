package com.miribex.store;

import java.io.IOException;

/** Iterator over unique keys in store that have at least one non-null value within a specified time range
 * 
 *
 */
public interface KeyIterator {
	/**
	 * Bounds of the time range this iterator covers, in nanoseconds; getKeys treats them as
	 * inclusive.
	 */
	public long getStartTime();

	public long getEndTime();

	/** Gets the next key. Will return null if no more keys */
	public String next() throws IOException;

	/** Close this iterator, freeing associated resources */
	public void close();

}
