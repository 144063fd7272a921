/*
 * Contract for a measurable, paintable view: it reports width, ascent and descent, is placed by
 * layout at a baseline, and paints from that stored location.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

import java.awt.Graphics2D;

public interface View<T>
{
    Nd<View<T>> nd();

    Nd<T> getSource();

    int childTargetWidth(int targetWidth);

    int width();

    int ascent();

    int descent();

    void layout(int x, int y);

    int x();

    int y();

    void paint(Graphics2D g);
}
