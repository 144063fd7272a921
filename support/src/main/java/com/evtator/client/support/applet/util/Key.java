package com.evtator.client.support.applet.util;

/**
 * A typed key, e.g. of a client property; keys are compared by identity.
 */
public class Key<T> {
    public final String name;

    public Key(String name) {
        this.name = name;
    }

    /**
     * Each call makes a new key; two keys made from the same name are still not equal, since Key
     * does not override equals.
     */
    public static <T> Key<T> create(String name) {
        return new Key<T>(name);
    }
}
