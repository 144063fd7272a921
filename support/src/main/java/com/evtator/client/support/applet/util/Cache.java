package com.evtator.client.support.applet.util;

/**
 * An abstraction of a cache intended to memorize values for keys.
 * Size restrictions and eviction is not part of the cache contract.
 */
public interface Cache<T> {

    /**
     * Keys are compared however the implementation chooses. Eviction is not guaranteed.
     */
    void put(Object key, T value);

    /**
     * Callers must handle a missing value, since entries can disappear.
     */
    T get(Object key);
}
