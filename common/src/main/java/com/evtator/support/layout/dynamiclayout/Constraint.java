package com.evtator.support.layout.dynamiclayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A linear constraint <code>target op constant + sum(coefficient * attribute)</code> with a
 * strength: required ones must hold, the others hold as far as the stronger ones allow.
 */
public class Constraint {

    public enum RelationalOperator {
        eq, le, ge
    }

    /** Weights of the strengths; required constraints are hard. */
    enum Strength {
        /**
         * Simplex treats weight 0 as a hard constraint, so required costs nothing and may never be
         * broken. Each other strength weighs 1000 times the next, so one point of strong error
         * outweighs 999 points of medium error.
         */
        required(0), strong(1e6), medium(1e3), weak(1);

        final double weight;

        Strength(double weight) {
            this.weight = weight;
        }
    }

    /** An attribute of a page or box. */
    static final class Term {
        final double coefficient;
        final Geometry geometry;
        final String attribute;

        Term(double coefficient, Geometry geometry, String attribute) {
            this.coefficient = coefficient;
            this.geometry = geometry;
            this.attribute = attribute;
        }
    }

    /** A constant plus terms. */
    static final class Expression {
        double constant;
        final List<Term> terms = new ArrayList<Term>();

        /**
         * Scales the constant and each coefficient by factor. Terms are not merged, so one
         * attribute may appear twice; their coefficients add up when the constraint is turned into
         * coefficients.
         */
        void add(Expression e, double factor) {
            constant += factor * e.constant;
            for (Term t : e.terms) {
                terms.add(new Term(factor * t.coefficient, t.geometry, t.attribute));
            }
        }
    }

    final Expression lhs;
    final RelationalOperator operator;
    final Expression rhs;
    final Strength strength;
    /**
     * The box whose constraints element held this constraint; that need not be the box
     * constrained.
     */
    final String boxId;

    Constraint(Expression lhs, RelationalOperator operator, Expression rhs, Strength strength, String boxId) {
        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;
        this.strength = strength;
        this.boxId = boxId;
    }
}
