package com.miribex.client;

import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyState;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueIterator;
import com.miribex.store.KeyValueStore;
import com.miribex.store.SetValueTask;
import com.miribex.util.ReferenceTools;

import java.io.IOException;

/**
 The abstract KeyValueStore implementation.
 */
public abstract class AbstractKeyValueStore implements KeyValueStore
{
	/**
	 Initialisation constructor.
	 @param globalMinTime The minimum time of any data in this store; converted with {@link #toNanos(long)}.
	 */

	public AbstractKeyValueStore(
		long globalMinTime)
	{
		// Stored as converted by toNanos; getGlobalMinimumTime returns this converted value.
		globalMinTimeNanos = toNanos(globalMinTime);
	}

	@Override
	public boolean isClosed()
	throws IOException
	{
		return closed;
	}

	@Override
	public void close()
	throws IOException
	{
		closed = true;
	}

	@Override
	public long getGlobalMinimumTime()
	{
		return globalMinTimeNanos;
	}

	@Override
	public long getGlobalMaximumTime()
	throws IOException
	{
		// No upper bound by default.
		return Long.MAX_VALUE;
	}

	/**
	 Get the commit time of the last change to the store.
	 @return The last commit time of the store.
	 @throws IOException on any error
	 */
	@Override
	public abstract long getGlobalCommitTime()
	throws IOException;

	/**
	 Get the commit time of the given key.
	 @param key The key to get the last change time for.
	 @return The last commit time of the key.
	 @throws IOException on any error
	 */
	@Override
	public abstract long getCommitTime(String key)
	throws IOException;

	/**
	 Get the {@link KeyState} for the latest change of the given key
	 before the specified time.
	 @param key The key to query.
	 @param timeNanos The time before which to search.
	 @param startTimeNanos The time limiting the search.
	 @return The state of the key.
	 @throws IOException on any error
	 */
	@Override
	public abstract KeyState getStateBefore(
		String key,
		long timeNanos,
		long startTimeNanos)
	throws IOException;

	/**
	 Get the {@link KeyState} for the next change of the given key
	 after the given time.
	 @param key The key to query.
	 @param timeNanos The time after which to search.
	 @param endTimeNanos The time limiting the search.
	 @return The state of the key.
	 @throws IOException on any error
	 */
	@Override
	public abstract KeyState getStateAfter(
		String key,
		long timeNanos,
		long endTimeNanos)
	throws IOException;

	/**
	 Set the value of a key.
	 @param key The key to set.
	 @param timeHintNanos The hint for the time at which to change the key.
	 @param dataRef The {@link DataStoreURI} of the new value for the key or null
	 to set the value to null.
	 @param dataReference The data reference within the DataStore.
	 @return The time at which the change was applied.
	 @throws IOException on any error
	 */
	@Override
	public abstract long setValue(
		String key,
		long timeHintNanos,
		DataStoreURI dataRef,
		long dataReference)
	throws IOException;

	/**
	 Set the values of a set of keys together.
	 @param keys What keys to update.
	 @param timeHintNanos The hint for the time at which to change the keys.
	 @param dataRef The {@link DataStoreURI} for the new values or
	 <code>null</code> to set the keys to a null value.
	 @param dataReferences The data references within the DataStore, one per key.
	 @return The time at which the change was applied.
	 @throws IOException on any error
	 */
	@Override
	public abstract long setValuesAtomic(
		String[] keys,
		long timeHintNanos,
		DataStoreURI dataRef,
		long[] dataReferences)
	throws IOException;

	/**
	 Iterator over all the keys changed in the specified time range.
	 @param startTime The start of the time range.
	 @param endTime The end of the time range.
	 @return An iterator over the keys changed within the given time range.
	 @throws IOException on any error
	 @see #setValue(String,long,DataStoreURI,long)
	 */
	@Override
	public abstract KeyIterator getKeys(
		long startTime,
		long endTime)
	throws IOException;

	/**
	 Get the {@link KeyValue} of the given key before the specified time,
	 as given by {@link #getStateBefore(String,long,long)}.
	 @param key The key to query.
	 @param timeNanos The time before which to search.
	 @param startTimeNanos The time limiting the search.
	 @return The value of the key state.
	 @throws IOException on any error
	 */
	@Override
	public KeyValue getValueBefore(
		String key,
		long timeNanos,
		long startTimeNanos)
	throws IOException
	{
		// getStateBefore must return a KeyState, never null, or this dereference throws
		// NullPointerException.
		return getStateBefore(key, timeNanos, startTimeNanos).keyValue;
	}

