/*
 * Presents a realtime store and a historical tablet store as one store. Writes and commit times go
 * only to the realtime store. Reads are split at a horizon from getHistoricalQueryEndTime: a
 * request ending at or before that horizon plus one is served by the historical store alone.
 * Otherwise the realtime store is asked first, and when its result does not reach back to the
 * requested start, the historical store fills in the earlier span. The two parts are joined by the
 * inner iterators, by CompositeKeyValueIterator, or by picking the closer KeyState.
 */
package com.miribex.client;

import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyState;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueIterator;
import com.miribex.store.SetValueTask;

import java.io.IOException;
import java.util.HashSet;

public class CompositeHashBinKeyValueStore extends AbstractKeyValueStore {
  private final RealTimeKeyValueStore realTimeStore;
  private final TabletKeyValueStore historicalStore;
  private long lastReportedHorizonTime;
  private long maxTimeInKeyValueLogIndex;


  public CompositeHashBinKeyValueStore(TabletKeyValueStore historicalStore, RealTimeKeyValueStore realTimeStore) {
    super(toMillis(historicalStore.getGlobalMinimumTime()));

    this.realTimeStore = realTimeStore;
    this.historicalStore = historicalStore;
    // -1 makes the first horizon query refresh the log-index time unless the realtime store itself
    // reports -1.
    this.lastReportedHorizonTime = -1;
    // Latest end time seen among historical log entries; it only grows, because each refresh takes
    // a max with it.
    this.maxTimeInKeyValueLogIndex = 0L;
  }

  public RealTimeKeyValueStore getRealtimeKeyValueStore() {
    return realTimeStore;
  }

  public TabletKeyValueStore getHistoricalKeyValueStore() {
    return historicalStore;
  }


  @Override
  public long getGlobalCommitTime() throws IOException {
    // All commit times come from the realtime store; the historical store is only read in this
    // class.
    return realTimeStore.getGlobalCommitTime();
  }

  @Override
  public long getCommitTime(String key) throws IOException {
    return realTimeStore.getCommitTime(key);
  }

  @Override
  public long setValue(String key, long timeNanos, DataStoreURI ref, long dataReference) throws IOException {
    // Writes never reach the historical store from here.
    return realTimeStore.setValue(key, timeNanos, ref, dataReference);
  }

  @Override
  public void setValues(SetValueTask[] tasks, int offset, int length) {
    realTimeStore.setValues(tasks, offset, length);
  }


  @Override
  public long setValuesAtomic(String keys[], long timeHintNanos, DataStoreURI ref, long[] dataReferences) throws IOException {
    return realTimeStore.setValuesAtomic(keys, timeHintNanos, ref, dataReferences);
  }

  /**
   * Synchronized because the two horizon fields are read and updated together. The historical log
   * is consulted only when the realtime store reports a new horizon time. If no log entry is
   * found, lastReportedHorizonTime is left alone, so the next call asks again.
   */
  private synchronized long getHistoricalQueryEndTime() throws IOException {
    long highestMeasuredHorizonTime = realTimeStore.lastHorizonTime();
    if (lastReportedHorizonTime != highestMeasuredHorizonTime) {
      KeyValueLogEntry kvle = historicalStore.getPreviousLogEntry(0, Long.MAX_VALUE);
      if (kvle != null) {
        maxTimeInKeyValueLogIndex = Math.max(kvle.endTimeNanos, maxTimeInKeyValueLogIndex);
        this.lastReportedHorizonTime = highestMeasuredHorizonTime;
      }
    }
    //This is the guaranteed upper bound of data timestamps in the log
    return maxTimeInKeyValueLogIndex;
  }



  /**
   * Chains a historical and a realtime iterator for the same key into one. The span runs from the
   * historical start to the realtime end, and the order of the two parts follows forward.
   */
  class BeforeAndAfterKeyValueIterator extends SimpleConstantKeyValueIterator {
    private final ConstantKeyValueIterator before;
    private final ConstantKeyValueIterator after;
    private ConstantKeyValueIterator current;

