package com.evtator.support.layout.dynamiclayout;

import java.util.List;

/** Measures the content of boxes whose constraints use their intrinsic size. */
public interface IntrinsicSizeResolver {

    /**
     * Updates the intrinsic sizes of the rectangles (and of the context's page) for their current
     * size, through {@link Rectangle#updateIntrinsicWidth} and {@link Rectangle#updateIntrinsicHeight}.
     */
    void updateIntrinsicSizes(DynamicLayout.DynamicLayoutContext context, List<Rectangle> rectangles)
            throws DynamicLayout.DynamicLayoutResolverException;
}
