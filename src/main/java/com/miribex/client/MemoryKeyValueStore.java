/*
 * Keeps, in memory, a time-ordered chain of values for each key inside a sorted map, and stamps
 * every write with a strictly increasing nanosecond counter. Writes go through setValue or
 * setValuesAtomic: each takes the map's lock, draws a stamp from getNanoTimeFor and appends to the
 * chain of each key. Reads walk a key's chain forward or backward under the same lock. The map
 * object is the single monitor for all state, including the closed check and latestTimeNanos.
 * getKeys caps the end time at one past the latest commit and returns an iterator that steps
 * through keys in sorted order.
 */
package com.miribex.client;

import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyState;
import com.miribex.store.KeyValue;

import java.io.IOException;
import java.util.TreeMap;

/**
* Volatile KeyValueStore implementation in memory.
**/


public class MemoryKeyValueStore extends AbstractKeyValueStore
{
	/**
	 * Maps each key to its TimeSeries. It is sorted so the iterator can step with firstKey and
	 * higherKey, and it is also the monitor that every method here locks.
	 */
	private TreeMap allKeys;
	/**
	 * Last time stamp handed out, and the value reported as the global commit time; it starts at
	 * getGlobalMinimumTime().
	 */
	private long latestTimeNanos;

	public MemoryKeyValueStore()
	{
		// The default minimum time is the current wall clock in milliseconds.
		this(System.currentTimeMillis());
	}

	public MemoryKeyValueStore(long globalMinimumTimeMillis)
	{
		super(globalMinimumTimeMillis);
		latestTimeNanos = getGlobalMinimumTime();
		allKeys = new TreeMap();
	}

	public void close()
		throws IOException
	{
		// Closing under the map lock means no read or write is part way through its locked section
		// when the store closes.
		synchronized(allKeys)
		{
			super.close();
		}
	}

	/**
	 * Returns the larger of latestTimeNanos + 1 and the requested time, and records it. For
	 * example, with latest 100, a request of 50 gives 101 and a request of 200 gives 200. Callers
	 * already hold the lock, and Java monitors are reentrant.
	 */
	private long getNanoTimeFor(long nanoTime)
	{
		// Time stamps handed out are strictly increasing
		synchronized(allKeys)
		{
			nanoTime = Math.max(latestTimeNanos + 1, nanoTime);
			latestTimeNanos = nanoTime;
			return nanoTime;
		}
	}

	public long getGlobalCommitTime()
		throws IOException
	{
		synchronized(allKeys)
		{
			checkClosed();
			return latestTimeNanos;
		}
	}

	/**
	 * One counter is shared by all keys, so each key reports the store-wide latest stamp.
	 */
	public long getCommitTime(String key)
		throws IOException
	{
		return getGlobalCommitTime();
	}

	/**
	 * Node of a doubly linked chain; prev lets getStateAfter walk backward from the tail.
	 */
	class ValueLink
	{
		final KeyValue value;

		ValueLink prev;
		ValueLink next;

		ValueLink(KeyValue value)
		{
			this.value = value;
			this.next = null;
			this.prev = null;
		}
	}

	/**
	 * Appends happen only at the tail, and stamps strictly increase, so the chain runs oldest
	 * (head) to newest (tail). A series is created holding its first value, so it is never empty.
	 */
	class TimeSeries
	{
		ValueLink chainHead;
		ValueLink chainTail;

		TimeSeries(KeyValue keyvalue)
		{
			chainHead = chainTail = new ValueLink(keyvalue);
		}
	}

	/**
	 * Takes no lock itself, so callers must hold allKeys. The first write for a key creates its
	 * series; later writes link a new node after the tail.
	 */
	private void setValueInternal(String key, long txtime,
						DataStoreURI uri, long ver)
	{
			KeyValue keyvalue =
					new KeyValue(key, txtime, uri, ver);
			TimeSeries kv = (TimeSeries)allKeys.get(key);
			if ( kv == null )
			{
				kv = new TimeSeries(keyvalue);
				allKeys.put(key, kv);
			}
			else
			{
				ValueLink lnk = new ValueLink(keyvalue);
				kv.chainTail.next = lnk;
				lnk.prev = kv.chainTail;
				kv.chainTail = lnk;
			}
	}

