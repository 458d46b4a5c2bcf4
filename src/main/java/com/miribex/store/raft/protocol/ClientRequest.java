/*
 * A client message whose payload is data()'s bytes from offset() for length().
 */
package com.miribex.store.raft.protocol;

public interface ClientRequest extends ClientPDU {

    public byte[] data();

    public int offset();

    public int length();

}
