/*
 * Caches byte arrays under long references in an access-ordered LinkedHashMap, so iteration starts
 * at the least recently used entry, and keeps a running byte total. Each entry also holds two long
 * values given by the caller. Every method is synchronized on the cache object. The references 0
 * and -1 are never stored or returned.
 */
package com.miribex.client;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class DataCache {

	public static final long MIN_CACHE_SIZE=1048576;
	
	public class DataElement {
		public final long md5_0;
		public final long md5_1;
		public final byte[] data;
		
		public DataElement(byte[] data,long md5_0,long md5_1) {
			this.data=data;
			this.md5_0=md5_0;
			this.md5_1=md5_1;
		}
	}
	
	protected LinkedHashMap dataCache;
	protected long maxCacheSize;
	protected long currentCacheSize;
	
	public DataCache(long maxCacheSize) {
		// The limit is never below MIN_CACHE_SIZE, so 0 or a negative value gives 1048576 bytes.
		this.maxCacheSize=Math.max(maxCacheSize, MIN_CACHE_SIZE);
		this.currentCacheSize=0;
		this.dataCache=new LinkedHashMap(1024,.7f, true);
	}
	
	public synchronized DataElement getCachedData(long r) {
		if ((r==0)||(r==-1)) return null;
		return (DataElement)dataCache.get(r);
	}
	
	public synchronized int getCachedElementCount() {
		return dataCache.size();
	}
	
	public synchronized long getCurrentTotalSize() {
		return currentCacheSize;
	}
	
	public synchronized long getMaxCacheSize() {
		return maxCacheSize;
	}
	
	/**
	 * Replacing an entry first subtracts the old array's length. Once the total reaches the limit,
	 * the oldest entries are dropped until the total is under 80%; with 1048576 that means below
	 * 838860. An array at least that large evicts everything, itself included.
	 */
	public synchronized boolean cacheData(long r,byte[] d,long md5_0,long md5_1) {
		if ((r==0)||(r==-1)) return false;
		if (d==null) return false;
		Long rr=Long.valueOf(r);
		DataElement old=(DataElement)dataCache.get(rr);
		if (old!=null) currentCacheSize-=old.data.length;
		dataCache.put(rr, new DataElement(d,md5_0,md5_1));
		currentCacheSize+=d.length;
		if (currentCacheSize>=maxCacheSize) {
			Iterator i=dataCache.values().iterator();
			while (i.hasNext()) {
				DataElement del=(DataElement)i.next();
				i.remove();
				currentCacheSize-=del.data.length;
				if (currentCacheSize<(maxCacheSize*8/10)) break;
			}
		}
		return true;
	}
	
}
