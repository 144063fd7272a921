package com.evtator.client.support.applet.textediting.syntaxhighlighting;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * Splits XML text into tokens for {@link XMLHighlighter}. {@link #yylex()} returns the ordinal of
 * the token's {@link XMLHighlighter.TokenClass} (-1 at the end); the lexical state after a token
 * ({@link #yystate()}) is all that is needed to go on lexing from the token's end, so a construct
 * left open at the end (comment, attribute value, ...) goes on in the next text.
 */
public class XMLLexer {
    /**
     * Only YYINITIAL is public. Other states come from yystate and are handed back through yybegin
     * to resume lexing.
     */
    public static final int YYINITIAL = 0;
    private static final int TAG = 1;
    private static final int COMMENT = 2;
    private static final int PI = 3;
    private static final int CDATA = 4;
    private static final int DECL = 5;
    private static final int VALUE_DQ = 6;
    private static final int VALUE_SQ = 7;

    /**
     * Token classes are TokenClass ordinals, so the highlighter maps the return values of yylex
     * back by ordinal.
     */
    private static final int T_PLAIN = XMLHighlighter.TokenClass.PLAIN.ordinal();
    private static final int T_CHAR_DATA = XMLHighlighter.TokenClass.CHAR_DATA.ordinal();
    private static final int T_COMMENT = XMLHighlighter.TokenClass.COMMENT.ordinal();
    private static final int T_VALUE = XMLHighlighter.TokenClass.ATTRIBUTE_VALUE.ordinal();
    private static final int T_NAME = XMLHighlighter.TokenClass.ATTRIBUTE_NAME.ordinal();
    private static final int T_PI = XMLHighlighter.TokenClass.PROCESSING_INSTRUCTION.ordinal();
    private static final int T_TAG = XMLHighlighter.TokenClass.TAG.ordinal();
    private static final int T_NAMESPACE = XMLHighlighter.TokenClass.NAMESPACE.ordinal();

    private final Reader reader;
    private String text;
    private int pos;
    private int tokenStart;
    private int state = YYINITIAL;

    public XMLLexer(Reader reader) {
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
        // The whole input is read once, on the first call; after that the lexer works on the
        // string.
        if (text == null)
            text = IOUtils.toString(reader);
        // tokenStart is set before the end check, so yylength is 0 after -1 is returned.
        tokenStart = pos;
        if (pos >= text.length())
            return -1;
        // Inside an open construct, the token runs to its terminator or to the end of the input.
        switch (state) {
        case COMMENT:
            return until("-->", T_COMMENT, YYINITIAL);
        case PI:
            return until("?>", T_PI, YYINITIAL);
        case CDATA:
            return until("]]>", T_CHAR_DATA, YYINITIAL);
        case DECL:
            return until(">", T_PI, YYINITIAL);
        case VALUE_DQ:
            return until("\"", T_VALUE, TAG);
        case VALUE_SQ:
            return until("'", T_VALUE, TAG);
        case TAG:
            return lexTag();
        default:
            return lexContent();
        }
    }

    private int lexContent() {
        // Longer openings are tested first, because '<!--' and '<![CDATA[' also begin with '<!'
        // and would otherwise be lexed as a declaration.
        if (starts("<!--"))
            return open(4, COMMENT, "-->", T_COMMENT, YYINITIAL);
        if (starts("<![CDATA["))
            return open(9, CDATA, "]]>", T_CHAR_DATA, YYINITIAL);
        if (starts("<?"))
            return open(2, PI, "?>", T_PI, YYINITIAL);
        if (starts("<!"))
            return open(2, DECL, ">", T_PI, YYINITIAL);
        // An end tag is one token up to '>'. It stops before a '<' so a following tag is not
        // swallowed, and it stays unclosed if no '>' comes.
        if (starts("</")) {
            pos += 2;
            while (pos < text.length() && text.charAt(pos) != '>' && text.charAt(pos) != '<')
                pos++;
            if (pos < text.length() && text.charAt(pos) == '>')
                pos++;
            return T_TAG;
        }
        char c = text.charAt(pos);
        // '<' followed by a name character opens a start tag: the token is '<' plus the name, and
        // attributes follow in state TAG. A lone '<' falls through to plain text.
        if (c == '<' && pos + 1 < text.length() && isNameChar(text.charAt(pos + 1))) {
            pos++;
            skipName();
            state = TAG;
            return T_TAG;
        }
        if (c == '&') {
            int end = text.indexOf(';', pos);
            // A reference needs ';' at most 12 characters after '&': for '&amp;', end - pos is 4
            // and the token is 5 long. '&;' and longer runs are plain text.
            if (end > pos + 1 && end - pos <= 12) {
                pos = end + 1;
                return T_CHAR_DATA;
            }
        }
        // The first character is always taken, so a '<' or '&' not recognized above still moves
        // on. The run stops at the next '<' or '&'.
        pos++;
        while (pos < text.length() && text.charAt(pos) != '<' && text.charAt(pos) != '&')
            pos++;
        return T_PLAIN;
    }

    private int lexTag() {
        char c = text.charAt(pos);
        if (c == '>' || starts("/>")) {
            // Advances past the one or two characters of the terminator.
            pos += c == '>' ? 1 : 2;
            state = YYINITIAL;
            return T_TAG;
        }
        if (c == '"')
            return open(1, VALUE_DQ, "\"", T_VALUE, TAG);
        if (c == '\'')
            return open(1, VALUE_SQ, "'", T_VALUE, TAG);
        if (isNameChar(c)) {
            skipName();
            String name = text.substring(tokenStart, pos);
            // xmlns and xmlns:prefix attributes are namespace declarations.
            return name.equals("xmlns") || name.startsWith("xmlns:") ? T_NAMESPACE : T_NAME;
        }
        if (c == '<') {
            // a tag left open: go on with the content
            state = YYINITIAL;
            return lexContent();
        }
        // Any other character is one token. A run of whitespace becomes a single token, while
        // characters such as '=' stand alone.
        pos++;
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)) && Character.isWhitespace(c))
            pos++;
        return T_PLAIN;
    }

    /** Skips the opening of a construct and lexes up to its end. */
    private int open(int openLength, int insideState, String end, int tokenClass, int afterState) {
        pos += openLength;
        state = insideState;
        return until(end, tokenClass, afterState);
    }

    /** A token up to and including end; without end it runs to the end of the input and the state stays. */
    private int until(String end, int tokenClass, int afterState) {
        int i = text.indexOf(end, pos);
        if (i < 0) {
            pos = text.length();
        } else {
            pos = i + end.length();
            state = afterState;
        }
        return tokenClass;
    }

    private boolean starts(String s) {
        return text.startsWith(s, pos);
    }

    private void skipName() {
        while (pos < text.length() && isNameChar(text.charAt(pos)))
            pos++;
    }

    /**
     * Also used for the first character, so here a name may start with a digit, '-' or '.'.
     */
    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
    }
}
