package com.evtator.support.scenegraph;

/** A rectangle. */
public final class SGRect {

    public final double x;
    public final double y;
    public final double width;
    public final double height;

    /**
     * width and height are not checked; SGNode.drawWithEffect draws nothing when either rounds up
     * to 0 or less.
     */
    public SGRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
