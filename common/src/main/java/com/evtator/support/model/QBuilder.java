/*
 * Factory methods for query condition trees: and, or and not each wrap their arguments, in order,
 * into a new operator node, and expr makes one comparison leaf.
 */
package com.evtator.support.model;

/** Builds query conditions. */
public class QBuilder {

    public static final String AND = "AND";
    public static final String OR = "OR";
    public static final String NOT = "NOT";

    public QOp and(QPart... parts) {
        return op(AND, parts);
    }

    public QOp or(QPart... parts) {
        return op(OR, parts);
    }

    public QOp not(QPart... parts) {
        return op(NOT, parts);
    }

    public QExpr expr(Object lhs, String op, Object rhs) {
        return new QExpr(lhs, op, rhs);
    }

    /**
     * With no arguments the result is an operator with an empty part list.
     */
    private static QOp op(String name, QPart[] parts) {
        QOp op = new QOp(name);
        for (QPart part : parts) {
            op.add(part);
        }
        return op;
    }
}
