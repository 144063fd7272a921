/*
 * Fixed-size placeholder that reports the width, ascent and descent it was built with and only
 * records its location on layout.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

public class EmptyView<T> extends AbstractView<T>
{
    private final int width, ascent, descent;

    public EmptyView(Nd<T> source, int width, int ascent, int descent)
    {
        super(source);
        this.width = width;
        this.ascent = ascent;
        this.descent = descent;
    }

    @Override
    public int width()
    {
        return width;
    }

    @Override
    public int ascent()
    {
        return ascent;
    }

    @Override
    public int descent()
    {
        return descent;
    }

    @Override
    public void layout(int x, int y)
    {
        setLocation(x, y);
    }
}
