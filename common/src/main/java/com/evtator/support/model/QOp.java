/*
 * Operator node of a query condition tree, holding its parts in insertion order; add returns the
 * node itself so calls can chain.
 */
package com.evtator.support.model;

import java.util.ArrayList;
import java.util.List;

/** A logical operator (AND, OR, NOT) over the parts added to it. */
public class QOp implements QPart {

    public final String op;
    public final List<QPart> parts = new ArrayList<QPart>();

    public QOp(String op) {
        this.op = op;
    }

    public QOp add(QPart part) {
        parts.add(part);
        return this;
    }

    @Override
    public String toString() {
        // Prints the operator with comma-separated parts, e.g. AND((a = 1), (b = 2)); an empty
        // node prints AND().
        StringBuilder sb = new StringBuilder(op).append('(');
        for (int i = 0; i < parts.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(parts.get(i));
        }
        return sb.append(')').toString();
    }
}
