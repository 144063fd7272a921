package com.evtator.client.support.util;

import java.util.Comparator;

/**
 * Compares objects by a property of any type: null first, then by natural order where both
 * properties are comparable with each other, else by their text.
 */
public abstract class CompareEverything<T> implements Comparator<T> {

    protected abstract Object getPropertyToCompare(T obj);

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compare(T o1, T o2) {
        Object p1 = getPropertyToCompare(o1);
        Object p2 = getPropertyToCompare(o2);
        if (p1 == null || p2 == null)
            return p1 == null ? (p2 == null ? 0 : -1) : 1;
        // Only when p2 is an instance of p1's class. Otherwise both are compared as text, e.g.
        // Integer 10 and Long 9 give "10" before "9".
        if (p1 instanceof Comparable && p1.getClass().isInstance(p2))
            return ((Comparable) p1).compareTo(p2);
        return p1.toString().compareTo(p2.toString());
    }
}
