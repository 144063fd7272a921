/*
 * Splits a frame side by side into two child frames and passes wasted space, placement collection
 * and painting down to both. Its constructor accepts only children that exactly tile the parent's
 * columns at the parent's height.
 */
package com.evtator.client.support.planning.pagination;

import java.awt.Graphics2D;
import java.util.List;

public class HFrame extends Frame {

    public final Frame leftFrame;
    public final Frame rightFrame;
    public HFrame(FrameRequ requ, Frame leftFrame, Frame rightFrame) {
        super(requ);
        // The left child must start at the parent's first column and the right child directly
        // after it, e.g. a parent at colIdx 1 with span 3 and a left child of span 1 needs a right
        // child at colIdx 2 with span 2.
        if (leftFrame.requ.colIdx != requ.colIdx) {
            throw new IllegalArgumentException("Left frame colIdx " + requ + " / " + leftFrame + " / " + rightFrame);
        }
        if (rightFrame.requ.colIdx != requ.colIdx + leftFrame.requ.colSpan) {
            throw new IllegalArgumentException("Right frame colIdx " + requ + " / " + leftFrame + " / " + rightFrame);
        }
        if (leftFrame.requ.colSpan + rightFrame.requ.colSpan != requ.colSpan) {
            throw new IllegalArgumentException("colSpan sum" + requ + " / " + leftFrame + " / " + rightFrame);
        }
        // Heights are compared with a tolerance of 0.1, so small rounding differences between
        // parent and child still pass.
        if (Math.abs(requ.height - leftFrame.requ.height) >= 0.1d) {
            throw new IllegalArgumentException("Left frame height " + requ + " / " + leftFrame + " / " + rightFrame);
        }
        if (Math.abs(requ.height - rightFrame.requ.height) >= 0.1d) {
            throw new IllegalArgumentException("Right frame height " + requ + " / " + leftFrame + " / " + rightFrame);
        }
        this.leftFrame = leftFrame;
        this.rightFrame = rightFrame;
    }
    
    @Override
    public double wastedSpace() {
        return leftFrame.wastedSpace() + rightFrame.wastedSpace();
    }

    @Override
    public void collectPlacements(List<Placement> placements) {
        leftFrame.collectPlacements(placements);
        rightFrame.collectPlacements(placements);
    }

    @Override
    public void paint(Graphics2D g, double pageX, double pageY) {
        // Both children get the same page origin because each one positions itself from its own
        // request.
        leftFrame.paint(g, pageX, pageY);
        rightFrame.paint(g, pageX, pageY);
    }

    @Override
    public String toString() {
        return "HFrame " + requ;
    }
}
