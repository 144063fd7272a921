/*
 * Keeps only a weak reference to an object built from a Value, so the object can be collected and
 * rebuilt later.
 */
package com.evtator.client.support.applet.util;

import java.lang.ref.WeakReference;

/**
 * Holds a (weak) reference to a Object that should be cached.<br>
 */
public class CachedObjectRef<T> {
    private final Value<T> value;
    private WeakReference<T> objectRef;

    public CachedObjectRef(final Value<T> value) {
        this.value = value;
    }

    public T getObject(final SimpleCacheStore2<T> store) {
        T object = null;
        if (objectRef != null) {
            object = objectRef.get();
        }
        // Reached on the first call or after collection; each rebuilt object goes to the store.
        if (object == null) {
            object = value.get();
            store.add(object);
            objectRef = new WeakReference<T>(object);
        }
        return object;
    }
}
