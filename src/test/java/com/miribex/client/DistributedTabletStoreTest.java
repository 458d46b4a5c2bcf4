/*
 * Starts one registry on a free loopback port and checks that two unique counters drawn through a
 * tablet store on it differ.
 */
package com.miribex.client;

import static org.junit.Assert.assertNotEquals;

import com.miribex.Cluster;
import com.miribex.server.DistributedRegistry;
import com.miribex.util.ConsolePrinter;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class DistributedTabletStoreTest {

	@Test
	public void uniqueCountersDifferAcrossBins() throws Exception {
		// The static printer is set only when none is set, so one set earlier in the same JVM is
		// kept.
		if (DistributedRegistry.cp == null) DistributedRegistry.cp = new ConsolePrinter();
		File dir = Cluster.newDir("uniquecounter");
		DistributedRegistry registry = new DistributedRegistry(dir, new File(dir, "none.cfg"), 0, 1, 0x5EED, 1767225600000L);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", Cluster.freePort());
		registry.listenOn(address.getPort(), InetAddress.getLoopbackAddress());
		DistributedTabletStore store = new DistributedTabletStore(new InetSocketAddress[] { address });
		try {
			long first = store.generateUniqueCounter();
			// The two calls are 5 ms apart; equal results would mean two callers could share a
			// counter.
			Thread.sleep(5);
			// the scan now starts at another bin, whose counter is also at 0
			assertNotEquals(first, store.generateUniqueCounter());
		} finally {
			// The store is closed before the registry it talks to.
			store.close();
			registry.close();
		}
	}
}
