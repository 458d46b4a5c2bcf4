/*
 * Runs MemoryKeyValueStore's time-bounded queries over a short history made of a single set, an
 * atomic two-key set and a null set, and checks that a key that was never set gives no value from
 * any query.
 */
package com.miribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.DataStoreURI;
import com.miribex.store.KeyIterator;
import com.miribex.store.KeyValue;
import com.miribex.store.KeyValueIterator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MemoryKeyValueStoreTest {

	private static final DataStoreURI URI = new DataStoreURI("mem:test");

	@Test
	public void answersValuesBeforeAndAfterListsAndKeys() throws Exception {
		MemoryKeyValueStore kv = new MemoryKeyValueStore();
		// The times come in the order t1 < t2 < t3, and the history becomes a = 11, 12, null and b
		// = 21.
		long t1 = kv.setValue("a", 0, URI, 11);
		long t2 = kv.setValuesAtomic(new String[] { "a", "b" }, 0, URI, new long[] { 12, 21 });
		long t3 = kv.setValueNull("a", 0);
		assertEquals(t3, kv.getGlobalCommitTime());

		// The upper bound t2 is exclusive: 12 was written at t2 and is not seen yet, so the value
		// from t1 is answered.
		assertEquals(11, kv.getValueBefore("a", 0, t2).reference);
		assertEquals(12, kv.getValueBefore("a", 0, t3).reference);
		// The start bound is exclusive as well, so the value after t1 is the one written at t2.
		assertEquals(12, kv.getValueAfter("a", t1, Long.MAX_VALUE).reference);
		// The null set counts as a value in its own right and carries its own time.
		assertEquals(t3, kv.getValueAfter("a", t2, Long.MAX_VALUE).nanoTime);
		assertEquals(21, kv.getValueBefore("b", 0, Long.MAX_VALUE).reference);

		ConstantKeyValueIterator it = kv.getKeyValues("a", true, 0, Long.MAX_VALUE);
		assertEquals(11, it.next().reference);
		assertEquals(12, it.next().reference);
		// The third entry is the null set, and once the history is used up the iterator answers
		// null.
		assertEquals(t3, it.next().nanoTime);
		assertNull(it.next());

		List<String> keys = new ArrayList<>();
		KeyIterator ki = kv.getKeys(0, Long.MAX_VALUE);
		for (String k = ki.next(); k != null; k = ki.next()) keys.add(k);
		assertEquals("[a, b]", keys.toString());
		keys.clear();
		// From t2 on, only a changed again (at t3). b was last set at t2 itself, so it is left
		// out.
		ki = kv.getKeys(t2, Long.MAX_VALUE);
		for (String k = ki.next(); k != null; k = ki.next()) keys.add(k);
		assertEquals("[a]", keys.toString());

		List<String> all = new ArrayList<>();
		KeyValueIterator vi = kv.getAllValues(0, Long.MAX_VALUE);
		for (KeyValue v = vi.next(); v != null; v = vi.next()) all.add(v.key + v.reference);
		// Values come grouped by key and in time order within each key. The null set's reference
		// reads as 0.
		assertEquals("[a11, a12, a0, b21]", all.toString());
	}

	@Test
	public void unknownKeyHasNoValue() throws Exception {
		MemoryKeyValueStore kv = new MemoryKeyValueStore();
		kv.setValue("a", 0, URI, 11);
		// For a key that was never set, each query answers null rather than throwing.
		// getStateBefore answers a state whose keyValue is null.
		assertNull(kv.getValueBefore("x", 0, Long.MAX_VALUE));
		assertNull(kv.getValueAfter("x", 0, Long.MAX_VALUE));
		assertNull(kv.getStateBefore("x", 0, Long.MAX_VALUE).keyValue);
		assertNull(kv.getKeyValues("x", true, 0, Long.MAX_VALUE).next());
	}
}
