package com.evtator.client.support.applet.util;

/**
 * {@link Value} implementation that wraps a fixed object. 
 */
class ConstantValue<T> extends Value<T> {

    /**
     * Fixed at construction; get() always returns this object, null included.
     */
    private T value;

    public ConstantValue(final T value) {
        this.value = value;
    }

    public static <T> ConstantValue<T> create(final T value) {
        return new ConstantValue<T>(value);
    }

    @Override
    public T get() {
        return value;
    }
}
