/*
 * Comparison leaf of a query condition; toString wraps it in parentheses, so nested parts print
 * unambiguously.
 */
package com.evtator.support.model;

/** A comparison <code>lhs op rhs</code>. */
public class QExpr implements QPart {

    public Object lhs;
    public String op;
    public Object rhs;

    public QExpr(Object lhs, String op, Object rhs) {
        this.lhs = lhs;
        this.op = op;
        this.rhs = rhs;
    }

    @Override
    public String toString() {
        return "(" + lhs + " " + op + " " + rhs + ")";
    }
}
