package com.evtator.client.support.planning.layout;

import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.util.Shadow;
import com.evtator.support.util.Check;

import java.awt.Graphics2D;

/**
 * This ShadowBox draws shadows around its child box depending
 * on the mode.
 *
 */
public class ShadowBox extends AbstractBox {

    /**
     * The left and right shadows mark the ends of a range; inner segments only get top and bottom.
     */
    public static enum Mode {
        /**
         * Draw all four shadows:
         * top, bottom, left and right
         */
        ALL,
        /**
         * Draw only the top and bottom shadow
         */
        TOP_BOTTOM,
        /**
         * Draw all shadows but NO the right shadow
         */
        TOP_BOTTOM_LEFT,
        /**
         * Draw all shadows but NO the left shadow
         */
        TOP_BOTTOM_RIGHT,
        /**
         * Draw no shadows at all
         */
        NO_SHADOW
    }

    private Box childBox;
    private Mode mode;

    /**
     * Creates a new ShadowBox with the specified child-box.
     *
     * @param childBox the child-box to put on the background
     * @param mode the mode
     */
    public ShadowBox(Box childBox, Mode mode) {
        Check.notNull(childBox, "ChildBox null.", new Object[0]);
        this.childBox = childBox;
        this.mode = mode;
    }

    @Override
    public int getMinWidth(Graphics2D g) {
        return childBox.getMinWidth(g);
    }

    @Override
    public int getMaxWidth(Graphics2D g) {
        return childBox.getMaxWidth(g);
    }

    @Override
    public boolean hasFixedWidth() {
        return childBox.hasFixedWidth();
    }

    @Override
    public void layout(Graphics2D g, int x, int y, int width, int height) {
        super.layout(g, x, y, width, height);
        childBox.layout(g, x, y, width, height);
    }

    @Override
    public int getPreferredHeight(Graphics2D g) {
        return childBox.getPreferredHeight(g);
    }

    @Override
    public int getPreferredWidth(Graphics2D g) {
        return childBox.getPreferredWidth(g);
    }

    @Override
    public void paint(Graphics2D g) {
        // The child is painted first so the shadows are drawn over it.
        childBox.paint(g);
        if (mode != Mode.NO_SHADOW) {
            // Shadows are only drawn on screen, never while printing.
            if (!PrintUtil.isPrinting(g)) {
                // Every mode except NO_SHADOW draws top and bottom shadows; only the side shadows
                // vary.
                Shadow.drawTopBottomShadows(g, x, y, width, height);
                if (mode == Mode.TOP_BOTTOM_LEFT) {
                    Shadow.drawLeftShadow(g, x, y, width, height);
                } else if (mode == Mode.TOP_BOTTOM_RIGHT) {
                    Shadow.drawRightShadow(g, x, y, width, height);
                } else if (mode == Mode.ALL) {
                    Shadow.drawLeftShadow(g, x, y, width, height);
                    Shadow.drawRightShadow(g, x, y, width, height);
                }
            }
        }
    }

    /**
     * Convenience method to get the correct shadow-mode
     * depending on the start and end of the range.
     *
     * @param isRangeStart <code>true</code> when the current segment is the start of the range
     * @param isRangeEnd <code>true</code> when the current segment is the end of the range
     * @return the mode
     */
    public static Mode mode(boolean isRangeStart, boolean isRangeEnd) {
        // A segment that both starts and ends the range gets all four shadows.
        if (isRangeStart) {
            if (isRangeEnd) {
                return Mode.ALL;
            } else {
                return Mode.TOP_BOTTOM_LEFT;
            }
        } else if (isRangeEnd) {
            return Mode.TOP_BOTTOM_RIGHT;
        } else {
            return Mode.TOP_BOTTOM;
        }
    }
}
