/*
 * Named values are read into a caller-supplied Value rather than returned, written back, and given
 * defaults.
 */
package com.evtator.client.uisupport.xmleditor2;

public interface Source {
    void getValue(String name, Value result);
    void setValue(String name, Value value);
    void setDefaultValues(String name, Object defaultValues);
    boolean isMultiSource();
    boolean isWritable();
}
