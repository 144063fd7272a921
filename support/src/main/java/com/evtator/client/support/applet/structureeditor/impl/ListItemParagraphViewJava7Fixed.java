package com.evtator.client.support.applet.structureeditor.impl;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;

/**
 * Paragraph view whose horizontal minimum span does not follow the minimum spans of its labels
 * (which equal their preferred spans, see {@link ELabelViewJava7Fixed}): the paragraph breaks its
 * content into rows, so it may be laid out narrower than its longest label.
 */
public class ListItemParagraphViewJava7Fixed extends ListItemParagraphView
{
    public ListItemParagraphViewJava7Fixed(Element elem)
    {
        super(elem);
    }

    @Override
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r)
    {
        // Only the horizontal minimum is cleared. Preferred and maximum widths, and the vertical
        // axis, stay as the superclass computed them, so the paragraph still asks for its natural
        // width.
        r = super.calculateMinorAxisRequirements(axis, r);
        if (axis == X_AXIS)
            r.minimum = 0;
        return r;
    }
}
