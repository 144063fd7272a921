/*
 * A mutable java.awt.Dimension with in-place, per-axis max, min, add and subtract helpers, plus a
 * compact string form that prints Integer.MAX_VALUE as oo.
 */
package com.evtator.client.uisupport.xmleditor2;

import java.awt.Dimension;

public class Size extends Dimension {

    public Size(int width, int height) {
        super(width, height);
    }
    public Size(Dimension size) {
        super(size);
    }
    /**
     * Each axis is raised on its own, so [3,8] max [5,2] gives [5,8]; min works the same way in
     * the other direction.
     */
    public void max(Dimension size) {
        width = Math.max(width, size.width);
        height = Math.max(height, size.height);
    }
    public void min(Dimension size) {
        width = Math.min(width, size.width);
        height = Math.min(height, size.height);
    }
    @Override
    public String toString() {
        return "[" + toShortString() + "]";
    }
    /**
     * Integer.MAX_VALUE marks an unbounded axis, so it is shown as oo instead of the raw number,
     * e.g. width MAX_VALUE and height 20 gives "oo,20".
     */
    public String toShortString() {
        String widthStr = width == Integer.MAX_VALUE ? "oo" : String.valueOf(width);
        String heightStr = height == Integer.MAX_VALUE ? "oo" : String.valueOf(height);
        return widthStr + "," + heightStr;
    }
    public void add(int width, int height) {
        this.width += width;
        this.height += height;
    }
    public void add(Dimension size) {
        this.width += size.width;
        this.height += size.height;
    }
    public void subt(int width, int height) {
        this.width -= width;
        this.height -= height;
    }
    public void subt(Dimension size) {
        this.width -= size.width;
        this.height -= size.height;
    }
}
