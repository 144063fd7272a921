package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.PaddedView;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

/**
 * PaddedFormatter is responsible for creating a PaddedView, ie. putting a layer of whitespace
 * around some child content (childFormatter).
 */
public class PaddedFormatter<T> implements Formatter<T> {
    private final Nd<T> source;
    private final int left, right;
    private final int top, bottom;
    private Formatter<T> childFormatter;
    
    public PaddedFormatter(Nd<T> source, int left, int right, int top, int bottom) {
        this.source = source;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
    
    public void setChildFormatter(Formatter<T> childFormatter) {
        this.childFormatter = childFormatter;
    }
    
    public View<T> view(int targetWidth) {
        PaddedView<T> result = new PaddedView<T>(source, left, right, top, bottom);
        // The child is laid out at the width that is left once left and right padding are taken
        // off.
        result.setChildView(childFormatter.view(result.childTargetWidth(targetWidth)));
        return result;
    }

    public void toXhtml(AXml parentXml) {
        // No additional xml elements are added; the padding is not represented in XHTML.
        childFormatter.toXhtml(parentXml);
    }
}
