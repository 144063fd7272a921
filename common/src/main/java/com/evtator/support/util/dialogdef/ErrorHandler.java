package com.evtator.support.util.dialogdef;

/**
 * Receives the errors found while reading a dialog definition.
 */
public interface ErrorHandler {

    /**
     * @param message what is wrong
     * @param info the exception or object the error concerns, or null
     */
    void error(String message, Object info);
}