    BeforeAndAfterKeyValueIterator(ConstantKeyValueIterator before, ConstantKeyValueIterator after, boolean forward) {
      super(forward, before.getKey(), before.getStartTime(), after.getEndTime());
      // The historical part may end at most one past the realtime start: with the realtime start
      // at 99, a historical end of 100 is accepted and 101 throws.
      if (before.getEndTime() > after.getStartTime() + 1) throw new IllegalArgumentException("Historical iterator" +
          " has an end time beyond the start time of the realtime iterator");
      if (!before.getKey().equals(after.getKey())) {
        throw new IllegalArgumentException();
      }
      this.before = before;
      this.after = after;
      if (forward) {
        current = before;
      } else {
        current = after;
      }
    }

    private void ensureOpen() throws IOException {
      if (closed) {
        throw new IOException("Iterator closed.");
      }
    }

    @Override
    public KeyValue next() throws IOException {
      ensureOpen();
      // When the current part runs out, next switches once to the other part and recurses. On the
      // second part current equals last, so the recursion goes at most one level deep.
      KeyValue next = current.next();
      if (next != null) {
        return next;
      } else {
        // Forwards the historical part comes first, backwards the real-time part.
        ConstantKeyValueIterator last = forward ? after : before;
        if (current == last) {
          return null;
        } else {
          current = last;
          return next();
        }
      }
    }

    @Override
    public void close() {
      // Both underlying iterators are closed whichever part was being read.
      super.close();
      before.close();
      after.close();
    }
  }

  @Override
  public ConstantKeyValueIterator getKeyValues(String k, boolean forward, long startTimeNanos, long endTimeNanos) throws IOException {
    // Example: with a horizon of 500, a request ending at 501 goes to the historical store alone;
    // one ending at 502 takes the realtime path.
    if (endTimeNanos <= getHistoricalQueryEndTime() + 1) {
      return historicalStore.getKeyValues(k, forward, startTimeNanos, endTimeNanos);
    }
    ConstantKeyValueIterator realTime = realTimeStore.getKeyValues(k, forward, startTimeNanos, endTimeNanos);
    // If the realtime iterator already starts at or before the requested start, it covers the
    // whole request.
    if (realTime.getStartTime() <= startTimeNanos) {
      return realTime;
    }

    //realTime iterator is beyond range of historical iterator
    long iteratorRealtimeStartTime = Math.min(realTime.getStartTime() + 1, getHistoricalQueryEndTime() + 1); //Because historic query range is exclusive of upper time boundary.
    // Example: with a realtime start of 300 and a horizon of 500, the boundary is 301. The
    // historical query then stops before 301, while realtime covers from after 300.
    long historicEndTime = Math.min(realTime.getEndTime(), iteratorRealtimeStartTime);
    ConstantKeyValueIterator historic = historicalStore.getKeyValues(k, forward, startTimeNanos, historicEndTime);
    return new BeforeAndAfterKeyValueIterator(historic, realTime, forward);
  }

  /**
   * Reads all keys from it1, then from it2, and returns each distinct key only once. The seen-key
   * set grows with every distinct key returned.
   */
  class BeforeAndAfterKeyIterator extends SimpleKeyIterator {

    private final KeyIterator it1;
    private final KeyIterator it2;
    private HashSet<String> keys;

    BeforeAndAfterKeyIterator(KeyIterator it1, KeyIterator it2) {
      super(Math.min(it1.getStartTime(), it2.getStartTime()), Math.max(it1.getEndTime(), it2.getEndTime()));
      // The pair is accepted only when the combined span has a timestamp strictly inside it and
      // it2 ends more than two units after it1 starts; otherwise the constructor throws.
      if (endTime - 1 > startTime && it2.getEndTime() - 1 > it1.getStartTime() + 1) {
        this.it1 = it1;
        this.it2 = it2;
        keys = new HashSet<String>();
      } else {
        throw new IllegalArgumentException("Iterators overlap in time");
      }
    }

