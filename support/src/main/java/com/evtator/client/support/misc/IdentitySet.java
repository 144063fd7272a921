/*
 * Stores the elements as keys of an IdentityHashMap with Boolean.TRUE as value, and delegates
 * every set operation to that map, so equal but distinct objects are both kept.
 */
package com.evtator.client.support.misc;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that compares its elements by identity (==), not by equals.
 */
public class IdentitySet<E> extends AbstractSet<E> {
    private final Map<E, Boolean> map = new IdentityHashMap<E, Boolean>();

    @Override
    public boolean add(E e) {
        // put returns null only for an absent key, so add reports whether the set changed.
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }
}
