/*
 * Base for views that keep an Nd of child views, a source Nd and a location set during layout. The
 * y coordinate is a baseline: a view's top edge is y - ascent() and its bottom edge is y +
 * descent(), as dbgPaint and Views.deepestViewAt both assume. Subclasses measure themselves, call
 * setLocation in layout and then place their children.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public abstract class AbstractView<T> implements View<T>
{
    protected final Nd<T> source;
    /**
     * Created with this view as its info, so a parent can reach the view again through getInfo()
     * once this nd has been appended to it.
     */
    protected Nd<View<T>> nd = Nd.create(this);
    /**
     * Set only through setLocation; they stay 0 until layout runs.
     */
    protected int x, y;

    protected AbstractView(Nd<T> source)
    {
        this.source = source;
    }

    @Override
    public Nd<View<T>> nd()
    {
        return nd;
    }

    @Override
    public Nd<T> getSource()
    {
        return source;
    }

    @Override
    public int x()
    {
        return x;
    }

    @Override
    public int y()
    {
        return y;
    }

    @Override
    public int childTargetWidth(int targetWidth)
    {
        // By default a child may use the whole width; views with insets or padding subtract them.
        return targetWidth;
    }

    protected void setLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public void paint(Graphics2D g)
    {
        // Children are painted in their order in nd, so a later child paints over an earlier one
        // where they overlap.
        for (Nd<View<T>> child: nd.getChildren()) {
            child.getInfo().paint(g);
        }
    }

    protected void dbgPaint(Graphics g)
    {
        // Works on a copy of the Graphics so the red color does not carry over to the caller.
        g = g.create();
        g.setColor(Color.RED);
        // The -1 keeps the outline inside the view's box, since drawRect covers one pixel more
        // than its width and height.
        g.drawRect(x, y-ascent(), width()-1, ascent()+descent()-1);
        g.dispose();
    }
}
