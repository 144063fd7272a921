package com.evtator.support.fj;

/**
 * Function types.
 */
public interface FunctionalJava {

    /** A function from A to B. */
    interface F<A, B> {
        /**
         * Filters here treat only Boolean.TRUE as acceptance; null and FALSE reject.
         */
        B f(A a);
    }
}
