package com.evtator.client.support.applet.util;

/**
 * Represents a mathematical function (actually represented as an object).
 */
public interface Fct<S, T> {

    /**
     * Implementations used with filter must not return null, because the Boolean result is
     * unboxed.
     */
    T f(S x);
}
