/*
 * Turns an XPath string into an expression tree by recursive descent over the tokens from
 * XPathLexer. parse resets the instance's tokens, position and source text, then descends from
 * expr through one method per precedence level (for/some/every/if, or, and, comparison, range,
 * additive, multiplicative, union, unary, path, step, primary). Each level consumes tokens through
 * peek, next and expect and builds nodes whose parent it passes down. Function calls are resolved
 * while parsing, against a static registry keyed by namespace URI and local name; the registry is
 * filled from the standard and xs sets and is open to putStaticFunction, while the prefixes that
 * lead to the URI come from the instance's namespace map. Query generators returned by some
 * functions may absorb neighbouring path steps and predicates.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.xpath.XPathLexer.Token;
import com.evtator.support.xml.xpath.XPathLexer.TokenValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parses XPath 2.0 expressions (paths, predicates, for/some/every, if, sequences, value and
 * general comparisons, like) into {@link XPathExpr} trees. Function names resolve through the
 * namespace prefixes in scope; fn, xs and cs are always known.
 */
public class XPathParser {

    public static final String XS_NS = "http://www.w3.org/2001/XMLSchema";
    /**
     * Bound to the cs prefix in every parser, so functions registered under this URI are called as
     * cs:name.
     */
    public static final String CS_NS = "http://www.evtator.com/xml/3.0.0/xpath-functions";

    /**
     * Shared by all parsers. The key is the namespace URI and local name joined by '|', and the
     * value lists the functions registered under that name, newest first. Copy-on-write lists let
     * lookups iterate while putStaticFunction edits a list.
     */
    private static final Map<String, List<XPathFunct.XPathFunction>> FUNCTIONS = new ConcurrentHashMap<>();

    static {
        // Order matters only where two entries share namespace, name and argument range: the one
        // registered later replaces the earlier.
        for (XPathFunct.XPathFunction f : XPathFunct.standardFunctions()) {
            putStaticFunction(f);
        }
        for (XPathFunct.XPathFunction f : XPathFunct.xsFunctions()) {
            putStaticFunction(f);
        }
    }

    /**
     * Prefix to namespace URI, consulted only when a function name has a prefix.
     */
    private final Map<String, String> namespaces = new HashMap<>();
    /**
     * Becomes the parent of the top-level expression that each parse builds.
     */
    private final XPathExpr parentExpr;
    /**
     * Per-parse state that every parse call replaces, so parses on one instance must not overlap.
     */
    private List<TokenValue> tokens;
    private int pos;
    private String text;

    /**
     * No extra prefixes and no parent expression, so the top-level result has a null parent.
     */
    public XPathParser() {
        this(null, null);
    }

    /** @param namespaces prefixes in scope; @param parentExpr the expression holding the parsed one */
    XPathParser(Map<String, String> namespaces, XPathExpr parentExpr) {
        // The defaults go in before the caller's map, so a caller entry for fn, xs or cs overrides
        // them.
        this.namespaces.put("fn", XPathFunct.FN_NS);
        this.namespaces.put("xs", XS_NS);
        this.namespaces.put("cs", CS_NS);
        if (namespaces != null) {
            this.namespaces.putAll(namespaces);
        }
        this.parentExpr = parentExpr;
    }

    /** Registers a function under each of its keys (replacing one of the same name and arity). */
    public static void putStaticFunction(XPathFunct.XPathFunction f) {
        // A function with several keys is filed under each key's joined name.
        for (XPathFunct.XPathFunctionKey k : f.getKeys()) {
            List<XPathFunct.XPathFunction> l = FUNCTIONS.computeIfAbsent(k.nsUri + "|" + k.localName, x -> new CopyOnWriteArrayList<>());
            // Any earlier function with a key of exactly this name, namespace and argument range
            // is dropped. Removing while looping is allowed here because the copy-on-write
            // iterator walks a snapshot.
            for (XPathFunct.XPathFunction old : l) {
                for (XPathFunct.XPathFunctionKey ok : old.getKeys()) {
                    if (ok.localName.equals(k.localName) && ok.nsUri.equals(k.nsUri) && ok.minArgs == k.minArgs && ok.maxArgs == k.maxArgs) {
                        l.remove(old);
                    }
                }
            }
            // Inserting at the front makes the newest registration the first one function() sees.
            // For example, a function registered for 1 to 3 arguments after one for exactly 2
            // keeps both in the list, and the newer one wins 2-argument calls if its key accepts
            // 2.
            l.add(0, f);
        }
    }

