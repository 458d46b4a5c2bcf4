/*
 * Describes the reply a peer returns for one client request: which client and request it answers,
 * a Status, and the peer's view of the leader id. Status turns each constant into a one-byte wire
 * code and back through a lookup map.
 */
package com.miribex.store.raft.protocol;

import java.util.HashMap;
import java.util.Map;

public interface ClientResponse extends ClientPDU {
    
  public ClientID clientID();
  
  public int requestID();
  
  public Status status();
  
  public short leaderID();
  
  
    public enum Status {
        SUCCESS((byte)0),
        FAILURE((byte)1),
        FAILURE_FOLLOWER((byte)2),
        FAILURE_CANDIDATE((byte)3),
        FAILURE_PREVIOUS_REQUEST_PENDING((byte)4),
        FAILURE_INVALID_REQUEST((byte)5);
        
        
        private final byte val;
        /**
         * Filled by the static block below, because enum constants are built before this field
         * exists and so cannot register themselves.
         */
        private static Map<Byte,Status> map = new HashMap<Byte,Status>();
        
        private Status(byte val) {
            this.val = val;
        }
        
        /**
         * A byte with no matching constant yields null.
         */
        public static Status fromByte(byte val) {
            return map.get(val);
        }
      
        static {
            for (Status status : Status.values())
                map.put(status.val, status);
        }
        
        public byte value() {return val;}
    }
}
