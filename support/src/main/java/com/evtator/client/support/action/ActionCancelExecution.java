package com.evtator.client.support.action;

/**
 * Interface for canceling executing actions.
 * 
 */
public interface ActionCancelExecution {

    /**
     * Cancel the action.
     */
    void cancelExecution();

    /**
     * Get the information if the action was canceled.
     */
    boolean isCanceled();

    /**
     * Get the point in time since when the action was canceled.
     */
    long isCanceledSince();

}
