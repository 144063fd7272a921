package com.evtator.support.expr;

/**
 * A parsed expression.
 */
public abstract class Expr {

    private final String text;

    /**
     * Subclasses pass the text they were parsed from; ConstExpr passes String.valueOf of its value
     * instead.
     */
    protected Expr(String text) {
        this.text = text;
    }

    /**
     * Evaluates the expression with the slots and variables of the evaluator.
     *
     * @throws EvaluationError if the expression cannot be evaluated
     * @throws MultiValueException if a single value was needed and several were found
     */
    public abstract Object eval(ExprEvaluator evaluator);

    /** The text the expression was parsed from. */
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
