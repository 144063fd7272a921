package com.evtator.support.expr;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An expression could not be evaluated.
 */
public class EvaluationError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EvaluationError(String message) {
        super(message);
    }

    public EvaluationError(String message, Throwable cause) {
        super(message, cause);
    }

    /** Logs the message, and the cause with its stack trace. */
    public void log(Logger logger) {
        // Both paths log at WARNING; only a cause adds a stack trace.
        if (getCause() != null) {
            logger.log(Level.WARNING, getMessage(), getCause());
        } else {
            logger.warning(getMessage());
        }
    }
}
