package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.HLineView;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

import java.awt.Color;

/**
 * Draw a line from x=0 to x=targetWidth with the given stroke width and color.
 */
public class HLineFormatter<T> implements Formatter<T> {
    private final Nd<T> source;
    private final int lineWidth;
    private final Color color;
    
    public HLineFormatter(Nd<T> source, int lineWidth, Color color) {
        this.source = source;
        this.lineWidth = lineWidth;
        this.color = color;
    }
    
    public View<T> view(int targetWidth) {
        // The line always spans the full target width it is given, so it follows any scaling of
        // its parent.
        return new HLineView<T>(source, targetWidth, lineWidth, color);
    }

    /**
     * Nothing is appended, so in XHTML the line is left to the styling of the surrounding
     * elements.
     */
    public void toXhtml(AXml parentXml) {
        // The line is not rendered in XHTML.
    }
}
