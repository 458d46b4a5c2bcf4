/*
 * Checks a key-value store over a directory tree. Files can be read under keys, stored data can be
 * flushed to new files, and a rescan picks up changed files. Each test gets a fresh
 * TemporaryFolder, which JUnit deletes after the test.
 */
package com.miribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miribex.store.KeyValue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemKeyValueStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Makes missing parent directories so nested names such as sub/b.txt can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void mapsFilesToKeysReadsThemAndFlushesKeyData() throws Exception {
		write("a.txt", "first");
		write("sub/b.txt", "second");
		FileSystemKeyValueStore fs = new FileSystemKeyValueStore(tmp.getRoot());
		// Keys are paths under the root with a leading slash and forward slashes.
		assertEquals("/sub/b.txt", fs.getKeyFor(new File(tmp.getRoot(), "sub/b.txt")));
		KeyValue a = fs.getValueBefore("/a.txt", 0, Long.MAX_VALUE);
		KeyValue b = fs.getValueBefore("/sub/b.txt", 0, Long.MAX_VALUE);
		assertEquals(fs.getStoreURI(), a.storeURI);
		assertArrayEquals("first".getBytes(), fs.readData(a.reference));
		assertArrayEquals("second".getBytes(), fs.readData(b.reference));

		long dp = fs.storeData("third".getBytes());
		// Looking up the same bytes must return the pointer storeData gave.
		assertEquals(dp, fs.lookupData("third".getBytes()));
		fs.setValue("/sub/new/c.txt", 0, fs.getStoreURI(), dp);
		// Flushing writes the key's data to its path and creates the missing sub/new directory. A
		// key that was never set gives false.
		assertTrue(fs.flushKeyDataToFile("/sub/new/c.txt"));
		assertArrayEquals("third".getBytes(), Files.readAllBytes(new File(tmp.getRoot(), "sub/new/c.txt").toPath()));
		assertFalse(fs.flushKeyDataToFile("/none.txt"));
	}

	@Test
	public void updateFromRootSeesAChangedFile() throws Exception {
		File f = write("a.txt", "first");
		FileSystemKeyValueStore fs = new FileSystemKeyValueStore(tmp.getRoot());
		KeyValue before = fs.getValueBefore("/a.txt", 0, Long.MAX_VALUE);
		write("a.txt", "changed");
		// Moving the modification time a second ahead makes the rewrite look newer, even if both
		// writes fall within the same clock tick.
		f.setLastModified(System.currentTimeMillis() + 1000);
		fs.updateFromRoot();
		KeyValue after = fs.getValueBefore("/a.txt", 0, Long.MAX_VALUE);
		assertTrue(after.nanoTime > before.nanoTime);
		assertArrayEquals("changed".getBytes(), fs.readData(after.reference));
	}
}
