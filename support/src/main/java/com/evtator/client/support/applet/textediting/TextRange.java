package com.evtator.client.support.applet.textediting;

/**
 * A range of text offsets [start, end) with optional information attached, e.g. an error message.
 * The offsets move when text is inserted or removed before them.
 */
public class TextRange {
    /**
     * Mutable, so whoever tracks edits can shift the offsets; info stays fixed.
     */
    public int start;
    public int end;
    public final Object info;

    public TextRange(int start, int end, Object info) {
        this.start = start;
        this.end = end;
        this.info = info;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + (info != null ? ", " + info : "") + "]";
    }
}
