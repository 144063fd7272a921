/*
 * Wraps the content of one table cell and adds padding and a border line width on every side. col,
 * row and the spans are handed to the table layout through cellInterface(), whose size methods
 * read this view's current width and height. TableView places the cell using the grid position,
 * and the cell then places its content left to right.
 */
package com.evtator.client.support.translation3.preview.view;

import com.evtator.client.support.applet.richtexteditor.tableeditor.CellInterface;
import com.evtator.client.support.misc.Nd;

import java.awt.Graphics2D;

public class CellView<T> extends AbstractView<T> {

    public final int col;
    public final int row;
    public final int colSpan;
    public final int rowSpan;

    /**
     * Each is counted once per side, so the cell grows by twice each value in width and in height.
     */
    private final int lineWidth;
    private final int padding;

    private final CellInterface cellInterface;

    public CellView(Nd<T> source, int col, int row, int colSpan, int rowSpan, int lineWidth, int padding) {
        super(source);
        this.col = col;
        this.row = row;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.lineWidth = lineWidth;
        this.padding = padding;

        // One instance per cell, made once, so every call to cellInterface() returns the same
        // object.
        cellInterface = new CellInterfaceImpl();
    }

    public CellInterface cellInterface() {
        return cellInterface;
    }

    public void setChildView(View<T> childView) {
        // Any earlier content is removed first, so the cell holds at most one child view from
        // here.
        nd.removeChildren(0, nd.getChildCount());
        nd.appendChild(childView.nd());
    }

    @Override
    public int childTargetWidth(int targetWidth) {
        // Example: targetWidth 100, padding 3, lineWidth 1 gives 100 - 6 - 2 = 92 for the content.
        return targetWidth - 2*padding - 2*lineWidth;
    }

    @Override
    public int width() {
        return Views.childrenWidthSum(nd) + 2*padding + 2*lineWidth;
    }

    @Override
    public int ascent() {
        // Padding and line width sit above the tallest child ascent, in the same way descent adds
        // them below.
        return Views.maxChildrenAscent(nd) + padding + lineWidth;
    }

    @Override
    public int descent() {
        return Views.maxChildrenDescent(nd) + padding + lineWidth;
    }

    @Override
    public void layout(int x, int y) {
        setLocation(x, y);
        // The content starts inside the left line and padding, and it shares the cell's baseline
        // y.
        Views.layoutChildrenLR(nd, x+lineWidth+padding, y);
    }

    @Override
    public void paint(Graphics2D g) {
        super.paint(g);
    }

    /**
     * Reports live values, so a table layout built after the cell's content changes sees the
     * current size.
     */
    private class CellInterfaceImpl implements CellInterface
    {
        @Override
        public int col()
        {
            return col;
        }

        @Override
        public int colSpan()
        {
            return colSpan;
        }

        @Override
        public int row()
        {
            return row;
        }

        @Override
        public int rowSpan()
        {
            return rowSpan;
        }

        @Override
        public int getCellWidth()
        {
            return width();
        }

        @Override
        public int getCellHeight()
        {
            // Full height: ascent and descent together, each already including padding and line
            // width.
            return ascent()+descent();
        }
    }
}
