/*
 * Puts a frame around a single child formatter. view() builds a FrameView from the stored line
 * width, color and insets, asks it for the content width, lays out the child at that width and
 * attaches the child's view. setChildFormatter must be called before view() or toXhtml(), since
 * both delegate to the child.
 */
package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.FrameView;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Insets;

/**
 * Draw a frame around the childFormatter, with some margin between frame and
 * child. Adds also margin around the frame.
 */
public class FrameFormatter<T> implements Formatter<T> {
    private final Nd<T> source;
    private final int lineWidth;
    private final Color frameColor;
    private final Insets outerInsets, innerInsets;
    /**
     * Not final: it is set after construction, and a later call changes what subsequent views and
     * XHTML contain.
     */
    private Formatter<T> childFormatter;

    /**
     * Defaults are a 1-pixel line in the foreground color, with 4-pixel outer and inner margins on
     * every side.
     */
    public FrameFormatter(Nd<T> source) {
        this(source,
             1,
             Colors.getForeground(),
             new Insets(4, 4, 4, 4),
             new Insets(4, 4, 4, 4));
    }
    
    public FrameFormatter(Nd<T> source,
                          int lineWidth,
                          Color frameColor,
                          Insets outerInsets,
                          Insets innerInsets) {
        this.source = source;
        this.lineWidth = lineWidth;
        this.frameColor = frameColor;
        this.outerInsets = outerInsets;
        this.innerInsets = innerInsets;
    }
    
    public void setChildFormatter(Formatter<T> f) {
        this.childFormatter = f;
    }
    
    public View<T> view(int targetWidth) {
        FrameView<T> frameView = new FrameView<T>(source,
                                       lineWidth,
                                       frameColor,
                                       outerInsets,
                                       innerInsets);
        // The child is laid out for the content width FrameView derives from targetWidth, not for
        // targetWidth itself.
        int childTargetWidth = frameView.childTargetWidth(targetWidth);
        View<T> childView = childFormatter.view(childTargetWidth);
        frameView.setChildView(childView);
        return frameView;
    }

    public void toXhtml(AXml parentXml) {
        // The frame itself is left to the CSS class.
        AXml div = parentXml.appendNewChild("div");
        // The line width, color and insets are not written to the XHTML, and the child's content
        // is nested inside this div.
        div.setAttr("class", "trTextFrame");
        childFormatter.toXhtml(div);
    }
}
