package com.evtator.client.support.misc;

/**
 * An object that may stop existing
 */
public interface Mortal {

    /**
     * Returns whether the object is still in a usable state.
     *
     * @return whether the object is still in a usable state
     */
    public boolean isStillAlive();
}
