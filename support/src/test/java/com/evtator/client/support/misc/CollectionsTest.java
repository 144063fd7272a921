/*
 * Checks two collections. ListSet keeps insertion order and ignores an element already present,
 * even through add(index, …) and addAll, so b, a followed by a, c, a, c leaves b, a, c.
 * IdentitySet counts two equal strings as different members.
 */
package com.evtator.client.support.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CollectionsTest {

    @Test
    public void listSetKeepsFirstOccurrenceInOrder() {
        ListSet<String> set = new ListSet<String>();
        assertTrue(set.add("b"));
        assertTrue(set.add("a"));
        assertFalse(set.add("b"));
        set.add(0, "a");
        set.addAll(Arrays.asList("c", "a", "c"));
        assertEquals(Arrays.asList("b", "a", "c"), set);
    }

    @Test
    public void identitySetComparesByIdentity() {
        IdentitySet<String> set = new IdentitySet<String>();
        // new String gives distinct objects; two literals would be the same interned instance and
        // would count once.
        String s1 = new String("x");
        String s2 = new String("x");
        assertTrue(set.add(s1));
        assertTrue(set.add(s2));
        assertFalse(set.add(s1));
        assertEquals(2, set.size());
        assertFalse(set.contains(new String("x")));
    }
}
