/*
 * Checks that KeyState equality and hashing agree: equal constructions, with a KeyValue or with
 * only a long, collapse into single hash set members.
 */
package com.miribex.store;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Key states that are equal count once in a hash set. */
public class KeyStateTest {

    @Test
    public void equalStatesAreOneSetMember() {
        Set<KeyState> states = new HashSet<>();
        states.add(new KeyState(new KeyValue("k", 5L << 20, null), 7L << 20));
        states.add(new KeyState(new KeyValue("k", 5L << 20, null), 7L << 20));
        states.add(new KeyState(9L << 20));
        states.add(new KeyState(9L << 20));
        // Two members remain, one for each pair of identical constructions.
        assertEquals(2, states.size());
    }
}
