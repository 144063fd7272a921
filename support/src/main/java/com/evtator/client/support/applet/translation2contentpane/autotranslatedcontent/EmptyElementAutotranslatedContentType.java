/*
 * The type used for elements holding only whitespace. It is a stateless singleton. It never finds
 * items in text, since getNextItem always returns null; the handler assigns it directly to empty
 * elements. translate returns the given node unchanged, so such elements come through as they
 * were.
 */
package com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent;

import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.util.Locale;

/**
 * Placeholder for empty elements to prevent translation of them.
 */
public class EmptyElementAutotranslatedContentType implements AutoTranslatedContentType {

    public static final EmptyElementAutotranslatedContentType instance = new EmptyElementAutotranslatedContentType();

    private EmptyElementAutotranslatedContentType() {
    }

    @Override
    public String getID() {
        return "empty-element";
    }

    @Override
    public AutoTranslatedItem getNextItem(TextContent content, String text, int startPos, Locale locale) {
        return null;
    }

    @Override
    public ElementContentNode translate(ElementContentNode content, TextContent placeholderContent, Locale origLocale, Locale targetLocale) {
        return content;
    }
}
