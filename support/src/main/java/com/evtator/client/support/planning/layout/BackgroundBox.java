package com.evtator.client.support.planning.layout;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.support.util.Check;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * This BackgroundBox represents a box <i>around</i> another box,
 * filling its background with the specified color.
 *
 */
public class BackgroundBox extends AbstractBox {

    /**
     * A null color skips the fill, the glossy overlay and the frame, so only the child is painted.
     */
    private final Color bgColor;
    private final Box childBox;
    private final boolean isPrinting;
    private final boolean drawFrame;

    /**
     * Creates a new BackgroundBox with the specified child-box and with
     * the specified background-color.
     *
     * @param childBox the child-box to put on the background
     * @param bgColor the background color for the background-box
     * @param isPrinting <code>true</code> if this box needs to support printing
     * @param drawFrame if <code>true</code>, draws a frame around the box
     */
    public BackgroundBox(Box childBox, Color bgColor, boolean isPrinting, boolean drawFrame) {
        Check.notNull(childBox, "ChildBox null.", new Object[0]);
        this.childBox = childBox;
        this.bgColor = bgColor;
        this.isPrinting = isPrinting;
        this.drawFrame = drawFrame;
    }

    /**
     * Delegates to the child, so the background never forces a wider minimum than its content.
     */
    @Override
    public int getMinWidth(Graphics2D g) {
        return childBox.getMinWidth(g);
    }

    /**
     * Unbounded, so an enclosing HBox can hand this box any surplus width; the sum there can
     * overflow int when several such boxes are added.
     */
    @Override
    public int getMaxWidth(Graphics2D g) {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getPreferredHeight(Graphics2D g) {
        return childBox.getPreferredHeight(g);
    }

    @Override
    public int getPreferredWidth(Graphics2D g) {
        return childBox.getPreferredWidth(g);
    }

    /**
     * Reports fixed width even though the max width is unbounded.
     */
    @Override
    public boolean hasFixedWidth() {
        return true;
    }

    /**
     * The child gets exactly the same bounds, so the fill covers the child completely.
     */
    @Override
    public void layout(Graphics2D g, int x, int y, int width, int height) {
        super.layout(g, x, y, width, height);
        childBox.layout(g, x, y, width, height);
    }

    @Override
    public void paint(Graphics2D g) {
        if (bgColor != null) {
            Color c = g.getColor();
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
            // The overlay is only for screen output; when printing, just the flat color is drawn.
            if (!isPrinting) {
                // glossy effect:
                // image is drawn and scaled to 14px high
                Image glossyOverlayImage = AbstractApplication.getInstance().getIconImage("glossy-overlay");
                // Stretched to the full width but a fixed 14 pixels high, regardless of the box
                // height.
                g.drawImage(glossyOverlayImage, x, y, width, 14, null);
            }
            if (drawFrame) {
                g.setColor(Colors.getForegroundColor(bgColor));
                PrintUtil.drawRect(g, x, y, width, height);
            }
            // Restores the caller's color before the child paints, so the fill color does not leak
            // into it.
            g.setColor(c);

        }
        // Painted last so the child appears on top of the fill.
        childBox.paint(g);

    }

}
