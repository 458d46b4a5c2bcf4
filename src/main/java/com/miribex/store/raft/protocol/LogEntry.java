/*
 * Abstract log entry whose ordering, equality and hash are built only from its abstract accessors.
 * compareTo looks at index alone, equals adds term and the data contents, and hashCode further
 * mixes in the client id and request id.
 */
package com.miribex.store.raft.protocol;

import java.util.Arrays;

public abstract class LogEntry implements ClientPDU, Comparable {

  
  public abstract long index();
  
  public abstract long term();
  
  public abstract byte[] data();
  
  public abstract int offset();
  
  public abstract int length();
  
  public abstract void setData(byte[] arr, int offset, int length);
  
  @Override
  public int compareTo(Object o) {
      // Comparable requires a NullPointerException for null; any non-LogEntry argument fails the
      // cast below.
      if (o == null) throw new NullPointerException();
      LogEntry that = (LogEntry)o;
      if (that.index() > this.index()) return -1;
      else if (that.index() == this.index()) return 0;
      else return 1;
  }
  
  @Override
  public boolean equals(Object obj) {
      if (!(obj instanceof LogEntry)) return false;
      LogEntry that = (LogEntry)obj;
      if (that.index() != this.index()) return false;
      if (that.term() != this.term()) return false;
      if (that.data() == null && this.data() == null) return true;
      if ((this.data() != null) && (that.data() != null)) {
          // Two non-null arrays count as equal when Arrays.hashCode over the whole arrays agrees;
          // offset and length take no part.
          return (Arrays.hashCode(that.data()) == Arrays.hashCode(this.data()));
      }
      return false;
  }
  
  @Override
  public int hashCode() {
          // Each long is added into an int, which compound assignment truncates; e.g. index 1,
          // term 1, client (0,0), request 0 and null data give 1, 31, 32, 992, 992, 30752, 30752,
          // 953312, 953312, then 29552672.
          int i = 0;
          i += index();
          i *= 31;
          i += term();
          i *= 31;
          i += clientID().first();
          i *= 31;
          i += clientID().second();
          i *= 31;
          i += requestID();
          i *= 31;
                  if (data() != null) {
                          i += Arrays.hashCode(data());
                          i *= 31;
                  }

          return i;
  }
  
  public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("index, clientID, requestID,  term, data ");
      sb.append(index()); sb.append(", ");
      sb.append(clientID()); sb.append(", ");
      sb.append(requestID()); sb.append(", ");
      sb.append(term()); sb.append(", ");
      // Appending a byte array prints its type and identity hash, not its bytes.
      sb.append(data());
      return sb.toString();
  }
  
}
