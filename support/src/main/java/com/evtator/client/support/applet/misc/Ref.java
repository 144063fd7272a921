package com.evtator.client.support.applet.misc;

/**
 * A mutable holder of one value, e.g. to pass a result out of an inner class.
 */
public class Ref<T> {
    /**
     * No synchronization: use from several threads needs outside locking.
     */
    private T value;

    public Ref() {
    }

    public Ref(T value) {
        this.value = value;
    }

    public static <T> Ref<T> create() {
        return new Ref<T>();
    }

    public static <T> Ref<T> create(T value) {
        return new Ref<T>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