	/**
	 Get the {@link KeyValue} of the given key after the specified time,
	 as given by {@link #getStateAfter(String,long,long)}.
	 @param key The key to query.
	 @param timeNanos The time after which to search.
	 @param endTimeNanos The time limiting the search.
	 @return The value of the key state.
	 @throws IOException on any error
	 */
	@Override
	public KeyValue getValueAfter(
		String key,
		long timeNanos,
		long endTimeNanos)
	throws IOException
	{
		// Same rule as getValueBefore: a null state from getStateAfter throws NullPointerException
		// here.
		return getStateAfter(key, timeNanos, endTimeNanos).keyValue;
	}

	/**
	 Format a time in nanoseconds as a date.
	 @param time number of nanoseconds
	 @return the formatted date
	 */
	public static final String nanoDate(long time)
	{
		return ReferenceTools.nanoDate(time);
	}

	/**
	 Format a time in minutes as a date.
	 @param mins number of minutes
	 @return the formatted date
	 */
	public static final String minuteDate(long mins)
	{
		return ReferenceTools.minuteDate(mins);
	}

	/**
	 Convert a time to minutes.
	 @param time The time to convert.
	 @return A time in minutes.
	 @see #nanosToMinutes(long)
	 */
	public static final long toMinutes(long time)
	{
		return ReferenceTools.toMinutes(time);
	}

	/**
	 Convert the time from nanos to minutes.
	 @param nanos The number of nanoseconds.
	 @return The number of minutes.
	 */
	public static final long nanosToMinutes(long nanos)
	{
		return ReferenceTools.nanosToMinutes(nanos);
	}

	/**
	 Convert the time from minutes to nanos.
	 @param minutes The number of minutes.
	 @return The number of nanoseconds.
	 */
	public static final long minutesToNanos(long minutes)
	{
		return ReferenceTools.minutesToNanos(minutes);
	}

	/**
	 Check that this store is open.
	 @throws IOException if this store has been closed.
	 */
	public void checkClosed()
	throws IOException
	{
		if (isClosed())
			throw new IOException("Store closed");
	}

	/**
	 The current time in minutes.
	 @return The current time in minutes.
	 */
	public static final long nowMins()
	{
		return ReferenceTools.nowMins();
	}

	/**
	 The current time in nanoseconds.
	 @return The current time in nanoseconds.
	 */
	public static final long nowNanos()
	{
		return ReferenceTools.nowNanos();
	}

	/**
	 Convert some time to nanos.
	 @param time The time to convert.
	 @return The time in nanoseconds.
	 @see com.miribex.util.ReferenceTools#toNanos(long)
	 */
	public static final long toNanos(long time)
	{
		return ReferenceTools.toNanos(time);
	}

	/**
	 Convert time in nanos to millis.
	 @return Time in ms.
	 @param nanos The number of nanoseconds.
	 */
	public static final long toMillis(long nanos)
	{
		return ReferenceTools.nanosToMillis(nanos);
	}

	/**
	 Get the hash code of a String. This gives the same result as s.hashCode().
	 @param s The String (to hash).
	 @return The hash code.
	 */
	public static final int stringHash(String s)
	{
		// Uses the same formula as String.hashCode, with int overflow wrapping. For example "ab"
		// gives 31 * 97 + 98 = 3105, and the empty string gives 0.
		int h = 0;
		int l = s.length();
		for (int i = 0; i < l; i++)
		{
			h = 31 * h + s.charAt(i);
		}
		return h;
	}

	/**
	 Set the key to be a null data store reference.
	 This result is the same as calling setValue(key,time,null,0).
	 @param key The key to set.
	 @param time Give a hint as to when to set the key to, may not be entirely
	 accurate to match this time.
	 @return The time for which the time was actually set.
	 @throws IOException on any error
	 */
	@Override
	public long setValueNull(String key, long time)
	throws IOException
	{
		return setValue(key, time, null, 0);
	}

