package com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent;

import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A configurable type that finds items with a regular expression and keeps the span of one capture
 * group. Its translate rewrites the placeholder text with the original plain text.
 */
public class RegExpAutoTranslatedContentType implements AutoTranslatedContentType {
    private final String id;
    private final String regexp;
    private final int group;
    private final Pattern pattern;

    public RegExpAutoTranslatedContentType(String id, String regexp, int group) {
        this.id = id;
        this.regexp = regexp;
        this.group = group;
        pattern = Pattern.compile(regexp);
    }

    @Override
    public String getID() {
        return id;
    }

    /**
     * The locale is ignored; the same compiled pattern serves every locale.
     */
    public Pattern getSearchPattern(Locale locale) {
        return pattern;
    }

    @Override
    public AutoTranslatedItem getNextItem(TextContent content, String text, int pos, Locale locale) {
        // Matching works on the substring from pos, so anchors such as ^ match at pos, and offsets
        // are shifted back by pos. For example, with regexp "#(\d+)", group 1, text "a #12" and
        // pos 0, the group spans 3..5 and the item is "12" at [3,5).
        String restText = text.substring(pos);
        Matcher matcher = pattern.matcher(restText);
        if (matcher.find()) {
            int start = pos + matcher.start(group);
            int end =  pos + matcher.end(group);
            // An empty span would stop the handler's search from moving forward, so it is
            // rejected.
            if (start == end) {
                throw new RuntimeException("Pattern for matches empty text");
            }
            return new AutoTranslatedItem(start, end, this, matcher.group(group));
        } else {
            return null;
        }
    }

    @Override
    public ElementContentNode translate(ElementContentNode origContent, TextContent placeholderContent, Locale origLocale, Locale targetLocale) {
        // Only text items are handled, such as those made by the handler from text ranges.
        if (!origContent.isTextContentNode()) {
            throw new IllegalStateException("TextContent node expected");
        }
        // Passes the original plain text to placeholderContent.replaceText and wraps the result in
        // a node.
        return new ElementContentNode(placeholderContent.replaceText(origContent.getTextContent().getPlainText()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id='" + id + "', regexp='" + regexp + "']";
    }

}
