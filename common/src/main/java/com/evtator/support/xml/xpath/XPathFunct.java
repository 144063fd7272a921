/*
 * Provides the function layer of the XPath evaluator. Callers find a function by its keys
 * (namespace, local name, allowed argument counts) and call f with arguments that are already
 * evaluated. The assure helpers reduce such an argument, a sequence as split by XPathType.items,
 * to one string, number, node or atomic value. opCompare, compare and arith hold the comparison
 * and arithmetic rules that the operators and several library functions share. A single Fn class
 * implements the fn and xs functions by switching on the local name. standardFunctions and
 * xsFunctions build one Fn per name.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XsDateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * XPath functions: the interface of a function, argument conversions, comparison and arithmetic
 * rules, and the standard function library.
 */
public final class XPathFunct {

    /**
     * Namespace of every function built by standardFunctions and of FnNot.
     */
    public static final String FN_NS = "http://www.w3.org/2005/xpath-functions";

    private XPathFunct() {
    }

    /** A function callable from XPath under its keys. */
    public interface XPathFunction {
        /**
         * The first key also names the function in the error message of assureArgumentCount.
         */
        XPathFunctionKey[] getKeys();

        /** @param args the evaluated arguments */
        Object f(XPathExpr parentExpr, XPathContext context, Object[] args);
    }

    /** Namespace, local name and the argument counts (maxArgs -1: any) of a function. */
    public static final class XPathFunctionKey implements Serializable {
        private static final long serialVersionUID = 1L;
        final String nsUri;
        final String localName;
        final int minArgs;
        final int maxArgs;

        public XPathFunctionKey(String nsUri, String localName, int minArgs, int maxArgs) {
            this.nsUri = nsUri;
            this.localName = localName;
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
        }

        /**
         * A negative maxArgs removes the upper bound: concat has minArgs 2 and maxArgs -1, so it
         * accepts 2 or 10 arguments and rejects 1.
         */
        boolean accepts(int n) {
            return n >= minArgs && (maxArgs < 0 || n <= maxArgs);
        }

        @Override
        public String toString() {
            // Prints the function as {namespace}localName.
            return "{" + nsUri + "}" + localName;
        }
    }

    // ------------------------------------------------------------------ arguments

    public static void assureArgumentCount(XPathFunction f, int count, Object[] args) {
        // Demands an exact count, so this check does not serve functions that take a range of
        // counts.
        if (args.length != count) {
            throw new XPathException(f.getKeys()[0] + ": " + count + " arguments expected, got " + args.length);
        }
    }

    /** The single item of the argument or null for an empty one; more items are an error. */
    private static Object single(Object arg) {
        // Returns null for an empty sequence, so the OrNull helpers can tell "no value" apart from
        // a value.
        List<Object> l = XPathType.items(arg);
        if (l.size() > 1) {
            throw new XPathException("single value expected, got " + l.size() + " items");
        }
        return l.isEmpty() ? null : l.get(0);
    }

    public static String assureStringArgument(XPathContext context, Object arg) {
        String s = assureStringArgumentOrNull(context, arg);
        // An empty argument becomes "" here, where assureStringArgumentOrNull would give null.
        return s == null ? "" : s;
    }

    public static String assureStringArgumentOrNull(XPathContext context, Object arg) {
        Object o = single(arg);
        return o == null ? null : XPathType.toStringValue(o);
    }

    public static Number assureNumericArgument(XPathContext context, Object arg) {
        Object o = single(arg);
        Number n = o == null ? null : XPathType.toNumber(o);
        // Both an empty argument and a value that converts to NaN are errors, so callers never get
        // null or NaN back.
        if (n == null || (n instanceof Double && ((Double) n).isNaN())) {
            throw new XPathException("number expected, got: " + o);
        }
        return n;
    }

