package com.evtator.client.support.misc;

/**
 * Interface for objects which have an enabling state that may change. E.g, for use in components like buttons etc.
 */
public interface HasEnabledState {

    /**
     * Provides the enabling state.
     * 
     * @return the enabling state.
     */
    public boolean isEnabled();

}
