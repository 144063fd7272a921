/*
 * Holds one flagged span of a document (start and end offsets, the flagged text and suggested
 * replacements), with a readable form for logging.
 */
package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

import java.util.Arrays;

public class SpellCheckResultItem
{
    public final int rangeStart;       // document offset
    public final int rangeEnd;         // document offset
    public final String text;
    public final String[] suggestions;

    public SpellCheckResultItem( int rangeStart, int rangeEnd, String text, String[] suggestions )
    {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.text = text;
        this.suggestions = suggestions;
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints the suggestion entries rather than the array identity, and prints
        // "null" when no array was given.
        return "SpellCheckItem range=" + rangeStart + ".." + rangeEnd + ", text=" + text +
               ", suggestions=" + Arrays.toString( suggestions );
    }

}
