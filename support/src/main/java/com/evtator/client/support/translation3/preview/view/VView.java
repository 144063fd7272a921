/*
 * Stacks its children top to bottom with no gap, each one aligned left, right or centered within
 * the width of the widest child. Ascent is 0, so y is the stack's top edge and descent is the sum
 * of the child heights.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;

public class VView<T> extends AbstractView<T>
{
    private final MiscUtil.HAlign halign;

    public VView(Nd<T> source, MiscUtil.HAlign halign, int targetWidthOpt)
    {
        super(source);
        halign = MiscUtil.dflt(halign, MiscUtil.HAlign.LEFT);
        this.halign = halign;
    }

    public void appendChild(View<T> v) {
        nd.appendChild(v.nd());
    }

    @Override
    public int width()
    {
        int w = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            w = Math.max(w, child.getInfo().width());
        }
        return w;
    }

    @Override
    public int ascent()
    {
        return 0;
    }

    @Override
    public int descent()
    {
        // Total height is the child heights added together, with no space between them.
        int h = 0;
        for (Nd<View<T>> child: nd.getChildren()) {
            h += child.getInfo().ascent()+child.getInfo().descent();
        }
        return h;
    }

    @Override
    public void layout(int x, int y)
    {
        setLocation(x, y);

        int yy = y;
        for (Nd<View<T>> child: nd.getChildren()) {
            int xx = x;
            switch (halign) {
                case RIGHT:
                    // Example: stack width 100 and child width 40 gives xx = x + 60 for RIGHT, and
                    // for CENTER x + 50 - 20 = x + 30 (integer division).
                    xx = x + width() - child.getInfo().width();
                    break;
                case CENTER:
                    xx = x + width()/2 - child.getInfo().width()/2;
                    break;
                case LEFT:
                default:
                    break;
            }
            // yy is the child's top edge, so the child's baseline is yy plus its ascent.
            child.getInfo().layout(xx, yy + child.getInfo().ascent());
            yy += child.getInfo().ascent() + child.getInfo().descent();
        }
    }
}
