/*
 * Picks the preferred of two states when the engine keeps only one.
 */
package com.evtator.client.support.misc.formatter;

@SuppressWarnings("rawtypes")
public interface ObjFct<S> {
    public S better(S state1, S state2);
}
