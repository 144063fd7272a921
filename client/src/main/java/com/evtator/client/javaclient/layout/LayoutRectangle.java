package com.evtator.client.javaclient.layout;

import com.evtator.support.util.Units;

import java.awt.geom.Rectangle2D;

/**
 * A rectangle of a layout document in points (x and y relative to the page).
 */
public class LayoutRectangle extends Rectangle2D.Double {

    /**
     * Coordinates are in points; the mm getters convert with Units.point2mm on each call.
     */
    public LayoutRectangle(double x, double y, double width, double height) {
        super(x, y, width, height);
    }

    public LayoutRectangle(LayoutRectangle rect) {
        this(rect.x, rect.y, rect.width, rect.height);
    }

    public double getXmm() {
        return Units.point2mm(x);
    }

    public double getYmm() {
        return Units.point2mm(y);
    }

    public double getWidthMm() {
        return Units.point2mm(width);
    }

    public double getHeightMm() {
        return Units.point2mm(height);
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Moves the origin only; width and height stay.
     */
    public void translate(double dx, double dy) {
        x += dx;
        y += dy;
    }

    /** Grows this rectangle to the union with the other one. */
    public void addBounds(LayoutRectangle other) {
        // Rectangle2D.add takes the min and max of both frames, so even an empty other rectangle
        // extends the bounds to its position.
        add(other);
    }

    /**
     * True if both rectangles are the same when rounded to 1/precision point (e.g. 100 compares
     * to the hundredth).
     */
    public boolean isEqual(LayoutRectangle other, int precision) {
        // precision must be positive; 0 makes any two rectangles equal. Example with 100: x values
        // 10.004 and 10.001 both round to 1000.
        return Math.round(x * precision) == Math.round(other.x * precision)
            && Math.round(y * precision) == Math.round(other.y * precision)
            && Math.round(width * precision) == Math.round(other.width * precision)
            && Math.round(height * precision) == Math.round(other.height * precision);
    }
}
