/*
 * Identifies a client by a 128-bit value held as two longs, compared by value and hashed from a
 * fold computed once in the constructor. serialize writes first then second as two big-endian
 * longs, the 16 bytes LENGTH counts, and deserialize reads them back in that same order.
 */
package com.miribex.store.raft.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClientID {
  
  public static final int LENGTH = 16;
  
  private final long[] clientID;
  private final int hc;
  
  private ClientID (long[] val) {
    this(val[0],val[1]);
  }
  private ClientID (long first, long second) {
    clientID = new long[2];
    clientID[0] = first;
    clientID[1] = second;
    // XORs the low and high 32 bits of both halves; e.g. first 0, second 5 gives 0 ^ 0 ^ 5 ^ 0 =
    // 5.
    hc = (int)clientID[0] ^ (int)(clientID[0]>>32) ^ (int)clientID[1] ^ (int)(clientID[1]>>32);
  }
  
  public long first() {return clientID[0];}
  public long second() {return clientID[1];}
  
  public boolean equals(Object obj) {
    if (!(obj instanceof ClientID))
      return false;
    ClientID that = (ClientID)obj;
    if ((that.clientID[0] != this.clientID[0]) || (that.clientID[1] != this.clientID[1]))
      return false;
    return true;
  }
  public int hashCode() {return hc;}
  
  public static ClientID getClientID(long first, long second) {
    return new ClientID(first, second);
  }
  
  public static ClientID deserialize(DataInputStream dis) throws IOException {
    return getClientID(dis.readLong(), dis.readLong());
  }
  
  public void serialize(DataOutputStream dos) throws IOException {
    dos.writeLong(clientID[0]);
    dos.writeLong(clientID[1]);
  }
  
  /**
   * The first half is zero and the short is sign-extended into the second, so sid -1 gives second
   * -1.
   */
  public static ClientID toClientID(short sid) {
   return getClientID(0,sid);
  }
  
  public String toString() {
        return clientID[0] + "," + clientID[1];
    }
}
