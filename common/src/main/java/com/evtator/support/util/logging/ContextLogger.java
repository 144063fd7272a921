package com.evtator.support.util.logging;

import java.util.logging.Logger;

/**
 * Loggers named after the class they log for.
 */
public class ContextLogger {

    private ContextLogger() {
    }

    public static Logger getLogger(Class<?> c) {
        // The same class always gives the same name and so the same registered logger.
        return Logger.getLogger(c.getName());
    }
}
