/*
 * Pairs a preview scroll point with a visible rectangle. Its package-visible fields are set by the
 * constructor.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import java.awt.Point;
import java.awt.Rectangle;

public class LastScrollPosRecord {

    Point lastPreviewScrollPoint;
    Rectangle lastVisibleRect;
    public LastScrollPosRecord(Point lastPreviewScrollPoint, Rectangle lastVisibleRect) {
        this.lastPreviewScrollPoint = lastPreviewScrollPoint;
        this.lastVisibleRect = lastVisibleRect;
    }
}
