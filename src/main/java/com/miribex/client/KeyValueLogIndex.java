package com.miribex.client;

import java.net.InetSocketAddress;

/**
 *  An index of a key-value log, kept on a store registry.
 */
public class KeyValueLogIndex {
    
    private InetSocketAddress registryAddress;
    
    /**
     *  Create a log index on a particular registry address
     *  @param registry is the address of some store registry acting
     *  as a machine for hosting log index data structures
     */
    public KeyValueLogIndex(InetSocketAddress registry) {
      // Only the address is kept; nothing here contacts the registry.
      this.registryAddress = registry;
    }
}
