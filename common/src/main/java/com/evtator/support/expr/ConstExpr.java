/*
 * Holds a fixed value. eval ignores the evaluator, and the text is String.valueOf(value), so null
 * gives "null".
 */
package com.evtator.support.expr;

/**
 * An expression whose value is fixed.
 */
public class ConstExpr extends Expr {

    private final Object value;

    public ConstExpr(Object value) {
        super(String.valueOf(value));
        this.value = value;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        return value;
    }
}
