/*
 * Turns an XPath expression string into a list of TokenValue that always ends with an EOF token,
 * scanning left to right in one pass. tokenize chooses each token from the current character, one
 * character of lookahead, and whether the previous token ended an operand, as endsOperand reports.
 * That flag lets the same word be an operator after an operand (looked up by operator) and a name,
 * function, axis or keyword otherwise. It also decides whether '*' is a multiplication or a
 * wildcard. nameEnd and isNameStart decide which characters form a name, including one prefix
 * colon.
 */
package com.evtator.support.xml.xpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits an XPath expression into tokens. A name is an operator (and, or, div, eq, like, ...)
 * only where an operand has ended, as XPath requires.
 */
public final class XPathLexer {

    public enum Token {
        INTEGER, DECIMAL, STRING, NAME, VARIABLE, FUNCTION, AXIS, NODE_TYPE,
        LPAREN, RPAREN, LBRACKET, RBRACKET, COMMA, SLASH, DSLASH, DOT, DDOT, AT, PIPE,
        PLUS, MINUS, MULTIPLY, DIV, IDIV, MOD, AND, OR, UNION, INTERSECT, EXCEPT, TO,
        GC_EQUAL, GC_NOT_EQUAL, GC_LESS_THAN, GC_LESS_OR_EQUAL, GC_GREATER_THAN, GC_GREATER_OR_EQUAL,
        VC_EQUAL, VC_NOT_EQUAL, VC_LESS_THAN, VC_LESS_OR_EQUAL, VC_GREATER_THAN, VC_GREATER_OR_EQUAL,
        LIKE, IF, THEN, ELSE, FOR, SOME, EVERY, IN, RETURN, SATISFIES, EOF
    }

    /** A token with its text (name, literal value). */
    public static final class TokenValue implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Token token;
        /**
         * Holds the literal text without quotes for STRING, the name without '$' for VARIABLE, and
         * the source text for names and operators; it is null only for EOF.
         */
        public final String value;

        TokenValue(Token token, String value) {
            this.token = token;
            this.value = value;
        }

