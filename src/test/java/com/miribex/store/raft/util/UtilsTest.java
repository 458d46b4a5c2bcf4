/*
 * Runs Utils.main as a self-test with standard output captured, then checks a long round-trip at
 * an offset.
 */
package com.miribex.store.raft.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void selfTestFindsNoMismatch() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// Each call is made on its own.
			Utils.main(new String[0]);
		} finally {
			// Restoring in finally keeps System.out redirected for no later test, even if main
			// throws.
			System.setOut(old);
		}
		// Any output from main counts as a reported mismatch.
		assertEquals("", out.toString());
		byte[] b = new byte[32];
		Utils.toBytes(0x0102030405060708L, b, 16);
		assertEquals(0x0102030405060708L, Utils.toLong(b, 16));
		// 0x010203 is the first three bytes written at 16, so toBytes writes the most significant
		// byte first.
		assertEquals(0x010203L, Utils.toLong(b, 16, 2));
	}
}
