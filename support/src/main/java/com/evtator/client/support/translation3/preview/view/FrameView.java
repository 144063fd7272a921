/*
 * Draws a rectangular line around its children. Outer insets, the line width and inner insets are
 * added on each side of the children, which sit in a row on one baseline. Width, ascent and
 * descent add these amounts around the children's measures, and childTargetWidth takes them off
 * the width offered by the parent.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.misc.Nd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class FrameView<T> extends AbstractView<T> {

    private final int lineWidth;
    private final Color frameColor;
    private final Insets outerInsets;
    private final Insets innerInsets;

    public FrameView(Nd<T> source)
    {
        // Defaults: a 1 pixel line in the foreground color, with 2 pixels of space outside and
        // inside the line on every side.
        this(source, 1, Colors.getForeground(), new Insets(2, 2, 2, 2), new Insets(2, 2, 2, 2));
    }

    public FrameView(Nd<T> source, int lineWidth, Color frameColor, Insets outerInsets, Insets innerInsets)
    {
        super(source);
        this.lineWidth = lineWidth;
        this.frameColor = frameColor;
        this.outerInsets = outerInsets;
        this.innerInsets = innerInsets;
    }

    public void setChildView(View<T> v) {
        // Each call appends, so several children are laid out one after another in a row.
        nd.appendChild(v.nd());
    }

    @Override
    public int width()
    {
        // With the defaults this is children width + 2+1+2 + 2+1+2, i.e. 10 more than the
        // children.
        return  outerInsets.left + lineWidth + innerInsets.left +
                Views.childrenWidthSum(nd) +
                innerInsets.right + lineWidth + outerInsets.right;
    }

    @Override
    public int ascent()
    {
        return  outerInsets.top + lineWidth + innerInsets.top +
                Views.maxChildrenAscent(nd);
    }

    @Override
    public int descent()
    {
        return  Views.maxChildrenDescent(nd) +
                innerInsets.bottom + lineWidth + outerInsets.bottom;
    }

    @Override
    public int childTargetWidth(int targetWidth)
    {
        // With the defaults, a targetWidth of 100 leaves 100 - 2 - 2 - 2 - 2 - 2 = 90 for the
        // children.
        return  targetWidth - outerInsets.left - innerInsets.left - 2*lineWidth - innerInsets.right - outerInsets.right;
    }

    @Override
    public void layout(int x, int y)
    {
        setLocation(x, y);

        int xx = x + outerInsets.left + lineWidth + innerInsets.left;
        for (Nd<View<T>> child: nd.getChildren()) {
            // Children share the frame's baseline y; only their x is moved along by each width.
            child.getInfo().layout(xx, y);
            xx += child.getInfo().width();
        }
    }

    @Override
    public void paint(Graphics2D g)
    {
        // Children are painted first and the line is drawn on top of them.
        super.paint(g);

        // Color and stroke are saved and restored so the caller's Graphics is left as it was.
        Color c = g.getColor();
        Stroke s = g.getStroke();
        
        g.setColor(frameColor);
        g.setStroke(new BasicStroke(lineWidth));
        // BasicStroke is centered on the path, so moving in by half the line width puts the
        // stroke's outer edge exactly on the outer inset.
        float xx = x + outerInsets.left + lineWidth/2f;
        float yy = y-ascent() + outerInsets.top + lineWidth/2f;
        float ww = width()-outerInsets.left - outerInsets.right - lineWidth;
        // Height from top to bottom, less both outer insets and one line width (half a stroke on
        // each side).
        float hh = ascent()+descent()- outerInsets.top - outerInsets.bottom - lineWidth;
        Rectangle2D.Float r = new Rectangle2D.Float(xx, yy, ww, hh);
        g.draw(r);

        g.setStroke(s);
        g.setColor(c);
    }
}
