/*
 * Evaluates parsed expression trees: each node computes its result in value(Scope), and parents
 * pass their own Scope to their children, except Filter, which builds a new one for each item.
 * Path nodes (Ref, ChildStep, AttrStep, Filter) return a Seq. Operator nodes collapse their
 * operands to one value, so an empty path reads as null and a path with several items throws
 * MultiValueException. The static conversions toBoolean, toText, toNumber and compare give every
 * operator the same loose typing among strings, numbers, booleans and elements.
 */
package com.evtator.support.expr;

import com.evtator.support.xml.AXml;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A node of a parsed expression. A path yields a {@link Seq} of elements or attribute values;
 * where one value is needed, a sequence of one gives that value, an empty one null, and a longer
 * one a {@link MultiValueException}.
 */
abstract class ExprNode {

    /** The evaluator, the context element (for '@name' and child names) and function parameters. */
    static final class Scope {
        final ExprEvaluator evaluator;
        final AXml context;
        /**
         * May be null; Ref checks for that before lookup, and Filter hands the same map to each
         * inner scope.
         */
        final Map<String, Object> locals;

        Scope(ExprEvaluator evaluator, AXml context, Map<String, Object> locals) {
            this.evaluator = evaluator;
            this.context = context;
            this.locals = locals;
        }
    }

    /** The values a path found. */
    static final class Seq extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Returns a Seq for paths, otherwise any value or null; callers that need one value go through
     * scalarValue.
     */
    abstract Object value(Scope scope);

    /** The single value of a result. */
    static Object scalar(Object v) {
        if (!(v instanceof Seq)) {
            return v;
        }
        Seq seq = (Seq) v;
        // A path matching two elements fails here rather than picking the first; a Seq of one
        // yields its item and an empty Seq yields null.
        if (seq.size() > 1) {
            throw new MultiValueException(seq.size() + " values found where one was expected");
        }
        return seq.isEmpty() ? null : seq.get(0);
    }

    static Seq seq(Object v) {
        if (v instanceof Seq) {
            return (Seq) v;
        }
        Seq seq = new Seq();
        // An AXml[] is spread into its elements, any other non-null value becomes a one-item Seq,
        // and null gives an empty Seq, so loops over paths need no null check.
        if (v instanceof AXml[]) {
            Collections.addAll(seq, (Object[]) v);
        } else if (v != null) {
            seq.add(v);
        }
        return seq;
    }

    static Object scalarValue(ExprNode node, Scope scope) {
        return scalar(node.value(scope));
    }

    // ------------------------------------------------------------ conversions

