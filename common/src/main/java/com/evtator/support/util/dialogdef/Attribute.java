package com.evtator.support.util.dialogdef;

/**
 * A value of a dialog definition, null while not set.
 */
public class Attribute<T> {

    /**
     * Null means not set; getValue(def) substitutes the default then.
     */
    protected T value;

    public Attribute() {
    }

    public Attribute(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** The value, or def while it is null. */
    public T getValue(T def) {
        return value != null ? value : def;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Gives "null" while the value is not set.
        return String.valueOf(value);
    }
}
