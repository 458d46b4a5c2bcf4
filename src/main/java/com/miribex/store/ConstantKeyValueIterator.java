package com.miribex.store;

import java.io.IOException;

/** Returns {@link KeyValue} details for the same key for a specified range of times.
 * 
 *
 */

public interface ConstantKeyValueIterator extends KeyValueIterator {
	
	/** Get the key associated with all entries. */
	public String getKey();
	
	/** Get next key-value. Will return null if there are no more entries. */
	public KeyValue next() throws IOException;

}