    static boolean toBoolean(Object v) {
        if (v instanceof Seq) {
            // An empty Seq is false; otherwise scalar throws for more than one item, and a single
            // item is judged by its own value.
            return !((Seq) v).isEmpty() && toBoolean(scalar(v));
        }
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            String s = (String) v;
            // So "False" is false, while "0" and " " are true, since only empty text and the word
            // false count as false.
            return s.length() > 0 && !s.equalsIgnoreCase("false");
        }
        return true;
    }

    static String toText(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof AXml) {
            return ((AXml) v).getTextValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // Whole values below 1e15 print without a fraction, so 3.0 gives "3"; others go
            // through BigDecimal, so 2.50 gives "2.5" and 1e20 gives "100000000000000000000".
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    /** The number a value stands for, or null if it is none. */
    static Number toNumberOrNull(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        // Only strings and elements are parsed, by their trimmed text; null, a Seq and any other
        // object give null.
        String s = v instanceof String ? ((String) v).trim() : v instanceof AXml ? toText(v).trim() : null;
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            // Long is tried first so that "42" stays integral for Arith; "4.2" and "1e3" fall back
            // to Double, and "abc" gives null.
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    static Number toNumber(Object v) {
        if (v == null) {
            // Null counts as zero, so 1 + null evaluates to 1; non-numeric text throws instead.
            return 0L;
        }
        Number n = toNumberOrNull(v);
        if (n == null) {
            throw new EvaluationError("not a number: '" + toText(v) + "'");
        }
        return n;
    }

    static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    static int compare(Object a, Object b) {
        Number x = toNumberOrNull(a);
        Number y = toNumberOrNull(b);
        // When both sides are numeric they compare as doubles, so "10" is greater than "9"; if
        // either side is not numeric, both compare as text by character.
        if (x != null && y != null) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        return toText(a).compareTo(toText(b));
    }

    // ------------------------------------------------------------ nodes

    static final class Const extends ExprNode {
        final Object value;

        Const(Object value) {
            this.value = value;
        }

        @Override
        Object value(Scope scope) {
            return value;
        }
    }

    /** A variable, slot or child element of the context element. */
    static final class Ref extends ExprNode {
        final String name;
        final boolean dollar;

        Ref(String name, boolean dollar) {
            this.name = name;
            this.dollar = dollar;
        }

        @Override
        Object value(Scope scope) {
            // The lookup order is locals, the evaluator's variable map, a slot via getXmls, then
            // children of the context element. An earlier hit shadows later ones, and containsKey
            // lets a variable bound to null shadow too.
            if (scope.locals != null && scope.locals.containsKey(name)) {
                return scope.locals.get(name);
            }
            Map<String, Object> vars = scope.evaluator.refValueMap;
            if (vars.containsKey(name)) {
                return vars.get(name);
            }
            AXml[] xmls = scope.evaluator.getXmls(name);
            if (xmls != null) {
                return seq(xmls);
            }
            Seq result = new Seq();
            // A $-name never reads children, so an unbound $-name, like any name without a context
            // element, yields an empty Seq rather than an error.
            if (!dollar && scope.context != null) {
                for (AXml child : scope.context.findAll(name)) {
                    result.add(child);
                }
            }
            return result;
        }
    }

    static final class ChildStep extends ExprNode {
        final ExprNode base;
        final String name;

        ChildStep(ExprNode base, String name) {
            this.base = base;
            this.name = name;
        }

        @Override
        Object value(Scope scope) {
            Seq result = new Seq();
            for (Object o : seq(base.value(scope))) {
                if (o instanceof AXml) {
                    // A null name (from '.*') takes all children; items that are not elements,
                    // such as attribute values, add nothing.
                    for (AXml child : name == null ? ((AXml) o).findAll() : ((AXml) o).findAll(name)) {
                        result.add(child);
                    }
                }
            }
            return result;
        }
    }

    static final class AttrStep extends ExprNode {
        final ExprNode base;
        final String name;

        /** @param base null for the context element */
        AttrStep(ExprNode base, String name) {
            this.base = base;
            this.name = name;
        }

        @Override
        Object value(Scope scope) {
            Seq result = new Seq();
            // A null base means the context element, and with no context seq(null) is empty, so
            // the result is too. Elements lacking the attribute are skipped rather than adding
            // null.
            for (Object o : base == null ? seq(scope.context) : seq(base.value(scope))) {
                Object v = o instanceof AXml ? ((AXml) o).getAttrObject(name) : null;
                if (v != null) {
                    result.add(v);
                }
            }
            return result;
        }
    }

    /** Keeps the elements for which the predicate holds; a number predicate selects by position. */
    static final class Filter extends ExprNode {
        final ExprNode base;
        final ExprNode pred;

        Filter(ExprNode base, ExprNode pred) {
            this.base = base;
            this.pred = pred;
        }

        @Override
        Object value(Scope scope) {
            Seq in = seq(base.value(scope));
            Seq result = new Seq();
            for (int i = 0; i < in.size(); i++) {
                Object o = in.get(i);
                // Each item becomes the predicate's context, so '@x' or a child name inside the
                // brackets refers to that item; items that are not elements get no context.
                Scope inner = new Scope(scope.evaluator, o instanceof AXml ? (AXml) o : null, scope.locals);
                Object p = scalarValue(pred, inner);
                // A number selects by 1-based position after intValue, so both [2] and [2.7] keep
                // the second item; any other result goes through toBoolean. The predicate passes
                // through scalarValue, so a predicate path with several matches throws.
                if (p instanceof Number ? ((Number) p).intValue() == i + 1 : toBoolean(p)) {
                    result.add(o);
                }
            }
            return result;
        }
    }

    static final class Not extends ExprNode {
        final ExprNode arg;

        Not(ExprNode arg) {
            this.arg = arg;
        }

        @Override
        Object value(Scope scope) {
            return !toBoolean(arg.value(scope));
        }
    }

    static final class Logic extends ExprNode {
        final boolean and;
        final ExprNode left;
        final ExprNode right;

        Logic(boolean and, ExprNode left, ExprNode right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }

        @Override
        Object value(Scope scope) {
            boolean l = toBoolean(left.value(scope));
            // Short circuit: a false left for and, or a true left for or, is returned without
            // evaluating right; the result is always a Boolean.
            if (l != and) {
                return l;
            }
            return toBoolean(right.value(scope));
        }
    }

    static final class Cond extends ExprNode {
        final ExprNode cond;
        final ExprNode then;
        final ExprNode otherwise;

        Cond(ExprNode cond, ExprNode then, ExprNode otherwise) {
            this.cond = cond;
            this.then = then;
            this.otherwise = otherwise;
        }

        @Override
        Object value(Scope scope) {
            // Only the chosen branch is evaluated, and its result is returned as is, possibly a
            // Seq.
            return toBoolean(cond.value(scope)) ? then.value(scope) : otherwise.value(scope);
        }
    }

    static final class Compare extends ExprNode {
        final String op;
        final ExprNode left;
        final ExprNode right;

        Compare(String op, ExprNode left, ExprNode right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object value(Scope scope) {
            Object a = scalarValue(left, scope);
            Object b = scalarValue(right, scope);
            // Equality, including null, is left to ExprEvaluator.isEqual; only the ordering
            // operators below return false when either side is null.
            if (op.equals("=") || op.equals("==")) {
                return ExprEvaluator.isEqual(a, b);
            }
            if (op.equals("!=") || op.equals("<>")) {
                return !ExprEvaluator.isEqual(a, b);
            }
            if (a == null || b == null) {
                return false;
            }
            int c = compare(a, b);
            // Any op other than these three falls through to >=; the parser builds Compare only
            // with the operators listed.
            return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
        }
    }

    /** Arithmetic; '+' joins the texts when an operand is neither a number nor null. */
    static final class Arith extends ExprNode {
        final char op;
        final ExprNode left;
        final ExprNode right;

        Arith(char op, ExprNode left, ExprNode right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object value(Scope scope) {
            Object a = scalarValue(left, scope);
            Object b = scalarValue(right, scope);
            // Text is joined when either side is non-null and not a Number: 'a' + 1 gives "a1",
            // "2" + 3 gives "23", and an element plus 1 joins the element's text with "1".
            if (op == '+' && ((a != null && !(a instanceof Number)) || (b != null && !(b instanceof Number)))) {
                return toText(a) + toText(b);
            }
            Number x = toNumber(a);
            Number y = toNumber(b);
            // Two integral operands stay long: 6 / 2 gives 3, but 7 / 2 has a remainder, leaves
            // the switch and reaches the double path, giving 3.5.
            if (isIntegral(x) && isIntegral(y)) {
                long l = x.longValue();
                long r = y.longValue();
                switch (op) {
                case '+':
                    return l + r;
                case '-':
                    return l - r;
                case '*':
                    return l * r;
                // Reached for '/' and '%'; the zero check covers only integral operands, while the
                // double path below gives infinity or NaN.
                default:
                    if (r == 0) {
                        throw new EvaluationError("division by zero");
                    }
                    if (op == '%') {
                        return l % r;
                    }
                    if (l % r == 0) {
                        return l / r;
                    }
                }
            }
            // Reached when an operand is a Double or another non-integral number; for example, 1.5
            // * 2 gives 3.0, which toText prints as "3".
            double l = x.doubleValue();
            double r = y.doubleValue();
            switch (op) {
            case '+':
                return l + r;
            case '-':
                return l - r;
            case '*':
                return l * r;
            case '%':
                return l % r;
            default:
                return l / r;
            }
        }
    }

    static final class Call extends ExprNode {
        final String name;
        final ExprNode[] args;

        Call(String name, ExprNode[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        Object value(Scope scope) {
            // The argument nodes go to the evaluator unevaluated, along with the scope, so the
            // evaluator decides when and how to evaluate each one.
            return scope.evaluator.callFunction(name, args, scope);
        }
    }

    /**
     * Evaluates each argument in order to a single value; an argument path with several items
     * throws MultiValueException.
     */
    static List<Object> values(ExprNode[] args, Scope scope) {
        List<Object> list = new ArrayList<Object>(args.length);
        for (ExprNode arg : args) {
            list.add(scalarValue(arg, scope));
        }
        return list;
    }
}
