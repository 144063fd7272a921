/*
 * Holds pairs whose two fields are fixed at construction, and builds them either one at a time or
 * as an array of string-keyed pairs from a flat argument list; the outer class cannot be
 * instantiated.
 */
package com.evtator.support.fj;

/**
 * Tuples of values.
 */
public class Tuple {

    private Tuple() {
    }

    /** A pair of values. */
    public static class P2<A, B> {
        private final A _1;
        private final B _2;

        public P2(A a, B b) {
            this._1 = a;
            this._2 = b;
        }

        public A _1() {
            return _1;
        }

        public B _2() {
            return _2;
        }
    }

    public static <A, B> P2<A, B> p2(A a, B b) {
        return new P2<A, B>(a, b);
    }

    /**
     * Pairs from alternating arguments: key1, value1, key2, value2, ...; the keys are strings.
     */
    @SuppressWarnings("unchecked")
    public static P2<String, Object>[] p2s(Object... keysAndValues) {
        // An odd count would leave a key without its value, so 3 arguments fail while 4 give 2
        // pairs.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments: " + keysAndValues.length);
        }
        P2<String, Object>[] result = new P2[keysAndValues.length / 2];
        for (int i = 0; i < result.length; i++) {
            // Pair i takes argument 2i as key and 2i+1 as value; a key that is not a String throws
            // ClassCastException.
            result[i] = new P2<String, Object>((String) keysAndValues[2 * i], keysAndValues[2 * i + 1]);
        }
        return result;
    }
}
