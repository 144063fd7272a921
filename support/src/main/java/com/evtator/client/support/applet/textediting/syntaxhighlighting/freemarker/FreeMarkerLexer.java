package com.evtator.client.support.applet.textediting.syntaxhighlighting.freemarker;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * Splits a FreeMarker template into tokens for {@link FreeMarkerHighlighter}: directives
 * (<code>&lt;#if ...&gt;</code>, <code>&lt;@macro/&gt;</code>, their end tags), interpolations
 * (<code>${...}</code>, <code>#{...}</code>), comments (<code>&lt;#-- --&gt;</code>), string and number
 * literals inside them, and plain text. {@link #yylex()} returns the ordinal of the token's
 * {@link FreeMarkerHighlighter.TokenClass} (-1 at the end). A directive ends at a '&gt;' and an
 * interpolation at a '}' outside parentheses, brackets and hash literals; the lexical state and
 * the three nesting counters are all that is needed to go on lexing from a token's end.
 */
public class FreeMarkerLexer {
    public static final int YYINITIAL = 0;
    private static final int DIRECTIVE = 1;
    private static final int EXPRESSION = 2;
    private static final int COMMENT = 3;
    private static final int DIRECTIVE_DQ = 4;
    private static final int DIRECTIVE_SQ = 5;
    private static final int EXPRESSION_DQ = 6;
    private static final int EXPRESSION_SQ = 7;

    private static final int T_PLAIN = FreeMarkerHighlighter.TokenClass.PLAIN.ordinal();
    private static final int T_DIRECTIVE = FreeMarkerHighlighter.TokenClass.DIRECTIVE.ordinal();
    private static final int T_EXPRESSION = FreeMarkerHighlighter.TokenClass.EXPRESSION.ordinal();
    private static final int T_COMMENT = FreeMarkerHighlighter.TokenClass.COMMENT.ordinal();
    private static final int T_LITERAL = FreeMarkerHighlighter.TokenClass.LITERAL.ordinal();

    /**
     * They count open '{', '(' and '[' inside the current directive or interpolation. They are
     * public so they can be saved and restored along with the state.
     */
    public int hashLiteralNesting;
    public int parenthesisNesting;
    public int bracketNesting;

    private final Reader reader;
    private String text;
    private int pos;
    private int tokenStart;
    private int state = YYINITIAL;

    public FreeMarkerLexer(Reader reader) {
        this.reader = reader;
    }

    public void yybegin(int newState) {
        state = newState;
    }

    public int yystate() {
        return state;
    }

    public int yylength() {
        return pos - tokenStart;
    }

    /** The class of the next token, or -1 at the end of the input. */
    public int yylex() throws IOException {
        if (text == null)
            text = IOUtils.toString(reader);
        tokenStart = pos;
        if (pos >= text.length())
            return -1;
        switch (state) {
        case COMMENT:
            return comment();
        case DIRECTIVE_DQ:
            return string('"', DIRECTIVE);
        case DIRECTIVE_SQ:
            return string('\'', DIRECTIVE);
        case EXPRESSION_DQ:
            return string('"', EXPRESSION);
        case EXPRESSION_SQ:
            return string('\'', EXPRESSION);
        case DIRECTIVE:
        case EXPRESSION:
            return inside();
        default:
            return template();
        }
    }

    private int template() {
        // Tested before openingLength, because '<#--' also begins with '<#'.
        if (starts("<#--")) {
            pos += 4;
            state = COMMENT;
            return comment();
        }
        int open = openingLength(pos);
        if (open > 0) {
            pos += open;
            // The counters restart at each opening, so nesting left unbalanced in one directive
            // does not carry into the next.
            hashLiteralNesting = parenthesisNesting = bracketNesting = 0;
            // Openings ending in '{' are interpolations ('${', '#{'). The rest are directives, and
            // the token takes the directive's name, e.g. '<#if' or '</@my.macro'.
            if (text.charAt(pos - 1) == '{') {
                state = EXPRESSION;
                return T_EXPRESSION;
            }
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.'))
                pos++;
            state = DIRECTIVE;
            return T_DIRECTIVE;
        }
        // The first character is always taken, so progress is made; plain text then runs up to the
        // next opening.
        pos++;
        while (pos < text.length() && openingLength(pos) == 0)
            pos++;
        return T_PLAIN;
    }

    /** The length of a directive or interpolation opening at i, else 0. */
    private int openingLength(int i) {
        for (String s : new String[] { "${", "#{", "<#", "</#", "<@", "</@" }) {
            if (text.startsWith(s, i))
                return s.length();
        }
        return 0;
    }

    private int inside() {
        boolean directive = state == DIRECTIVE;
        int tokenClass = directive ? T_DIRECTIVE : T_EXPRESSION;
        char c = text.charAt(pos);
        // The string state records both the quote and the enclosing construct, so lexing returns
        // to a directive or an interpolation as it should.
        if (c == '"' || c == '\'') {
            pos++;
            state = directive ? (c == '"' ? DIRECTIVE_DQ : DIRECTIVE_SQ) : (c == '"' ? EXPRESSION_DQ : EXPRESSION_SQ);
            return string(c, directive ? DIRECTIVE : EXPRESSION);
        }
        // Digits and dots make one literal, e.g. '3.14'.
        if (Character.isDigit(c)) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            return T_LITERAL;
        }
        pos++;
        // Nesting is read before this character is counted, so a closing '}' or '>' is judged at
        // the level outside it.
        boolean outside = hashLiteralNesting == 0 && parenthesisNesting == 0 && bracketNesting == 0;
        switch (c) {
        case '(': parenthesisNesting++; break;
        // The counters never drop below zero, so a stray closer cannot hide a later end.
        case ')': parenthesisNesting = Math.max(0, parenthesisNesting - 1); break;
        case '[': bracketNesting++; break;
        case ']': bracketNesting = Math.max(0, bracketNesting - 1); break;
        case '{': hashLiteralNesting++; break;
        // '}' ends an interpolation only at nesting zero. In a directive, or when nested, it
        // closes a hash literal.
        case '}':
            if (!directive && outside)
                state = YYINITIAL;
            else
                hashLiteralNesting = Math.max(0, hashLiteralNesting - 1);
            break;
        // '>' ends a directive only outside parentheses, brackets and hash literals: '<#if (a >
        // b)>' ends at the last '>'. In an interpolation it is an ordinary token.
        case '>':
            if (directive && outside)
                state = YYINITIAL;
            break;
        default:
            // The run stops at any character that the cases above treat specially, and at digits,
            // so a number starts a new token.
            while (pos < text.length() && isPlainInside(text.charAt(pos)))
                pos++;
        }
        return tokenClass;
    }

    private static boolean isPlainInside(char c) {
        return "\"'(){}[]>".indexOf(c) < 0 && !Character.isDigit(c);
    }

    /** A string literal up to its closing quote (a backslash escapes the next character). */
    private int string(char quote, int afterState) {
        // Without a closing quote, the literal runs to the end of the input and the string state
        // stays, so the next text goes on inside the string.
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                // Skips the escaped character, capped so pos never passes the end of the text.
                pos = Math.min(pos + 1, text.length());
            } else if (c == quote) {
                state = afterState;
                break;
            }
        }
        return T_LITERAL;
    }

    private int comment() {
        // A comment ends only at '-->'; directives inside it are not lexed.
        int end = text.indexOf("-->", pos);
        if (end < 0) {
            pos = text.length();
        } else {
            pos = end + 3;
            state = YYINITIAL;
        }
        return T_COMMENT;
    }

    private boolean starts(String s) {
        return text.startsWith(s, pos);
    }
}
