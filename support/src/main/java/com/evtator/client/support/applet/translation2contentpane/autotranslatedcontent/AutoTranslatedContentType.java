package com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent;

import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.util.Locale;

/**
 * A certain type of auto-translated content.
 */
public interface AutoTranslatedContentType {
    /**
     * @return A string uniquely identifying this object
     */
    String getID();

    /**
     * Must only return something != null if there is an item
     * that has to be not translated.
     */
    AutoTranslatedItem getNextItem(TextContent content, String text, int startPos, Locale locale);

    /**
     * Returns the target content for one item. placeholderContent is the placeholder's text after
     * translation. Returning null makes the caller insert "?".
     */
    ElementContentNode translate(ElementContentNode origContent, TextContent placeholderContent, Locale origLocale, Locale targetLocale);
}
