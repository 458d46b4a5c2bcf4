/*
 * Tags a client message with a client ID and integer request ID.
 */
package com.miribex.store.raft.protocol;

public interface ClientPDU {

    public ClientID clientID();

    public int requestID();

}
