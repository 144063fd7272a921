/*
 * Builds a vertical stack of views from a list of child formatters: view(targetWidth) creates one
 * VView for the source and alignment and appends each child's view in the order the children were
 * added. toXhtml writes nothing of its own and only forwards to the children, in the same order.
 */
package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.VView;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

import java.util.List;

public class VFormatter<T> implements Formatter<T> {

    private final Nd<T> source;
    private final MiscUtil.HAlign halign;

    private final List<Formatter<T>> childFormatters = MiscUtil.newArrayList();

    public VFormatter(Nd<T> source, MiscUtil.HAlign halign) {
        // LEFT is the fallback handed to MiscUtil.dflt, and the constructor parameter is
        // reassigned so the final field is set from the result.
        halign = MiscUtil.dflt(halign, MiscUtil.HAlign.LEFT);
        this.source = source;
        this.halign = halign;
    }

    public void addChildFormatter(Formatter<T> childFormatter) {
        childFormatters.add(childFormatter);
    }

    @Override
    public View<T> view(int targetWidth) {
        VView<T> vview = new VView<T>(source, halign, targetWidth);
        for (Formatter<T> childFormatter: childFormatters) {
            // Every child gets the same targetWidth unchanged, because a vertical stack gives each
            // row the full width.
            vview.appendChild(childFormatter.view(targetWidth));
        }
        return vview;
    }

    @Override
    public void toXhtml(AXml parentXml) {
        // No wrapping element is created, so the children's XHTML goes straight into parentXml one
        // after another.
        for (Formatter<T> childFormatter: childFormatters) {
            childFormatter.toXhtml(parentXml);
        }
    }
}
