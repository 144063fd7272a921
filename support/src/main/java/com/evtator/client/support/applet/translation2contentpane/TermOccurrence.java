/*
 * Immutable record of one matched term in a segment's source text: its id, the matched text, its
 * source character range and its translation.
 */
package com.evtator.client.support.applet.translation2contentpane;

public class TermOccurrence {
    /**
     * TerminologyUtil builds its occurrences with -1 here.
     */
    public final int termId;
    /** The term search text */
    public final String text;
    /** Text range in the original source text */
    public final int startOffset, endOffset;
    /** Translation */
    public final String translation;

    public TermOccurrence(int termId, String text, int startOffset, int endOffset, String translation) {
        this.termId = termId;
        this.text = text;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.translation = translation;
    }

    @Override
    public String toString() {
        return "TermOccurrence('" + text + "' ('" + translation + "') at " + startOffset;
    }
}
