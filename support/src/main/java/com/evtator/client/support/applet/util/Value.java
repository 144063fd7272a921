package com.evtator.client.support.applet.util;

/**
 * A readonly value. The value can be mutable, but we expect no mutation methods.
 */
public abstract class Value<T> {

    public abstract T get();

    /**
     * The result calls f again on every get; nothing is cached.
     */
    public <S> Value<S> apply(Fct<T,S> f) {
        return Values.applyFct(f, this);
    }

}
