/*
 * Chains several key iterators, reading each to exhaustion in array order and returning each key
 * at most once across all of them by recording the keys it has returned. Each source is closed as
 * soon as it runs dry, and close closes every source.
 */
package com.miribex.client;

import com.miribex.store.KeyIterator;

import java.io.IOException;
import java.util.HashSet;

public class CompositeKeyIterator extends AbstractKeyValueStore.SimpleKeyIterator {
  private final KeyIterator[] its;
  private KeyIterator current;
  private int pos;
  private final HashSet keys; //For avoiding repeated keys

  public CompositeKeyIterator(KeyIterator[] its, long startTimeNanos, long endTimeNanos) {
    super(startTimeNanos, endTimeNanos);
    this.its = its;
    pos = 0;
    // The array must be non-empty, since its first element is read here.
    current = its[pos];
    keys = new HashSet();
  }

  @Override
  public String next() throws IOException {
    while (!closed() && pos < its.length) {
      String n = current.next();

      if (n == null) {
        // An exhausted source is closed right away and the position moves on; a duplicate key is
        // dropped by the loop without advancing.
        current.close();
        pos++;
        if (pos < its.length) {
          current = its[pos];
        }
        continue;
      } else if (keys.add(n)) {
        return n;
      }
    }
    return null;
  }

  @Override
  public void close() {
    if (closed()) return;
    super.close();
    for (int i = 0; i < its.length; i++) {
      its[i].close();
    }
  }
}
