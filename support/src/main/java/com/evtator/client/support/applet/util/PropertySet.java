/*
 * Stores typed property values in a HashMap keyed by Key objects and tells registered listeners
 * when put stores a new or different value. Typed getters read through get and hand the stored
 * value plus a fallback to MiscUtil.dflt. Only put, and copyPropertyFrom through it, notify;
 * copyPropertiesFrom, clear and dispose change the map silently. Equality, hash code and toString
 * are those of the map alone, so listeners play no part in them.
 */
package com.evtator.client.support.applet.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for property map implementations.
 */
public class PropertySet {

    /**
     * Values are held as Object; the unchecked cast in get is sound only because put pairs each
     * Key<T> with a T.
     */
    private Map<Key<?>,Object> store = new HashMap<Key<?>,Object>();
    
    private List<PropertySetListener> listeners;
    
    public PropertySet() {
    }
    
    /**
     * Store a property value.
     *
     * @param k  the key
     * @param value  the value
     */
    public <T> void put(Key<T> k, T value) {
        // Determine the previous value, if any.
        // Only if there are any listeners.
        boolean doNotify = false;
        if ((this.listeners != null) && (this.listeners.size() > 0)) {
            if (!containsKey(k)) {
                doNotify = true;
            } else {
                // containsKey is checked separately because a missing key and a key mapped to null
                // both give null from get; storing null under a new key still notifies.
                doNotify = !isEqualValue(value, get(k));
            }
        }
        this.store.put(k, value);
        if (doNotify) {
            // Listeners run after the store update, so get already returns the new value. Adding
            // or removing a listener from inside a callback makes the ArrayList iterator throw
            // ConcurrentModificationException.
            for (PropertySetListener l : this.listeners) {
                l.onPropertyChange(this, k);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> k) {
        return (T) this.store.get(k);
    }
    
    public <T> T get(Key<T> k, T dflt) {
        // An explicitly stored null is returned as null here; dflt is used only when the key is
        // absent.
        if (!this.store.containsKey(k)) {
            return dflt;
        }    
        return get(k);
    }

    public int getInt(Key<Integer> k, int dflt) {
        return MiscUtil.dflt(get(k), dflt);
    }

    public long getLong(Key<Long> k, long dflt) {
        return MiscUtil.dflt(get(k), dflt);
    }

    /**
     * Unlike the other typed getters there is no caller default: false stands in for the fallback.
     */
    public boolean getBoolean(Key<Boolean> k) {
        return MiscUtil.dflt(get(k), false);
    }

    public float getFloat(Key<Float> k, float dflt) {
        return MiscUtil.dflt(get(k), dflt);
    }
    
    public double getDouble(Key<Double> k, double dflt) {
        return MiscUtil.dflt(get(k), dflt);
    }
    
    public boolean containsKey(Key<?> key) {
        return this.store.containsKey(key);
    }
    
    public static <T> Key<T> createKey(String name) {
        return Key.create(name);
    }

    private static <T> boolean isEqualValue(T value1, T value2) {
        if (value1 == null) {
            return value2 == null;
        } else {
            return value1.equals(value2);
        }
    }

    /**
     * Add a listener. Note that only "put" actions of a new value
     * set off notifications to listeners.
     */
    public void addListener(PropertySetListener l) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<PropertySetListener>();
        }
        this.listeners.add(l);
    }

    /**
     * Remove a listener.
     */
    public void removeListener(PropertySetListener l) {
        if (this.listeners == null) {
            return;
        }
        this.listeners.remove(l);
    }

    public PropertySet copy() {
        PropertySet result = new PropertySet();
        // The copy constructor copies the map itself but shares the value objects, and the new set
        // starts with no listeners.
        result.store = new HashMap<Key<?>,Object>(this.store);
        return result;
    }
    
    /**
     * Add all property values to this <code>PropertySet</code>.
     */
    public void copyPropertiesFrom(PropertySet from) {
        // Writes straight into the map, bypassing put, so listeners hear nothing of these changes.
        this.store.putAll(from.store);
    }

    /**
     * Copies the property value for the key.
     */
    public <T> void copyPropertyFrom(Key<T> key, PropertySet from) {
        // Goes through put, so listeners fire if the copied value differs; an absent key in from
        // is copied as null.
        put(key, from.get(key));
    }
    
    public int hashCode() {
        return this.store.hashCode();
    }
    
    public boolean equals(Object o) {
        if (o instanceof PropertySet) {
            return this.store.equals(((PropertySet) o).store);
        }
        return false;
    }

    public Collection<Object> values() {
        return this.store.values();
    }

    public void clear() {
        this.store.clear();
    }

    /**
     * Also drops the listener list, setting it to null; addListener recreates it if the set is
     * reused.
     */
    public void dispose() {
        this.store.clear();
        if (this.listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }
    }

    public String toString() {
        return this.store.toString();
    }

}
