/*
 * Draws a box of fixed size at the origin, the fill first and then the outline on top, so the
 * stroke stays visible over the fill.
 */
package com.evtator.support.scenegraph;

/** A rectangle, filled and/or outlined. */
public class SGRectNode extends SGNode {

    private final double width;
    private final double height;
    private final SGStroke stroke;
    private final SGPaint strokePaint;
    private final SGPaint fillPaint;

    public SGRectNode(double width, double height, SGStroke stroke, SGPaint strokePaint, SGPaint fillPaint) {
        this.width = width;
        this.height = height;
        this.stroke = stroke;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
    }

    /**
     * Builds the node as the other constructor does, then moves it to (x, y).
     */
    public SGRectNode(double x, double y, double width, double height, SGStroke stroke, SGPaint strokePaint,
            SGPaint fillPaint) {
        this(width, height, stroke, strokePaint, fillPaint);
        setLocation(x, y);
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    protected SGRect getOuterBounds() {
        // The outline widens the bounds only when both the stroke and its paint are set, the same
        // test drawContent uses; otherwise the bounds are the plain box.
        return stroke != null && strokePaint != null ? stroke.createOuterBounds(0, 0, width, height) : super.getOuterBounds();
    }

    @Override
    protected void drawContent(SGGraphics g) {
        SGRect r = new SGRect(0, 0, width, height);
        // A null fill paint leaves the inside empty, and a null stroke or stroke paint draws no
        // outline.
        if (fillPaint != null) {
            g.setPaint(fillPaint);
            g.fill(r);
        }
        if (stroke != null && strokePaint != null) {
            g.setStroke(stroke);
            g.setPaint(strokePaint);
            g.draw(r);
        }
    }
}
