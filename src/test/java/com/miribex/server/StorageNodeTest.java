/*
 * Tests storage-node parts one at a time against files in a temporary folder: a FileTabletStore
 * whose storage file was cut short, FileStorageChannel writes and the capacity limit of a
 * BufferedStorageChannel, a TabletHealerCache opened over a file it did not write, and a
 * MiribexTabletServer whose registration thread must end once the server closes. open locates
 * tablet 1's index file and its storage file in a directory.
 */
package com.miribex.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.miribex.Cluster;
import com.miribex.util.ConsolePrinter;
import com.miribex.util.ReferenceTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J3 and J13: the storage node's store files, channels, healer cache and registration thread. */
public class StorageNodeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static FileTabletStore open(File dir) throws IOException {
		File index = FileTabletStore.findIndexFile(dir, 1);
		return FileTabletStore.openTabletStore(index, FileTabletStore.findStorageFile(index));
	}

	@Test
	public void storeWithLostDataAndItsCounters() throws Exception {
		File dir = tmp.newFolder();
		// Before formatting, the directory has no index file for tablet 1.
		assertNull(FileTabletStore.findIndexFile(dir, 1));
		FileTabletStore.formatTabletStore(dir, "t", 0x5EED, 1, 99L, 1000L);
		FileTabletStore store = open(dir);
		byte[] kept = new byte[100], lost = new byte[100];
		// Setting one byte makes the second buffer differ from the first, so it is stored as a
		// separate entry.
		lost[0] = 1;
		long keptRef = store.storeData(ReferenceTools.formatSettableReference(1), kept);
		store.storeData(ReferenceTools.formatSettableReference(1), lost);
		store.close();
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, "t_1.xds"), "rw")) {
			// Cutting 50 bytes off the end of t_1.xds leaves the entry written last incomplete.
			f.setLength(f.length() - 50);
		}
		store = open(dir);
		try {
			// On reopening, only the entry whose bytes are all there is kept in the index.
			assertEquals(1, store.getIndexSize());
			assertEquals(keptRef, store.getIndexEntryAt(0).externalRef);
			Set<Long> counters = new HashSet<>();
			// 512 calls in a row must each give a counter no other call gave.
			for (int i = 0; i < 512; i++) counters.add(store.generateUniqueCounter());
			assertEquals(512, counters.size());
		} finally {
			store.close();
		}
	}

	@Test
	public void channelWritesFromABufferOffsetAndStopsAtCapacity() throws Exception {
		FileStorageChannel file = new FileStorageChannel(tmp.newFile());
		file.appendData(new byte[100]);
		byte[] data = { 0, 0, 1, 2, 3, 4 };
		// The four bytes from data[2] to data[5] are written at position 96 and end exactly at the
		// 100 bytes already appended.
		assertEquals(4, file.writeData(96, data, 2, 4));
		byte[] back = new byte[4];
		file.readData(96, back);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, back);
		file.close();

		FileStorageChannel small = new FileStorageChannel(tmp.newFile()) {
			@Override
			public long getCapacity() {
				return 100;
			}
		};
		// The buffer of 64 bytes is smaller than the 100-byte capacity of the channel beneath it.
		BufferedStorageChannel buffered = new BufferedStorageChannel(small, 64);
		try {
			buffered.appendData(new byte[200]);
			fail("appended past the channel's capacity");
		} catch (IOException expected) {
		}
		// The append fails, but the channel is filled up to its capacity and no further.
		assertEquals(100, small.getSize());
		buffered.close();
	}

	@Test
	public void healerCacheReplacesAForeignFile() throws Exception {
		File dir = tmp.newFolder();
		byte[] foreign = new byte[16 + 65556];
		// The file keeps 16 zero bytes followed by 0xFF bytes, content that the cache itself did
		// not write.
		Arrays.fill(foreign, 16, foreign.length, (byte) 0xFF);
		Files.write(new File(dir, "t_1.xref").toPath(), foreign);
		TabletHealerCache cache = new TabletHealerCache(dir, "t", 1);
		cache.setLevel(5, 3, 7L, 8L, 2, 1);
		cache.close();
		cache = new TabletHealerCache(dir, "t", 1);
		// Level 5, set after the foreign file was there, survives a close and a reopen under the
		// same key arguments.
		assertEquals(5, cache.getLevel(3, 7L, 8L, 2, 1));
		cache.close();
	}

	@Test
	public void registrationThreadEndsWithTheServer() throws Exception {
		if (DistributedRegistry.cp == null) DistributedRegistry.cp = new ConsolePrinter();
		File dir = tmp.newFolder();
		// The registry gets a folder of its own, and the store is formatted in dir.
		DistributedRegistry reg = new DistributedRegistry(tmp.newFolder(), new File(dir, "none.cfg"), 0, 3, 0x5EED, 1000L);
		int port = Cluster.freePort();
		reg.listenOn(port, InetAddress.getLoopbackAddress());
		FileTabletStore.formatTabletStore(dir, "t", 0x5EED, 1, 99L, 1000L);
		MiribexTabletServer server;
		try {
			server = new MiribexTabletServer(1, 0x5EED, open(dir), new InetSocketAddress[] { new InetSocketAddress("127.0.0.1", port) }, false, 0);
		} finally {
			// The registry is closed in finally, so the server below closes with no registry left
			// to reach.
			reg.close();
		}
		server.close();
		long end = System.currentTimeMillis() + 3000;
		while (registrarRunning() && System.currentTimeMillis() < end) Thread.sleep(100);
		assertFalse(registrarRunning());
	}

	/**
	 * Scans every live thread's stack for a frame of the nested Registrar class.
	 */
	private static boolean registrarRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().endsWith("MiribexTabletServer$Registrar")) return true;
		return false;
	}
}
