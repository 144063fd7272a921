package com.evtator.client.support.misc;

/**
 * The most simple event handler, deliberately generic to allow use for
 * multiple events.
 * 
 * Note: Throwables thrown by the event handler are not caught so any calling
 * method may be disturbed by an exception thrown by any handler.
 */
public interface EventHandler {

    /**
     * Parameters are untyped; each event source defines what sender, event type and parameter
     * hold.
     */
    public void handleEvent(Object sender, Object eventType, Object parameter);
}
