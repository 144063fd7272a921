/*
 * Marks text runs whose character style is an atomic element so that they are kept out of
 * translation. getNextItem walks the paragraphs and style runs of rich text, counting plain-text
 * positions by run length, and reports the first atomic run that begins at or after the search
 * position. translate gives back the original content unchanged.
 */
package com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent;

import com.evtator.client.support.applet.richtexteditor.AtomicElementCharacterStyle;
import com.evtator.client.support.applet.richtexteditor.CharacterStyleRun;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.util.Locale;

public class AtomicElementAutoTranslatedContentType implements AutoTranslatedContentType {

    @Override
    public String getID() {
        return "atomic-element";
    }

    @Override
    public AutoTranslatedItem getNextItem(TextContent content, String text, int startPos, Locale locale) {
        // Only rich text carries style runs. Any other content yields no item.
        if (!(content instanceof RichTextContent)) {
            return null;
        }

        int pos = 0;
        RichTextContent richTextContent = (RichTextContent) content;
        for (Paragraph p : richTextContent.paragraphs) {
            for (CharacterStyleRun c : p.characterStyleRuns) {
                int itemStart = pos;
                pos += c.text.length();
                // A run that begins before startPos is skipped as a whole, even if it reaches past
                // startPos. For example, with runs "ab" (plain) and "XY" (atomic) and startPos 0,
                // "ab" spans 0..2 and is not atomic, so the item is "XY" at [2,4).
                if (itemStart < startPos) {
                    continue;
                }
                if (c.characterStyle instanceof AtomicElementCharacterStyle) {
                    return new AutoTranslatedItem(itemStart, itemStart + c.text.length(), this, c.text);
                }
            }
        }

        return null;
    }

    @Override
    public ElementContentNode translate(ElementContentNode origContent, TextContent placeholderContent, Locale origLocale, Locale targetLocale) {
        return origContent;
    }
}
