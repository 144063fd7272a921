/*
 * For elements whose attributes mark a list item, widens the left inset by 20 pixels and paints a
 * small square bullet beside the first row before normal paragraph painting. Each paint stores the
 * allocation it was given, and the public accessors use that stored shape to report row and child
 * bounds later, returning null until the first paint. getMinimumWidth reports the widest preferred
 * child span.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;

public class ListItemParagraphView extends ParagraphView {
    private static final int BULLET_SIZE = 4;

    /**
     * The insets read from the attributes, before the list indent is added.
     */
    private Insets paraInsets;
    private boolean isListItem = false;
    /**
     * The shape from the last paint; null until the first paint.
     */
    private Shape allocation;

    public ListItemParagraphView(Element elem) {
        super(elem);
    }

    @Override
    protected void setPropertiesFromAttributes() {
        AttributeSet attr = getAttributes();
        // Reset first so a paragraph that stops being a list item loses its bullet and indent the
        // next time this runs.
        isListItem = false;
        if (attr != null) {
            // super sets the insets from the attributes again, so the extra 20 is added to fresh
            // values and does not pile up over repeated paints; a left inset of 10 becomes 30.
            super.setPropertiesFromAttributes();
            if (Util.isListItem(attr)) {
                isListItem = true;
                paraInsets = new Insets(getTopInset(), getLeftInset(), getBottomInset(), getRightInset());
                setInsets(
                    (short)paraInsets.top,
                    (short)(paraInsets.left + 20),
                    (short)paraInsets.bottom,
                    (short)paraInsets.right);
            }
        }
    }


    @Override
    public void paint(Graphics g, Shape a) {
        allocation = a;
        // Attributes are re-read on every paint, so a change to the list-item state shows without
        // a separate update call.
        setPropertiesFromAttributes();
        if (isListItem) {
            Rectangle alloc = new Rectangle(a.getBounds());
            if (getViewCount() > 0) {
                // The bullet follows the first row's allocation, not the whole paragraph.
                Rectangle firstRowAlloc = getChildAllocation(0, a).getBounds();
                Color origColor = g.getColor();

                // The cast requires the element to belong to a StructuredDocument; the bullet
                // takes that document's foreground for the paragraph's attributes.
                StructuredDocument d = (StructuredDocument)getElement().getDocument();
                g.setColor(d.getForeground(getElement().getAttributes()));
                // Example: a first row at y 100 with height 16 gives yy = 106, so the 4-pixel
                // square covers 106 to 110 around the row's midline at 108.
                int yy = firstRowAlloc.y + firstRowAlloc.height / 2 - 2;
                // x + 2 puts the bullet inside the 20-pixel indent added for list items.
                g.fillRect(alloc.x + 2, yy, BULLET_SIZE, BULLET_SIZE);
                g.setColor(origColor);
            }
        }
        super.paint(g, a);
    }

    /**
     * Gives the bounds for a specified row view, or null if not available.
     */
    public Rectangle getRowBounds(View rowView) {
        if (allocation == null) {
            return null;
        }
        // Rows are matched by identity, not by equals.
        int rowIndex = getChildIndex(rowView);
        if (rowIndex < 0) {
            return null;
        }
        // Uses the allocation from the last paint, so the bounds reflect layout as of that paint.
        Shape childAllocation = getChildAllocation(rowIndex, allocation);
        if (childAllocation == null) {
            return null;
        }
        return childAllocation.getBounds();
    }

    /** Get the Shape allocation of this paragraph view element. */
    public Shape getAllocation() {
        return allocation;
    }

    /**
     * Gives the outer bounds of a child view, or null if this view has not been painted yet.
     */
    public Shape getChildAllocation(int index) {
        if (allocation == null) {
            return null;
        }
        return getChildAllocation(index, allocation);
    }

    /**
     * Gets the index of a specified <code>rowView</code>.
     * @return the index, or <code>-1</code> if the
     * specified <code>rowView</code> is not a child view
     */
    private int getChildIndex(View view) {
        int viewCount = getViewCount();
        for (int i=0; i<viewCount; i++) {
            if (getView(i) == view) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Refreshes only the flag; the insets change only in setPropertiesFromAttributes.
     */
    public void updateIsListItem() {
        isListItem = Util.isListItem(getAttributes());
    }

    public boolean isListItem() {
        return isListItem;
    }

    /**
     * Keeps the largest preferred X span of the children, or 0 when there are none.
     */
    public float getMinimumWidth() {
        float minSpan = 0;
        for (int i = 0; i < getViewCount(); i++) {
            View child = getView(i);
            minSpan = Math.max(minSpan, child.getPreferredSpan(View.X_AXIS));
        }
        return minSpan;
    }

}
