/*
 * Reads several key-value iterators one after another in array order, with no de-duplication. It
 * drops values whose nanoTime is not strictly between the start and end bounds, and close closes
 * every source.
 */
package com.miribex.client;

import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueIterator;

import java.io.IOException;

public class CompositeKeyValueIterator extends AbstractKeyValueStore.SimpleKeyValueIterator {
  private final KeyValueIterator[] its;
  private KeyValueIterator current;
  private int pos;

  public CompositeKeyValueIterator(KeyValueIterator[] its, long startTimeNanos, long endTimeNanos) {
    super(startTimeNanos, endTimeNanos);
    this.its = its;
    pos = 0;
    // The array must be non-empty, since its first element is read here.
    current = its[pos];
  }

  @Override
  public KeyValue next() throws IOException {
    while (!closed && pos < its.length) {
      KeyValue n = current.next();

      if (n == null) {
        current.close();
        pos++;
        if (pos >= its.length) {
          return null;
        }
        current = its[pos];
        continue;
      } else {
        //Check time range:
        long t = n.nanoTime;
        // Both bounds are exclusive: with start 100 and end 200, values at 100 and 200 are dropped
        // and 101 through 199 are kept.
        if(t >= endTime || t <= startTime)
          continue;
        return n;
      }
    }
    return null;
  }

  @Override
  public void close() {
    if (closed) return;
    super.close();
    for (int i = 0; i < its.length; i++) {
      its[i].close();
    }
  }
}
