/*
 * Declares one lookup that resolves a DataStoreURI to its DataStore.
 */
package com.miribex.store;

public interface DataStoreRegistry {

	public DataStore getStore(DataStoreURI storeURI);

}
