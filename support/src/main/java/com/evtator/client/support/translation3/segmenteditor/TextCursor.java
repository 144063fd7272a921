/*
 * Pairs a text with a mutable read offset, starting at zero, that the parse loop advances.
 */
package com.evtator.client.support.translation3.segmenteditor;

public class TextCursor {
    public final String text;
    public int offset;

    public TextCursor(String text) {
        this.text = text;
    }
}
