package com.evtator.client.support.misc;

/**
 * Interface for objects which provide a key value.
 */
public interface HasKey {

    /**
     * Provides a key value.
     * 
     * @return the key value, should not be <code>null</code>.
     */
    public String getKey();
}
