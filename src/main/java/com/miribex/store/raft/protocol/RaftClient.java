/*
 * Client side of the raft protocol: builds requests from a byte-array slice, finds the peers'
 * short IDs, submits a request to one peer by ID, and handles the responses that come back.
 */
package com.miribex.store.raft.protocol;

import java.io.IOException;

public interface RaftClient {

    public ClientID clientID();

    public ClientRequest createRequest(final byte[] value, final int offset, final int length);

    //finds the raft peers ready to receive requests.
    public short[] getPeerIDs() throws IOException;

    public void submitRequest(final ClientRequest request, final short peerID) throws IOException;

    public void handleResponse(final ClientResponse response) throws IOException;

}