    public static Long assureLongArgumentOrNull(XPathContext context, Object arg) {
        Object o = single(arg);
        // An empty item, or one that atomizes to "", gives null instead of an error. Any other
        // value must be numeric, and longValue truncates it, so 3.7 gives 3.
        return o == null || "".equals(XPathType.atomize(o)) ? null : assureNumericArgument(context, o).longValue();
    }

    /** The atomic value of a single item argument, null for an empty one. */
    public static Object assureAnyTypeArgument(XPathContext context, Object arg) {
        Object o = single(arg);
        return o == null ? null : XPathType.atomize(o);
    }

    public static Node assureNodeArgumentOrNull(Object arg) {
        Object o = single(arg);
        // An empty argument passes through as null. Only a non-node item is rejected.
        if (o != null && !(o instanceof Node)) {
            throw new XPathException("node expected, got: " + o);
        }
        return (Node) o;
    }

    public static boolean isAXmlArgument(Object arg) {
        List<Object> l = XPathType.items(arg);
        // True only for exactly one item that is a Node backed by an AXml implementation.
        return l.size() == 1 && l.get(0) instanceof Node && ((Node) l.get(0)).getNodeImpl() instanceof AXml;
    }

    public static AXml assureAXmlArgument(Object arg) {
        if (!isAXmlArgument(arg)) {
            throw new XPathException("XML node expected, got: " + arg);
        }
        return (AXml) ((Node) XPathType.items(arg).get(0)).getNodeImpl();
    }

    // ------------------------------------------------------------------ comparison, arithmetic

