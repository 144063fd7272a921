package com.evtator.support.util.logging;

/**
 * Told about the setup of the logging framework.
 */
public interface LoggingFrameworkListener {

    /** Called when the framework has been set up from the configuration. */
    void loggingInitialized();

    /** Called for each custom handler created from the configuration, before it is initialized. */
    void logHandlerCreated(CustomHandler handler);
}
