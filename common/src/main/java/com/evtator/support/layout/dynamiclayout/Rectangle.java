/*
 * Wraps a box for layout resolution, taking its starting place and size from the box. Unlike a
 * page, it is always movable. Its public update methods expose the package-private intrinsic
 * setters to intrinsic size resolvers.
 */
package com.evtator.support.layout.dynamiclayout;

/** A box while the layout is resolved. */
public class Rectangle extends Geometry {

    Rectangle(DocumentAdapters.IBox box) {
        super(box, box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }

    @Override
    boolean isMovable() {
        return true;
    }

    public boolean isIntrinsicWidthUsed() {
        return intrinsicWidthUsed;
    }

    public boolean isIntrinsicHeightUsed() {
        return intrinsicHeightUsed;
    }

    public void updateIntrinsicWidth(DynamicLayout.DynamicLayoutContext context, double value) {
        setIntrinsicWidth(context, value);
    }

    public void updateIntrinsicHeight(DynamicLayout.DynamicLayoutContext context, double value) {
        setIntrinsicHeight(context, value);
    }
}
