package com.evtator.client.support.applet.misc;

/**
 * Disposable interface includes all components that should implement proper dispose() method in order
 * to release heavyweight resources being held.
 */
public interface Disposable {
    
    public void dispose();
}
