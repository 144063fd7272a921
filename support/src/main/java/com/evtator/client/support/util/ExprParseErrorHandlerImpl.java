/*
 * Turns each expression parse error into a single error call on the wrapped handler, with a text
 * that names the expression.
 */
package com.evtator.client.support.util;

import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.util.dialogdef.ErrorHandler;

/**
 * Passes expression parse errors on to an {@link ErrorHandler}.
 */
public class ExprParseErrorHandlerImpl implements ExprParseErrorHandler {
    private final ErrorHandler errorHandler;

    public ExprParseErrorHandlerImpl(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void handleExprParseError(String exprText, Exception e) {
        // For expression text "a+", the message reads "Error parsing expression 'a+': " followed
        // by the exception's message; the exception itself is passed along too.
        errorHandler.error("Error parsing expression '" + exprText + "': " + e.getMessage(), e);
    }
}
