/*
 * A SelectionSet that is permanently empty. Queries return nothing, while puts, removes and
 * listener registrations are ignored, so no listener is ever notified.
 */
package com.evtator.client.support.application;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public final class EmptySelectionSet implements SelectionSet {

    
    @Override
    public Iterator<Selection> iterator() {
        // Collections.emptySet supplies a shared immutable set, so each call yields an iterator
        // with no elements without building a collection.
        Set<Selection> set = Collections.emptySet();
        return set.iterator();
    }

    
    @Override
    public <T extends Selection> T get(Class<T> type) {
        return null;
    }

    
    @Override
    public int size() {
        return 0;
    }

    
    @Override
    public void put(Selection selection) {
    }

    
    @Override
    public void putAll(Iterable<? extends Selection> selections) {
    }

    
    @Override
    public void remove(Selection selection) {
    }

    
    @Override
    public void addSelectionListener(SelectionListener listener) {
    }

    
    @Override
    public void removeSelectionListener(SelectionListener listener) {
    }

    
    @Override
    public void addSelectionListener(TypedSelectionListener<Selection> listener) {
    }

    
    @Override
    public void removeSelectionListener(TypedSelectionListener<Selection> listener) {
    }

}
