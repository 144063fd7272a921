/*
 * Chains several iterables into one. Each iterator walks them in array order and asks an iterable
 * for its iterator only when the one before is used up, so changes made to a later iterable before
 * it is reached are seen.
 */
package com.evtator.client.support.applet.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the given iterables one after the other; their current contents are read at each iteration.
 */
public class ConcIterable<T> implements Iterable<T> {
    private final Iterable<? extends T>[] iterables;

    @SafeVarargs
    public ConcIterable(Iterable<? extends T>... iterables) {
        this.iterables = iterables;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int index = 0;
            private Iterator<? extends T> current = null;

            @Override
            public boolean hasNext() {
                // Skips empty iterables, e.g. for ([], [a]) the first call passes the empty list
                // and stops at a. Repeated calls do not advance, since the loop only moves on once
                // current is used up.
                while (current == null || !current.hasNext()) {
                    if (index >= iterables.length)
                        return false;
                    current = iterables[index++].iterator();
                }
                return true;
            }

            @Override
            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return current.next();
            }

            @Override
            public void remove() {
                current.remove();
            }
        };
    }
}