    /**
     * Compares two values by XPath rules: numbers numerically (a string counts as number when
     * the other is one), booleans as booleans, dates as dates, else strings.
     * @throws XPathException when a value is not comparable with the other
     */
    public static int opCompare(Object a, Object b) {
        // Both sides are atomized before any type test, so the tests below only look at atomic
        // values.
        a = XPathType.atomize(a);
        b = XPathType.atomize(b);
        if (a == null || b == null) {
            throw new XPathException("cannot compare empty value");
        }
        // Numbers take precedence over booleans, booleans over dates, and dates over strings. So
        // "10" against 9 is compared as 10 and 9 and comes out greater, while "10" against "9"
        // falls to string order and comes out less.
        if (a instanceof Number || b instanceof Number) {
            double x = XPathType.toNumber(a).doubleValue();
            double y = XPathType.toNumber(b).doubleValue();
            // NaN cannot be ordered, so it throws. compare turns that exception into false, or
            // into true for a not-equal test.
            if (Double.isNaN(x) || Double.isNaN(y)) {
                throw new XPathException("cannot compare " + a + " with " + b);
            }
            return Double.compare(x, y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(XPathType.toBoolean(a), XPathType.toBoolean(b));
        }
        if (a instanceof XsDateTime || b instanceof XsDateTime) {
            return XsDateTime.compare(date(a), date(b));
        }
        // String order is Java's case-sensitive order by UTF-16 code unit.
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static XsDateTime date(Object o) {
        // A value that is not a date yet is parsed from its string form.
        return o instanceof XsDateTime ? (XsDateTime) o : XsDateTime.fromString(String.valueOf(o));
    }

    static boolean compare(XPathLexer.Token token, Object a, Object b) {
        // LIKE skips opCompare entirely. A null operand becomes the text "null" here.
        if (token == XPathLexer.Token.LIKE) {
            return like(String.valueOf(a), String.valueOf(b));
        }
        int c;
        try {
            // Equality and inequality general comparisons, every value comparison (tokens named
            // VC_), and any pair that is not two Strings all go through opCompare. Only ordering
            // general comparisons between two strings try numbers first: "10" < "9" compares 10
            // with 9 and is false. If either side is NaN, they fall back to string order.
            if ((token == XPathLexer.Token.GC_EQUAL || token == XPathLexer.Token.GC_NOT_EQUAL || token.name().startsWith("VC_"))
                    || !(a instanceof String && b instanceof String)) {
                c = opCompare(a, b);
            } else {
                double x = XPathType.toNumber(a).doubleValue();
                double y = XPathType.toNumber(b).doubleValue();
                c = Double.isNaN(x) || Double.isNaN(y) ? String.valueOf(a).compareTo(String.valueOf(b)) : Double.compare(x, y);
            }
        } catch (XPathException e) {
            // Any XPathException raised while comparing makes the pair unequal. Equality and
            // ordering tests give false, and not-equal tests give true.
            return token == XPathLexer.Token.GC_NOT_EQUAL || token == XPathLexer.Token.VC_NOT_EQUAL;
        }
        switch (token) {
        case GC_EQUAL: case VC_EQUAL: return c == 0;
        case GC_NOT_EQUAL: case VC_NOT_EQUAL: return c != 0;
        case GC_LESS_THAN: case VC_LESS_THAN: return c < 0;
        case GC_LESS_OR_EQUAL: case VC_LESS_OR_EQUAL: return c <= 0;
        case GC_GREATER_THAN: case VC_GREATER_THAN: return c > 0;
        // Handles the greater-or-equal tokens and any other token that reaches this switch.
        default: return c >= 0;
        }
    }

    /** like: * (or %) any text, ? one character. */
    static boolean like(String s, String pattern) {
        // Each pattern character becomes its own quoted literal, so regex symbols in the pattern
        // match themselves. "a*b?" becomes a, .*, b, . and matches "axxbc". Because matches() must
        // cover the whole string, "xab" does not match "a*".
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '*' || c == '%' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets a wildcard span line breaks.
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    static Number arith(XPathLexer.Token op, Number a, Number b) {
        // Integer arithmetic is used only when both operands are Long. DIV always goes to doubles,
        // so 7 div 2 gives 3.5.
        boolean integral = a instanceof Long && b instanceof Long;
        if (integral && op != XPathLexer.Token.DIV) {
            long x = a.longValue();
            long y = b.longValue();
            switch (op) {
            case PLUS: return x + y;
            case MINUS: return x - y;
            case MULTIPLY: return x * y;
            case IDIV:
            case MOD:
                // Only the integer path checks the divisor. On the double path, dividing by zero
                // follows IEEE rules and gives infinity or NaN.
                if (y == 0) {
                    throw new XPathException("division by zero");
                }
                // Java division truncates toward zero, so -7 idiv 2 gives -3 and -7 mod 2 gives
                // -1.
                return op == XPathLexer.Token.IDIV ? x / y : x % y;
            default:
            }
        }
        double x = a.doubleValue();
        double y = b.doubleValue();
        switch (op) {
        case PLUS: return x + y;
        case MINUS: return x - y;
        case MULTIPLY: return x * y;
        case DIV: return x / y;
        // The double quotient is truncated to a long: 7.5 idiv 2 gives 3.
        case IDIV: return (long) (x / y);
        // Handles MOD and any other operator token.
        default: return x % y;
        }
    }

    // ------------------------------------------------------------------ standard functions

    /** A function of the standard library (or an xs constructor function), by name. */
    static class Fn implements XPathFunction, Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Only "boolean" reads ns to tell fn from xs in f. min and max become the range of the
         * single key, where -1 means unbounded.
         */
        final String ns;
        final String name;
        final int min;
        final int max;

        Fn(String ns, String name, int min, int max) {
            this.ns = ns;
            this.name = name;
            this.min = min;
            this.max = max;
        }

        @Override
        public XPathFunctionKey[] getKeys() {
            // Builds a new key on each call from the fields.
            return new XPathFunctionKey[] { new XPathFunctionKey(ns, name, min, max) };
        }

        private static String str(XPathContext c, Object[] a, int i) {
            // When argument i is missing, this uses the string value of the context item. That
            // gives the zero-argument forms of string, string-length and normalize-space.
            return i < a.length ? assureStringArgument(c, a[i]) : XPathType.toStringValue(c.item());
        }

        private static Node node(XPathContext c, Object[] a) {
            // With no argument it uses the context item. A non-node item gives null, so name() on
            // an atomic item returns "".
            Object o = a.length > 0 ? single(a[0]) : c.item();
            return o instanceof Node ? (Node) o : null;
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext c, Object[] a) {
            // Dispatch uses the local name only. The xs constructors string, integer, decimal,
            // double, dateTime, date and time share their cases with the fn behaviour below.
            switch (name) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "boolean": {
                if (!XPathParser.XS_NS.equals(ns)) {
                    // fn:boolean takes the effective boolean value of the whole argument.
                    return XPathType.toBoolean(a[0]);
                }
                // xs:boolean casts one atomic value. An empty argument gives the empty sequence,
                // and text is trimmed first, so " true " gives true, "0" gives false and "yes"
                // throws.
                Object v = assureAnyTypeArgument(c, a[0]);
                if (v == null) {
                    return new XPathNodes();
                }
                if (v instanceof Boolean || v instanceof Number) {
                    return XPathType.toBoolean(v);
                }
                String s = String.valueOf(v).trim();
                if (s.equals("true") || s.equals("1")) {
                    return Boolean.TRUE;
                }
                if (s.equals("false") || s.equals("0")) {
                    return Boolean.FALSE;
                }
                throw new XPathException("cannot cast to xs:boolean: " + s);
            }
            // Both values come from the context and are returned as long.
            case "position": return (long) c.position;
            case "last": return (long) c.size;
            case "count": return (long) XPathType.items(a[0]).size();
            case "exists": return !XPathType.items(a[0]).isEmpty();
            case "empty": return XPathType.items(a[0]).isEmpty();
            case "string": return str(c, a, 0);
            case "data": {
                List<Object> l = new ArrayList<>();
                for (Object o : XPathType.items(a[0])) {
                    l.add(XPathType.atomize(o));
                }
                return new XPathNodes(l, false);
            }
            case "number": {
                // Unlike assureNumericArgument, this does not reject NaN. The result is always a
                // Double, so 3 gives 3.0.
                Number n = XPathType.toNumber(a.length > 0 ? a[0] : c.item());
                return n.doubleValue();
            }
            case "concat": {
                StringBuilder sb = new StringBuilder();
                for (Object o : a) {
                    // Each argument goes to toStringValue directly rather than through single, so
                    // the multi-item check of the assure helpers is not applied.
                    sb.append(XPathType.toStringValue(o));
                }
                return sb.toString();
            }
            // Without a separator the items are joined with "".
            case "string-join": return XPathType.join(a[0], a.length > 1 ? assureStringArgument(c, a[1]) : "");
            case "contains": return str(c, a, 0).contains(str(c, a, 1));
            case "starts-with": return str(c, a, 0).startsWith(str(c, a, 1));
            case "ends-with": return str(c, a, 0).endsWith(str(c, a, 1));
            case "substring-before": {
                String s = str(c, a, 0);
                int i = s.indexOf(str(c, a, 1));
                // An empty search string is found at 0, so substring-before returns "". For the
                // same input substring-after returns all of s.
                return i < 0 ? "" : s.substring(0, i);
            }
            case "substring-after": {
                String s = str(c, a, 0);
                String t = str(c, a, 1);
                int i = s.indexOf(t);
                return i < 0 ? "" : s.substring(i + t.length());
            }
            case "substring": {
                String s = str(c, a, 0);
                // Positions count from 1 and are rounded. The loop keeps character i when start <=
                // i < start + length. For "12345" with 1.5 and 2.6, start is 2 and end is 5, which
                // gives "234". With 0 and 3, end is 3, which gives "12".
                double start = Math.round(XPathType.toNumber(a[1]).doubleValue());
                double end = a.length > 2 ? start + Math.round(XPathType.toNumber(a[2]).doubleValue()) : Double.POSITIVE_INFINITY;
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= s.length(); i++) {
                    if (i >= start && i < end) {
                        sb.append(s.charAt(i - 1));
                    }
                }
                return sb.toString();
            }
            case "string-length": return (long) str(c, a, 0).length();
            // trim removes characters up to a space at both ends, and each inner run of whitespace
            // becomes one space.
            case "normalize-space": return str(c, a, 0).trim().replaceAll("\\s+", " ");
            // Case mapping follows the locale of the context.
            case "upper-case": return str(c, a, 0).toUpperCase(c.getLocale());
            case "lower-case": return str(c, a, 0).toLowerCase(c.getLocale());
            case "translate": {
                String s = str(c, a, 0);
                String from = str(c, a, 1);
                String to = str(c, a, 2);
                StringBuilder sb = new StringBuilder();
                for (char ch : s.toCharArray()) {
                    // The first occurrence in from decides. A character whose position has no
                    // counterpart in to is dropped, so "abc" with "abc" and "AB" gives "AB".
                    int i = from.indexOf(ch);
                    if (i < 0) {
                        sb.append(ch);
                    } else if (i < to.length()) {
                        sb.append(to.charAt(i));
                    }
                }
                return sb.toString();
            }
            // find() only needs the pattern to match part of the input. Patterns use Java regex
            // syntax.
            case "matches": return Pattern.compile(str(c, a, 1), flags(c, a, 2)).matcher(str(c, a, 0)).find();
            // The replacement uses Java syntax, where $1 refers to a group.
            case "replace": return Pattern.compile(str(c, a, 1), flags(c, a, 3)).matcher(str(c, a, 0)).replaceAll(str(c, a, 2));
            case "tokenize": {
                List<Object> l = new ArrayList<>();
                String s = str(c, a, 0);
                // An empty input gives the empty sequence. A limit of -1 keeps trailing empty
                // tokens, so "a,b," split on "," gives "a", "b", "".
                if (!s.isEmpty()) {
                    for (String t : Pattern.compile(str(c, a, 1), flags(c, a, 2)).split(s, -1)) {
                        l.add(t);
                    }
                }
                return new XPathNodes(l, false);
            }
            case "not": return !XPathType.toBoolean(a[0]);
            case "sum": {
                // The sum starts as Long 0 and goes through arith. All-integer input stays Long,
                // and the first double makes the rest double: 1 and 2.5 give 3.5. An empty
                // sequence gives 0.
                Number s = 0L;
                for (Object o : XPathType.items(a[0])) {
                    s = arith(XPathLexer.Token.PLUS, s, XPathType.toNumber(o));
                }
                return s;
            }
            case "avg": {
                List<Object> l = XPathType.items(a[0]);
                // An empty sequence gives the empty sequence, and anything else gives a double.
                if (l.isEmpty()) {
                    return new XPathNodes();
                }
                double s = 0;
                for (Object o : l) {
                    s += XPathType.toNumber(o).doubleValue();
                }
                return s / l.size();
            }
            case "min":
            case "max": {
                Object best = null;
                for (Object o : XPathType.items(a[0])) {
                    Object v = XPathType.atomize(o);
                    // A value replaces best when (v < best) equals the test for min. For max, v
                    // replaces best when it is not less, so among ties the last one wins. For min,
                    // the first of the ties stays. Incomparable items throw from opCompare.
                    if (best == null || (opCompare(v, best) < 0) == name.equals("min")) {
                        best = v;
                    }
                }
                return best == null ? new XPathNodes() : best;
            }
            // The round helper keeps a Long input as Long. round adds 0.5 and takes the floor, so
            // 2.5 gives 3 and -2.5 gives -2.
            case "floor": return round(a[0], Math.floor(XPathType.toNumber(a[0]).doubleValue()));
            case "ceiling": return round(a[0], Math.ceil(XPathType.toNumber(a[0]).doubleValue()));
            case "round": return round(a[0], Math.floor(XPathType.toNumber(a[0]).doubleValue() + 0.5));
            case "abs": {
                Number n = XPathType.toNumber(a[0]);
                // The result keeps the Long or Double type of the input.
                return n instanceof Long ? (Object) Math.abs(n.longValue()) : (Object) Math.abs(n.doubleValue());
            }
            case "name": return qName(node(c, a));
            case "local-name": return AXml.getLocalName(qName(node(c, a)));
            case "namespace-uri": {
                Node n = node(c, a);
                // Only nodes backed by AXml report a namespace. Others give "".
                String u = n != null && n.getNodeImpl() instanceof AXml ? ((AXml) n.getNodeImpl()).getNamespaceURI() : null;
                return u == null ? "" : u;
            }
            case "root": {
                Node n = node(c, a);
                return n == null ? new XPathNodes() : XPathType.root(n);
            }
            case "distinct-values": {
                // The LinkedHashSet keeps the order in which values were first seen. Duplicates
                // are decided by Java equals, so Long 1 and Double 1.0 both stay.
                Set<Object> s = new LinkedHashSet<>();
                for (Object o : XPathType.items(a[0])) {
                    s.add(XPathType.atomize(o));
                }
                return new XPathNodes(s, false);
            }
            case "reverse": {
                List<Object> l = new ArrayList<>(XPathType.items(a[0]));
                java.util.Collections.reverse(l);
                return new XPathNodes(l, false);
            }
            case "subsequence": {
                List<Object> l = XPathType.items(a[0]);
                // The start and length are rounded. Items run from position max(from, 1) while the
                // position is below from + len, which is widened to long so Integer.MAX_VALUE
                // cannot overflow. From 0 with length 3, the result is items 1 and 2.
                int from = (int) Math.round(XPathType.toNumber(a[1]).doubleValue());
                int len = a.length > 2 ? (int) Math.round(XPathType.toNumber(a[2]).doubleValue()) : Integer.MAX_VALUE;
                List<Object> out = new ArrayList<>();
                for (int i = Math.max(from, 1); i <= l.size() && i < (long) from + len; i++) {
                    out.add(l.get(i - 1));
                }
                return new XPathNodes(out, false);
            }
            case "index-of": {
                List<Object> out = new ArrayList<>();
                List<Object> l = XPathType.items(a[0]);
                Object v = assureAnyTypeArgument(c, a[1]);
                for (int i = 0; i < l.size(); i++) {
                    // Matching uses the VC_EQUAL rules, so an incomparable pair counts as no match
                    // instead of raising an error. The positions returned count from 1.
                    if (compare(XPathLexer.Token.VC_EQUAL, XPathType.atomize(l.get(i)), v)) {
                        out.add((long) i + 1);
                    }
                }
                return new XPathNodes(out, false);
            }
            // Each call reads the clock afresh, so two calls in one expression can differ.
            case "current-dateTime": return XsDateTime.fromDateToLocalTz(XsDateTime.XsDateTimeType.DATE_TIME, new java.util.Date());
            case "current-date": return XsDateTime.fromDateToLocalTz(XsDateTime.XsDateTimeType.DATE, new java.util.Date());
            case "current-time": return XsDateTime.fromDateToLocalTz(XsDateTime.XsDateTimeType.TIME, new java.util.Date());
            case "dateTime": case "date": case "time": {
                // An empty argument gives the empty sequence instead of an error.
                String s = assureStringArgumentOrNull(c, a[0]);
                return s == null ? new XPathNodes() : XsDateTime.fromString(s);
            }
            // longValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
            case "integer": return assureNumericArgument(c, a[0]).longValue();
            // xs:decimal and xs:double both produce a Double.
            case "decimal": case "double": return assureNumericArgument(c, a[0]).doubleValue();
            // The message comes only from the second argument. The first argument is ignored.
            case "error": throw new XPathException(a.length > 1 ? assureStringArgument(c, a[1]) : "error()");
            default: throw new XPathException("function not implemented: " + name);
            }
        }

        /** The name of an element, attribute or processing instruction; "" for other nodes. */
        private static String qName(Node n) {
            // A null node maps to type -1, which matches none of the three types, so the result is
            // "".
            short t = n == null ? -1 : n.getNodeType();
            return t == Node.ELEMENT_NODE || t == Node.ATTRIBUTE_NODE || t == Node.PROCESSING_INSTRUCTION_NODE ? n.getNodeName() : "";
        }

        private static Object round(Object arg, double v) {
            // The type is checked on the original argument, so only a Long input yields a long.
            return XPathType.toNumber(arg) instanceof Long ? (Object) (long) v : (Object) v;
        }

        private static int flags(XPathContext c, Object[] a, int i) {
            // Only the letters i, s, m and x map to Pattern flags. Other letters are ignored.
            String f = i < a.length ? assureStringArgument(c, a[i]) : "";
            return (f.contains("i") ? Pattern.CASE_INSENSITIVE : 0) | (f.contains("s") ? Pattern.DOTALL : 0)
                    | (f.contains("m") ? Pattern.MULTILINE : 0) | (f.contains("x") ? Pattern.COMMENTS : 0);
        }

        @Override
        public String toString() {
            return name + "()";
        }
    }

