/*
 * Maps store URI strings to DataStore objects for lookup by DataStoreURI. addStore and removeStore
 * swap in an edited copy of the map under the object's lock. A store added under an existing URI
 * replaces the earlier one, and null stores or URIs are ignored.
 */
package com.miribex.client;

import com.miribex.store.DataStore;
import com.miribex.store.DataStoreRegistry;
import com.miribex.store.DataStoreURI;

import java.util.HashMap;

/**
 * Simple data store registry to be used on the client-side
 * 
 * 
 */
public class SimpleDataStoreRegistry implements DataStoreRegistry {
	private HashMap index=new HashMap();


	@Override
	public synchronized DataStore getStore(DataStoreURI storeURI) {
		if (storeURI == null)
			return null;
		return ((DataStore) index.get(storeURI.getURI()));
	}

	public synchronized void removeStore(DataStore store) {
		if (store == null)
			return;
		HashMap nx = new HashMap();
		nx.putAll(index);
		nx.remove(store.getStoreURI().getURI());
		index = nx;
	}

	public synchronized void addStore(DataStore store) {
		if (store == null)
			return;
		HashMap nx = new HashMap();
		nx.putAll(index);
		nx.put(store.getStoreURI().getURI(), store);
		index = nx;
	}

}
