/*
 * Drives a console client process against a plain cluster, one line at a time. It stores and
 * retrieves files, runs set, get, list, latest, listKeys and commit on two keys, checks that
 * errors are reported, and checks that the process exits cleanly. cmd and the field at share one
 * cursor into the process log, so each command's output is the text between the previous prompt
 * and the next one. Commands must therefore be sent one at a time and in order.
 */
package com.miribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miribex.Cluster;
import com.miribex.Cluster.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J8: the console client, started as -mode console and driven through its standard input. */
public class MiribexClientTest {

	private static final String PROMPT = "Miribex Console > ";

	private Node console;
	/**
	 * Offset in the console log just past the last prompt seen. Output before it is never matched
	 * again.
	 */
	private int at;

	/** Sends a command and answers its output, up to the next prompt. */
	private String cmd(String line) throws Exception {
		console.send(line);
		int start = at;
		// Waiting from the old offset keeps an earlier prompt from satisfying this wait, and the
		// new offset closes the slice that is answered.
		at = console.waitFor(PROMPT, at, 60000);
		return console.log().substring(start, at);
	}

	private static String find(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		// The whole output serves as the failure message, so a missing match shows what the
		// console printed.
		assertTrue(s, m.find());
		return m.group(1);
	}

	@Test
	public void storeRetrieveSetAndRead() throws Exception {
		Cluster c = Cluster.plain();
		File dir = Cluster.newDir("console");
		// a is random and larger than one small block. b holds a NUL, a CR LF pair and the byte
		// 0xFF, and is encoded as ISO-8859-1 so that each char is one byte. Both must come back
		// unchanged.
		byte[] a = new byte[70000], b = "two\0lines\r\n\u00ff".getBytes("ISO-8859-1");
		new Random().nextBytes(a);
		Files.write(new File(dir, "a.bin").toPath(), a);
		// The space in this name, and in "b out" below, checks that file names containing a space
		// are taken whole.
		Files.write(new File(dir, "b file.bin").toPath(), b);
		console = Cluster.start(dir, "2g", "com.miribex.UniversalMain", "-mode", "console",
				"-distributedRegistryAddresses", c.registryList, "-replicas", "2");
		try {
			at = console.waitFor(PROMPT, 120000);
			String refA = find("as reference (0x\\w+)", cmd("store a.bin"));
			String refB = find("as reference (0x\\w+)", cmd("store b file.bin"));
			assertTrue(cmd("retrieve " + refA + " a.out").contains("Wrote 70000 bytes"));
			cmd("retrieve " + refB + " b out");
			assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.out").toPath()));
			assertArrayEquals(b, Files.readAllBytes(new File(dir, "b out").toPath()));

			// two keys, each set twice; every value read back at its time
			String k1 = "one" + System.nanoTime(), k2 = "two" + System.nanoTime();
			String[][] sets = { { k1, refA }, { k2, refB }, { k1, refB }, { k2, refA } };
			long[] times = new long[sets.length];
			for (int i = 0; i < sets.length; i++) {
				// Each set prints the time it was given. The short sleep keeps the four times
				// apart, so that reading at each time can single out one value.
				times[i] = Long.parseLong(find(" time (\\d+) ", cmd("set " + sets[i][0] + " " + sets[i][1])));
				Thread.sleep(5);
			}
			for (int i = 0; i < sets.length; i++) {
				String s = cmd("get " + sets[i][0] + " " + times[i]);
				// A get at a value's own time answers that value, so the asAt bound here includes
				// the time given.
				assertTrue(s, s.contains("'" + sets[i][0] + "' time " + times[i] + " ") && s.contains("reference " + sets[i][1] + " "));
			}
			// One nanosecond before the first set, k1 has nothing to answer.
			assertTrue(cmd("get " + k1 + " " + (times[0] - 1)).contains("No value of '" + k1 + "'"));

			String up = cmd("list " + k1), down = cmd("list " + k1 + " 0 now desc");
			// By default list runs in ascending time order, and with desc it runs from newest to
			// oldest. Both report the two values of k1.
			assertTrue(up, up.indexOf("time " + times[0]) < up.indexOf("time " + times[2]) && up.contains("2 values"));
			assertTrue(down, down.indexOf("time " + times[2]) < down.indexOf("time " + times[0]) && down.contains("2 values"));
			// Starting at times[1] + 1 leaves out k2's first value and still reaches its second.
			assertTrue(cmd("list " + k2 + " " + (times[1] + 1)).contains("time " + times[3] + " "));
			String latest = cmd("latest " + k2);
			assertTrue(latest, latest.contains("time " + times[3] + " ") && latest.contains("1 values"));
			// Plain latest reports one value. With "now 5" it reports both values that k2 holds.
			assertTrue(cmd("latest " + k2 + " now 5").contains("2 values"));
			String keys = cmd("listKeys " + times[0]);
			assertTrue(keys, keys.contains("'" + k1 + "'") && keys.contains("'" + k2 + "'"));
			// (?s) lets .* run across the newlines of the output. The commit time has to be a
			// positive number.
			assertTrue(cmd("commit").matches("(?s).*Commit time [1-9]\\d* .*"));

			// errors are reported and the console goes on
			assertTrue(cmd("frobnicate").contains("Command 'frobnicate' not understood"));
			assertTrue(cmd("get").contains("Usage: get <key> [asAt]"));
			assertTrue(cmd("get " + k2).contains("time " + times[3] + " "));
		} finally {
			// Shutting down in finally stops the process even when an assertion fails, and the
			// process must exit with 0.
			assertEquals(0, console.shutdown());
		}
		assertTrue(console.log().contains("Miribex Console Client Closed"));
	}
}
