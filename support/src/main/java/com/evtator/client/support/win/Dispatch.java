/*
 * Wraps a COM object behind native methods that set properties, invoke members by name with
 * Variant arguments, manage callbacks and release the object.
 */
package com.evtator.client.support.win;

public class Dispatch {
    protected long ptr = 0;

    static Variant newVariant() {
        return new Variant();
    }

    public native void putProperty(String name, Variant value);

    public native Variant invoke(String name);

    public native Variant invoke(String name, Variant arg);

    public native Variant invoke(String name, Variant[] args);

    public native void registerForCallback();

    public native void unregisterForCallback();

    public native void release();

}
