/*
 * Fixed-size generic array backed by Object[]; get casts without a check, and slots that were
 * never set return null.
 */
package com.evtator.client.support.misc;

public class Array<T> {

    private Object[] store;

    public Array(int size) {
        this.store = new Object[size];
    }

    // element access with unchecked cast
    @SuppressWarnings("unchecked")
    public void set(int i, T o)   { store[i] = o; }

    @SuppressWarnings("unchecked")
    public T get(int i)           { return (T) store[i]; }
}
