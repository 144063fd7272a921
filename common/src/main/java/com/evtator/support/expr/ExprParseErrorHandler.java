package com.evtator.support.expr;

/**
 * Receives the errors of {@link ExprEvaluator#parseExpr(String, ExprParseErrorHandler)}.
 */
public interface ExprParseErrorHandler {

    /**
     * Receives the expression text and the exception its parsing threw.
     */
    void handleExprParseError(String exprText, Exception e);
}
