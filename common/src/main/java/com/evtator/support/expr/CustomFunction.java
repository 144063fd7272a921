package com.evtator.support.expr;

/**
 * A function registered with {@link ExprEvaluator#addGlobalFunction(String, Class)}; each
 * evaluator creates its own instance.
 */
public interface CustomFunction {

    /** Called with the evaluated arguments (an element as AXml, a missing value as null). */
    Object call(Object[] args);

    /** Called before each {@link #call(Object[])} with the evaluator that calls. */
    void setEvaluatorContext(ExprEvaluator evaluator);
}
