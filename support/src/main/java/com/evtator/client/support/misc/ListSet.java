package com.evtator.client.support.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * A list that holds each element once, in the order of first addition; adding an element it
 * already holds (by equals) leaves it unchanged. Lookups are linear, so it suits small sets.
 * Equality is that of a list.
 */
public class ListSet<E> extends ArrayList<E> implements Set<E> {

    public ListSet() {
    }

    public ListSet(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public boolean add(E e) {
        // contains is a linear scan, so adding n elements costs O(n²).
        return !contains(e) && super.add(e);
    }

    @Override
    public void add(int index, E e) {
        // A duplicate is dropped silently. The list keeps its size, so later indexes do not shift.
        if (!contains(e))
            super.add(index, e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c)
            changed |= add(e);
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        int i = index;
        // contains also sees elements inserted earlier in this loop, so a duplicate within c is
        // inserted only once.
        for (E e : c) {
            // i advances only on insertion, so the new elements keep their order from c, as one
            // block starting at index.
            if (!contains(e))
                super.add(i++, e);
        }
        // This is true if at least one element was inserted.
        return i != index;
    }
}
