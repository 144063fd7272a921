/*
 * Models a parsed XPath or XSL expression as a tree of XPathExpr nodes, with operands in args and
 * parentExpr pointing upward. Evaluation is recursive: eval calls each subclass's evalImpl with an
 * XPathContext. Expressions that change the focus, such as paths, predicates and for loops, pass
 * down child contexts that carry the item, its position and the size. Results are a single value
 * or a sequence made by seq, and XPathType and XPathFunct supply conversion, ordering and
 * operators. Variables are resolved from the context first, then from expressions bound through
 * putVariable.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed XPath (or XSL) expression. {@link #getExprType()} tells the kind: 1 and, 9 function
 * call, 10 comparison, 19 node test, 20 or, 22 predicate, 23 sequence, 27 unary minus, 30 literal
 * or parenthesized, 41 query generator; XSL instructions have numbers from 100.
 */
public abstract class XPathExpr implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kind numbers that each subclass passes to the constructor and that getExprType returns.
     */
    public static final int AND = 1, ARITH = 2, CONTEXT_ITEM = 3, FOR = 4, IF = 5, QUANTIFIED = 6, RANGE = 7, FUNCTION = 9,
            COMPARISON = 10, ROOT = 13, PATH = 14, VARIABLE = 15, UNION = 16, NODE_TEST = 19, OR = 20, PREDICATE = 22,
            SEQUENCE = 23, UNARY_MINUS = 27, PRIMARY = 30;

    public int exprType;
    /**
     * The enclosing expression, or null for the outermost one; putVariable and declared walk this
     * chain.
     */
    protected XPathExpr parentExpr;
    /**
     * Operands in source order. Binary expressions get the first in their constructor and further
     * ones through addArgument.
     */
    protected ArrayList<XPathExpr> args = new ArrayList<>();
    /** variables bound to expressions by {@link #putVariable(String, XPathExpr)} */
    private Map<String, XPathExpr> declared;

    protected XPathExpr(int exprType, XPathExpr parentExpr) {
        this.exprType = exprType;
        this.parentExpr = parentExpr;
    }

    public int getExprType() {
        return exprType;
    }

    public XPathExpr getArg1() {
        return args.isEmpty() ? null : args.get(0);
    }

    public XPathExpr getArg2() {
        return args.size() < 2 ? null : args.get(1);
    }

    public ArrayList<XPathExpr> getArgs() {
        return args;
    }

    public void addArgument(XPathExpr arg) {
        args.add(arg);
    }

    /** Binds the variable name to the expression for the expressions below the outermost one. */
    public void putVariable(String name, XPathExpr expr) {
        // Declarations travel up to the expression without a parent and are stored in its map; a
        // repeated name replaces the earlier expression.
        if (parentExpr != null) {
            parentExpr.putVariable(name, expr);
        } else {
            if (declared == null) {
                declared = new HashMap<>();
            }
            declared.put(name, expr);
        }
    }

    XPathExpr declared(String name) {
        // Returns the expression bound in the nearest map on the way up, or null when no map has
        // the name.
        for (XPathExpr e = this; e != null; e = e.parentExpr) {
            if (e.declared != null && e.declared.containsKey(name)) {
                return e.declared.get(name);
            }
        }
        return null;
    }

    /** Evaluates in the context; errors other than {@link XPathException} are wrapped in one. */
    public Object eval(XPathContext context) {
        // An XPathException passes through unchanged, so its message and element stay. Any other
        // runtime error, such as a ClassCastException deep in evaluation, becomes an
        // XPathException with that error as cause.
        try {
            return evalImpl(context);
        } catch (XPathException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new XPathException(e);
        }
    }

    public abstract Object evalImpl(XPathContext context);

    @Override
    public String toString() {
        return getClass().getSimpleName() + args;
    }

    static XPathNodes seq(List<Object> items) {
        return new XPathNodes(items, false);
    }

    // ==================================================================== kinds

    /** A query generator: a function call that can take over the steps before and after it. */
    public abstract static class XPathGenerator extends XPathExpr {
        private static final long serialVersionUID = 1L;

        /**
         * A null argument list keeps the empty list from the field initializer.
         */
        protected XPathGenerator(String name, int exprType, XPathExpr parentExpr, ArrayList<XPathExpr> args) {
            super(exprType, parentExpr);
            if (args != null) {
                this.args = args;
            }
        }

        /** Takes over the expression before it in a path; true when taken. */
        public abstract boolean incorporatePrevious(XPathExpr expr);

        /** Takes over the following path step or predicate; true when taken. */
        public abstract boolean incorporateNext(XPathExpr expr);
    }

    /** A function that makes a {@link XPathGenerator} for its calls. */
    public interface XPathGeneratorFactory {
        XPathGenerator getGenerator(XPathExpr parentExpr, String name, ArrayList<XPathExpr> args);
    }

    /** A binary expression given its first operand; the second is added. */
    abstract static class Binary extends XPathExpr {
        private static final long serialVersionUID = 1L;
        final XPathLexer.Token token;

        /**
         * The second operand comes later through addArgument; getArg2 returns null until then.
         */
        Binary(int type, XPathExpr parentExpr, XPathLexer.Token token, XPathExpr arg1) {
            super(type, parentExpr);
            this.token = token;
            args.add(arg1);
        }

        public XPathLexer.Token getToken() {
            return token;
        }
    }

    public static class XPathExprAnd extends Binary {
        private static final long serialVersionUID = 1L;

        public XPathExprAnd(XPathExpr parentExpr, XPathLexer.Token token, XPathExpr arg1) {
            super(AND, parentExpr, token, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Stops at the first false operand without evaluating the rest. When there are more
            // than two operands, all are tested in order.
            for (XPathExpr a : args) {
                if (!XPathType.toBoolean(a.eval(context))) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
    }

    static class XPathExprOr extends Binary {
        private static final long serialVersionUID = 1L;

        XPathExprOr(XPathExpr parentExpr, XPathExpr arg1) {
            super(OR, parentExpr, XPathLexer.Token.OR, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Stops at the first true operand without evaluating the rest.
            for (XPathExpr a : args) {
                if (XPathType.toBoolean(a.eval(context))) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
    }

    /** General (=, &lt;, ...), value (eq, lt, ...) and like comparisons. */
    public static class XPathExprGeneralComp extends Binary {
        private static final long serialVersionUID = 1L;

        XPathExprGeneralComp(XPathExpr parentExpr, XPathLexer.Token token, XPathExpr arg1) {
            super(COMPARISON, parentExpr, token, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            List<Object> a = XPathType.items(getArg1().eval(context));
            List<Object> b = XPathType.items(getArg2().eval(context));
            // Value comparisons (tokens named VC_...) give the empty sequence when either side is
            // empty, while general comparisons give false.
            if (token.name().startsWith("VC_") && (a.isEmpty() || b.isEmpty())) {
                return new XPathNodes();
            }
            // Existential: true when any pair of atomized items compares true. For example, (1, 2)
            // = (2, 3) is true through 2 = 2.
            for (Object x : a) {
                for (Object y : b) {
                    if (XPathFunct.compare(token, XPathType.atomize(x), XPathType.atomize(y))) {
                        return Boolean.TRUE;
                    }
                }
            }
            return Boolean.FALSE;
        }
    }

    /** +, -, *, div, idiv, mod. */
    static class XPathExprArith extends Binary {
        private static final long serialVersionUID = 1L;

        XPathExprArith(XPathExpr parentExpr, XPathLexer.Token token, XPathExpr arg1) {
            super(ARITH, parentExpr, token, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            Object a = getArg1().eval(context);
            Object b = getArg2().eval(context);
            // An empty operand gives the empty sequence; otherwise both operands are turned into
            // numbers before the operator is applied.
            if (XPathType.items(a).isEmpty() || XPathType.items(b).isEmpty()) {
                return new XPathNodes();
            }
            return XPathFunct.arith(token, XPathType.toNumber(a), XPathType.toNumber(b));
        }
    }

    public static class XPathExprUnaryMinus extends XPathExpr {
        private static final long serialVersionUID = 1L;

        XPathExprUnaryMinus(XPathExpr parentExpr, XPathExpr arg) {
            super(UNARY_MINUS, parentExpr);
            args.add(arg);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            Number n = XPathType.toNumber(getArg1().eval(context));
            // Longs stay long and every other number becomes double: 3 gives -3 as a long, and 2.5
            // gives -2.5.
            return n instanceof Long ? (Object) (-n.longValue()) : (Object) (-n.doubleValue());
        }
    }

    /** a to b */
    static class XPathExprRange extends Binary {
        private static final long serialVersionUID = 1L;

        XPathExprRange(XPathExpr parentExpr, XPathExpr arg1) {
            super(RANGE, parentExpr, XPathLexer.Token.TO, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            List<Object> l = new ArrayList<>();
            // The upper bound is evaluated first, and both bounds are cut to long. So 2 to 4 gives
            // 2, 3, 4, and 5 to 3 gives the empty sequence.
            long to = XPathType.toNumber(getArg2().eval(context)).longValue();
            for (long i = XPathType.toNumber(getArg1().eval(context)).longValue(); i <= to; i++) {
                l.add(i);
            }
            return seq(l);
        }
    }

    /** a | b, union, intersect, except */
    static class XPathExprUnion extends Binary {
        private static final long serialVersionUID = 1L;

        XPathExprUnion(XPathExpr parentExpr, XPathLexer.Token token, XPathExpr arg1) {
            super(UNION, parentExpr, token, arg1);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            List<Object> a = new ArrayList<>(XPathType.items(getArg1().eval(context)));
            List<Object> b = XPathType.items(getArg2().eval(context));
            // Membership is by node identity through getNodeImpl, so two proxies of one node
            // match. Atomic items never match, so except keeps them and intersect drops them.
            if (token == XPathLexer.Token.INTERSECT || token == XPathLexer.Token.EXCEPT) {
                List<Object> out = new ArrayList<>();
                for (Object x : a) {
                    boolean in = false;
                    for (Object y : b) {
                        in |= x instanceof Node && y instanceof Node && ((Node) x).getNodeImpl() == ((Node) y).getNodeImpl();
                    }
                    if (in == (token == XPathLexer.Token.INTERSECT)) {
                        out.add(x);
                    }
                }
                return seq(XPathType.docOrder(out));
            }
            // Union appends the second sequence and leaves the ordering to docOrder.
            a.addAll(b);
            return seq(XPathType.docOrder(a));
        }
    }

    /** expr, expr, ... */
    public static class XPathExprSequence extends XPathExpr {
        private static final long serialVersionUID = 1L;

        XPathExprSequence(XPathExpr parentExpr) {
            super(SEQUENCE, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            List<Object> l = new ArrayList<>();
            // Each operand's items are flattened into one sequence, keeping operand order.
            for (XPathExpr a : args) {
                l.addAll(XPathType.items(a.eval(context)));
            }
            return seq(l);
        }
    }

    /** A string or number literal. */
    static class XPathExprLiteral extends XPathExpr {
        private static final long serialVersionUID = 1L;
        final Object value;

        XPathExprLiteral(XPathExpr parentExpr, Object value) {
            super(PRIMARY, parentExpr);
            this.value = value;
        }

        @Override
        public Object evalImpl(XPathContext context) {
            return value;
        }

        @Override
        public String toString() {
            // Strings print in single quotes so they can be told apart from numbers.
            return value instanceof String ? "'" + value + "'" : String.valueOf(value);
        }
    }

    public static class XPathExprParenthesized extends XPathExpr {
        private static final long serialVersionUID = 1L;

        XPathExprParenthesized(XPathExpr parentExpr) {
            super(PRIMARY, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // () is the empty sequence.
            return args.isEmpty() ? new XPathNodes() : getArg1().eval(context);
        }
    }

    /** . */
    static class XPathExprContextItem extends XPathExpr {
        private static final long serialVersionUID = 1L;

        XPathExprContextItem(XPathExpr parentExpr) {
            super(CONTEXT_ITEM, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            return context.item();
        }
    }

    /** The root of the context node's tree (leading '/'). */
    static class XPathExprRoot extends XPathExpr {
        private static final long serialVersionUID = 1L;

        XPathExprRoot(XPathExpr parentExpr) {
            super(ROOT, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            List<Object> l = new ArrayList<>();
            // Each node of the context item contributes its root; atomic items are skipped, and
            // the roots are put in document order.
            for (Object o : XPathType.items(context.item())) {
                if (o instanceof Node) {
                    l.add(XPathType.root((Node) o));
                }
            }
            return seq(XPathType.docOrder(l));
        }
    }

    static class XPathExprVariable extends XPathExpr {
        private static final long serialVersionUID = 1L;
        final String name;

        XPathExprVariable(XPathExpr parentExpr, String name) {
            super(VARIABLE, parentExpr);
            this.name = name;
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // A variable in the context's scope chain hides a declared one. A declared expression
            // is evaluated anew in the current context at each use.
            if (!context.hasVariable(name)) {
                XPathExpr d = declared(name);
                if (d != null) {
                    return d.eval(context);
                }
            }
            Object v = context.getVariable(name);
            // Lists and arrays become a sequence; other values go through XPathType.bound.
            if (v instanceof List || v instanceof Object[]) {
                return seq(XPathType.items(v));
            }
            return XPathType.bound(v);
        }

        @Override
        public String toString() {
            return "$" + name;
        }
    }

    /** A function call. */
    public static class XPathExprFunction extends XPathExpr {
        private static final long serialVersionUID = 1L;
        /** set once the arguments are parsed */
        XPathFunct.XPathFunction f;
        final String name;

        XPathExprFunction(XPathExpr parentExpr, String name) {
            super(FUNCTION, parentExpr);
            this.name = name;
        }

        public XPathFunct.XPathFunction getF() {
            return f;
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Every argument is evaluated in order before the call. The function receives the
            // values, this call and the context.
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.get(i).eval(context);
            }
            return f.f(this, context, values);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    /** if (c) then a else b */
    static class XPathExprIf extends XPathExpr {
        private static final long serialVersionUID = 1L;

        XPathExprIf(XPathExpr parentExpr) {
            super(IF, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Only the chosen branch is evaluated.
            return XPathType.toBoolean(args.get(0).eval(context)) ? args.get(1).eval(context) : args.get(2).eval(context);
        }
    }

    /** for / some / every: variable bindings (names) over the sequences of args 0..n-2, then the body. */
    static class XPathExprFor extends XPathExpr {
        private static final long serialVersionUID = 1L;
        final XPathLexer.Token kind;
        /**
         * One name per binding. args holds one sequence expression per name followed by the body,
         * so args has names.size() + 1 entries.
         */
        final List<String> names = new ArrayList<>();

        XPathExprFor(XPathExpr parentExpr, XPathLexer.Token kind) {
            super(kind == XPathLexer.Token.FOR ? FOR : QUANTIFIED, parentExpr);
            this.kind = kind;
        }

        @Override
        public Object evalImpl(XPathContext context) {
            List<Object> out = new ArrayList<>();
            boolean r = bind(context, 0, out);
            // for returns the collected items; some and every return the boolean from bind.
            return kind == XPathLexer.Token.FOR ? seq(out) : (Object) r;
        }

        private boolean bind(XPathContext context, int i, List<Object> out) {
            // Once all names are bound, for collects the body's items, while some and every test
            // the body's value.
            if (i == names.size()) {
                Object v = args.get(i).eval(context);
                if (kind == XPathLexer.Token.FOR) {
                    out.addAll(XPathType.items(v));
                    return true;
                }
                return XPathType.toBoolean(v);
            }
            // Each item binds in a fresh child scope, so a binding does not leak to the next item,
            // and nesting gives every combination. For example, for $x in (1, 2), $y in (10, 20)
            // return $x + $y gives 11, 21, 12, 22.
            for (Object item : XPathType.items(args.get(i).eval(context))) {
                XPathContext c = context.scope();
                c.setVariable(names.get(i), item);
                boolean r = bind(c, i + 1, out);
                if (kind == XPathLexer.Token.SOME && r) {
                    return true;
                }
                if (kind == XPathLexer.Token.EVERY && !r) {
                    return false;
                }
            }
            // After all items: some found no true and gives false, and every found no false and
            // gives true, also for an empty sequence. for ignores this value.
            return kind != XPathLexer.Token.SOME;
        }
    }

    /** A path: its args are the steps, each evaluated for every item of the step before. */
    static class XPathExprPath extends XPathExpr {
        private static final long serialVersionUID = 1L;

        XPathExprPath(XPathExpr parentExpr) {
            super(PATH, parentExpr);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // The first step runs in the caller's context. Each later step runs once per item of
            // the previous result, with position i + 1 and the input size.
            Object cur = args.get(0).eval(context);
            for (int s = 1; s < args.size(); s++) {
                List<Object> in = XPathType.items(cur);
                List<Object> out = new ArrayList<>();
                boolean nodes = true;
                for (int i = 0; i < in.size(); i++) {
                    // Only nodes can start a further step.
                    if (!(in.get(i) instanceof Node)) {
                        throw new XPathException("path step on an atomic value: " + in.get(i));
                    }
                    for (Object o : XPathType.items(args.get(s).eval(new XPathContext(context, in.get(i), i + 1, in.size())))) {
                        nodes &= o instanceof Node;
                        out.add(o);
                    }
                }
                // Results are put in document order only when all are nodes and several inputs fed
                // the step; a single input keeps the step's own order.
                cur = seq(nodes && in.size() > 1 ? XPathType.docOrder(out) : out);
            }
            return cur;
        }
    }

    /** A step: axis and node test. getTokenValue().value is the name tested. */
    public static class XPathExprNodeTest extends XPathExpr {
        private static final long serialVersionUID = 1L;
        final XPathAxis.Axis axis;
        final XPathLexer.TokenValue test;
        /** node kind test (node, text, comment, ...) or null for a name test */
        final String kindTest;

        XPathExprNodeTest(XPathExpr parentExpr, XPathAxis.Axis axis, XPathLexer.TokenValue test, String kindTest) {
            super(NODE_TEST, parentExpr);
            this.axis = axis;
            this.test = test;
            this.kindTest = kindTest;
        }

        public XPathAxis.Axis getAxis() {
            return axis;
        }

        public XPathLexer.TokenValue getTokenValue() {
            return test;
        }

        /**
         * Reverse axes make predicate positions count from the nearest node.
         */
        boolean isReverse() {
            switch (axis) {
            case ANCESTOR: case ANCESTOR_OR_SELF: case PARENT: case PRECEDING: case PRECEDING_SIBLING:
                return true;
            default:
                return false;
            }
        }

        @Override
        public Object evalImpl(XPathContext context) {
            List<Object> out = new ArrayList<>();
            // Every item of the focus must be a node; matches are appended per item without
            // sorting.
            for (Object o : XPathType.items(context.item())) {
                if (!(o instanceof Node)) {
                    throw new XPathException("step " + this + " on an atomic value: " + o);
                }
                for (Node n : axisNodes((Node) o)) {
                    if (matches(n)) {
                        out.add(n);
                    }
                }
            }
            return seq(out);
        }

        /** The nodes of the axis in document order. */
        List<Node> axisNodes(Node n) {
            List<Node> l = new ArrayList<>();
            switch (axis) {
            case SELF:
                l.add(n);
                break;
            case CHILD:
                l.addAll(XPathType.children(n));
                break;
            case ATTRIBUTE:
                l.addAll(XPathType.attributes(n));
                break;
            case PARENT:
                Node p = XPathType.parent(n);
                if (p != null) {
                    l.add(p);
                }
                break;
            case DESCENDANT_OR_SELF:
                l.add(n);
                descendants(n, l);
                break;
            case DESCENDANT:
                descendants(n, l);
                break;
            case ANCESTOR_OR_SELF:
                l.add(n);
                ancestors(n, l);
                break;
            case ANCESTOR:
                ancestors(n, l);
                break;
            case FOLLOWING_SIBLING:
            case PRECEDING_SIBLING: {
                Node par = XPathType.parent(n);
                // Attributes have no siblings. n is found among its parent's children by node
                // identity, so proxies match; the loop relies on n being one of them.
                if (par != null && n.getNodeType() != Node.ATTRIBUTE_NODE) {
                    List<Node> sib = XPathType.children(par);
                    int i = 0;
                    while (sib.get(i).getNodeImpl() != n.getNodeImpl()) {
                        i++;
                    }
                    // For example, with children a, b, c and n = b, following-sibling gives c and
                    // preceding-sibling gives a.
                    l.addAll(axis == XPathAxis.Axis.FOLLOWING_SIBLING ? sib.subList(i + 1, sib.size()) : sib.subList(0, i));
                }
                break;
            }
            default: {
                // For following and preceding, the whole tree is listed in document order from the
                // root and self's index is found; an attribute stands at its parent's place.
                List<Node> all = new ArrayList<>();
                Node root = XPathType.root(n);
                all.add(root);
                descendants(root, all);
                List<Node> anc = new ArrayList<>();
                ancestors(n, anc);
                int i = 0;
                Node self = n.getNodeType() == Node.ATTRIBUTE_NODE ? XPathType.parent(n) : n;
                while (all.get(i).getNodeImpl() != self.getNodeImpl()) {
                    i++;
                }
                if (axis == XPathAxis.Axis.FOLLOWING) {
                    List<Node> desc = new ArrayList<>();
                    descendants(self, desc);
                    // Skips self and its descendants: all = r, a, a1, b with self = a gives i = 1
                    // and desc = a1, so subList(3, 4) = b. For an attribute, the parent's
                    // descendants also follow it and are put first.
                    l.addAll(all.subList(i + 1 + desc.size(), all.size()));
                    if (self != n) {
                        l.addAll(0, desc);
                    }
                } else {
                    // preceding takes all nodes before self except its ancestors.
                    for (Node x : all.subList(0, i)) {
                        boolean isAnc = false;
                        for (Node a : anc) {
                            isAnc |= a.getNodeImpl() == x.getNodeImpl();
                        }
                        if (!isAnc) {
                            l.add(x);
                        }
                    }
                }
            }
            }
            return l;
        }

        private static void descendants(Node n, List<Node> l) {
            // Depth first, each node before its children, which is document order.
            for (Node c : XPathType.children(n)) {
                l.add(c);
                descendants(c, l);
            }
        }

        private static void ancestors(Node n, List<Node> l) {
            // Collected from the parent upward, reversed to run root first, then inserted at the
            // front of l, so ancestor-or-self lists root, ..., parent, self.
            List<Node> a = new ArrayList<>();
            for (Node p = XPathType.parent(n); p != null; p = XPathType.parent(p)) {
                a.add(p);
            }
            Collections.reverse(a);
            l.addAll(0, a);
        }

        boolean matches(Node n) {
            short t = n.getNodeType();
            if (kindTest != null) {
                switch (kindTest) {
                case "node": return true;
                // text() also matches CDATA sections.
                case "text": return t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE;
                case "comment": return t == Node.COMMENT_NODE;
                case "processing-instruction": return t == Node.PROCESSING_INSTRUCTION_NODE && (test == null || test.value.equals(n.getNodeName()));
                case "document-node": return t == Node.DOCUMENT_NODE;
                case "element": return t == Node.ELEMENT_NODE && nameMatches(n.getNodeName());
                case "attribute": return t == Node.ATTRIBUTE_NODE && nameMatches(n.getNodeName());
                default: return false;
                }
            }
            // A plain name test matches attributes on the attribute axis and elements on all other
            // axes.
            short principal = axis == XPathAxis.Axis.ATTRIBUTE ? Node.ATTRIBUTE_NODE : Node.ELEMENT_NODE;
            return t == principal && nameMatches(n.getNodeName());
        }

        private boolean nameMatches(String name) {
            // No test, or "*", matches any name. "p:*" compares the prefix with its colon, and
            // "*:x" compares the local name; for example, "p:*" matches "p:a" but not "pa".
            if (test == null || test.value.equals("*")) {
                return true;
            }
            String v = test.value;
            if (v.endsWith(":*")) {
                return name.startsWith(v.substring(0, v.length() - 1));
            }
            if (v.startsWith("*:")) {
                return AXml.getLocalName(name).equals(v.substring(2));
            }
            return v.equals(name);
        }

        @Override
        public String toString() {
            return axis + "::" + (kindTest != null ? kindTest + "(" + (test != null ? test.value : "") + ")" : test.value);
        }
    }

    /** base[predicate] */
    public static class XPathExprPredicate extends XPathExpr {
        private static final long serialVersionUID = 1L;

        XPathExprPredicate(XPathExpr parentExpr, XPathExpr base, XPathExpr predicate) {
            super(PREDICATE, parentExpr);
            args.add(base);
            args.add(predicate);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // The base, which may be another predicate, is evaluated first, so chained predicates
            // filter from left to right.
            List<Object> in = new ArrayList<>(XPathType.items(getArg1().eval(context)));
            XPathExpr base = getArg1();
            while (base instanceof XPathExprPredicate) {
                base = base.getArg1();
            }
            // When the innermost base is a step on a reverse axis, the list is numbered from its
            // end, so ancestor::*[1] is the parent; out is reversed back to document order
            // afterwards.
            boolean reverse = base instanceof XPathExprNodeTest && ((XPathExprNodeTest) base).isReverse();
            if (reverse) {
                Collections.reverse(in);
            }
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < in.size(); i++) {
                Object v = getArg2().eval(new XPathContext(context, in.get(i), i + 1, in.size()));
                List<Object> vi = XPathType.items(v);
                // A single number selects by position, so [2] or [2.0] keeps the second item; any
                // other value is taken as a boolean.
                boolean keep = vi.size() == 1 && vi.get(0) instanceof Number
                        ? ((Number) vi.get(0)).doubleValue() == i + 1 : XPathType.toBoolean(v);
                if (keep) {
                    out.add(in.get(i));
                }
            }
            if (reverse) {
                Collections.reverse(out);
            }
            return seq(out);
        }
    }
}
