package com.miribex.client;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Has two threads call structurallyDifferent on the same pair of configs in opposite directions at
 * once. The test fails if either thread is still running 20 seconds after it is joined.
 */
public class StoreConfigTest {

	@Test
	public void twoConfigsComparedBothWaysAtOnceDoNotDeadlock() throws Exception {
		StoreConfig a = new StoreConfig("s", 1, 2), b = new StoreConfig("s", 1, 2);
		Thread[] threads = { new Thread(() -> { for (int i = 0; i < 50; i++) a.structurallyDifferent(b); }),
				new Thread(() -> { for (int i = 0; i < 50; i++) b.structurallyDifferent(a); }) };
		for (Thread t : threads) {
			// Daemon threads cannot keep the JVM alive if they do end up blocked.
			t.setDaemon(true);
			t.start();
		}
		for (Thread t : threads) {
			t.join(20000);
			// join with a timeout returns even if the thread hangs, so isAlive is what tells a
			// deadlock apart.
			assertFalse("deadlocked", t.isAlive());
		}
	}
}
