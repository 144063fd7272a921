package com.evtator.support.layout.dynamiclayout;

import java.util.ArrayList;
import java.util.List;

/** A page while the layout is resolved: its size, its boxes and the constraints among them. */
public class Page extends Geometry {

    final List<Rectangle> rectangles = new ArrayList<Rectangle>();
    final List<Constraint> constraints = new ArrayList<Constraint>();
    /** Whether the size is fixed (to a target size, or because no constraint changes it). */
    boolean sizeFixed = true;

    Page(DocumentAdapters.IPage page, Double targetWidth, Double targetHeight) {
        super(page, 0, 0, page.getWidth(), page.getHeight());
        if (targetWidth != null) {
            width = targetWidth;
        }
        if (targetHeight != null) {
            height = targetHeight;
        }
    }

    @Override
    boolean isMovable() {
        return false;
    }

    public List<Rectangle> getRectangles() {
        return rectangles;
    }

    public boolean isIntrinsicSizeUsed() {
        return intrinsicWidthUsed || intrinsicHeightUsed;
    }

    public void updateIntrinsicSizes(DynamicLayout.DynamicLayoutContext context, double width, double height) {
        setIntrinsicWidth(context, width);
        setIntrinsicHeight(context, height);
    }
}
