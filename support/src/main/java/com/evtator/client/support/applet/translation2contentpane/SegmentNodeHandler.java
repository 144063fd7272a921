package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.Pair;

import java.awt.Rectangle;

/**
 * Interface for platform-specific operations for all segment node types
 */
public interface SegmentNodeHandler {
    /**
     * The IDs accepted by the other methods of this handler. Their type is specific to the
     * handler, e.g. Integer indices for tables.
     */
    public Object[] getCellIDs();

    /** Returns that content document that belongs to the given cellID */
    public StructuredDocument getDocument(Object cellID);

    /** Returns the entire bounds of a cell */
    public Rectangle getCellBounds(Object cellID);

    /**
     * Computes the coordinates for a start and end point of a text range of a given cell and document.
     * If the start and end offset fall into different line boxes, the bounds are given for both
     * line boxes.
     *
     * @param cellID A specific cell identifier
     * @param startOffset The model start offset
     * @param endOffset The model end offset
     * @return the bounds for startOffset and for endOffset
     */
    public Pair<Rectangle, Rectangle> getRangeBounds(Object cellID, int startOffset, int endOffset);

    /** Sets the given content in the given cell */
    public void commitCellContent(Object cellID, ElementContentNode content);
}