        @Override
        public String toString() {
            return token + (value != null ? "(" + value + ")" : "");
        }
    }

    private XPathLexer() {
    }

    /**
     * Each pass of the loop skips whitespace, then emits one token or skips one comment, so i only
     * moves forward; an empty or all-whitespace input yields just [EOF].
     */
    static List<TokenValue> tokenize(String s) {
        List<TokenValue> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (true) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= n) {
                out.add(new TokenValue(Token.EOF, null));
                return out;
            }
            // Taken from the last emitted token; comments emit nothing, so an operand before a
            // comment still counts as the previous token after it.
            boolean operand = !out.isEmpty() && endsOperand(out.get(out.size() - 1).token);
            char c = s.charAt(i);
            char d = i + 1 < n ? s.charAt(i + 1) : 0;
            // '(:' opens a comment that runs to the first ':)'; comments do not nest, so '(: a (:
            // b :) c :)' ends at the first ':)' and leaves ' c :)' to be tokenized.
            if (c == '(' && d == ':') {
                int e = s.indexOf(":)", i + 2);
                if (e < 0) {
                    throw new XPathException("unclosed comment: " + s);
                }
                i = e + 2;
                continue;
            }
            if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new XPathException("unclosed string literal: " + s);
                    }
                    // A doubled quote of the same kind stands for one quote, so 'it''s' gives
                    // it's, while the other kind of quote inside is plain text.
                    if (s.charAt(j) == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) {
                            sb.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(s.charAt(j++));
                }
                out.add(new TokenValue(Token.STRING, sb.toString()));
                i = j + 1;
                continue;
            }
            // A number starts with a digit or with a dot followed by a digit, such as .5; a lone
            // dot falls through to DOT below.
            if (Character.isDigit(c) || (c == '.' && Character.isDigit(d))) {
                int j = i;
                boolean dec = false;
                // At most one decimal point is taken, so '1.2.3' yields DECIMAL 1.2 and then '.3'
                // as a second DECIMAL.
                while (j < n && (Character.isDigit(s.charAt(j)) || (s.charAt(j) == '.' && !dec))) {
                    dec |= s.charAt(j) == '.';
                    j++;
                }
                // An exponent makes the number DECIMAL even without a point, so 1e3 becomes
                // DECIMAL; the exponent digits may be missing, leaving '2e' as the token text.
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                    dec = true;
                    j++;
                    if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                        j++;
                    }
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                }
                out.add(new TokenValue(dec ? Token.DECIMAL : Token.INTEGER, s.substring(i, j)));
                i = j;
                continue;
            }
            if (c == '$') {
                // The variable name excludes '$'; a '$' with no name after it yields an empty
                // name.
                int j = nameEnd(s, i + 1);
                out.add(new TokenValue(Token.VARIABLE, s.substring(i + 1, j)));
                i = j;
                continue;
            }
            // '*' is a wildcard name only where no operand comes before it; after an operand it
            // reaches the switch below as MULTIPLY, so '* * 2' gives NAME, MULTIPLY, INTEGER.
            if (isNameStart(c) || (c == '*' && !operand)) {
                int j = c == '*' ? i + 1 : nameEnd(s, i);
                String name = s.substring(i, j);
                // A prefix followed by ':*' becomes one name such as 'ns:*'; nameEnd stops before
                // that colon because '*' cannot start a name.
                if (j < n && s.charAt(j) == ':' && j + 1 < n && s.charAt(j + 1) == '*' && c != '*') {
                    j += 2;
                    name = s.substring(i, j);
                }
                // After an operand a word must be an operator, so in 'a and b' the second word
                // becomes AND, while 'a b' fails because 'b' is no operator.
                if (operand && c != '*') {
                    Token op = operator(name);
                    if (op == null) {
                        throw new XPathException("operator expected at '" + name + "' in: " + s);
                    }
                    out.add(new TokenValue(op, name));
                    i = j;
                    continue;
                }
                // Whitespace after the name is looked past only to classify it; i resumes at j, so
                // the next pass skips that whitespace again, except in the axis case.
                int k = j;
                while (k < n && Character.isWhitespace(s.charAt(k))) {
                    k++;
                }
                // A name followed by '::' is an axis, and the '::' is consumed here, so it never
                // becomes a token.
                if (k + 1 < n && s.charAt(k) == ':' && s.charAt(k + 1) == ':') {
                    out.add(new TokenValue(Token.AXIS, name));
                    i = k + 2;
                    continue;
                }
                // A name before '(' is a node-type test, if, or a function call, and the '(' is
                // left for the next pass as LPAREN; a name before '(:' is not a call, because that
                // starts a comment.
                if (k < n && s.charAt(k) == '(' && !(k + 1 < n && s.charAt(k + 1) == ':')) {
                    Token t;
                    switch (name) {
                    case "node": case "text": case "comment": case "processing-instruction": case "element":
                    case "attribute": case "document-node":
                        t = Token.NODE_TYPE; break;
                    case "if": t = Token.IF; break;
                    default: t = Token.FUNCTION;
                    }
                    out.add(new TokenValue(t, name));
                    i = j;
                    continue;
                }
                // for, some and every are keywords only before a variable, so an element named
                // 'for' still lexes as NAME.
                if (k < n && s.charAt(k) == '$') {
                    Token t = name.equals("for") ? Token.FOR : name.equals("some") ? Token.SOME : name.equals("every") ? Token.EVERY : null;
                    if (t != null) {
                        out.add(new TokenValue(t, name));
                        i = j;
                        continue;
                    }
                }
                out.add(new TokenValue(Token.NAME, name));
                i = j;
                continue;
            }
            Token t;
            int len = 1;
            switch (c) {
            case '(': t = Token.LPAREN; break;
            case ')': t = Token.RPAREN; break;
            case '[': t = Token.LBRACKET; break;
            case ']': t = Token.RBRACKET; break;
            case ',': t = Token.COMMA; break;
            case '@': t = Token.AT; break;
            case '|': t = Token.PIPE; break;
            case '+': t = Token.PLUS; break;
            case '-': t = Token.MINUS; break;
            case '*': t = Token.MULTIPLY; break;
            case '=': t = Token.GC_EQUAL; break;
            // Two-character tokens peek at d: '//', '..', '!=', '<=' and '>='; a '!' without '='
            // is an error.
            case '/': if (d == '/') { t = Token.DSLASH; len = 2; } else { t = Token.SLASH; } break;
            case '.': if (d == '.') { t = Token.DDOT; len = 2; } else { t = Token.DOT; } break;
            case '!': if (d == '=') { t = Token.GC_NOT_EQUAL; len = 2; break; } throw new XPathException("unexpected '!' in: " + s);
            case '<': if (d == '=') { t = Token.GC_LESS_OR_EQUAL; len = 2; } else { t = Token.GC_LESS_THAN; } break;
            case '>': if (d == '=') { t = Token.GC_GREATER_OR_EQUAL; len = 2; } else { t = Token.GC_GREATER_THAN; } break;
            default: throw new XPathException("unexpected character '" + c + "' in: " + s);
            }
            out.add(new TokenValue(t, s.substring(i, i + len)));
            i += len;
        }
    }

    /**
     * A token that ends an operand, so an operator may follow; AXIS, FUNCTION and NODE_TYPE are
     * not included because an open parenthesis or a name test must follow them.
     */
    private static boolean endsOperand(Token t) {
        switch (t) {
        case INTEGER: case DECIMAL: case STRING: case NAME: case VARIABLE: case RPAREN: case RBRACKET: case DOT: case DDOT:
            return true;
        default:
            return false;
        }
    }

    /**
     * Maps a word to its operator token and returns null for any other word, which tokenize treats
     * as an error after an operand; then, else, in, return and satisfies are listed here because
     * they also follow an operand.
     */
    private static Token operator(String name) {
        switch (name) {
        case "and": return Token.AND;
        case "or": return Token.OR;
        case "div": return Token.DIV;
        case "idiv": return Token.IDIV;
        case "mod": return Token.MOD;
        case "union": return Token.UNION;
        case "intersect": return Token.INTERSECT;
        case "except": return Token.EXCEPT;
        case "to": return Token.TO;
        case "eq": return Token.VC_EQUAL;
        case "ne": return Token.VC_NOT_EQUAL;
        case "lt": return Token.VC_LESS_THAN;
        case "le": return Token.VC_LESS_OR_EQUAL;
        case "gt": return Token.VC_GREATER_THAN;
        case "ge": return Token.VC_GREATER_OR_EQUAL;
        case "like": return Token.LIKE;
        case "then": return Token.THEN;
        case "else": return Token.ELSE;
        case "in": return Token.IN;
        case "return": return Token.RETURN;
        case "satisfies": return Token.SATISFIES;
        default: return null;
        }
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    /**
     * A name may hold letters, digits, '_', '-' and '.', and at most one colon, taken only when it
     * is not the first character and a name-start character follows. So 'a:b' is one name while
     * 'a::b' stops before the colons. 'a-b' is also one name, so subtraction needs a space before
     * the minus.
     */
    private static int nameEnd(String s, int i) {
        int j = i;
        boolean colon = false;
        while (j < s.length()) {
            char c = s.charAt(j);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
                j++;
            } else if (c == ':' && !colon && j + 1 < s.length() && isNameStart(s.charAt(j + 1)) && j > i) {
                colon = true;
                j++;
            } else {
                break;
            }
        }
        return j;
    }
}
