package com.evtator.client.support.action;

/**
 * Interface for all objects which can canceled.
 * 
 */
public interface CancelableObject {
    
    /**
     * Cancels the object
     */
    void cancel();

}
