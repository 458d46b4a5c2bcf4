/*
 * Calls DistributedRegistry directly through handleSocketStreams with request bytes built by hand.
 * It checks that a submitted store config keeps an allocation the registry already made, and that
 * a config with a different Miribex ID is refused. It also checks that a FileKeyValueStore serves
 * reads of a key while another thread appends to it. request frames each call the same way and
 * discards the response. configSubmit builds the length-prefixed body that request code 4 takes.
 */
package com.miribex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.miribex.client.StoreConfig;
import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.util.ConsolePrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J2: the registry's handling of requests, and its key-value store. */
public class DistributedRegistryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every request starts with the same two longs and then the request code. In-memory streams
	 * stand in for a socket, and the response is not read.
	 */
	private static void request(DistributedRegistry reg, int code, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeLong(52564124722279168L);
		d.writeLong(1003L);
		d.writeInt(code);
		d.write(body);
		reg.handleSocketStreams(0, InetAddress.getLoopbackAddress(), false, new ByteArrayInputStream(b.toByteArray()),
				new ByteArrayOutputStream());
	}

	private static byte[] configSubmit(StoreConfig config) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The serialized config is preceded by its length as an int.
		byte[] data = config.writeToArray();
		d.writeInt(data.length);
		d.write(data);
		return b.toByteArray();
	}

	@Test
	public void submittedConfigIsMergedNotSwappedIn() throws Exception {
		// The registry's static console printer is set only when no earlier test has set it.
		if (DistributedRegistry.cp == null) DistributedRegistry.cp = new ConsolePrinter();
		File dir = tmp.newFolder();
		// none.cfg names a file that does not exist in the fresh folder.
		DistributedRegistry reg = new DistributedRegistry(dir, new File(dir, "none.cfg"), 0, 3, 0x5EED, 1000L);
		try {
			// a store ID is allocated (request 2)
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(0);
			d.writeLong(7L);
			d.writeLong(2000L);
			d.writeInt(64 * 1024 * 1024);
			d.writeInt(1024);
			request(reg, 2, b.toByteArray());
			// Slot 0 of the registry's store config is now allocated.
			assertTrue(reg.getStoreConfig().getInfo(0).isAllocated());

			// a combined config a client put together before that keeps the allocation
			request(reg, 4, configSubmit(new StoreConfig("5EED", 1000L, 0x5EED)));
			// After a fresh config is submitted, slot 0 is still allocated, so the submission did
			// not drop the registry's allocation.
			assertTrue(reg.getStoreConfig().getInfo(0).isAllocated());
			// a config of another Miribex ID is refused
			try {
				// The refusal surfaces as an IllegalStateException thrown out of
				// handleSocketStreams itself.
				request(reg, 4, configSubmit(new StoreConfig("5EED", 1000L, 0x5EEE)));
				fail("a config of another store was taken");
			} catch (IllegalStateException expected) {
			}
			// The refused config leaves the registry's own ID in place.
			assertEquals(0x5EED, reg.getStoreConfig().getMiribexID());
		} finally {
			reg.close();
		}
	}

	@Test
	public void keyValueReadsDuringAppends() throws Exception {
		File dir = tmp.newFolder();
		FileKeyValueStore kvs = new FileKeyValueStore(new File(dir, "kv.kvs"), 0, new SimpleDirectoryDataStore(new File(dir, "ds")));
		// A one-slot array carries the writer's exception out of the lambda, which cannot assign a
		// local variable.
		Throwable[] failure = new Throwable[1];
		Thread writer = new Thread(() -> {
			try {
				// One writer sets key k 20000 times while this thread reads the same key.
				for (int i = 1; i <= 20000; i++) kvs.setKeyValue("k", i);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		writer.start();
		try {
			// Reads repeat for as long as the writer runs, each time walking the whole history and
			// then asking for the latest value. An exception thrown here fails the test directly.
			while (writer.isAlive()) {
				ConstantKeyValueIterator it = kvs.getKeyValues("k", true, 0, Long.MAX_VALUE);
				while (it.next() != null) ;
				kvs.getLatestValue("k");
			}
		} finally {
			// join runs even if a read throws, so the writer has finished before the store is
			// closed.
			writer.join();
			kvs.close();
		}
		assertNull(failure[0]);
		// The last value set was 20000, so it is the latest reference once the writer is done.
		assertEquals(20000, kvs.getLatestValue("k").reference);
	}
}
