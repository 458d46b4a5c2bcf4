/*
 * Static helpers for big-endian conversion between primitives and byte arrays, hex dumps,
 * stack-trace capture, free-space lookup and buffer growth, plus a running-average timer and an
 * access-ordered map. The toBytes writers check that enough room remains after the offset. The
 * toShort, toInt and toLong readers do no bounds check, so a short array fails with an index
 * exception. The main method round-trips longs through toBytes and toLong as a self-check.
 */
package com.miribex.store.raft.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Utils {
 
  public static final int BYTE_MASK = 0xff;
  public static final int FIRST_BYTE_MASK  = 0xff000000;
  public static final int SECOND_BYTE_MASK = 0x00ff0000;
  public static final int THIRD_BYTE_MASK  = 0x0000ff00;
  public static final int FOURTH_BYTE_MASK = 0x000000ff;
  public static final int LAST_THREE_BYTES = 0x00ffffff;
  public static final long INT_MASK_LONG   = 0x00000000ffffffffL;
  public static final long SHORT_MASK_LONG = 0x000000000000ffffL;

  /**
   * Writes the most significant byte at offset and the least at offset+7, so 0x0102030405060708L
   * becomes 01 02 03 04 05 06 07 08.
   */
  public static void toBytes(long v, byte[] b, int offset) {
    if (b.length - offset < 8) {
      throw new IllegalArgumentException("Cannot write long to byte array with less than 8 bytes "
                                             + "remaining from the offset.");
    }
    long mask = 0xff;
    b[offset+7] = (byte)(v & mask);
    v >>= 8;
    b[offset+6] = (byte)(v & mask);
    v >>= 8;
    b[offset+5] = (byte)(v & mask);
    v >>= 8;
    b[offset+4] = (byte)(v & mask);
    v >>= 8;
    b[offset+3] = (byte)(v & mask);
    v >>= 8;
    b[offset+2] = (byte)(v & mask);
    v >>= 8;
    b[offset+1] = (byte)(v & mask);
    v >>= 8;
    b[offset]   = (byte)(v & mask);
  }

  public static void toBytes(short v, byte[] b, int offset) {
    if (b.length - offset < 2) {
      throw new IllegalArgumentException("Cannot write short to byte array with less than 2 bytes "
                                             + "remaining from the offset.");
    }
    short mask = 0xff;
    b[offset+1] = (byte)(v & mask);
    v >>= 8;     
    b[offset]  = (byte)(v & mask);
  }

  public static void toBytes(int v, byte []b, int offset) {
    if (b.length - offset < 4) {
      throw new IllegalArgumentException("Cannot write int to byte array with less than 4 bytes "
                                             + "remaining from the offset.");
    }
    int mask = 0xff;
    b[offset+3] = (byte)(v & mask);
    v >>= 8;
    b[offset+2] = (byte)(v & mask);
    v >>= 8;
    b[offset+1] = (byte)(v & mask);
    v >>= 8;
    b[offset]   = (byte)(v & mask);
  }

	/**
	 * Reads two bytes big-endian, and the cast to short keeps the sign, so ff fe yields -2.
	 */
	public static short toShort(byte b[], int o) {
		short r = 0;
	  int i = o;
	  r = (short)(b[i++] & 0xff);
	  r = (short)((r << 8) | (0xff & b[i++]));
	  return r;
	}

  public static int toInt(byte b[], int o) {
    int r = 0;
    r = 0xff & b[o++];
    r = (r << 8);
    r = r | (0xff & b[o++]);
    r = (r << 8);
    r = r | (0xff & b[o++]);
    r = (r << 8);
    r = r | (0xff & b[o++]);
    return r;
  }

  /**
   * Each row shows the decimal offset, eight zero-padded hex bytes, then the same bytes as text.
   * Only 0x21 to 0x7e print as characters, and everything else, space included, shows as a dot.
   */
  public static String prettyPrint(byte [] b) {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < b.length; i += 8) {
      sb.append(i + " : ");
      int c, v;
      for(c = 0, v = i; (c < 8) && (v < b.length); ++c, ++v) {
        int val = b[v] & 0xff;
        if (val < 0x10) {
          sb.append("0");
        }
        sb.append(Integer.toHexString(val) + " ");
      }
      sb.append("   ");
      for(c = 0, v = i; (c < 8) && (v < b.length); ++c, ++v) {
        char ch = (char)(b[v] & 0xff);
        if (ch >= 0x21 && ch <= 0x7e) {
          sb.append(ch);
        }
        else {
          sb.append(".");
        }
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  /**
   * Same rows as prettyPrint, without the text column.
   */
  public static String prettyPrint2(byte [] b) {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < b.length; i += 8) {
      sb.append(i + " : ");
      int c, v;
      for(c = 0, v = i; (c < 8) && (v < b.length); ++c, ++v) {
        int val = b[v] & 0xff;
        if (val < 0x10) {
          sb.append("0");
        }
        sb.append(Integer.toString(val, 16) + " ");
      }
      sb.append("\n"); 
    }
    return sb.toString();
  }

  public static long toLong(byte []b, int offset) {
    return toLong(b, offset, 7);
  }
  
  /**
   * Reads 1 + extraBytes bytes big-endian. With extraBytes 7 it reads a full long; with extraBytes
   * 3 it reads four bytes into the low half, with no sign extension.
   */
  public static long toLong(byte []b, int offset, int extraBytes) {
    long r = 0;
    int i = offset;
    r = (b[i++] & 0xff);
    for(int j = 0; j < extraBytes; ++j) {
    	r = (r << 8 | (0xff & b[i++]));
    }
    return r;
  }

  public static String byteArrayToHex(byte [] b) {
    return byteArrayToHex(b, 0, b.length);
  }
  
  /**
   * Returns an empty string for a null array. Otherwise each byte becomes two lowercase hex digits
   * followed by a comma, so {1, -1} gives "01,ff,".
   */
  public static String byteArrayToHex(byte []b, int offset, int len) {
    StringBuilder sb = new StringBuilder();
    if (b == null) {
      return sb.toString();
    }
    for(int i = offset; i < offset + len; ++i) {
      sb.append(String.format("%02x", b[i]&0xff) + ",");
    }
    return sb.toString();
  }

  public long CRC32C(byte [] b, int off, int len) {
    return 0;
  }
  
  /**
   * Usable bytes on the partition holding the process's working directory.
   */
  public static long getFreeSpace() {
    File f = new File("./");
    return f.getUsableSpace();
  }

  public static class AverageTimer {
    private final String name;
    private long sum;
    private int nVals;

    public AverageTimer(String n) {
      name = n;
      sum = 0;
      nVals = 0;
    }

    /**
     * Only update is synchronized; average and error read sum and nVals without the lock.
     */
    public synchronized void update(long dur) {
      sum += dur;
      ++nVals;
    }

    public float average() {
      float r = 0;
      if (nVals > 0) {
        r = (float)sum / nVals;
      }
      return r;
    }

    /**
     * sqrt(n)/n times the average equals the average divided by sqrt(n), so four values averaging
     * 10 give 5.
     */
    public float error() {
      float e = 0;
      if (nVals > 0) {
        e = (float)Math.sqrt(nVals) / (float)nVals * average();
      }
      return e;
    }
    
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(name + " : ");
      sb.append(average() + " plus/minus " + error());
      return sb.toString();
    }

  }

  public class LRUMap<K,V> extends LinkedHashMap<K,V> {
    private final int maxSize;
    
    public LRUMap(int max) {
      // The true flag orders entries by access, so get moves an entry to the end and the eldest
      // entry is the least recently used.
      super(max,.75F, true);
      maxSize = max;
    }
    
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
      return size() + 1 >= maxSize;
    }
  }
  
  /**
   * Returns b unchanged only when it is strictly longer than offset + length. Otherwise it copies
   * into an array of twice the size plus one, so a 10-byte array with offset 4 and length 6 grows
   * to 21.
   */
  public static byte [] ensureLength(byte [] b, int offset, int length) {
    if (b.length > offset + length) {
      return b;
    }
    byte [] nb = new byte[b.length * 2 + 1];
    System.arraycopy(b, 0, nb, 0, b.length);
    return nb;
  }
  
  public static String toString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    return sw.toString();
  }

  public static void main(String [] args) {
    byte [] b = new byte[64];
    // i halves from Long.MIN_VALUE through -1 to 0 over 64 rounds. In the first round i - 1 wraps
    // to Long.MAX_VALUE, so both extremes are tested.
    for(long i = Long.MIN_VALUE; i < 0; i /= 2) {
      toBytes(i - 1, b, 0);
      long j = toLong(b, 0);
      if (i - 1 != j) {
        System.out.println("i, j " + (i - 1) + ", " + j);
        return;
      }
    }
  }


  
}
