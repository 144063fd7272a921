package com.evtator.client.javaclient.planning;

import java.util.EventListener;

/**
 * Interface for listeners for property changes of the planning window.
 *
 */
public interface PlanningWindowPropertyChangeListener extends EventListener
{

    /**
     * Invoked when a property of the planning window has changed.
     */
    public void propertyChanged();

}
