package com.evtator.client.support.application;

import com.evtator.support.service.ServerEvent;

/**
 * This interface provides an event which can be used to handle events which has
 * been sent via the ServerEventManager.
 * 
 */
public interface ServerEventListener {
    /**
     * Is called to handle a number of server events.
     * 
     * @param e
     *          The array of server events to handle.
     */
    public void handleServerEvents(ServerEvent[] e);
}