	/**
	 * Every key gets the same stamp, written under one lock, so a reader sees all of the batch or
	 * none of it. The loop is bounded by values.length, so keys must be at least that long.
	 */
	public long setValuesAtomic(String[] keys, long minTxTime,
						DataStoreURI uri, long[] values)
		throws IOException
	{
		long txtime;
		synchronized(allKeys)
		{
			checkClosed();
			txtime = getNanoTimeFor(minTxTime);
			for ( int i=0;i<values.length;i++ )
					setValueInternal(keys[i], txtime, uri, values[i]);
		}
		return txtime;
	}

	public long setValue(String key, long minTxTime,
						DataStoreURI uri, long value)
		throws IOException
	{
		long txtime;
		synchronized(allKeys)
		{
			checkClosed();
			txtime = getNanoTimeFor(minTxTime);
			setValueInternal(key, txtime, uri, value);
		}

		return txtime;
	}

	/**
	 * Walks forward and keeps the newest value with fromTxTime <= t < toTxTime. Returns a KeyState
	 * with a null value for an unknown key or when nothing falls in range.
	 */
	public KeyState getStateBefore(String key, long fromTxTime, long toTxTime)
		throws IOException
	{
		synchronized(allKeys)
		{
			checkClosed();
			TimeSeries kv = (TimeSeries)allKeys.get(key);
			// An unknown key yields a state carrying only the current commit time.
			if ( kv == null ) return new KeyState(latestTimeNanos);
			ValueLink lastLink = null;
			ValueLink lnk = kv.chainHead;
			while ( lnk != null )
			{
				KeyValue kv2 = lnk.value;
				long txtime = kv2.nanoTime;
				// The chain is in ascending time order, so the first stamp at or past toTxTime
				// ends the walk.
				if ( txtime >= toTxTime ) break;
				if ( txtime >= fromTxTime ) lastLink = lnk;

				lnk = lnk.next;
			}
			return new KeyState(lastLink == null ? null : lastLink.value,
						latestTimeNanos);
		}
	}

	/**
	 * Walks back from the tail and keeps the oldest value with fromTxTime < t <= toTxTime. For
	 * example, with stamps 10, 20 and 30, from 10 and to 25: 30 is skipped, 20 is kept, and 10
	 * stops the walk, giving 20.
	 */
	public KeyState getStateAfter(String key, long fromTxTime, long toTxTime)
		throws IOException
	{
		synchronized(allKeys)
		{
			checkClosed();
			TimeSeries kv = (TimeSeries)allKeys.get(key);
			if ( kv == null ) return new KeyState(latestTimeNanos);
			ValueLink lastLink = null;
			ValueLink lnk = kv.chainTail;
			while ( lnk != null )
			{
				KeyValue kv2 = lnk.value;
				long txtime = kv2.nanoTime;
				if ( txtime <= fromTxTime ) break;
				if ( txtime <= toTxTime ) lastLink = lnk;

				lnk = lnk.prev;
			}

			return new KeyState(lastLink == null ? null : lastLink.value,
						latestTimeNanos);
		}
	}

	/**
	 * Yields, in sorted key order, only the keys that have a value in the iterator's time window.
	 */
	class MemoryKeyIterator extends AbstractKeyValueStore.SimpleKeyIterator
	{
		private boolean started;

		public MemoryKeyIterator(long startTime, long endTime)
		{
			super(startTime, endTime);
		}

		public String next()
			throws IOException
		{
			checkClosed();
			// started tells "before the first key" apart from "past the last key", both of which
			// leave currentKey null. Once the iterator is exhausted it stays exhausted.
			if ( started && currentKey == null ) return null;
			synchronized(allKeys)
			{
				checkClosed();
				if ( allKeys.size() == 0 ) return null;
				while (true)
				{
					if ( currentKey == null )
					{
						currentKey = (String)allKeys.firstKey();
						started = true;
					}
					else currentKey = (String)allKeys.higherKey(currentKey);
					if (currentKey == null) return null;
					// endTime - 1 is passed as the upper bound, so the end of the window is
					// exclusive here.
					if (getValueAfter(currentKey, startTime, endTime - 1)
						!= null) return currentKey;
				}
			}
		}
	}

	public KeyIterator getKeys(long startTime, long endTime)
		throws IOException
	{
		// The window cannot reach beyond committed data. For example, with latest commit 500 and
		// endTime 1000, endTime becomes 501.
		long globalEndTxnTime = getGlobalCommitTime() + 1;
		if (globalEndTxnTime < endTime) endTime = globalEndTxnTime;
		return new MemoryKeyIterator(startTime, endTime);
	}
}
