/*
 * Lazy sequence helpers built on Fct: map and filter return Iterable views that apply the function
 * only while a caller iterates, and each iterator() call starts a new pass over the source. Seq
 * wraps any Iterable so these views chain fluently and can be collected with toList. Nothing is
 * copied until something walks the chain, so a source changed between passes gives different
 * results.
 */
package com.evtator.client.support.applet.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Small 'lib' of useful functions.
 */
public class Functions {

    /** Identity function. */
    public static <S> Fct<S, S> identity() {
        // A new anonymous instance per call; f hands back its argument unchanged, null included.
        return new Fct<S, S>() {

            public S f(final S x) {
                return x;
            }
        };
    }

    /** Cf. {@code String.valueOf(Object)}. */
    public static <S> Fct<S, String> toStr() {
        return new Fct<S, String>() {

            public String f(final S x) {
                return String.valueOf(x);
            }
        };
    }

    /** Maps {@code f} pointwise over a sequence. */
    public static <S, T> Iterable<T> map(final Iterable<? extends S> xs,
            final Fct<S, T> f) {
        return new Iterable<T>() {

            public Iterator<T> iterator() {
                // A fresh source iterator per call, so f runs again on every pass.
                final Iterator<? extends S> sourceIterator = xs.iterator();
                return new Iterator<T>() {

                    public boolean hasNext() {
                        return sourceIterator.hasNext();
                    }

                    public T next() {
                        // f is applied on demand; when the source is exhausted its next() throws,
                        // and that exception passes through unchanged.
                        return f.f(sourceIterator.next());
                    }

                    @SuppressWarnings("unused") // cf. Iterator
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /** Retains only the elements on which {@code f} holds. */
    public static <T> Iterable<T> filter(final Iterable<T> xs,
            final Fct<T, Boolean> f) {
        return new Iterable<T>() {

            public Iterator<T> iterator() {
                final Iterator<T> sourceIterator = xs.iterator();
                return new Iterator<T>() {

                    // hasNext and next form a one-element lookahead: the next source element that
                    // passed f, found ahead of time.
                    private boolean hasNext;

                    private T next;

                    {
                        // Runs at construction, so f is already evaluated on source elements when
                        // iterator() returns, before any hasNext call.
                        getNext();
                    }

                    public boolean hasNext() {
                        return hasNext;
                    }

                    public T next() {
                        if (!hasNext) {
                            throw new NoSuchElementException();
                        }
                        final T result = next;
                        // Advances the lookahead before returning, so the predicate already runs
                        // on later elements during this call.
                        getNext();
                        return result;
                    }

                    private void getNext() {
                        // Cleared first so an exhausted source leaves hasNext false and drops the
                        // previous match.
                        next = null;
                        hasNext = false;
                        while (sourceIterator.hasNext()) {
                            final T n = sourceIterator.next();
                            // The Boolean is unboxed, so f must not return null. For evens over
                            // 1..5 the scan skips 1 and stops at 2.
                            if (f.f(n)) {
                                next = n;
                                hasNext = true;
                                return;
                            }
                        }
                    }

                    @SuppressWarnings("unused") // cf. Iterator
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Convenience wrapper for iterators that allows to use methods and create
     * other iterators with fluent syntax (e.g. {@code seq(xs).map(x -> ...)}).
     */
    public static class Seq<S> implements Iterable<S> {

        private final Iterable<S> it;

        public Seq(final Iterable<S> it) {
            this.it = it;
        }

        public Iterator<S> iterator() {
            return it.iterator();
        }

        public <T> Seq<T> map(final Fct<S, T> f) {
            // Wraps this Seq rather than the inner iterable, so chained calls stay lazy until
            // iteration.
            return new Seq<T>(Functions.map(this, f));
        }

        public Seq<S> filter(final Fct<S, Boolean> f) {
            return new Seq<S>(Functions.filter(this, f));
        }

        /**
         * Walks the whole chain once, running every pending map and filter step, and keeps results
         * in order.
         */
        public List<S> toList() {
            final List<S> result = MiscUtil.newArrayList();
            for (final S elem : this) {
                result.add(elem);
            }
            return result;
        }

        @SuppressWarnings("nls") // irrelevant in debugging method
        @Override
        public String toString() {
            // Iterates the wrapped iterable, so any lazy steps run just to build the text.
            return Functions.toString(it);
        }
    }

    /**
     * Creates a {@link Seq} from the given iterable.
     */
    public static <T> Seq<T> seq(final Iterable<T> it) {
        return new Seq<T>(it);
    }

    /**
     * Creates a {@link Seq} from the given elements.
     */
    public static <T> Seq<T> seq(final T... elements) {
        return new Seq<T>(Arrays.asList(elements));
    }

    /**
     * Creates a string concatenation of the {@literal #toString} of all the given objects.
     */
    public static String toString(final Iterable<?> it) {
        return MiscUtil.join(it, ", "); //$NON-NLS-1$
    }

    /**
     * Tests that map and filter don't have obvious problems.
     */
    public static void main(final String[] args) {
        // Keeps 2 and 4 from 1..5, as x % 2 == 0 holds only for them.
        System.err.println(toString(filter(Arrays.asList(1, 2, 3, 4, 5),
                new Fct<Integer, Boolean>() {

                    public Boolean f(final Integer x) {
                        return x % 2 == 0;
                    }
                })));
        System.err.println(toString(map(Arrays.asList(1, 2, 3, 4, 5),
                new Fct<Integer, Integer>() {

                    public Integer f(final Integer x) {
                        return x * 2;
                    }
                })));
        // syntax is nicer
        System.err.println(seq(1, 2, 3, 4, 5).filter(new Fct<Integer, Boolean>() {

            // Filtering first leaves 2 and 4, which the map then turns into 4 and 8.
            public Boolean f(final Integer x) {
                return x % 2 == 0;
            }
        }).map(new Fct<Integer, Integer>() {

            public Integer f(final Integer x) {
                return x * 2;
            }
        }));
    }
}
