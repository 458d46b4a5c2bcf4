/*
 * Keeps a fixed-capacity circular window of Raft log entries, mapping each index to slot index %
 * size, so only indices in [lowestIndex, lowestIndex + size) are addressable. put stores entries
 * and raises highestIndex, truncate clears slots up to a new horizon and moves lowestIndex past
 * it, and getEntries copies a contiguous range out of the ring, splitting the copy when it wraps.
 * checksum folds each present entry's index and payload into a CRC32.
 */
package com.miribex.store.raft;

import com.miribex.store.raft.protocol.LogEntry;
import com.miribex.store.raft.protocol.MemoryLogEntry;
import com.miribex.store.raft.util.Log;

import java.util.zip.CRC32;

class RaftLog {

  private final int size;
  /**
   * Ring buffer addressed through position(index); a slot holds null if it was never written or
   * was cleared by truncate.
   */
  protected final LogEntry[] entries;
  protected long lowestIndex;
  /**
   * Starts equal to lowestIndex and only ever grows through put; truncate leaves it unchanged.
   */
  protected long highestIndex;

  private CRC32 crc = new CRC32();

  // Constructors ====================================================================================================//

  RaftLog(int size, long initialLowestIndex) {
    this.size = size;
    this.lowestIndex = initialLowestIndex;
    this.highestIndex = initialLowestIndex;
    this.entries = new MemoryLogEntry[size];
  }

  // Public API ======================================================================================================//

  /**
   * @return capacity of this log
   */
  public int size() {
    return size;
  }

  public boolean hasIndex(long index) {
    // Tests only the window, not whether the slot holds an entry; e.g. with size 100000 and
    // lowestIndex 6, indices 6 to 100005 pass.
    return lowestIndex <= index && index < (lowestIndex + size);
  }

  public LogEntry get(long index) {
    if (!hasIndex(index)) {
      Log.log("log does not have " + index, Log.Level.DEBUG);
      return null;
    }
    int ndx = position(index);
    return entries[ndx];
  }

  public int position(long index) {
    // Maps an index to its slot; e.g. with size 10, index 23 lands in slot 3, the same slot as 13
    // and 33.
    return (int) (index % size);
  }

  public void put(LogEntry entry) {
    if (entry == null) {
      throw new IllegalStateException("cannot put null entry");
    }
    long index = entry.index();
    int position = position(index);
    if (!hasIndex(index)) {
      throw new IllegalArgumentException(
              "log doesn't contains index " +
                      index + ": lowest index +" +
                      lowestIndex +
                      " with size " +
                      size);
    }
    entries[position] = entry;
    // Rewriting an earlier index never lowers highestIndex.
    highestIndex = Math.max(index, highestIndex);
  }

  public void truncate(long newLowestIndex) {
    // Clears at most size slots: the loop stops after newLowestIndex or at the end of the current
    // window, whichever comes first.
    long upperBound = Math.min(newLowestIndex + 1, lowestIndex + size);
    for (long index = lowestIndex; index < upperBound; ++index) {
      int position = position(index);
      entries[position] = null;
    }
    // After truncate(5) from lowestIndex 0, slots 0 to 5 are cleared and lowestIndex becomes 6.
    lowestIndex = newLowestIndex + 1;
  }

  public LogEntry[] getEntries(long startIndex, long lastIndex) {
    // Counts both ends, so a range from 5 to 9 yields 5 entries.
    int size = (int) (lastIndex - startIndex) + 1;
    if (size > this.size) {
      throw new IllegalStateException(
          "entry-log has size " + this.size + ", can't reproduce " + size + " entries");
    }
    if (startIndex < lowestIndex) {
      throw new IllegalStateException(
          "entry-log has lowestIndex " + lowestIndex + ", can't reproduce entries starting from" + startIndex);
    }
    if (lastIndex < startIndex) {
      throw new IllegalStateException("cannot reproduce from " + startIndex + " to " + lastIndex);
    }
    LogEntry[] entrys = new LogEntry[size];

    // copy in two parts if needed

    int startIndexOffset = position(startIndex);

    int lastIndexOffset = position(lastIndex);
    Log.log("startIndex, finishIndex, offset, lastPos, size = " +
            startIndex + ", " + lastIndex + ", " + startIndexOffset + ", " + lastIndexOffset + ", " + this.size, Log.Level.DEBUG);

    // When the range does not wrap, one copy suffices; e.g. with size 10, indices 3 to 6 copy
    // slots 3 to 6. Otherwise, e.g. start 8 and last 11, slots 8 and 9 are copied first
    // (toEndLength 2) and then slots 0 and 1.
    if (startIndexOffset <= lastIndexOffset) {
      System.arraycopy(entries, startIndexOffset, entrys, 0, size);
    } else {
      final int toEndLength = this.size - startIndexOffset;
      System.arraycopy(entries, startIndexOffset, entrys, 0, toEndLength);
      System.arraycopy(entries, 0, entrys, toEndLength, size - toEndLength);
    }
    return entrys;
  }

  public synchronized int checksum() {
    crc.reset();
    // Walks the slots in index order starting at lowestIndex's slot, skipping empty ones, so the
    // result depends on which entries are present and their order in the window.
    for (int inc = 0; inc < this.size; inc++) {
      int slot = (int) ((lowestIndex + inc) % this.size);
      if (entries[slot] != null) {
        long idx = entries[slot].index();
        crc.update((int) (idx >> 54));
        crc.update((int) (idx >> 48));
        crc.update((int) (idx >> 40));
        crc.update((int) (idx >> 32));
        crc.update((int) (idx >> 24));
        crc.update((int) (idx >> 16));
        crc.update((int) (idx >> 8)) ;
        crc.update((int) idx);
        crc.update(entries[slot].data(), entries[slot].offset(), entries[slot].length());
      }
    }
    return (int) crc.getValue();
  }

  public long lowestIndex() {
    return lowestIndex;
  }

  public long highestIndex() {
    return highestIndex;
  }

  public LogEntry[] entries() {
    // Returns the backing array itself, so callers see, and can change, the live ring.
    return entries;
  }

  public LogEntry getEntry(long index) {
    // Unlike get, this does no window check and returns whatever occupies the slot, which may be
    // an entry for another index that shares the position.
    int pos = position(index);
    if (pos >= size) {
      return null;
    }
    return entries[pos];
  }
}
