package com.evtator.support.layout.dynamiclayout;

/**
 * The attributes constraints refer to. left, top, width and height of boxes (width and height of
 * pages) are what the layout changes; right, bottom, centerX and centerY follow from them;
 * intrinsicWidth, intrinsicHeight (the size of the content) and hasPlacement (1 or 0) are given.
 */
public interface DynamicLayoutAttributes {
    /**
     * These strings are the names constraints use, so changing one breaks every constraint that
     * still uses the old name.
     */
    String LEFT = "left";
    String RIGHT = "right";
    String TOP = "top";
    String BOTTOM = "bottom";
    String WIDTH = "width";
    String HEIGHT = "height";
    String CENTER_X = "centerX";
    String CENTER_Y = "centerY";
    String INTRINSIC_WIDTH = "intrinsicWidth";
    String INTRINSIC_HEIGHT = "intrinsicHeight";
    String HAS_PLACEMENT = "hasPlacement";
}
