/*
 * Splits keys across a power-of-two number of stores by masking a string hash. Each single-key
 * call goes to one store chosen by getHashBin. getKeys and getAllValues query every store over a
 * range clipped to the global commit time and merge the results over the intersection of the
 * stores' reported ranges. setValues groups tasks by target store before handing them over.
 */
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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CompositeKeyValueStore extends AbstractKeyValueStore {
  private final KeyValueStore[] stores;
  /**
   * stores.length - 1; because the length is a power of two, masking yields a store index in
   * range.
   */
  private final int mask;
  /**
   * Pool used only to build the per-store key iterators concurrently in getKeys; close shuts it
   * down.
   */
  private final ExecutorService keyPool;

  public CompositeKeyValueStore(KeyValueStore[] stores) throws IOException {
    super(CompositeKeyValueStore.getMinTimeMillis(stores));
    this.stores = stores;
    // Example: 8 & 7 is 0 and passes, while 6 & 5 is 4 and throws. An empty array fails earlier,
    // when getMinTimeMillis reads stores[0] inside the super call.
    if ((stores.length & (stores.length - 1)) != 0) {
      throw new IllegalStateException("Stores array length (in " +
          "CompositeKeyValueStore) must be a power of 2");
    }
    this.mask = stores.length - 1;
    // Pool size is half the processors, capped at the store count, with at least two threads: 16
    // processors and 4 stores give 4, and 2 processors give 2.
    this.keyPool = Executors.newFixedThreadPool(
        Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() / 2, stores.length)));
  }


  public static long getMinTimeMillis(KeyValueStore[] stores) throws IOException {
    long minTime = stores[0].getGlobalMinimumTime();
    for (int i = 1; i < stores.length; i++) {
      minTime = Math.min(minTime, stores[i].getGlobalMinimumTime());
    }
    return ReferenceTools.nanosToMillis(minTime);
  }

  public int getHashBin(String key) {
    // The mask keeps the bin in range even for a negative hash: -5 & 7 is 3.
    return stringHash(key) & mask;
  }

  public KeyValueStore getStore(int i) {
    return stores[i];
  }

  @Override
  public long getGlobalCommitTime() throws IOException {
    //Wait until every store has reached the highest commit time seen,
    //then return the minimum commit time over all stores.
    long maxTime = 0l;
    long minTime;
    for (int i = 0; i < stores.length; i++) {
      maxTime = Math.max(maxTime, stores[i].getGlobalCommitTime());
    }
    // Polls every 10 ms until the slowest store has reached the highest commit time seen before
    // the loop. The returned minimum can exceed that target if stores advance while polling.
    do {
      minTime = Long.MAX_VALUE;
      for (int i = 0; i < stores.length; i++) {
        minTime = Math.min(minTime, stores[i].getGlobalCommitTime());
      }
      if (minTime < maxTime) {
        try {
          Thread.sleep(10);
        } catch (Exception e) {
        }
      }
    } while (minTime < maxTime);
    return minTime;
  }


  @Override
  public long getCommitTime(String k) throws IOException {
    int hash = getHashBin(k);
    // TODO: For better responsiveness, use the global time but take min over all
    // stores, plus/minus some number of milliseconds.  Then a single store that
    // is behind will not create a bottleneck.  For an extreme case, the cursor
    // for a specific key cannot exceed the data that is committed to that specific store.
    return stores[hash].getCommitTime(k);
  }

  @Override
  public KeyValue getValueAfter(String k, long startTimeNanos, long endTimeNanos) throws IOException {
    int hash = getHashBin(k);
    return stores[hash].getValueAfter(k, startTimeNanos, endTimeNanos);
  }

  @Override
  public KeyValue getValueBefore(String k, long startTimeNanos, long endTimeNanos) throws IOException {
    int hash = getHashBin(k);
    return stores[hash].getValueBefore(k, startTimeNanos, endTimeNanos);
  }

  @Override
  public KeyState getStateAfter(String key, long startTime, long endTime) throws IOException {
    int hash = getHashBin(key);
    return stores[hash].getStateAfter(key, startTime, endTime);
  }

  @Override
  public KeyState getStateBefore(String key, long startTime, long endTime) throws IOException {
    int hash = getHashBin(key);
    return stores[hash].getStateBefore(key, startTime, endTime);
  }

  @Override
  public long setValue(String k, long timeNanos, DataStoreURI ref, long dataReference) throws IOException {
    int hash = getHashBin(k);
    return stores[hash].setValue(k, timeNanos, ref, dataReference);
  }

  @Override
  public void setValues(SetValueTask[] tasks, int offset, int length) {
    //Allocate a limited size for sub-task array
    //(which is allocated once)
    SetValueTask[] taskBuf = new SetValueTask[Math.min(65536, tasks.length)];
    //Construct bins of tasks sorted by target store
    for (int storeNum = 0; storeNum < stores.length; storeNum++) {
      int off = 0; //Offset in taskBuf
      for (int taskNum = offset; taskNum < offset + length; taskNum++) {
        if (getHashBin(tasks[taskNum].key) == storeNum) {
          //This tasks belongs to current store
          taskBuf[off++] = tasks[taskNum];
          if (off >= taskBuf.length) {
            //The task buffer is full, submit, then reset
            stores[storeNum].setValues(taskBuf, 0, off);
            off = 0;
          }
        }
      }
      if (off > 0) {
        stores[storeNum].setValues(taskBuf, 0, off);
      }
    }
  }

  /**
   * Wraps one store's getKeys call so it can run on keyPool.
   */
  class KeyIteratorCreator implements Callable {
    KeyValueStore myStore;
    long startTime, endTime;

    KeyIteratorCreator(KeyValueStore myStore, long startTimeNanos, long endTimeNanos) {
      this.myStore = myStore;
      this.startTime = startTimeNanos;
      this.endTime = endTimeNanos;

    }

    @Override
    public Object call() throws Exception {
      return myStore.getKeys(startTime, endTime);
    }
  }

  @Override
  public KeyIterator getKeys(long startTimeNanos, long endTimeNanos) throws IOException {

    //Determine global commit time
    long globalCommTime = getGlobalCommitTime();

    //Query each store for their set of "active keys" with hash bin
    KeyIterator[] its = new KeyIterator[stores.length];
    long startTime = Math.max(getGlobalMinimumTime() - 1, startTimeNanos);
    long endTime = Math.min(globalCommTime + 1, endTimeNanos);
    // Example: with global minimum 1000, commit time 5000 and the request 0 to Long.MAX_VALUE, the
    // range becomes 999 to 5001. Pulling start down to end keeps start from exceeding end.
    startTime = Math.min(startTime, endTime);
    Future[] futures = new Future[stores.length];
    for (int i = 0; i < stores.length; i++) {
      futures[i] = keyPool.submit(new KeyIteratorCreator(stores[i], startTime, endTime));
    }
    try {
      for (int i = 0; i < futures.length; i++) {
        // Results are awaited in store order; the first failure is rethrown as an IOException.
        its[i] = (KeyIterator) futures[i].get();
      }
    } catch (Exception e) {
      throw new IOException("Failed to get all key iterators: ", e);
    } finally {
      for (int i = 0; i < futures.length; i++) {
        //Ensure all futures are cancelled:
        try {
          // Cancelling in finally stops tasks still running after a failure; it has no effect on
          // tasks that already completed.
          futures[i].cancel(true);
        } catch (Exception e) {

        }
      }
    }

    //Take intersection of ranges
    long minEndTime = its[0].getEndTime();
    long maxStartTime = its[0].getStartTime();
    for (int i = 1; i < stores.length; i++) {
      minEndTime = Math.min(its[i].getEndTime(), minEndTime);
      maxStartTime = Math.max(its[i].getStartTime(), maxStartTime);
    }

    // Bounds are exclusive, so an intersection such as 10 to 11 holds no timestamp and an empty
    // iterator is returned.
    if (minEndTime <= maxStartTime + 1) {
      return new SimpleKeyIterator(maxStartTime, Math.max(maxStartTime, minEndTime));
    } else {
      return new CompositeKeyIterator(its, maxStartTime, minEndTime);
    }
  }


  @Override
  public ConstantKeyValueIterator getKeyValues(String key, boolean forward, long startTimeNanos, long endTimeNanos) throws IOException {
    int hash = getHashBin(key);
    return stores[hash].getKeyValues(key, forward, startTimeNanos, endTimeNanos);
  }


  @Override
  public KeyValueIterator getAllValues(long startTimeNanos, long endTimeNanos) throws IOException {

    //Determine global commit time
    long globalCommTime = getGlobalCommitTime();
    KeyValueIterator[] its = new KeyValueIterator[stores.length];
    long startTime = Math.max(getGlobalMinimumTime() - 1, startTimeNanos);
    long endTime = Math.min(globalCommTime + 1, endTimeNanos);
    startTime = Math.min(startTime, endTime);
    // Example: start 999 and end 1000 leave no timestamp strictly between them, so no store is
    // queried.
    if (endTime <= startTime + 1) {
      return new SimpleKeyValueIterator(startTime, Math.max(startTime, endTime));
    }
    //Take minimum of start/end times given range
    long minUpperTime = endTime;
    long maxLowerTime = startTime;

    for (int i = 0; i < its.length; i++) {
      its[i] = stores[i].getAllValues(startTime, endTime);
      minUpperTime = Math.min(its[i].getEndTime(), minUpperTime);
      maxLowerTime = Math.max(its[i].getStartTime(), maxLowerTime);
    }
    //Don't use `startTime`, `endTime` local variables past this point: they might be incorrect
    if (minUpperTime <= maxLowerTime) {
      return new SimpleKeyValueIterator(maxLowerTime, Math.max(maxLowerTime, minUpperTime));
    }

    // The stores' iterators are read in store order, each in turn, keeping only values inside the
    // intersected bounds.
    return new CompositeKeyValueIterator(its, maxLowerTime, minUpperTime);
  }


  @Override
  public long setValuesAtomic(String keys[], long timeHintNanos, DataStoreURI ref, long[] dataReferences) throws IOException {
    // Atomic multi-key writes always throw here.
    throw new IOException("Method not implemented in Miribex Enterprise Standard");
  }

  @Override
  public void close() throws IOException {
    super.close();
    // shutdownNow interrupts any key-iterator tasks still running before the stores are closed in
    // array order.
    keyPool.shutdownNow();
    for (int i = 0; i < stores.length; i++) {
      stores[i].close();
    }
  }
}
