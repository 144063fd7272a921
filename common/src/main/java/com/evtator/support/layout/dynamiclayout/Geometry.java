/*
 * Holds the place and size of a page or box while the layout is resolved, and keeps the starting
 * values in final fields so wasMoved and wasResized can compare against them. The intrinsic size
 * starts equal to the starting size. Its setters mark the shared context as changed only when the
 * new value really differs. Subclasses decide whether the position may change.
 */
package com.evtator.support.layout.dynamiclayout;

/**
 * The place and size of a page or box while the layout is resolved, with the values it had
 * before and the intrinsic size of its content.
 */
public abstract class Geometry {

    /**
     * Differences up to a millionth of a point count as equal, so float rounding does not report a
     * move, resize or change.
     */
    private static final double EPS = 1e-6;

    private final DocumentAdapters.IDocumentItem item;
    final double x0;
    final double y0;
    final double width0;
    final double height0;
    double x;
    double y;
    double width;
    double height;
    double intrinsicWidth;
    double intrinsicHeight;
    boolean intrinsicWidthUsed;
    boolean intrinsicHeightUsed;

    Geometry(DocumentAdapters.IDocumentItem item, double x, double y, double width, double height) {
        this.item = item;
        // Chained assignment: current and starting values begin equal, so nothing counts as moved
        // or resized yet.
        this.x = this.x0 = x;
        this.y = this.y0 = y;
        this.width = this.width0 = width;
        this.height = this.height0 = height;
        // Until a resolver measures the content, the intrinsic size defaults to the item's own
        // size.
        this.intrinsicWidth = width;
        this.intrinsicHeight = height;
    }

    public DocumentAdapters.IDocumentItem getLayoutItem() {
        return item;
    }

    public String getIdentifier() {
        return item.getId();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public boolean wasMoved() {
        return Math.abs(x - x0) > EPS || Math.abs(y - y0) > EPS;
    }

    public boolean wasResized() {
        return Math.abs(width - width0) > EPS || Math.abs(height - height0) > EPS;
    }

    /** Whether the position can change (not for pages). */
    abstract boolean isMovable();

    void setIntrinsicWidth(DynamicLayout.DynamicLayoutContext context, double value) {
        // For example, 100.0000005 against 100 differs by 5e-7, so nothing is stored and
        // context.changed stays as it was.
        if (Math.abs(intrinsicWidth - value) > EPS) {
            intrinsicWidth = value;
            context.changed = true;
        }
    }

    void setIntrinsicHeight(DynamicLayout.DynamicLayoutContext context, double value) {
        if (Math.abs(intrinsicHeight - value) > EPS) {
            intrinsicHeight = value;
            context.changed = true;
        }
    }

    @Override
    public String toString() {
        return getIdentifier() + "[" + x + "," + y + " " + width + "x" + height + "]";
    }
}
