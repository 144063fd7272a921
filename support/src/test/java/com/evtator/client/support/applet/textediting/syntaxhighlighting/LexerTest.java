/*
 * Feeds text to the XML and FreeMarker highlighters and compares the regions they report,
 * including lexing resumed from a saved state.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting;

import static org.junit.Assert.assertEquals;

import com.evtator.client.support.applet.textediting.syntaxhighlighting.freemarker.FreeMarkerHighlighter;

import java.io.StringReader;

import org.junit.Test;

public class LexerTest {

    /** Regions as "class:text" joined by '|'. */
    private static String regions(Highlighter h, String text, Object state) {
        h.init(new StringReader(text), state, 0);
        StringBuilder sb = new StringBuilder();
        int offset = 0;
        for (Region r = h.nextRegion(); r != null; r = h.nextRegion()) {
            // Each region runs from the previous region's end to its own endOffset, so the string
            // shows exactly how the text was split.
            sb.append(sb.length() > 0 ? "|" : "").append(r.tokenClass).append(':').append(text, offset, r.endOffset);
            offset = r.endOffset;
        }
        return sb.toString();
    }

    @Test
    public void xmlTokens() {
        XMLHighlighter h = new XMLHighlighter();
        // A namespace declaration is told apart from a plain attribute, and the '>' inside a
        // quoted value does not end the tag.
        assertEquals("TAG:<a|PLAIN: |NAMESPACE:xmlns:p|PLAIN:=|ATTRIBUTE_VALUE:\"u\"|PLAIN: |ATTRIBUTE_NAME:b|PLAIN:=|ATTRIBUTE_VALUE:'>'|TAG:>"
            + "|PLAIN:x |CHAR_DATA:&amp;|COMMENT:<!-- c -->|PROCESSING_INSTRUCTION:<?p?>|CHAR_DATA:<![CDATA[<]]>|TAG:</a>",
            regions(h, "<a xmlns:p=\"u\" b='>'>x &amp;<!-- c --><?p?><![CDATA[<]]></a>", h.initState()));
    }

    @Test
    public void xmlLexingGoesOnInsideAnOpenComment() {
        XMLHighlighter h = new XMLHighlighter();
        h.init(new StringReader("<!-- open"), h.initState(), 0);
        // The state after the first region, an unclosed comment, carries over, so " end -->" lexes
        // as the rest of that comment.
        Object state = h.nextRegion().state;
        assertEquals("COMMENT: end -->|PLAIN:x", regions(h, " end -->x", state));
    }

    @Test
    public void freeMarkerEndsDirectivesAndInterpolationsOnlyOutsideNesting() {
        FreeMarkerHighlighter h = new FreeMarkerHighlighter();
        // Neither the '>' in parentheses nor "}>" in a string closes the directive, and nested
        // braces do not close the interpolation. "${" inside a FreeMarker comment starts nothing.
        assertEquals("PLAIN:a |DIRECTIVE:<#if |DIRECTIVE:(x > |LITERAL:1|DIRECTIVE:)|LITERAL:\"}>\"|DIRECTIVE:>|PLAIN:b"
            + "|EXPRESSION:${m|EXPRESSION:(|EXPRESSION:{|LITERAL:1|EXPRESSION:}|EXPRESSION:)|EXPRESSION:}"
            + "|COMMENT:<#-- ${ -->|DIRECTIVE:</#if|DIRECTIVE:>",
            regions(h, "a <#if (x > 1)\"}>\">b${m({1})}<#-- ${ --></#if>", h.initState()));
    }
}