	/**
	 Set the values of a set of tasks. The default implementation loops over them
	 in order using setValue and stores each result in its task.
	 @param tasks The tasks to set.
	 @param fromTask Index of the first task.
	 @param taskCount The number of tasks to set.
	 */
	@Override
	public void setValues(SetValueTask[] tasks, int fromTask, int taskCount)
	{
		// Tasks fromTask to fromTask+taskCount-1 must lie inside the array. Null slots are skipped
		// and get no result. An IOException is stored in its task rather than thrown, so one
		// failure does not stop the remaining tasks; unchecked exceptions still propagate and
		// leave later tasks without a result.
		for (int i = 0; i < taskCount; i++)
		{
			SetValueTask task = tasks[fromTask+i];

			if (task != null)
			{
				try
				{
						long time = setValue(task.key,task.timeHintNanos,task.storeURI,task.dataReference);
						task.setResult(time,null);
				}
				catch (IOException ioe)
				{
						task.setResult(0,ioe);
				}
			}
		}
	}

	/**
	 * An always-empty iterator whose next returns null. getAllValues returns it directly for
	 * ranges that can hold no values.
	 */
	public static class SimpleKeyValueIterator implements KeyValueIterator
	{

		/**
		 The constructor.
		 @param startTimeNanos The start time for the search that created this
		 instance.
		 @param endTimeNanos The end time for the search that created this instance.
		 */

		public SimpleKeyValueIterator(long startTimeNanos, long endTimeNanos)
		{
			this.startTime = startTimeNanos;
			this.endTime = endTimeNanos;
			this.closed = false;
		}

		@Override
		public long getStartTime()
		{
			return startTime;
		}

		/**
		 Report the end time for this iterator.
		 @return The end time of this iterator.
		 */
		@Override
		public long getEndTime()
		{
			return endTime;
		}

		/**
		 Get the next {@link KeyValue}.
		 @return The next key value or <code>null</code> if there is no
		 more iteration to perform.
		 @throws IOException On any error
		 */
		@Override
		public KeyValue next()
		throws IOException
		{
			return null;
		}

		/**
		 Close the iterator.
		 */
		@Override
		public void close()
		{
			this.closed = true;
		}

		protected volatile boolean closed;
		protected final long startTime;
		protected final long endTime;

	}

	/**
	 * Not static, so next and previous query the enclosing store.
	 */
	public class SimpleConstantKeyValueIterator extends SimpleKeyValueIterator implements ConstantKeyValueIterator
	{

		/**
		 Default constructor. The iterator is open from the start
		 @param forward Iterate in a forward direction (<code>true</code>) or
		 a reverse direction (<code>false</code>).
		 @param key The key that this iteration corresponds to.
		 @param startTimeNanos The start time for the search that created this
		 instance.
		 @param endTimeNanos The end time for the search that created this instance.
		 */

		public SimpleConstantKeyValueIterator(boolean forward, String key, long startTimeNanos, long endTimeNanos)
		{
			super(startTimeNanos, endTimeNanos);
			this.key = key;
			this.forward = forward;
			// A forward iteration starts at the start of the range, a reverse one at the end.
			if (forward)
				currentTime = startTimeNanos;
			else
				currentTime = endTimeNanos;
		}

		@Override
		public String getKey()
		{
			return key;
		}

		/**
		 Get the next value of the key before the end time, using getValueAfter; a reverse
		 iteration gives the previous value instead, so its values come newest first.
		 @see #getValueAfter(String,long,long)
		 */
		@Override
		public KeyValue next()
		throws IOException
		{
			if (closed)
				throw new IOException("Iterator closed");
			if (!forward)
				return previous();
			// The end time is exclusive: once the cursor or a found change reaches endTime the
			// iteration is over. Progress relies on getStateAfter returning a change strictly
			// after the given time; a change at currentTime itself would be returned again on
			// every call.
			if (currentTime >= endTime)
				return null;
			KeyValue result = getValueAfter(key, currentTime, endTime);
			if (result == null)
				return null;
			if (result.nanoTime >= endTime)
				return null;
			currentTime = result.nanoTime;
			return result;
		}

		public KeyValue previous()
		throws IOException
		{
			if (closed)
				throw new IOException("Iterator closed");
			if (startTime >= currentTime)
				return null;
			KeyValue result = getValueBefore(key, startTime, currentTime);
			if (result == null)
				return null;
			if (result.nanoTime <= startTime)
				return null;
			currentTime = result.nanoTime;
			return result;
		}

