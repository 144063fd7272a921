/*
 * Parses the content spec of a DTD element type declaration into a RegExpMatcher expression tree
 * by recursive descent. parseContentSpec handles the EMPTY, ANY and blank cases directly.
 * Otherwise it wraps the trimmed text in an offset-counting pushback reader and calls
 * parseChildren, which reads one bracketed group. parseChoiceOrSeq and parseCP call each other for
 * nested groups, names and #PCDATA, and parseSuffix applies a trailing '?', '*' or '+' to whatever
 * was just built. All helpers share that one reader, whose count of consumed characters is the
 * error position of each ParseException, and readEOF rejects anything left after the group.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.util.MiscUtil;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.List;

/**
 * Simple parser for element type declarations.
 */
public class ElementTypeDecl
 {


    /** parse the content spec part of an element type declaration,
     *  param etd is the part after the element name */
    public static RegExpMatcher.RegExp parseContentSpec(String etd) throws ParseException {
        // Keywords are compared after trimming, so " EMPTY" is accepted, but case-sensitively, so
        // "empty" falls through to the bracket parser and fails with "'(' expected".
        if ("EMPTY".equals(etd.trim())) {
            return RegExpMatcher.getEmptyRegExp();
        }
        else
        if ("ANY".equals(etd.trim())) {
            return RegExpMatcher.getAnyRegExp();
        }
        else
        if ("".equals(etd.trim())) {
            // A blank content spec is treated like ANY rather than as a parse error.
            return RegExpMatcher.getAnyRegExp();
        }
        // The reader sees the trimmed text, so error offsets count from the first non-blank
        // character; for "  (a)+" offset 0 is the '('.
        OffsetPushbackReader reader = new OffsetPushbackReader(new PushbackReader(new StringReader(etd.trim())));
        RegExpMatcher.RegExp re = parseChildren(reader);
        // Without this check, trailing input such as the "b" in "(a)b" would be silently ignored.
        readEOF(reader);
        return re;
    }

    /** Parse <pre>children ::= (choice | seq) [ ('?' | '*' | '+') ] </pre> */
    private static RegExpMatcher.RegExp parseChildren(OffsetPushbackReader reader) throws ParseException {
        // The top level must start with '(', so a bare name like "a" is rejected by
        // parseChoiceOrSeq.
        RegExpMatcher.RegExp re = parseChoiceOrSeq(reader);
        re = parseSuffix(reader, re);
        return re;
    }

    /** Parses the optional <pre>( '?' | '*' | '+' )</pre> of <pre>children</pre>, <pre>choice</pre> or <pre>seq</pre>. */
    private static RegExpMatcher.RegExp parseSuffix(OffsetPushbackReader reader, RegExpMatcher.RegExp re) {
        // readChar skips whitespace first, so "(a) *" is starred just like "(a)*".
        int c = readChar(reader);
        if (c == '?') {
            re = RegExpMatcher.getOptRegExp(re);
        }
        else
        if (c == '*') {
            re = RegExpMatcher.getStarRegExp(re);
        }
        else
        if (c == '+') {
            re = RegExpMatcher.getPlusRegExp(re);
        }
        else {
            // Any other character, including the -1 end marker that unread drops, is pushed back
            // for the caller; the whitespace skipped by readChar is not restored.
            reader.unread(c);
        }
        return re;
    }

    /** Parses the choice or seq rules of <pre>children</pre>,
     *  encapsulated by brackets: '(' choice ')'.
     *  Ex: (a | b | (c, d))
     *  @return the single sub expression, RegExpMatcher.getChoiceRegExp() or RegExpMatcher.getSeqRegExp() */
    private static RegExpMatcher.RegExp parseChoiceOrSeq(OffsetPushbackReader reader) throws ParseException {
        int c = readChar(reader);
        if (c != '(') {
            throw new ParseException("'(' expected", reader.getOffset());
        }
        // Particles are kept in input order; sepChar stays 0 until the first '|' or ',' and then
        // fixes the group's kind.
        List<RegExpMatcher.RegExp> subRegExps = MiscUtil.newArrayList();
        int sepChar = 0;
        // Each pass reads one particle, then ')' or a separator; every separator forces another
        // parseCP, so "(#PCDATA|)" fails in readName on the ')'.
        for (;;) {
            RegExpMatcher.RegExp cp = parseCP(reader);
            subRegExps.add(cp);
            c = readChar(reader);
            if (c == ')') {
                if (sepChar == 0) {
                    // With no separator seen the loop has run once, so this only checks internal
                    // consistency, not the input.
                    if (subRegExps.size() != 1) {
                        throw new IllegalStateException("Internal parsing error: (a), but did not parse one sub expression");
                    }
                    // A one-particle group such as "(a)" yields the particle itself, not a
                    // one-element choice or sequence.
                    return subRegExps.get(0);
                }
                if (sepChar == '|') {
                    return RegExpMatcher.getChoiceRegExp(subRegExps);
                }
                if (sepChar == ',') {
                    return RegExpMatcher.getSeqRegExp(subRegExps);
                }
                throw new IllegalStateException("Unexpected separator character: "+ (char)sepChar);
            }
            else
            if (c == '|') {
                // Mixing separators in one group, as in "(a|b,c)", is rejected, so "(a|(b,c))"
                // must be written instead; the offset is stepped back because readChar already
                // consumed the separator.
                if (sepChar != 0 && sepChar != c) {
                    throw new ParseException("')' or '" + (char)sepChar + "' expected", reader.getOffset() - 1);
                }
                sepChar = c;
            }
            else
            if (c == ',') {
                if (sepChar != 0 && sepChar != c) {
                    throw new ParseException("')' or '" + (char)sepChar + "' expected", reader.getOffset() - 1);
                }
                sepChar = c;
            }
            else {
                // End of input also arrives here with c = -1, so an unclosed "(a" is reported as
                // an unexpected character near the end.
                throw new ParseException("unexpected character '" + (char)c + "'", reader.getOffset() - 1);
            }
        }
    }

    /** Parse either cp or choice|seq of a children expression. */
    private static RegExpMatcher.RegExp parseCP(OffsetPushbackReader reader) throws ParseException {
        // skip white space, no unread white space on exit
        int c = reader.read();
        // Whitespace is consumed and only the first significant character is pushed back, so the
        // branches below can peek at it.
        while (c >= 0 && Character.isWhitespace(c)) {
            c = reader.read();
        }
        reader.unread(c);

        // A nested group may carry its own suffix, as "(b, c)*" inside "(a|(b, c)*)".
        if (c == '(') {
            RegExpMatcher.RegExp re = parseChoiceOrSeq(reader);
            re = parseSuffix(reader, re);
            return re;
        }
        else
        if (c == '#') {
            // Consumes the '#' pushed back above, so the offset now marks the start of the keyword
            // for the error below.
            reader.read();
            int offset = reader.getOffset();
            String s = readName(reader);
            if (!"PCDATA".equals(s)) {
                throw new ParseException("PCDATA expected", offset);
            }
            // The '#' stays in the token text; '#' is not a name character, so this token cannot
            // equal any element name.
            RegExpMatcher.RegExp re = RegExpMatcher.getTokenRegExp("#PCDATA", true);
            re = parseSuffix(reader, re);
            return re;
        }
        else {
            // Anything else must be an element name; readName throws "Name expected" for
            // characters such as ')' or '|'.
            String name = readName(reader);
            RegExpMatcher.RegExp re = RegExpMatcher.getTokenRegExp(name);
            re = parseSuffix(reader, re);
            return re;
        }
    }

    /**
     * Returns the next non-whitespace character, or -1 at end of input; skipped whitespace is
     * lost.
     */
    private static int readChar(OffsetPushbackReader reader) {
        int c = reader.read();
        while (c >= 0 && Character.isWhitespace(c)) {
            c = reader.read();
        }
        return c;
    }

    /** no unread trailing whitespace. */
    private static String readName(OffsetPushbackReader reader) throws ParseException {
        // Takes the longest run of name characters after any leading whitespace and pushes back
        // the first character that ends it.
        StringBuilder sb = new StringBuilder();
        // skip white space, no unread white space on exit
        int c = reader.read();
        while (c >= 0 && Character.isWhitespace(c)) {
            c = reader.read();
        }
        if (c < 0 || !isNameStartChar(c)) {
            // The bad character was already read, so the offset steps back one to point at it; at
            // end of input it points at the last character.
            int errorOffset = reader.getOffset() - 1;
            throw new ParseException("Name expected at offset " +errorOffset, errorOffset);
        }
        // isNameChar accepts all of isNameStartChar, so this loop also appends the first character
        // already checked.
        while (isNameChar(c)) {
            sb.append((char)c);
            c = reader.read();
        }
        reader.unread(c);
        return sb.toString();
    }

    public static boolean isNameStartChar(int c) {
        // Ranges accepted as the first character of a name; digits, '-' and '.' are left out here
        // and accepted only by isNameChar.
        return c == ':'
            || (c >= 'A' && c <= 'Z')
            || c == '_'
            || (c >= 'a' && c <= 'z')
            || (c >= 0x00C0 && c <= 0x00D6)
            || (c >= 0x00D8 && c <= 0x00F6)
            || (c >= 0x00F8 && c <= 0x02FF)
            || (c >= 0x0370 && c <= 0x037D)
            || (c >= 0x037F && c <= 0x1FFF)
            || (c >= 0x200C && c <= 0x200D)
            || (c >= 0x2070 && c <= 0x218F)
            || (c >= 0x2C00 && c <= 0x2FEF)
            || (c >= 0x3001 && c <= 0xD7FF)
            || (c >= 0xF900 && c <= 0xFDCF)
            || (c >= 0xFDF0 && c <= 0xFFFD)
            || (c >= 0x10000 && c <= 0xEFFFF)
            ;
    }

    public static boolean isNameChar(int c) {
        // Adds the characters allowed after the first one, so "a-1" is one name while "1a" is
        // rejected.
        return isNameStartChar(c)
            || c == '-'
            || c == '.'
            || (c >= '0' && c <= '9')
            || c == 0xB7
            || (c >= 0x0300 && c <= 0x036F)
            || (c >= 0x203F && c <= 0x2040)
            ;
    }

    private static void readEOF(OffsetPushbackReader reader) throws ParseException {
        // The input was trimmed and parseSuffix already skipped whitespace, so any character still
        // left is an error.
        int c = reader.read();
        if (c >= 0) {
            throw new ParseException("Unexpected character: '" + (char)c + "'", reader.getOffset() - 1);
        }
    }


    /**
     * Callers outside this class can catch it only as its public supertype
     * java.text.ParseException.
     */
    private static class ParseException extends java.text.ParseException {
        public ParseException(String msg, int offset) {
            super(msg, offset);
        }

        @Override
        public String toString() {
            return "Parse error: " +getMessage()+ " at " +getErrorOffset();
        }
    }

    /**
     * Counts characters consumed so far: up on each successful read, down on each unread.
     */
    private static class OffsetPushbackReader {
        private PushbackReader reader;
        private int offset = 0;

        public OffsetPushbackReader(PushbackReader reader) {
            this.reader = reader;
        }

        /**
         * The only reader built in this class reads from a StringReader, so an IOException is
         * reported as an unchecked error.
         */
        public int read() {
            try {
                int result = reader.read();
                // -1 does not advance the offset, so reads past the end keep it at the text
                // length.
                if (result >= 0) {
                    offset++;
                }
                return result;
            }
            catch (IOException e) {
                throw new IllegalStateException("Unexpected IOException", e);
            }
        }

        public void unread(int c) {
            // Lets callers push back whatever they read without checking for end of input; -1 is
            // dropped and the offset is unchanged.
            if (c < 0) {
                return;
            }
            try {
                // The PushbackReader is built with the default one-character buffer, so a read
                // must come between any two unreads.
                reader.unread(c);
                offset--;
            }
            catch (IOException e) {
                throw new IllegalStateException("Unexpected IOException", e);
            }
        }

        public int getOffset() {
            return offset;
        }
    }



    /**
     * Runs sample specs through the parser; the last two are expected to fail.
     */
    public static void main(String[] args) {
        parseTest(" ANY  ");
        parseTest(" EMPTY");
        parseTest("(a)");
        parseTest("  (a)+");
        parseTest("(a,b)*");
        parseTest("(a | b)?");
        parseTest("(a|(b, c))?");
        parseTest("(#PCDATA)?");
        parseTest("(#PCDAT)?");     // error
        parseTest("(#PCDATA|)?");   // error
    }

    private static void parseTest(String etd) {
        System.err.println("Parse: '" +etd+ "'");
        try {
            System.err.println("-> " + ElementTypeDecl.parseContentSpec(etd));
        }
        catch (ParseException e) {
            // Same format as ParseException.toString.
            System.err.println("-> Parse error: " + e.getMessage() + " at " + e.getErrorOffset());
        }
    }



}
