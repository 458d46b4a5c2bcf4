package com.miribex.client;

import com.miribex.store.ConstantKeyValueIterator;
import com.miribex.store.KeyValue;

import java.io.IOException;

public class OrderedConstantKeyValueIterator extends AbstractKeyValueStore.SimpleKeyValueIterator {
	protected ConstantKeyValueIterator current, next, previous;
	/**
	 * Constructs a key value iterator from a previous ConstantKeyValue iterator
	 * and a next ConstantKeyValueIterator
	 * 
	 * @param useForward
	 *            if set to true then the iterator will start traversing the
	 *            previous iterator, otherwise the next iterator
	 * 
	 * @param next
	 *            the next Constant Key object to be used
	 * @param previous
	 *            the previous ConstantKeyObject to be used
	 */
	public OrderedConstantKeyValueIterator(boolean useForward, ConstantKeyValueIterator next, ConstantKeyValueIterator previous) {
		// The combined range runs from the start of the previous iterator to the end of the next
		// one.
		super(previous.getStartTime(), next.getEndTime());
		this.next = next;
		this.previous = previous;
		// Both halves must belong to the same key, or the combined series would mix keys.
		if (!next.getKey().equals(previous.getKey()))
			throw new IllegalStateException("Cannot combine Constant Key value iterators from different keys");
		if (useForward) {
			this.current = previous;
		} else {
			this.current = next;
		}
	}

	public String getKey() {
		return current.getKey();
	}

	@Override
	public KeyValue next() throws IOException {
		// Once previous runs out, current switches to next, so the recursive call goes at most one
		// level deep. Once next runs out, the result stays null.
		KeyValue ret = current.next();
		if (ret != null)
			return ret;
		// current iterator exhausted, continue with the next one
		if (current == next)
			return null;
		current = next;
		return next();
	}

}
