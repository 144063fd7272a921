/*
 * Marks a drop target with a two-pixel frame drawn just inside its bounds in the foreground color.
 * It restores the caller's graphics color afterwards.
 */
package com.evtator.client.uisupport.dnd;

import com.evtator.client.support.applet.misc.Colors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Cue marker drawing a frame around the bounds of the item (or area) a drop goes on.
 */
public class ItemBoundsCueMarker implements CueMarker {

    private final Rectangle bounds;

    public ItemBoundsCueMarker(Rectangle itemBounds) {
        // Copying the rectangle means later changes to the caller's rectangle do not move the
        // marker.
        this.bounds = new Rectangle(itemBounds);
    }

    /**
     * Returns the internal rectangle itself, so changing it changes what paint draws.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public void paint(Graphics g) {
        Color orgColor = g.getColor();
        g.setColor(Colors.getForeground());
        // drawRect covers width+1 pixels, hence the -1. For bounds 0,0,10,10, the outer frame
        // spans pixels 0 to 9 and the inner one spans 1 to 8.
        g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
        g.setColor(orgColor);
    }

    public String toString() {
        return "ItemBoundsCueMarker[" + bounds + "]";
    }
}