    @Override
    public String next() throws IOException {
      while (!closed()) {
        String n = it1.next();
        if (n == null) {
          n = it2.next();
        }
        if (n == null) {
          // Once both sources are exhausted the iterator closes itself, which ends the loop and
          // yields null.
          close();
        }
        if (n != null && keys.add(n)) {
          //Record seen keys: they might overlap
          return n;
        }
      }
      return null;
    }

    @Override
    public void close() {
      if (closed()) return;
      super.close();
      it1.close();
      it2.close();
    }
  }

  @Override
  public KeyIterator getKeys(long startTimeNanos, long endTimeNanos) throws IOException {
    //Adjust time range based on store time range
    long startTime = Math.max(getGlobalMinimumTime() - 1, startTimeNanos);
    long historicalEndTime = getHistoricalQueryEndTime() + 1;
    //Get the earliest end time
    long historicalEndTime2 = Math.min(historicalEndTime, endTimeNanos);
    // True exactly when the requested end is at or below the horizon plus one, so the historical
    // store alone is enough.
    if (endTimeNanos <= historicalEndTime2) {
      if (startTime >= endTimeNanos) {
        //Using an empty iterator
        return new SimpleKeyIterator(startTime, startTime);
      }
      //No need for composite: start time is only valid in historical store
      return historicalStore.getKeys(startTime, endTimeNanos);
    }
    KeyIterator realTime = realTimeStore.getKeys(startTime, endTimeNanos);
    if (realTime.getStartTime() <= startTime) {
      return realTime;
    }
    //realTime iterator is beyond range of historical iterator
    long iteratorRealtimeStartTime = Math.min(realTime.getStartTime() + 1, getHistoricalQueryEndTime() + 1);
    long historicEndTime = Math.min(realTime.getEndTime(), iteratorRealtimeStartTime);
    // When the historical span would be empty, the realtime iterator is returned alone rather than
    // joined.
    if (startTime >= historicEndTime) {
      return realTime;
    }
    KeyIterator historic = historicalStore.getKeys(startTime, historicEndTime);
    return new BeforeAndAfterKeyIterator(historic, realTime);
  }

  /**
   * Finds the first state after startTime. The historical result is preferred only when it is
   * strictly earlier than the realtime one, and the commit time always comes from the realtime
   * state.
   */
  @Override
  public KeyState getStateAfter(String key, long startTime, long endTime) throws IOException {
    long historicEndTime2 = Math.min(getHistoricalQueryEndTime() + 1, endTime);

    startTime = Math.max(startTime, getGlobalMinimumTime() - 1);

    if (endTime <= historicEndTime2) {
      if (startTime >= historicEndTime2) {
        // A start at or past the end needs no query, so a KeyState is built from endTime alone.
        return new KeyState(endTime);
      } else {
        //Historical time range all knw.
        return historicalStore.getStateAfter(key, startTime, historicEndTime2);
      }
    }

    //We can request from historical only so far
    KeyState realTimeState = realTimeStore.getStateAfter(key, startTime, endTime);

    // On this path endTime is above the horizon plus one, so this always evaluates to the horizon
    // plus one.
    long realTimeIteratorStart = Math.min(getHistoricalQueryEndTime() + 1, endTime);
    //No more range requires searching:
    if (realTimeIteratorStart <= startTime + 1) {
      return realTimeState;
    }
    KeyState historicalState = historicalStore.getStateAfter(key, startTime, realTimeIteratorStart);
    KeyValue historicalKeyValue = historicalState.keyValue;
    KeyValue realTimeKeyValue = realTimeState.keyValue;

    long commitTime = realTimeState.commitTimeNanos;

    if (historicalKeyValue != null && realTimeKeyValue != null) {
      // TODO: Arbitrate between equivalent messages?
      if (historicalKeyValue.nanoTime < realTimeKeyValue.nanoTime) {
        //Use the earlier result from historical key value
        return new KeyState(historicalKeyValue, commitTime);
      } else {
        return realTimeState;
      }
    } else if (historicalKeyValue != null) {
      //Use the historical key value
      return new KeyState(historicalKeyValue,commitTime);
    } else {
      //Either no historical data or the realtime has a key value
      return realTimeState;
    }

  }