		protected final String key;
		protected final boolean forward;
		protected long currentTime;

	}

	@Override
	public ConstantKeyValueIterator getKeyValues(String key, boolean forwards, long startTimeNanos,
				 long endTimeNanos)
	throws IOException
	{
		// Starting one nanosecond before the global minimum lets a search for changes after this
		// time still find one made exactly at the minimum. For example with a minimum of 1000 and
		// a start of 0, the iteration starts at 999.
		long firstPossibleTime = Math.max(getGlobalMinimumTime()-1, startTimeNanos);
		return new SimpleConstantKeyValueIterator(forwards, key, firstPossibleTime, endTimeNanos);
	}

	/**
	 * An always-empty key iterator whose next returns null unless a subclass overrides it.
	 */
	public static class SimpleKeyIterator implements KeyIterator
	{

		/**
		 The constructor.
		 @param startTimeNanos The start time for the search that created this
		 instance.
		 @param endTimeNanos The end time for the search that created this instance.
		 */

		public SimpleKeyIterator(long startTimeNanos, long endTimeNanos)
		{
			this.startTime = startTimeNanos;
			this.endTime = endTimeNanos;
			this.closed = false;
			currentKey = null;
		}

		@Override
		public long getStartTime()
		{
			return startTime;
		}

		/**
		 Report the end time for this key iterator.
		 @return The end time of this iterator.
		 */
		@Override
		public long getEndTime()
		{
			return endTime;
		}

		/**
		 Check that this iterator is open.
		 @throws IOException if the iterator has been closed
		 */
		protected void checkClosed()
		throws IOException
		{
			if (closed)
				throw new IOException("Iterator closed");
		}

		@Override
		public String next()
		throws IOException
		{
			return null;
		}

		/**
		 Close the iterator.
		 */
		@Override
		public void close()
		{
			this.closed = true;
		}

		/**
		 Query if this iterator is closed.
		 @return <code>true</code> if the iterator is closed; <code>false</code>
		 if it is still open.
		 */
		public boolean closed()
		{
			return closed;
		}

		protected String currentKey;
		protected long startTime;
		protected long endTime;
		private volatile boolean closed;

	}

	@Override
	public KeyValueIterator getAllValues(long startTime, long endTime)
	throws IOException
	{
		long firstPossibleTime = Math.max(getGlobalMinimumTime()-1, startTime);
		// Ranges too short to hold any time after firstPossibleTime return an empty iterator, with
		// the end raised to at least firstPossibleTime + 1 so the range is never inverted. With a
		// minimum of 1000, start 0 and end 1000, the start is 999 and no change can lie strictly
		// between 999 and the exclusive end 1000.
		if (endTime <= (firstPossibleTime + 1))
			return new SimpleKeyValueIterator(firstPossibleTime, Math.max(endTime, firstPossibleTime + 1));
		KeyIterator allKeys = getKeys(firstPossibleTime, endTime);
		// Values come grouped by key, with each key's values in forward time order.
		return new DefaultKeyValueIterator(allKeys);
	}

	/** 
		Iterates over the values of every key returned by a key iterator,
		one key after another.
	*/
	class DefaultKeyValueIterator extends SimpleKeyValueIterator
	{
		DefaultKeyValueIterator(KeyIterator keys)
		throws IOException
		{
			super(keys.getStartTime(), keys.getEndTime());
			this.allKeys = keys;
		}

		@Override
		public KeyValue next()
		throws IOException
		{
			while (true)
			{
				if (currentIterator == null)
				{
					String nextKey = allKeys.next();

					if (nextKey == null)
						return null;
					currentIterator = getKeyValues(nextKey, true, allKeys.getStartTime(), allKeys.getEndTime());
				}
				KeyValue next = currentIterator.next();
				if (next != null)
					return next;
				// An exhausted per-key iterator is closed before the next key is fetched; the loop
				// ends only when the key iterator returns null.
				currentIterator.close();
				currentIterator = null;
			}
		}

		KeyIterator allKeys;
		ConstantKeyValueIterator currentIterator;
	}

	private volatile boolean closed;
	protected final long globalMinTimeNanos;

}
