/*
 * Runs UniversalMain.main in this JVM with standard output captured, then checks the banner, the
 * mode list and the error for an unknown mode.
 */
package com.miribex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J1: the banner and the mode list; an unknown mode is reported first. */
public class UniversalMainTest {

	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output goes to a buffer, and finally restores the old stream so later output is not lost
		// if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			UniversalMain.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void bannerAndModeList() throws Exception {
		for (String[] args : new String[][] { {}, { "-mode", "help" }, { "-mode", "nonsense" } }) {
			String s = run(args);
			assertTrue(s, s.contains("Copyright Example Vendor Inc (2017) All Rights Reserved.")
					&& s.contains("Version: 6.20170312"));
			assertTrue(s, s.contains("-mode registry      : start the Miribex Registry")
					&& s.contains("-mode console       : start a Miribex Console Client"));
			int bad = s.indexOf("Did not understand mode 'nonsense'");
			// args[1] is read only when args is not empty. For an unknown mode the error must come
			// before the option list.
			if (args.length == 0 || args[1].equals("help")) assertFalse(s, bad >= 0);
			else assertTrue(s, bad >= 0 && bad < s.indexOf("Mode options are:"));
		}
	}
}