  @Override
  public KeyState getStateBefore(String key, long startTime, long endTime) throws IOException {
    long historicEndTime2 = Math.min(getHistoricalQueryEndTime() + 1, endTime);

    startTime = Math.max(startTime, getGlobalMinimumTime() - 1);

    if (endTime <= historicEndTime2) {
      if (startTime >= historicEndTime2) {
        return new KeyState(endTime);
      } else {
        //Historical time range all knw.
        return historicalStore.getStateBefore(key, startTime, historicEndTime2);
      }
    }

    //We can request from historical only so far
    KeyState realTimeState = realTimeStore.getStateBefore(key, startTime, endTime);

    // A realtime value is returned at once, because it lies after the historical span.
    if (realTimeState.keyValue != null)
      return realTimeState;

    long realTimeIteratorStart = Math.min(getHistoricalQueryEndTime() + 1, endTime);
    //The search starts from the historical end point (inclusive) until minimum time
    if (startTime >= realTimeIteratorStart) {
      return realTimeState;
    }
    KeyState historicalState = historicalStore.getStateBefore(key, startTime, realTimeIteratorStart);

    KeyValue historicalKeyValue = historicalState.keyValue;
    KeyValue realTimeKeyValue = realTimeState.keyValue;

    long commitTime = realTimeState.commitTimeNanos;

    if (historicalKeyValue != null && realTimeKeyValue != null) {
      // TODO: Arbitrate between equivalent messages?
      if (historicalKeyValue.nanoTime > realTimeKeyValue.nanoTime) {
        //Use the later result from historical key value
        return new KeyState(historicalKeyValue, commitTime);
      } else {
        return realTimeState;
      }
    } else if (historicalKeyValue != null) {
      //Use the historical key value
      return new KeyState(historicalKeyValue, commitTime);
    } else {
      //Either no historical data or the realtime has a key value
      return realTimeState;
    }
  }


  @Override
  public KeyValueIterator getAllValues(long startTimeNanos, long endTimeNanos) throws IOException {
    //Adjust time range based on store time range
    long startTime = Math.max(getGlobalMinimumTime() - 1, startTimeNanos);
    long historicalEndTime = getHistoricalQueryEndTime() + 1;
    //Get the earliest end time
    long historicalEndTime2 = Math.min(historicalEndTime, endTimeNanos);
    if (endTimeNanos <= historicalEndTime2) {
      if (startTime >= endTimeNanos) {
        //Using an empty iterator
        return new SimpleKeyValueIterator(startTime, startTime);
      }
      //No need for composite: start time is only valid in historical store
      return historicalStore.getAllValues(startTime, historicalEndTime2);
    }
    KeyValueIterator realTime = realTimeStore.getAllValues(startTime, endTimeNanos);
    if (realTime.getStartTime() <= startTime) {
      return realTime;
    }
    //realTime iterator is beyond range of historical iterator
    long iteratorRealtimeStartTime = Math.min(realTime.getStartTime() + 1, getHistoricalQueryEndTime() + 1);
    long historicEndTime = Math.min(realTime.getEndTime(), iteratorRealtimeStartTime);
    if (startTime >= historicEndTime) {
      return realTime;
    }
    KeyValueIterator historic = historicalStore.getAllValues(startTime, historicEndTime);
    // Values are read from the historical iterator first and then from realtime; only values
    // strictly between the historical start and the realtime end are kept.
    return new CompositeKeyValueIterator(
        new KeyValueIterator[]{historic, realTime},
        historic.getStartTime(),
        realTime.getEndTime());
  }

  @Override
  public void close() throws IOException {
    super.close();
    // Any Throwable from the realtime close is ignored so the historical store still gets closed;
    // an exception from the historical close propagates.
    try {
      realTimeStore.close();
    } catch (Throwable t) {
    }
    historicalStore.close();

  }
}
