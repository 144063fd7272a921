package com.evtator.support.expr;

import java.util.concurrent.Callable;

/**
 * An expression that can be evaluated in another thread.
 */
public abstract class AsyncEvalExpr extends Expr {

    /**
     * As with any Expr, the text is only what getText and toString report.
     */
    protected AsyncEvalExpr(String text) {
        super(text);
    }

    /**
     * Returns a task evaluating the expression with the slots and variables the evaluator holds
     * now; later changes of the evaluator do not affect it.
     */
    public abstract Callable<Object> createEvalCallable(ExprEvaluator evaluator);
}
