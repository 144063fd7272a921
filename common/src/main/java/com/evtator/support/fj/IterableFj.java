package com.evtator.support.fj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An Iterable with lazy filter and map operations. Static helpers work on any Iterable.
 */
public class IterableFj<T> implements Iterable<T> {

    /**
     * The source is kept and not copied, so later changes to it show in later iterations.
     */
    private final Iterable<T> source;

    public IterableFj(Iterable<T> source) {
        this.source = source;
    }

    @Override
    public Iterator<T> iterator() {
        return source.iterator();
    }

    /** The elements accepted by the filter, computed while iterating. */
    public FilteringIterable<T> filter(FunctionalJava.F<T, Boolean> filter) {
        return new FilteringIterable<T>(this, filter);
    }

    public List<T> toList() {
        return toList(this);
    }

    public static <T> FilteringIterable<T> filter(Iterable<T> iterable, FunctionalJava.F<T, Boolean> filter) {
        return new FilteringIterable<T>(iterable, filter);
    }

    /** A lazy view mapping each element by the function. */
    public static <A, B> IterableFj<B> map(final Iterable<A> iterable, final FunctionalJava.F<A, B> f) {
        // f runs on every next() of every iteration, and nothing is cached. remove() is the
        // Iterator default, which throws UnsupportedOperationException.
        return new IterableFj<B>(new Iterable<B>() {
            @Override
            public Iterator<B> iterator() {
                final Iterator<A> it = iterable.iterator();
                return new Iterator<B>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public B next() {
                        return f.f(it.next());
                    }
                };
            }
        });
    }

    /** A list computed at once that can also be copied like an IterableFj. */
    public static class ListFj<T> extends ArrayList<T> {
        private static final long serialVersionUID = 1L;

        ListFj(int capacity) {
            super(capacity);
        }

        /** A new list of the elements. */
        public List<T> toList() {
            return new ArrayList<T>(this);
        }
    }

    /** The list of the mapped elements (computed at once). */
    public static <A, B> ListFj<B> map(List<A> list, FunctionalJava.F<A, B> f) {
        // Pre-sized to the input, so one pass adds each mapped element in order.
        ListFj<B> result = new ListFj<B>(list.size());
        for (A a : list) {
            result.add(f.f(a));
        }
        return result;
    }

    /** The mapped elements without the null results. */
    public static <A, B> IterableFj<B> mapAndFilter(Iterable<A> iterable, FunctionalJava.F<A, B> f) {
        // f runs once per source element on each pass; only the null results are dropped.
        return filter(map(iterable, f), new FunctionalJava.F<B, Boolean>() {
            @Override
            public Boolean f(B b) {
                return b != null;
            }
        });
    }

    public static <T> IterableFj<T> arrayIterable(T[] array) {
        // Arrays.asList is backed by the array, so later writes to the array show through.
        return new IterableFj<T>(Arrays.asList(array));
    }

    /** The elements of both arrays, in order. */
    @SafeVarargs
    public static <T> IterableFj<T> concat(T[]... arrays) {
        // The elements are copied now, so later changes to the arrays do not show.
        List<T> result = new ArrayList<T>();
        for (T[] array : arrays) {
            result.addAll(Arrays.asList(array));
        }
        return new IterableFj<T>(result);
    }

    /** The elements sorted by the comparator (a sorted copy). */
    public static <T> IterableFj<T> sort(Iterable<T> iterable, Comparator<? super T> comparator) {
        // Collections.sort is stable, so equal elements keep their source order. The source is not
        // changed.
        List<T> list = toList(iterable);
        Collections.sort(list, comparator);
        return new IterableFj<T>(list);
    }

    public static <T> IterableFj<T> empty() {
        return new IterableFj<T>(Collections.<T>emptyList());
    }

    /** The same elements seen as a supertype. */
    @SuppressWarnings("unchecked")
    public static <T> Iterable<T> cast(Iterable<? extends T> iterable) {
        // No copy is made. Iterable only reads, so viewing its elements as T holds.
        return (Iterable<T>) iterable;
    }

    /** Whether the iterable is not null and has an element. */
    public static boolean exists(Iterable<?> iterable) {
        // Starting an iteration may run lazy filters or mappers up to the first element.
        return iterable != null && iterable.iterator().hasNext();
    }

    /** Whether an element satisfies the predicate. */
    public static <T> boolean exists(Iterable<T> iterable, FunctionalJava.F<T, Boolean> predicate) {
        for (T t : iterable) {
            // A null result counts as false.
            if (Boolean.TRUE.equals(predicate.f(t))) {
                return true;
            }
        }
        return false;
    }

    /** The first element; null for null or an empty iterable. */
    public static <T> T first(Iterable<T> iterable) {
        if (iterable == null) {
            return null;
        }
        Iterator<T> it = iterable.iterator();
        // A null first element and an empty iterable both give null.
        return it.hasNext() ? it.next() : null;
    }

    /** A new list of the elements. */
    public static <T> List<T> toList(Iterable<T> iterable) {
        List<T> result = new ArrayList<T>();
        for (T t : iterable) {
            result.add(t);
        }
        return result;
    }

    /**
     * hasNext() looks ahead and buffers one accepted element, so repeated calls consume nothing
     * more. The filter may therefore run before the consumer calls next().
     */
    static <T> Iterator<T> filterIterator(final Iterator<T> it, final FunctionalJava.F<T, Boolean> filter) {
        return new Iterator<T>() {
            private T next;
            private boolean hasNext;

            @Override
            public boolean hasNext() {
                while (!hasNext && it.hasNext()) {
                    T t = it.next();
                    if (Boolean.TRUE.equals(filter.f(t))) {
                        next = t;
                        hasNext = true;
                    }
                }
                return hasNext;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                hasNext = false;
                T t = next;
                // Clearing the buffer drops the iterator's reference to the element it returns.
                next = null;
                return t;
            }
        };
    }
}
