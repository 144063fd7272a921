package com.evtator.client.support.planning.layout;

import java.awt.Graphics2D;

/**
 * Interface for boxes that can be laid out in a {@link Graphics2D}.
 *
 */
public interface Box {

    /**
     * Gets the height of this box.
     * <p>
     * This method returns a valid size <i>after</i> the box
     * has been laid out.
     */
    public abstract int getHeight();

    /**
     * Gets the width of this box.
     * <p>
     * This method returns a valid size <i>after</i> the box
     * has been laid out.
     */
    public abstract int getWidth();

    /**
     * Gets the minimum width of this box.
     */
    public abstract int getMinWidth(Graphics2D g);

    /**
     * Gets the maximum width of this box.
     */
    public abstract int getMaxWidth(Graphics2D g);

    /**
     * Gets the preferred width of this box.
     */
    public abstract int getPreferredWidth(Graphics2D g);

    /**
     * Gets the preferred height of this box.
     */
    public abstract int getPreferredHeight(Graphics2D g);

    /**
     * True when the box cannot use width beyond its preferred width; containers and callers use
     * this to tell fixed boxes from stretchable ones.
     */
    public abstract boolean hasFixedWidth();

    /**
     * Lays out this box using the specified size.
     */
    public abstract void layout(Graphics2D g, int x, int y, int width, int height);

    /**
     * Draws the contents of this box inside its current bounds.
     * <p>
     * Implementations are responsible for setting up the transformation
     * using the bounds of this box.
     */
    public abstract void paint(Graphics2D g);

}
