/*
 * Puts a read-through cache in front of another DataStore. Reads are served from an access-ordered
 * map of data pointer to byte array. On a miss the data is fetched from the underlying store and
 * added to the map. Stores and lookups are forwarded to the underlying store, and stored bytes are
 * copied into the cache only when cacheStoredData is set. The map's monitor guards the map, the
 * byte total and the access counters, and calls to the underlying store are made outside it.
 */
package com.miribex.client;

import com.miribex.store.DataStore;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataStoreCache extends AbstractDataStore {
	
	protected boolean cacheStoredData;
	protected long maxCacheSize;
	protected long currentCacheSize;
	protected DataStore underlying;
	protected LinkedHashMap dataCache;
	protected long totalAccesses;
	protected long cacheMisses;

	
	public DataStoreCache(DataStore underlying, long maxCacheSize) {
		this(underlying,maxCacheSize,false);
	}
	
	public DataStoreCache(DataStore underlying, long maxCacheSize, boolean cacheStoredData) {
		super(0,underlying.getStoreURI());
		this.underlying=underlying;
		this.maxCacheSize=maxCacheSize;
		this.cacheStoredData=cacheStoredData;
		this.currentCacheSize=0;
		this.dataCache=new LinkedHashMap(1024,.7f, true);
	}
	
	@Override
	public void flush() throws IOException {
		underlying.flush();
	}
	
	@Override
	public int getMaxDataSize() throws IOException {
		// Fetched from the underlying store while the inherited value is zero or less, and then
		// kept.
		if (maxDataSize<=0) maxDataSize=underlying.getMaxDataSize();
		return maxDataSize;
	}
	
	@Override
	public void close() throws IOException {
		underlying.close();
		synchronized (dataCache) {
			dataCache.clear();
			currentCacheSize=0;
		}
	}
	
	/**
	 * Returns true if the data with the supplied data pointer is currently in the cache
	 */
	
	public boolean isInCache(long dp) {
		synchronized (dataCache) {
			return dataCache.get(Long.valueOf(dp))!=null;
		}
	}
	
	@Override
	public int getDataSize(long dp) throws IOException {
		if (dp==0) throw new IOException("Cannot get size of null data reference");
		Long dpl=Long.valueOf(dp);
		synchronized (dataCache) {
			totalAccesses++;
			byte[] b=(byte[])dataCache.get(dpl);
			if (b!=null) return b.length;
			cacheMisses++;
		}
		return underlying.getDataSize(dp);
	}
	
	/**
	 * An entry that is already present is kept, not replaced. So when two threads miss on the same
	 * pointer, the first array added wins.
	 */
	protected void addDataToCache(Long dpl, byte[] b) {
		if (b==null) return;
		synchronized (dataCache) {
			if (dataCache.get(dpl)!=null) return;  // Already cached
			dataCache.put(dpl, b);
			currentCacheSize+=b.length;
			// Removes at most 8 entries, so the total can stay above the limit. Example: with a
			// 1000-byte limit and 990 cached, adding 50 gives 1040. If the 8 oldest hold 30 bytes,
			// 1010 remains.
			if (currentCacheSize>maxCacheSize) {
				// Ok, we have to reduce the cache size...
				// remove up to 8 of the least recently used elements
				Iterator i=dataCache.entrySet().iterator();
				int rcount=0;
				while (i.hasNext()) {
					Map.Entry e=(Map.Entry)i.next();
					byte[] dd=(byte[])e.getValue();
					i.remove();
					currentCacheSize-=dd.length;
					rcount++;
					if (rcount>=8) break;
				}
			}
		}
	}
	
	/**
	 * Two threads that miss at the same time may both read from the underlying store;
	 * addDataToCache ignores the second result.
	 */
	private byte[] getDataBuffer(long dp) throws IOException {
		Long dpl=dp;
		synchronized (dataCache) {
			byte[] b=(byte[])dataCache.get(dpl);
			if (b!=null) return b;
		}
		byte[] b=underlying.readData(dp);
		if (b!=null) addDataToCache(dpl,b);
		return b;
	}
	
	@Override
	public byte[] readData(long dp) throws IOException {
		int size=getDataSize(dp);
		// A negative size means that the underlying store does not know the pointer.
		if (size<0) throw new IOException("Unknown data reference");
		byte[] buff=new byte[size];
		readData(dp, buff, 0);
		return buff;
	}
	
	@Override
	public int readData(long dp, byte[] buff, int pos) throws IOException {
		if (dp==0) throw new NullPointerException("Cannot access the null(=0) data reference");
		int len=buff.length-pos;
		if (len<=0) return 0;
		
		byte[] b=getDataBuffer(dp);
		if (b==null) throw new IOException("Unknown reference "+Long.toHexString(dp));
		if (len<b.length) throw new IOException("Not enough space in supplied buffer");
		
		System.arraycopy(b, 0, buff, pos, b.length);
		return b.length;
	}
	
	@Override
	public long lookupData(byte[] buff, int pos, int len) throws IOException {
    	if (buff==null) throw new NullPointerException();
    	if (Math.min(buff.length-pos,len)==0) throw new IOException("No data to look up - zero buffer length");
 		return underlying.lookupData(buff, pos, len);
	}
	
	@Override
	public long storeData(byte[] buff, int pos, int len) throws IOException {
    	if (buff==null) throw new NullPointerException();
    	// Only min(buff.length - pos, len) bytes are copied into the cache. The copy keeps the
    	// cached data from changing if the caller later reuses buff.
    	int avail=Math.min(buff.length-pos,len);
    	if (avail==0) throw new IOException("No data to store - zero buffer length");
    	long dp=underlying.storeData(buff, pos, len);
    	if (cacheStoredData&&(dp!=0)&&(dp!=-1)) {
    		Long dpl=dp;
    		byte[] bb=new byte[avail];
    		System.arraycopy(buff, pos, bb, 0, avail);
    		addDataToCache(dpl, bb);
    	}
    	return dp;
	}
}
