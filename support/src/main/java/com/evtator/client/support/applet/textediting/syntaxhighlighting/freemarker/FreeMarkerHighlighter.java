/*
 * Turns FreeMarker template text into highlighted regions by running a lexer and tagging each
 * token with a TokenClass. State is a snapshot of the lexer's mode plus three nesting counters, so
 * highlighting can resume from any offset: init() loads a saved state into a new lexer and reads
 * one token ahead. Each nextRegion() call hands out that lookahead token after merging in every
 * following token with the same class and state. The offset each region carries is the position
 * just after its last character.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting.freemarker;

import com.evtator.client.support.applet.textediting.syntaxhighlighting.Highlighter;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.Region;
import com.evtator.client.support.applet.util.MiscUtil;

import java.io.IOException;
import java.io.Reader;

public class FreeMarkerHighlighter implements Highlighter {
    @SuppressWarnings("unused")
    public enum TokenClass {
        PLAIN,
        DIRECTIVE,
        EXPRESSION,
        COMMENT,
        LITERAL
    }

    /**
     * Everything the lexer needs in order to carry on mid-text; two snapshots count as equal only
     * if all four values match, which is what lets nextRegion merge tokens.
     */
    private static class State {
        int lexerState;
        int hashLiteralNesting;
        int parenthesisNesting;
        int bracketNesting;

        /**
         * Starts in the lexer's initial mode with all nesting counters at zero.
         */
        public State() {
            this.lexerState = FreeMarkerLexer.YYINITIAL;
        }

        public State(FreeMarkerLexer lexer) {
            this.lexerState = lexer.yystate();
            this.hashLiteralNesting = lexer.hashLiteralNesting;
            this.parenthesisNesting = lexer.parenthesisNesting;
            this.bracketNesting = lexer.bracketNesting;
        }

        /**
         * Copies the snapshot back into a newly created lexer so lexing continues as if the
         * earlier text had just been read.
         */
        public void toLexer(FreeMarkerLexer lexer) {
            lexer.hashLiteralNesting = hashLiteralNesting;
            lexer.parenthesisNesting = parenthesisNesting;
            lexer.bracketNesting = bracketNesting;
            lexer.yybegin(lexerState);
        }

        @Override
        public int hashCode() {
            // Only the lexer state is hashed; equals() still compares the nesting counters as well.
            return lexerState;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof State))
                return false;
            State other = (State) obj;
            return lexerState == other.lexerState &&
                   hashLiteralNesting == other.hashLiteralNesting &&
                   parenthesisNesting == other.parenthesisNesting &&
                   bracketNesting == other.bracketNesting;
        }
    }


    private FreeMarkerLexer lexer;
    /**
     * Running character position, advanced by each token's length and used as the region end
     * offset.
     */
    private int offset;
    /**
     * Next token not yet returned; null once the lexer reports end of input.
     */
    private Region lookahead;


    /**
     * Returns the initial state, required for init(). Note that the return value must support hashCode()/equals(), so
     * that the caller can easily distinguish states.
     */
    @Override
    public Object initState() {
        return new State();
    }


    @Override
    public void init(Reader reader, Object state, int startOffset) {
        // The state must be a State instance, as built by initState() or kept in a region; any
        // other object fails the cast.
        lexer = new FreeMarkerLexer(reader);
        ((State)state).toLexer(lexer);
        offset = startOffset;
        computeLookAhead();
    }


    @Override
    public Region nextRegion() {
        // Result is null when input is exhausted. Example: PLAIN "ab" then PLAIN "cd" in the same
        // state gives one region ending at startOffset + 4.
        Region result = lookahead;
        boolean done = (lookahead == null);
        while (!done) {
            computeLookAhead();
            // A change of nesting depth also ends the region, even if the token class stays the
            // same, because State equality covers the counters.
            if (lookahead != null && MiscUtil.isEqual(lookahead.tokenClass, result.tokenClass) && MiscUtil.isEqual(lookahead.state, result.state))
                result = lookahead;
            else
                done = true;
        }
        return result;
    }


    private void computeLookAhead() {
        int style = lex();
        // A negative lexer result is taken as end of input; the snapshot is taken after the token,
        // so it describes the state at this region's end.
        lookahead = (style >= 0) ? new Region(new State(lexer), tokenClass(style), offset) : null;
    }


    private int lex() {
        try {
            int tokenClassId = lexer.yylex();
            offset += lexer.yylength();
            return tokenClassId;
        }
        catch (IOException e) {
            // Wrapped because the Highlighter methods declare no checked exceptions.
            throw new RuntimeException(e);
        }
    }


    private TokenClass tokenClass(int id) {
        // An id at or beyond the number of constants throws ArrayIndexOutOfBoundsException.
        return TokenClass.class.getEnumConstants()[id];
    }
}
