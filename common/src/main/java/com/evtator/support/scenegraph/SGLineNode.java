/*
 * Stores the two end points relative to the top left corner of their bounds and places the node
 * there, so the content coordinates never go below zero.
 */
package com.evtator.support.scenegraph;

/** A line between two points (its location is the top left corner of their bounds). */
public class SGLineNode extends SGNode {

    private final double dx1;
    private final double dy1;
    private final double dx2;
    private final double dy2;
    private final SGStroke stroke;
    private final SGPaint paint;

    public SGLineNode(double x1, double y1, double x2, double y2, SGStroke stroke, SGPaint paint) {
        // For (10, 40) to (30, 20) the location becomes (10, 20) and the offsets (0, 20) and (20,
        // 0), giving width 20 and height 20.
        double x = Math.min(x1, x2);
        double y = Math.min(y1, y2);
        this.dx1 = x1 - x;
        this.dy1 = y1 - y;
        this.dx2 = x2 - x;
        this.dy2 = y2 - y;
        this.stroke = stroke;
        this.paint = paint;
        setLocation(x, y);
    }

    @Override
    public double getWidth() {
        return Math.abs(dx2 - dx1);
    }

    @Override
    public double getHeight() {
        return Math.abs(dy2 - dy1);
    }

    @Override
    protected SGRect getOuterBounds() {
        // Lets the stroke widen the bounds so that the scratch image used for an effect holds the
        // full line width.
        return stroke.createOuterBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void drawContent(SGGraphics g) {
        g.setStroke(stroke);
        g.setPaint(paint);
        g.drawLine(dx1, dy1, dx2, dy2);
    }

    /** Lines are not hit. */
    @Override
    protected SGNode hitContent(double lx, double ly) {
        return null;
    }
}
