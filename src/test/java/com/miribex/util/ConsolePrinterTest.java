/*
 * Checks that ConsolePrinter stops reading standard input once it reports end of input: the stub
 * counts reads, always returns -1, and fewer than five reads may occur in 300 ms.
 */
package com.miribex.util;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConsolePrinterTest {

	@Test
	public void endOfInputIsNotReadAgainAndAgain() throws Exception {
		AtomicInteger reads = new AtomicInteger();
		InputStream stdin = System.in;
		System.setIn(new InputStream() {
			public int read() {
				reads.incrementAndGet();
				return -1;
			}
		});
		ConsolePrinter cp;
		try {
			cp = new ConsolePrinter(0, "", null);
		} finally {
			// System.in is restored at once, since the printer takes its input when built.
			System.setIn(stdin);
		}
		Thread t = new Thread(cp::readInputLine);
		t.setDaemon(true);
		t.start();
		Thread.sleep(300);
		assertTrue("reads: " + reads.get(), reads.get() < 5);
		t.interrupt();
	}
}
