/*
 * One match found by a type, given as a range of positions in a text node's plain text, with the
 * type that found it and the matched text.
 */
package com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent;

public class AutoTranslatedItem {
    /** inclusive */
    public final int rangeStart;

    /** exclusive */
    public final int rangeEnd;

    public final AutoTranslatedContentType type;

    public final String text;

    public AutoTranslatedItem(int rangeStart, int rangeEnd, AutoTranslatedContentType type, String text) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.type = type;
        this.text = text;
    }

    @Override
    public String toString() {
        return "[" + rangeStart + ".." + rangeEnd + ", " + type.getID() + "]";
    }
}
