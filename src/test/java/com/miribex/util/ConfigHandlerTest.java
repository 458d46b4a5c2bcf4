/*
 * Checks that ConfigHandler builds settings from command-line options and script files, then reads
 * them back as typed values with defaults. Each test builds a fresh handler over a temporary
 * folder, and the order in which scripts and options are applied decides which value wins.
 */
package com.miribex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void optionsFlagsAndAddressLists() throws Exception {
		ConfigHandler c = ConfigHandler.buildConfigFromArgs("Test", tmp.getRoot(), true,
				new String[] { "-port", "90", "-debug", "-registries", "127.0.0.1:2022,127.0.0.1:2023", "-name", "store a" });
		assertEquals(90, c.getInt("port", 0));
		assertTrue(c.getBoolean("debug", false));
		assertEquals("store a", c.getString("name", null));
		assertEquals(7, c.getInt("absent", 7));
		InetSocketAddress[] a = c.getIPAddresses("registries", 2022);
		assertEquals(2, a.length);
		assertEquals(2023, a[1].getPort());
		assertEquals("127.0.0.1", a[1].getAddress().getHostAddress());
		// An absent key still yields an address, carrying the given default port 5000.
		assertEquals(5000, c.getIPAddresses("absent", 5000)[0].getPort());
	}

	@Test
	public void laterScriptOrOptionOverridesEarlier() throws Exception {
		Files.write(new File(tmp.getRoot(), "a.js").toPath(), "port = 70; host = 'fromScript';".getBytes());
		Files.write(new File(tmp.getRoot(), "b.js").toPath(), "host = 'fromDirScript';".getBytes());
		ConfigHandler c = ConfigHandler.buildConfigFromArgs("Test", tmp.getRoot(), true,
				new String[] { "-port", "80", "-host", "fromOption", "a.js", "-port", "90" });
		// b.js runs first (a directory script), then the options, a.js and the options after it
		assertEquals(90, c.getInt("port", 0));
		assertEquals("fromScript", c.getString("host", null));
		ConfigHandler d = ConfigHandler.buildConfigFromArgs("Test", tmp.getRoot(), true, new String[] { "-port", "80" });
		// With no script named, the host from b.js stands and -port sets 80.
		assertEquals("fromDirScript", d.getString("host", null));
		assertEquals(80, d.getInt("port", 0));
		// the same option and value after the file still overrides it
		ConfigHandler e = ConfigHandler.buildConfigFromArgs("Test", tmp.getRoot(), true,
				new String[] { "-port", "80", "a.js", "-port", "80" });
		// a.js sets 70 in between, so the repeated -port 80 must be applied again and not skipped
		// as unchanged.
		assertEquals(80, e.getInt("port", 0));
	}

	@Test
	public void negativeValuesRoundToNearest() throws Exception {
		ConfigHandler c = new ConfigHandler();
		c.executeScript("test", "whole = -2; part = -2.6;");
		assertEquals(-2, c.getInt("whole", 0));
		// -2.6 must give -3, so truncating toward zero, which gives -2, would fail.
		assertEquals(-3, c.getInt("part", 0));
		assertEquals(-3L, c.getLong("part", 0));
		assertEquals((short) -3, c.getShort("part", (short) 0));
	}
}