    /** fn:not */
    public static final class FnNot extends Fn {
        private static final long serialVersionUID = 1L;

        FnNot() {
            // Adds no behaviour of its own: the "not" case in Fn.f returns the negated effective
            // boolean value.
            super(FN_NS, "not", 1, 1);
        }
    }

    /** The standard functions: name, min and max argument count. */
    static List<XPathFunction> standardFunctions() {
        List<XPathFunction> l = new ArrayList<>();
        // Each row is {name, minArgs, maxArgs}, where -1 means unbounded. The counts are boxed as
        // Integer and unboxed at the cast below.
        Object[][] defs = { { "true", 0, 0 }, { "false", 0, 0 }, { "boolean", 1, 1 }, { "position", 0, 0 }, { "last", 0, 0 },
            { "count", 1, 1 }, { "exists", 1, 1 }, { "empty", 1, 1 }, { "string", 0, 1 }, { "data", 1, 1 }, { "number", 0, 1 },
            { "concat", 2, -1 }, { "string-join", 1, 2 }, { "contains", 2, 2 }, { "starts-with", 2, 2 }, { "ends-with", 2, 2 },
            { "substring-before", 2, 2 }, { "substring-after", 2, 2 }, { "substring", 2, 3 }, { "string-length", 0, 1 },
            { "normalize-space", 0, 1 }, { "upper-case", 1, 1 }, { "lower-case", 1, 1 }, { "translate", 3, 3 },
            { "matches", 2, 3 }, { "replace", 3, 4 }, { "tokenize", 2, 3 }, { "sum", 1, 1 }, { "avg", 1, 1 }, { "min", 1, 1 },
            { "max", 1, 1 }, { "floor", 1, 1 }, { "ceiling", 1, 1 }, { "round", 1, 1 }, { "abs", 1, 1 }, { "name", 0, 1 },
            { "local-name", 0, 1 }, { "namespace-uri", 0, 1 }, { "root", 0, 1 }, { "distinct-values", 1, 1 }, { "reverse", 1, 1 },
            { "subsequence", 2, 3 }, { "index-of", 2, 2 }, { "current-dateTime", 0, 0 }, { "current-date", 0, 0 },
            { "current-time", 0, 0 }, { "error", 0, 2 } };
        for (Object[] d : defs) {
            l.add(new Fn(FN_NS, (String) d[0], (Integer) d[1], (Integer) d[2]));
        }
        // "not" is not in the table and enters the list through FnNot.
        l.add(new FnNot());
        return l;
    }

    /** Constructor functions of the xs namespace. */
    static List<XPathFunction> xsFunctions() {
        List<XPathFunction> l = new ArrayList<>();
        // Each xs constructor takes exactly one argument.
        for (String n : new String[] { "string", "integer", "decimal", "double", "boolean", "dateTime", "date", "time" }) {
            l.add(new Fn(XPathParser.XS_NS, n, 1, 1));
        }
        return l;
    }
}
