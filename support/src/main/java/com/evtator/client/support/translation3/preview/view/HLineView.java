/*
 * Fills a horizontal band of the given width, line thickness and color, whose top edge is at its
 * y.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

import java.awt.Color;
import java.awt.Graphics2D;

public class HLineView<T> extends AbstractView<T>
{
    private final int width, lineWidth;
    private final Color color;

    public HLineView(Nd<T> source, int width, int lineWidth, Color color)
    {
        super(source);
        this.width = width;
        this.lineWidth = lineWidth;
        this.color = color;
    }

    @Override
    public int width()
    {
        return width;
    }

    @Override
    public int ascent()
    {
        // Ascent 0 makes y the top of the line, so the whole thickness lies below the baseline.
        return 0;
    }

    @Override
    public int descent()
    {
        return lineWidth;
    }

    @Override
    public void layout(int x, int y)
    {
        setLocation(x, y);
    }

    @Override
    public void paint(Graphics2D g)
    {
        Color savedColor = g.getColor();
        g.setColor(color);
        // The band runs from y down to y + lineWidth; the color is restored afterwards so the
        // caller's Graphics is unchanged.
        g.fillRect(x, y, width, lineWidth);
        g.setColor(savedColor);
    }
}
