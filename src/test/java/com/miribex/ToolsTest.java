/*
 * Starts tools by class name as separate processes through Cluster.start and judges them by exit
 * value and log text. runToEnd serves tools that end by themselves. The load test and the registry
 * probe are killed in finally once their logs show enough. The last two tests prepare the
 * directory each tool uses before starting it.
 */
package com.miribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miribex.Cluster.Node;
import com.miribex.server.FileKeyValueStore;
import com.miribex.server.SimpleDirectoryDataStore;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J10, J12, J13, J14: the tools started by class name, run as a user runs them. */
public class ToolsTest {

	/**
	 * Waits up to 120 s for the process to exit; a nonzero exit fails with the log as the message.
	 */
	private static String runToEnd(Node n) throws Exception {
		assertTrue("still running", n.process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(n.log(), 0, n.process.exitValue());
		return n.log();
	}

	@Test
	public void dataStoreLoadTestVerifiesWhatItWrote() throws Exception {
		Cluster c = Cluster.plain();
		Node n = Cluster.start(Cluster.newDir("datastoretest"), "512m", "com.miribex.test.DataStoreTest",
				"-distributedRegistryAddresses", c.registryList, "-replicas", "2", "-writeTest", "-readTest", "-verify",
				"-verbose", "-size", "4096");
		try {
			// The progress line must appear within 90 s and the rate line within 10 s after it.
			// The log must then hold no read failure or exception.
			n.waitFor("Client 0: 3 of 1000  Read 200", 90000);
			n.waitFor("Ops/sec", 10000);
			String log = n.log();
			assertFalse(log, log.contains("READ FAILED") || log.contains("Exception"));
			assertTrue(log, log.contains("Ops/sec"));
		} finally {
			n.process.destroyForcibly();
		}
	}

	@Test
	public void registryClientProbeGetsDistinctCounters() throws Exception {
		Cluster c = Cluster.plain();
		Node n = Cluster.start(Cluster.newDir("registryclient"), "256m", "com.miribex.client.DistributedRegistryClient",
				"-distributedRegistryAddresses", c.registryList);
		try {
			n.waitFor("Got allocation 3 ", 60000);
			Set<String> values = new HashSet<>();
			// The group captures the signed number after each allocation index. count equals the
			// set size only when no value repeats; four lines with one repeat give 4 against 3.
			Matcher m = Pattern.compile("Got allocation \\d+ +(-?\\d+)").matcher(n.log());
			int count = 0;
			for (; m.find(); count++) values.add(m.group(1));
			assertEquals(n.log(), count, values.size());
		} finally {
			n.process.destroyForcibly();
		}
	}

	@Test
	public void healerCacheSelfTest() throws Exception {
		File dir = Cluster.newDir("healercache");
		// The tool's store directory is made before it starts.
		new File(dir, "MiribexStore").mkdirs();
		String log = runToEnd(Cluster.start(dir, "256m", "com.miribex.server.TabletHealerCache"));
		assertTrue(log, log.contains("Checked 900 read/writes"));
		assertTrue(new File(dir, "MiribexStore/MiribexStore_0.xref").length() > 16);
	}

	@Test
	public void keyValueLogReplay() throws Exception {
		File dir = Cluster.newDir("kvreplay");
		File reg = new File(dir, "MiribexRegistry");
		reg.mkdirs();
		SimpleDirectoryDataStore ds = new SimpleDirectoryDataStore(new File(reg, "Reg1DS"));
		FileKeyValueStore kvs = new FileKeyValueStore(new File(reg, "Reg1KV.log"), 1, ds);
		kvs.setKeyValue("config", new byte[] { 1, 2, 3 });
		kvs.close();
		ds.close();
		long length = new File(reg, "Reg1KV.log").length();
		runToEnd(Cluster.start(dir, "256m", "com.miribex.server.FileKeyValueStore"));
		// Replaying the log must not write to it, so its length must stay as it was.
		assertEquals(length, new File(reg, "Reg1KV.log").length());
	}
}
