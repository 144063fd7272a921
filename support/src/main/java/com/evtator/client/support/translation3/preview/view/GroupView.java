/*
 * Lays out a header row followed by an indented column of children, with space above, after and
 * between the parts. Seen from outside the group has ascent 0, so its y is its top edge and
 * descent() is its full height. A header must be set before width, descent, layout or paint are
 * called, since all four use it. The header is not appended to nd, so Views.deepestViewAt never
 * returns it.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.misc.Nd;

import java.awt.Graphics2D;

public class GroupView<T> extends AbstractView<T>
{
    private final int indent;
    private final int vspaceBefore;
    private final int vspaceAfter;
    private final int vgap;

    /**
     * Horizontal padding on both sides and padding above and below the header, in pixels.
     */
    private final int xpad = 2;
    private final int headerYPad = 1;

    private View<T> header;

    public GroupView(Nd<T> source)
    {
        // Defaults: indent 10, 5 pixels before and after, 3 pixels between the rows.
        this(source, 10, 5, 5, 3);
    }

    public GroupView(Nd<T> source, int indent, int vspaceBefore, int vspaceAfter, int vgap)
    {
        super(source);
        this.indent = indent;
        this.vspaceBefore = vspaceBefore;
        this.vspaceAfter = vspaceAfter;
        this.vgap = vgap;
    }

    public void setHeader(View<T> header) {
        this.header = header;
    }

    public void appendChild(View<T> v) {
        nd.appendChild(v.nd());
    }

    @Override
    public int width()
    {
        // The wider of the indented children column and the unindented header, each with xpad on
        // both sides.
        return Math.max(indent + Views.maxChildrenWidth(nd) + 2*xpad, header.width() + 2*xpad);
    }

    @Override
    public int ascent()
    {
        // seen from outside, all space of the group lies below its baseline
        return 0;
    }

    @Override
    public int descent()
    {
        // One vgap after each child; together with the vgap after the header this adds childCount
        // + 1 gaps.
        int gapSum = nd.getChildCount()*vgap;
        return  vspaceBefore + 
                header.ascent()+header.descent() + 2 + // headerYPad above and below the header
                vgap +
                Views.childrenHeightSum(nd) +
                gapSum +
                vspaceAfter;
    }

    @Override
    public int childTargetWidth(int targetWidth)
    {
        return targetWidth - indent - 2*xpad;
    }

    @Override
    public void layout(int x, int y)
    {
        setLocation(x, y);

        int xx = x + indent + xpad;
        // The header's baseline lies headerYPad plus its ascent below vspaceBefore, and it is not
        // indented.
        header.layout(x + xpad, y + vspaceBefore + headerYPad + header.ascent());

        // The first child's top edge lies just below the header (with its two padding pixels) and
        // the first vgap.
        int yy = y + vspaceBefore + header.ascent() + header.descent() + 2 + vgap;
        for (Nd<View<T>> child: nd.getChildren()) {
            // yy is the child's top edge, so its baseline is yy plus its ascent.
            child.getInfo().layout(xx, yy + child.getInfo().ascent());
            yy += child.getInfo().ascent() + child.getInfo().descent() + vgap;
        }
    }

    @Override
    public void paint(Graphics2D g)
    {
        // The header is painted separately because it is not one of nd's children that super.paint
        // draws.
        header.paint(g);
        super.paint(g);
    }
}
