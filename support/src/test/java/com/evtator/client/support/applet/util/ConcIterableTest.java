/*
 * Checks that iterating over a concatenation of lists yields all their elements in order.
 */
package com.evtator.client.support.applet.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConcIterableTest {

    @Test
    public void iteratesCurrentContentsInOrderSkippingEmptyOnes() {
        List<Integer> first = new ArrayList<Integer>();
        List<Integer> second = new ArrayList<Integer>();
        ConcIterable<Integer> it = new ConcIterable<Integer>(first, new ArrayList<Integer>(), second);
        // Elements are added after the iterable is built, so it must read the lists' current
        // contents; the empty middle list adds nothing.
        first.add(1);
        second.addAll(Arrays.asList(2, 3));
        List<Integer> result = new ArrayList<Integer>();
        for (Integer i : it)
            result.add(i);
        assertEquals(Arrays.asList(1, 2, 3), result);
    }
}
