/*
 * Turns expression text into ExprNode trees by recursive descent, with one method per grammar
 * rule; each method calls the next tighter rule and builds nodes from the results. All methods
 * share the cursor pos, which only moves forward, so an instance parses its text once. parse()
 * requires the whole text to be consumed, and every failure is an IllegalArgumentException giving
 * a 1-based position and the text.
 */
package com.evtator.support.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the expression language into {@link ExprNode} trees.
 * <pre>
 * expr    := or ['?' expr ':' expr]
 * or      := and (('or' | '||') and)*
 * and     := cmp (('and' | '&amp;&amp;') cmp)*
 * cmp     := sum [('=' | '==' | '!=' | '&lt;&gt;' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') sum]
 * sum     := prod (('+' | '-') prod)*
 * prod    := unary (('*' | '/' | '%') unary)*
 * unary   := ('-' | '!' | 'not') unary | postfix
 * postfix := primary ('.' name | '.' '@' name | '@' name | '.' '*' | '[' expr ']')*
 * primary := number | string | 'true' | 'false' | 'null' | '(' expr ')' | name '(' args ')'
 *          | ['$'] name | '@' name
 * </pre>
 * Names are XML names (letters, digits, '_', '-', ':'); a name is a variable, a slot or a child
 * element of the context element, in that order.
 */
final class ExprParser {

    private final String text;
    private final List<String> definedIdents;
    /**
     * The index of the next unread character; each rule method leaves it just past what it
     * consumed.
     */
    private int pos;

    ExprParser(String text, String[] definedIdents) {
        this.text = text;
        // Null means any identifier is accepted; otherwise primary rejects references not in this
        // list.
        this.definedIdents = definedIdents != null ? Arrays.asList(definedIdents) : null;
    }

    ExprNode parse() {
        ExprNode node = expr();
        skipWs();
        // Input left after a full expression is an error, for example "a b" fails at 'b'.
        if (pos < text.length()) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
        return node;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + (pos + 1) + " in \"" + text + "\"");
    }

    private void skipWs() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /** Consumes the symbol if it comes next. */
    private boolean accept(String sym) {
        skipWs();
        if (!text.startsWith(sym, pos)) {
            return false;
        }
        boolean word = Character.isLetter(sym.charAt(0));
        // A word symbol must not run into further name characters, so "order" is not read as "or"
        // followed by "der".
        if (word && pos + sym.length() < text.length() && isNameChar(text.charAt(pos + sym.length()))) {
            return false;
        }
        pos += sym.length();
        return true;
    }

    private void expect(String sym) {
        if (!accept(sym)) {
            throw error("'" + sym + "' expected");
        }
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ':';
    }

    private String name() {
        skipWs();
        int start = pos;
        if (pos < text.length() && isNameStart(text.charAt(pos))) {
            while (pos < text.length() && isNameChar(text.charAt(pos))) {
                pos++;
            }
        }
        if (start == pos) {
            throw error("name expected");
        }
        return text.substring(start, pos);
    }

    private ExprNode expr() {
        ExprNode cond = or();
        if (accept("?")) {
            ExprNode a = expr();
            expect(":");
            // The branches are full expressions, so conditionals nest to the right: a ? b : c ? d
            // : e becomes Cond(a, b, Cond(c, d, e)).
            return new ExprNode.Cond(cond, a, expr());
        }
        return cond;
    }

    private ExprNode or() {
        ExprNode left = and();
        while (accept("||") || accept("or")) {
            // The loop builds left-associative trees: a or b or c becomes Logic(Logic(a, b), c).
            left = new ExprNode.Logic(false, left, and());
        }
        return left;
    }

    private ExprNode and() {
        ExprNode left = cmp();
        while (accept("&&") || accept("and")) {
            left = new ExprNode.Logic(true, left, cmp());
        }
        return left;
    }

    private ExprNode cmp() {
        ExprNode left = sum();
        // Longer operators are tried first because accept matches prefixes; otherwise "<=" would
        // be taken as "<". Only one comparison is parsed, so in "a < b < c" the rest is rejected
        // by parse().
        for (String op : new String[] { "==", "!=", "<>", "<=", ">=", "=", "<", ">" }) {
            if (accept(op)) {
                return new ExprNode.Compare(op, left, sum());
            }
        }
        return left;
    }

    private ExprNode sum() {
        ExprNode left = prod();
        while (true) {
            if (accept("+")) {
                left = new ExprNode.Arith('+', left, prod());
            } else if (accept("-")) {
                left = new ExprNode.Arith('-', left, prod());
            } else {
                return left;
            }
        }
    }

    private ExprNode prod() {
        ExprNode left = unary();
        while (true) {
            char c = peek();
            if (c == '*' || c == '/' || c == '%') {
                pos++;
                // The single-character operator is consumed directly after peek has skipped the
                // whitespace.
                left = new ExprNode.Arith(c, left, unary());
            } else {
                return left;
            }
        }
    }

    private char peek() {
        skipWs();
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private ExprNode unary() {
        if (accept("-")) {
            // Unary minus becomes 0 - x, so -5 evaluates through the integral path of Arith to -5.
            return new ExprNode.Arith('-', new ExprNode.Const(0L), unary());
        }
        // A '!' followed by '=' is left alone, so it is not read as negation.
        if (peek() == '!' && !text.startsWith("!=", pos)) {
            pos++;
            return new ExprNode.Not(unary());
        }
        if (accept("not")) {
            return new ExprNode.Not(unary());
        }
        return postfix(primary());
    }

    private ExprNode postfix(ExprNode node) {
        while (true) {
            char c = peek();
            if (c == '[') {
                pos++;
                ExprNode pred = expr();
                expect("]");
                node = new ExprNode.Filter(node, pred);
            } else if (c == '@') {
                pos++;
                node = new ExprNode.AttrStep(node, name());
            } else if (c == '.' && !(pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
                pos++;
                if (accept("@")) {
                    node = new ExprNode.AttrStep(node, name());
                } else if (accept("*")) {
                    node = new ExprNode.ChildStep(node, null);
                } else {
                    node = new ExprNode.ChildStep(node, name());
                }
            } else {
                return node;
            }
        }
    }

    private ExprNode primary() {
        char c = peek();
        if (c == 0) {
            throw error("unexpected end");
        }
        if (c == '(') {
            pos++;
            ExprNode node = expr();
            expect(")");
            return node;
        }
        if (c == '\'' || c == '"') {
            return new ExprNode.Const(string(c));
        }
        // A leading '.' starts a number, so ".5" parses as 0.5.
        if (Character.isDigit(c) || c == '.') {
            return new ExprNode.Const(number());
        }
        if (c == '@') {
            pos++;
            return new ExprNode.AttrStep(null, name());
        }
        // A '$' name bypasses the true/false/null and function checks, so "$true" is a reference,
        // and Ref is told not to read child elements.
        boolean dollar = c == '$';
        if (dollar) {
            pos++;
        }
        String name = name();
        if (!dollar) {
            if (name.equals("true") || name.equals("false")) {
                return new ExprNode.Const(Boolean.valueOf(name));
            }
            if (name.equals("null")) {
                return new ExprNode.Const(null);
            }
            // A plain name followed by '(' is a call whose arguments are full expressions
            // separated by commas; "f()" gives an empty argument array.
            if (peek() == '(') {
                pos++;
                List<ExprNode> args = new ArrayList<ExprNode>();
                if (!accept(")")) {
                    do {
                        args.add(expr());
                    } while (accept(","));
                    expect(")");
                }
                return new ExprNode.Call(name, args.toArray(new ExprNode[args.size()]));
            }
        }
        // Only references are checked against definedIdents, not function or attribute names.
        if (definedIdents != null && !definedIdents.contains(name)) {
            throw error("unknown identifier '" + name + "'");
        }
        return new ExprNode.Ref(name, dollar);
    }

    private String string(char quote) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == quote) {
                // A doubled quote stands for one quote, so 'it''s' gives "it's".
                if (pos < text.length() && text.charAt(pos) == quote) {
                    pos++;
                } else {
                    return sb.toString();
                }
            } else if (c == '\\' && pos < text.length()) {
                c = text.charAt(pos++);
                // A backslash turns n and t into newline and tab and keeps any other character
                // literally, so \' gives a quote.
                sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
                continue;
            }
            sb.append(c);
        }
    }

    private Number number() {
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        boolean decimal = pos < text.length() && text.charAt(pos) == '.';
        if (decimal) {
            pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        String s = text.substring(start, pos);
        if (s.equals(".")) {
            throw error("number expected");
        }
        // Digits without a point give a Long and digits with a point give a Double: "3" gives 3,
        // "3." gives 3.0.
        return decimal ? (Number) Double.valueOf(s) : (Number) Long.valueOf(s);
    }
}
