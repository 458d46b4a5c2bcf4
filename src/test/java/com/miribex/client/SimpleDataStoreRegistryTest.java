/*
 * Checks that SimpleDataStoreRegistry finds each added store by its URI and stops finding a store
 * once it is removed, without touching the other.
 */
package com.miribex.client;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.miribex.store.DataStoreURI;

import org.junit.Test;

public class SimpleDataStoreRegistryTest {

	@Test
	public void returnsAddedStoresUntilRemoved() {
		MemoryDataStore a = new MemoryDataStore(new DataStoreURI("mem:a"), 1024);
		MemoryDataStore b = new MemoryDataStore(new DataStoreURI("mem:b"), 1024);
		SimpleDataStoreRegistry reg = new SimpleDataStoreRegistry();
		reg.addStore(a);
		reg.addStore(b);
		// A newly built, equal URI finds the store, so lookup goes by the URI's value and not by
		// the instance.
		assertSame(a, reg.getStore(new DataStoreURI("mem:a")));
		assertSame(b, reg.getStore(new DataStoreURI("mem:b")));
		// Removing a leaves b registered.
		reg.removeStore(a);
		assertNull(reg.getStore(new DataStoreURI("mem:a")));
		assertSame(b, reg.getStore(new DataStoreURI("mem:b")));
	}
}
