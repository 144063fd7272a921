package com.evtator.client.render;

import com.evtator.client.support.services.DefaultLoggingServiceImpl;
import com.evtator.client.support.services.LoggingService;

import java.util.logging.Level;

/**
 * The render application: the client running as a render (server mode) process that drives
 * layout applications. Messages about its layout processes go to its logging service, whose
 * handlers show or store them.
 */
public final class JavaRenderApplication {
    private static JavaRenderApplication instance;

    private final LoggingService loggingService = new DefaultLoggingServiceImpl(Level.INFO, false);

    /**
     * Private, so getInstance is the only way to obtain the application.
     */
    private JavaRenderApplication() {
    }

    /**
     * Synchronized so that threads calling it for the first time at once still share a single,
     * lazily created instance.
     */
    public static synchronized JavaRenderApplication getInstance() {
        if (instance == null) {
            instance = new JavaRenderApplication();
        }
        return instance;
    }

    public LoggingService getLoggingService() {
        return loggingService;
    }
}
