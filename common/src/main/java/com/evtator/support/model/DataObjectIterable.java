package com.evtator.support.model;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The data objects of a source that pass all added filters; deleted objects are left out unless
 * {@link #setFilterDeleted(boolean)} turns that off. Each iteration reads the source anew; as a
 * list it is a read-only view.
 */
public class DataObjectIterable<T> extends AbstractList<T> {

    /** Accepts or rejects one data object. */
    public interface Filter<T> {
        boolean filter(T dto);
    }

    private final Iterable<? extends T> source;
    private final List<Filter<? super T>> filters = new ArrayList<Filter<? super T>>();
    private boolean filterDeleted = true;

    public DataObjectIterable(Iterable<? extends T> source) {
        this.source = source;
    }

    public DataObjectIterable<T> addFilter(Filter<? super T> filter) {
        filters.add(filter);
        return this;
    }

    public DataObjectIterable<T> setFilterDeleted(boolean filterDeleted) {
        this.filterDeleted = filterDeleted;
        return this;
    }

    private boolean accept(T dto) {
        // With the deleted filter on, every element must be a DataObject, otherwise this throws
        // ClassCastException.
        if (filterDeleted && ((DataObject<?>) dto).isDeleted()) {
            return false;
        }
        for (Filter<? super T> filter : filters) {
            if (!filter.filter(dto)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<? extends T> it = source.iterator();
        return new Iterator<T>() {
            private T next;

            @Override
            public boolean hasNext() {
                // next == null means nothing is buffered, so a null element that passes accept is
                // skipped and never returned.
                while (next == null && it.hasNext()) {
                    T dto = it.next();
                    if (accept(dto)) {
                        next = dto;
                    }
                }
                return next != null;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                T result = next;
                next = null;
                return result;
            }
        };
    }

    public boolean exists() {
        return iterator().hasNext();
    }

    /** Returns the first data object, or null if there is none. */
    public T first() {
        Iterator<T> it = iterator();
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public T get(int index) {
        // Each call copies the whole filtered list, so calling get in a loop costs quadratic time.
        return toList().get(index);
    }

    @Override
    public int size() {
        // Iterates the source and applies every filter each time; the result can differ between
        // calls.
        return count();
    }

    public int count() {
        int count = 0;
        for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    /** Deletes every data object (in a transactional tree they are only marked deleted). */
    public void removeAll() {
        // Copied first so deleting does not disturb the iteration over the source.
        for (T dto : toList()) {
            ((DataObject<?>) dto).delete();
        }
    }

    /** The data objects sorted by the comparator. */
    public List<T> toListOrderBy(Comparator<? super T> comparator) {
        List<T> list = toList();
        // toList returns a fresh list, so sorting leaves the source order unchanged.
        Collections.sort(list, comparator);
        return list;
    }

    public List<T> toList() {
        List<T> list = new ArrayList<T>();
        for (T dto : this) {
            list.add(dto);
        }
        return list;
    }
}