    /**
     * Walks the list newest first and returns the first function having a key with this namespace
     * and name that accepts argCount, or null when none does. The keys are checked again because a
     * listed function may also carry keys for other names.
     */
    static XPathFunct.XPathFunction function(String nsUri, String localName, int argCount) {
        List<XPathFunct.XPathFunction> l = FUNCTIONS.get(nsUri + "|" + localName);
        if (l != null) {
            for (XPathFunct.XPathFunction f : l) {
                for (XPathFunct.XPathFunctionKey k : f.getKeys()) {
                    if (k.localName.equals(localName) && k.nsUri.equals(nsUri) && k.accepts(argCount)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /** @throws XPathException on a syntax error or an unknown function */
    public XPathExpr parse(String xpath) {
        // All three fields are reset here, so one parser can be reused for many strings.
        text = xpath;
        tokens = XPathLexer.tokenize(xpath);
        pos = 0;
        XPathExpr e = expr(parentExpr);
        // Tokens left after a complete expression, such as the ')' in 'a)', are an error rather
        // than silently ignored.
        if (peek() != Token.EOF) {
            throw error("unexpected " + tokens.get(pos));
        }
        return e;
    }

    private Token peek() {
        return tokens.get(pos).token;
    }

    private TokenValue next() {
        return tokens.get(pos++);
    }

    /**
     * Consumes the token if it has the expected kind; otherwise it throws, naming both the
     * expected and the actual token.
     */
    private TokenValue expect(Token t) {
        if (peek() != t) {
            throw error(t + " expected, got " + tokens.get(pos));
        }
        return next();
    }

    private XPathException error(String msg) {
        // The whole source text is appended to every message so the failing expression can be
        // found.
        return new XPathException(msg + " in: " + text);
    }

    private XPathExpr expr(XPathExpr parent) {
        XPathExpr first = exprSingle(parent);
        // A single expression is returned unwrapped. A comma list becomes one sequence node, so
        // '1, 2, 3' gives a sequence with three arguments.
        if (peek() != Token.COMMA) {
            return first;
        }
        XPathExpr.XPathExprSequence s = new XPathExpr.XPathExprSequence(parent);
        s.addArgument(first);
        while (peek() == Token.COMMA) {
            next();
            s.addArgument(exprSingle(parent));
        }
        return s;
    }

    private XPathExpr exprSingle(XPathExpr parent) {
        // for, some and every share one node type, told apart by the keyword token kept in it.
        switch (peek()) {
        case FOR:
        case SOME:
        case EVERY: {
            Token kind = next().token;
            XPathExpr.XPathExprFor f = new XPathExpr.XPathExprFor(parent, kind);
            do {
                // Each pass reads one variable-in-expression clause, consuming the leading comma
                // from the second pass on. Names go to f.names and binding expressions to the
                // arguments in the same order. 'for $a in X, $b in Y return Z' leaves two names
                // and the arguments X, Y, Z, with the result expression always last.
                if (peek() == Token.COMMA) {
                    next();
                }
                f.names.add(expect(Token.VARIABLE).value);
                expect(Token.IN);
                f.addArgument(exprSingle(f));
            } while (peek() == Token.COMMA);
            // for requires return, while some and every require satisfies.
            expect(kind == Token.FOR ? Token.RETURN : Token.SATISFIES);
            f.addArgument(exprSingle(f));
            return f;
        }
        case IF: {
            next();
            XPathExpr.XPathExprIf e = new XPathExpr.XPathExprIf(parent);
            expect(Token.LPAREN);
            // The condition is a full expression and may be a comma sequence, while each branch is
            // a single expression; both then and else are required.
            e.addArgument(expr(e));
            expect(Token.RPAREN);
            expect(Token.THEN);
            e.addArgument(exprSingle(e));
            expect(Token.ELSE);
            e.addArgument(exprSingle(e));
            return e;
        }
        default:
            return or(parent);
        }
    }

    private XPathExpr or(XPathExpr parent) {
        // The loop builds left-nested trees: 'a or b or c' becomes Or(Or(a, b), c), and 'and'
        // works the same way below.
        XPathExpr e = and(parent);
        while (peek() == Token.OR) {
            next();
            XPathExpr o = new XPathExpr.XPathExprOr(parent, e);
            o.addArgument(and(o));
            e = o;
        }
        return e;
    }

    private XPathExpr and(XPathExpr parent) {
        XPathExpr e = comparison(parent);
        while (peek() == Token.AND) {
            next();
            XPathExpr a = new XPathExpr.XPathExprAnd(parent, Token.AND, e);
            a.addArgument(comparison(a));
            e = a;
        }
        return e;
    }

    private XPathExpr comparison(XPathExpr parent) {
        XPathExpr e = range(parent);
        Token t = peek();
        // Any token whose name starts with GC_ or VC_, and LIKE, builds a general-comparison node
        // carrying that token. Only one comparison is taken, so in 'a = b = c' the second '=' is
        // not consumed; nothing above consumes it either, and parse reports it as unexpected.
        if (t.name().startsWith("GC_") || t.name().startsWith("VC_") || t == Token.LIKE) {
            next();
            XPathExpr c = new XPathExpr.XPathExprGeneralComp(parent, t, e);
            c.addArgument(range(c));
            return c;
        }
        return e;
    }

    private XPathExpr range(XPathExpr parent) {
        XPathExpr e = additive(parent);
        // 'Like comparison, '1 to 5' builds one range node and is not chained.
        if (peek() == Token.TO) {
            next();
            XPathExpr r = new XPathExpr.XPathExprRange(parent, e);
            r.addArgument(additive(r));
            return r;
        }
        return e;
    }

    private XPathExpr additive(XPathExpr parent) {
        XPathExpr e = multiplicative(parent);
        // '10 - 4 - 3' nests as Arith(Arith(10, 4), 3), which keeps left-to-right evaluation. The
        // next() call inside the constructor both consumes the operator and supplies its token.
        while (peek() == Token.PLUS || peek() == Token.MINUS) {
            XPathExpr a = new XPathExpr.XPathExprArith(parent, next().token, e);
            a.addArgument(multiplicative(a));
            e = a;
        }
        return e;
    }

    private XPathExpr multiplicative(XPathExpr parent) {
        XPathExpr e = union(parent);
        // Binds tighter than additive: '1 + 2 * 3' becomes Arith(PLUS, 1, Arith(MULTIPLY, 2, 3)).
        while (peek() == Token.MULTIPLY || peek() == Token.DIV || peek() == Token.IDIV || peek() == Token.MOD) {
            XPathExpr a = new XPathExpr.XPathExprArith(parent, next().token, e);
            a.addArgument(union(a));
            e = a;
        }
        return e;
    }

    private XPathExpr union(XPathExpr parent) {
        XPathExpr e = unary(parent);
        while (peek() == Token.PIPE || peek() == Token.UNION || peek() == Token.INTERSECT || peek() == Token.EXCEPT) {
            Token t = next().token;
            // '|' and 'union' are one operator; PIPE is stored as UNION so evaluation sees one
            // token for both spellings.
            XPathExpr u = new XPathExpr.XPathExprUnion(parent, t == Token.PIPE ? Token.UNION : t, e);
            u.addArgument(unary(u));
            e = u;
        }
        return e;
    }

    private XPathExpr unary(XPathExpr parent) {
        // A leading minus wraps the rest recursively, so '--1' gives two nested negations; a
        // leading plus is simply dropped.
        if (peek() == Token.MINUS) {
            next();
            return new XPathExpr.XPathExprUnaryMinus(parent, unary(parent));
        }
        if (peek() == Token.PLUS) {
            next();
            return unary(parent);
        }
        return path(parent);
    }

    private XPathExpr path(XPathExpr parent) {
        List<XPathExpr> steps = new ArrayList<>();
        // A leading '/' adds the root as first step, and with no step after it the root alone is
        // the whole expression. A leading '//' adds the root and descendant-or-self::node() and
        // must be followed by a step.
        if (peek() == Token.SLASH || peek() == Token.DSLASH) {
            steps.add(new XPathExpr.XPathExprRoot(parent));
            if (next().token == Token.DSLASH) {
                steps.add(descendantOrSelf(parent));
            } else if (!startsStep()) {
                return steps.get(0);
            }
        }
        steps.add(step(parent));
        // Between steps, '//' inserts descendant-or-self::node(), so 'a//b' yields the steps a,
        // descendant-or-self::node(), b.
        while (peek() == Token.SLASH || peek() == Token.DSLASH) {
            if (next().token == Token.DSLASH) {
                steps.add(descendantOrSelf(parent));
            }
            steps.add(step(parent));
        }
        return combine(parent, steps);
    }

    /** Builds the path, letting query generators take over the steps around them. */
    private XPathExpr combine(XPathExpr parent, List<XPathExpr> steps) {
        for (int i = 0; i < steps.size(); i++) {
            // For each generator step, the steps before it are first combined into one expression
            // and offered to it. That combining is recursive, so earlier generators get the same
            // treatment. If the generator takes them, they are removed and i is reset, because the
            // generator now sits at index 0. It then absorbs the following steps one by one until
            // incorporateNext first refuses.
            if (steps.get(i) instanceof XPathExpr.XPathGenerator) {
                XPathExpr.XPathGenerator g = (XPathExpr.XPathGenerator) steps.get(i);
                if (i > 0) {
                    XPathExpr before = combine(parent, new ArrayList<>(steps.subList(0, i)));
                    if (g.incorporatePrevious(before)) {
                        steps.subList(0, i).clear();
                        i = 0;
                    }
                }
                while (i + 1 < steps.size() && g.incorporateNext(steps.get(i + 1))) {
                    steps.remove(i + 1);
                }
            }
        }
        // When generators absorbed every other step, or the path had only one, that expression is
        // returned without a path wrapper.
        if (steps.size() == 1) {
            return steps.get(0);
        }
        XPathExpr.XPathExprPath p = new XPathExpr.XPathExprPath(parent);
        for (XPathExpr s : steps) {
            p.addArgument(s);
        }
        return p;
    }

    private XPathExpr descendantOrSelf(XPathExpr parent) {
        // Stands for descendant-or-self::node(): no name, kind 'node'.
        return new XPathExpr.XPathExprNodeTest(parent, XPathAxis.Axis.DESCENDANT_OR_SELF, null, "node");
    }

    private boolean startsStep() {
        // Lists the tokens that can begin a step or primary expression; it is used only to decide
        // whether a leading '/' stands alone.
        switch (peek()) {
        case NAME: case AXIS: case AT: case DOT: case DDOT: case NODE_TYPE: case FUNCTION: case VARIABLE:
        case LPAREN: case STRING: case INTEGER: case DECIMAL:
            return true;
        default:
            return false;
        }
    }

    private XPathExpr step(XPathExpr parent) {
        XPathExpr e;
        // '.' is the context item and '..' is parent::node(). '@' selects the attribute axis, an
        // explicit axis token carries the axis name in its value, and a bare name or kind test
        // uses the child axis. Every other token goes to primary.
        switch (peek()) {
        case DOT:
            next();
            e = new XPathExpr.XPathExprContextItem(parent);
            break;
        case DDOT:
            next();
            e = new XPathExpr.XPathExprNodeTest(parent, XPathAxis.Axis.PARENT, null, "node");
            break;
        case AT:
            next();
            e = nodeTest(parent, XPathAxis.Axis.ATTRIBUTE);
            break;
        case AXIS:
            e = nodeTest(parent, XPathAxis.Axis.of(next().value));
            break;
        case NAME:
        case NODE_TYPE:
            e = nodeTest(parent, XPathAxis.Axis.CHILD);
            break;
        default:
            e = primary(parent);
        }
        // Predicates apply left to right, so 'a[1][2]' becomes Predicate(Predicate(a, 1), 2). A
        // generator step may absorb a predicate instead; then no wrapper is added and the next
        // predicate is tried on the same step.
        while (peek() == Token.LBRACKET) {
            next();
            XPathExpr pred = expr(parent);
            expect(Token.RBRACKET);
            if (e instanceof XPathExpr.XPathGenerator && ((XPathExpr.XPathGenerator) e).incorporateNext(pred)) {
                continue;
            }
            e = new XPathExpr.XPathExprPredicate(parent, e, pred);
        }
        return e;
    }

    private XPathExpr nodeTest(XPathExpr parent, XPathAxis.Axis axis) {
        // A kind test takes an optional name, given either as a name or as a string. A string is
        // relabelled as a NAME token, so the node test treats both the same way. Without a kind
        // test, a plain name is required.
        if (peek() == Token.NODE_TYPE) {
            String kind = next().value;
            expect(Token.LPAREN);
            TokenValue name = null;
            if (peek() == Token.NAME || peek() == Token.STRING) {
                name = next();
                name = new TokenValue(Token.NAME, name.value);
            }
            expect(Token.RPAREN);
            return new XPathExpr.XPathExprNodeTest(parent, axis, name, kind);
        }
        return new XPathExpr.XPathExprNodeTest(parent, axis, expect(Token.NAME), null);
    }

    private XPathExpr primary(XPathExpr parent) {
        // The token is consumed before the switch, so the error names the token that could not
        // start an expression.
        TokenValue t = next();
        switch (t.token) {
        case STRING:
            return new XPathExpr.XPathExprLiteral(parent, t.value);
        case INTEGER:
            // An integer literal too large for a long, such as 99999999999999999999, falls back to
            // a Double.
            try {
                return new XPathExpr.XPathExprLiteral(parent, Long.valueOf(t.value));
            } catch (NumberFormatException e) {
                return new XPathExpr.XPathExprLiteral(parent, Double.valueOf(t.value));
            }
        case DECIMAL:
            return new XPathExpr.XPathExprLiteral(parent, Double.valueOf(t.value));
        case VARIABLE:
            return new XPathExpr.XPathExprVariable(parent, t.value);
        case LPAREN: {
            XPathExpr.XPathExprParenthesized p = new XPathExpr.XPathExprParenthesized(parent);
            // '()' is the empty sequence: a parenthesized node with no argument.
            if (peek() != Token.RPAREN) {
                p.addArgument(expr(p));
            }
            expect(Token.RPAREN);
            return p;
        }
        case FUNCTION:
            return functionCall(parent, t.value);
        default:
            throw error("unexpected " + t);
        }
    }

    private XPathExpr functionCall(XPathExpr parent, String qName) {
        expect(Token.LPAREN);
        XPathExpr.XPathExprFunction call = new XPathExpr.XPathExprFunction(parent, qName);
        ArrayList<XPathExpr> args = call.args;
        if (peek() != Token.RPAREN) {
            // Arguments are single expressions, so commas separate arguments instead of forming a
            // sequence: f(1, 2) has two arguments and f((1, 2)) has one.
            args.add(exprSingle(call));
            while (peek() == Token.COMMA) {
                next();
                args.add(exprSingle(call));
            }
        }
        expect(Token.RPAREN);
        // An unprefixed name belongs to the fn namespace, and with i at -1 the substring below
        // keeps the whole name. A prefix missing from the namespace map rejects the call before
        // any lookup.
        int i = qName.indexOf(':');
        String ns = i < 0 ? XPathFunct.FN_NS : namespaces.get(qName.substring(0, i));
        if (ns == null) {
            throw error("unknown namespace prefix: " + qName);
        }
        String local = qName.substring(i + 1);
        // Lookup uses the count of parsed arguments, so a known name called with an arity no key
        // accepts is reported as unknown.
        XPathFunct.XPathFunction f = function(ns, local, args.size());
        if (f == null) {
            throw error("unknown function " + qName + " with " + args.size() + " arguments");
        }
        // A generator factory replaces the call node with a generator built from the parsed
        // arguments. Otherwise the resolved function is stored on the call for evaluation.
        if (f instanceof XPathExpr.XPathGeneratorFactory) {
            return ((XPathExpr.XPathGeneratorFactory) f).getGenerator(parent, local, args);
        }
        call.f = f;
        return call;
    }
}
