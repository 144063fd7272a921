/*
 * Builds a header as a vertical stack of two children: a left-aligned paragraph holding the given
 * text and attributes, followed by a 1-pixel horizontal line in titleColor beneath it.
 */
package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.View;

import java.awt.Color;
import java.text.AttributedCharacterIterator;
import java.util.Map;

public class HeaderFormatter<T> extends VFormatter<T> {
    public HeaderFormatter(Nd<T> source, String text,
                           Map<AttributedCharacterIterator.Attribute, Object> attributes,
                           Color titleColor,
                           FormatterContext context) {
        super(source, MiscUtil.HAlign.LEFT);
        ParagraphFormatter<T> pf = new ParagraphFormatter<T>(source, MiscUtil.HAlign.LEFT, context);
        pf.addText(text, attributes, source);
        addChildFormatter(pf);
        addChildFormatter(new HLineFormatter<T>(source, 1, titleColor));
    }
    
    /**
     * Delegates to VFormatter, so the layout comes from the two children added in the constructor.
     */
    public View<T> view(int targetWidth) {
        return super.view(targetWidth);
    }
}
