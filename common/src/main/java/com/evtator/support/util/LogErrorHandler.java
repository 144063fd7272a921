package com.evtator.support.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.evtator.support.util.dialogdef.ErrorHandler;

/**
 * Reports the errors of a dialog definition to a logger as warnings; an exception given as info
 * is logged with its stack trace.
 */
public class LogErrorHandler implements ErrorHandler {

    private final Logger logger;

    public LogErrorHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void error(String message, Object info) {
        // A Throwable is passed as the thrown parameter so the stack trace is logged. Other info
        // is appended via its string form.
        if (info instanceof Throwable) {
            logger.log(Level.WARNING, message, (Throwable) info);
        } else if (info != null) {
            logger.warning(message + ": " + info);
        } else {
            logger.warning(message);
        }
    }
}
