package com.evtator.client.support.services;

import java.util.logging.Level;

/**
 * Callback handler for log messages of a LoggingService.
 * Handlers must be added to the LoggingService via addHandler() to be called.
 * Handlers will be called on EDT if the service was created with callHandlersOnEDT=true.
 */
public interface LoggingHandler
{
    /**
     * Called if a text was logged.
     * @param level
     * @param text The text to be logged, already localized.
     * @param textParams The parameters of the message, if any.
     */
    public void logText(Level level, String text, Object... textParams);
}
