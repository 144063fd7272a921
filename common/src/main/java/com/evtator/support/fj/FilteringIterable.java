package com.evtator.support.fj;

import java.util.Iterator;

/**
 * The elements of an Iterable that a filter accepts; the filter runs while iterating, so each
 * iteration sees the source as it is then.
 */
public class FilteringIterable<T> extends IterableFj<T> {

    private final FunctionalJava.F<T, Boolean> filter;

    public FilteringIterable(Iterable<T> source, FunctionalJava.F<T, Boolean> filter) {
        super(source);
        this.filter = filter;
    }

    @Override
    public Iterator<T> iterator() {
        // Each call builds new iterators, so the filter runs again on every pass over the source.
        return filterIterator(super.iterator(), filter);
    }
}
