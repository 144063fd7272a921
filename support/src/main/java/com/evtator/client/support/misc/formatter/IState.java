/*
 * Self-typed state whose copy lets the engine branch without shared changes.
 */
package com.evtator.client.support.misc.formatter;

public interface IState<S extends IState<S>> {
    S copy();
    void restoreResults(S from, S to);
}
