package com.evtator.client.support.applet.util;

public class Values {

    /**
     * Value which always returns the given constant.
     */
    public static <T> Value<T> constant(T c) {
        return new ConstantValue<T>(c);
    }

    /**
     * Value which lazy evaluates and caches the result (read-only).
     */
    public static <T> Value<T> cached(Value<T> v) {
        return new CachedValue<T>(v);
    }

    public static <S,T> Value<T> applyFct(Fct<S,T> f, Value<S> s) {
        // Evaluated on each get: s.get() first, then f on its result, with no caching.
        return new Value<T>() {
            @Override
            public T get() {
                return f.f(s.get());
            }
        };
    }

}
