/*
 * Turns mouse gestures on a PreviewComponentBasic into crop edits: a press either grabs the corner
 * handle under the pointer or, inside the crop rectangle, starts moving the whole rectangle. Drags
 * then reposition that handle or shift the rectangle, clamped to the preview size, and push the
 * change through the component; release clears all gesture state. currentHandle, moveOrigin and
 * moveLocation are set only in mousePressed, so a drag that started with neither a handle nor a
 * move does nothing.
 */
package com.evtator.client.support.pictureeditor;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class SliceToolMouseListener implements MouseListener, MouseMotionListener {
    /** The preview component this handler belongs to */
    protected PreviewComponentBasic previewComponent;
    
    /** The current active handle */
    protected Handle currentHandle;
    
    /**
     * Preview point where a move started and the crop's top-left at that moment; both are null
     * outside a move.
     */
    private Point moveOrigin;
    private Point moveLocation;
    
    /**
     * In this class it only stops the handle's cursor from being shown; grabbing and dragging a
     * handle here do not read it.
     */
    protected boolean isFixedCrop = false;
    
    /********************************************************************************************
     * Constructor.
     ********************************************************************************************/
    public SliceToolMouseListener(PreviewComponentBasic previewComponent) {
        this.previewComponent = previewComponent;
    }

    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public void mouseClicked(MouseEvent e) {
    }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public void mouseDragged(MouseEvent e) {
        // Work is done in preview units, so a drag means the same at any scale.
        Point previewPoint = previewComponent.convertToPreviewCoordinates(e.getX(), e.getY());
        Dimension previewSize = previewComponent.getPreviewSize();
        // Read before branching; only the move case uses it, to keep the rectangle inside the
        // preview.
        Rectangle previewCropBounds = previewComponent.getPreviewCropBounds();
        if (currentHandle != null) {
            doTouchCurrentHandle(previewPoint, previewSize);
        } else if (moveOrigin != null) {
            // The new position is derived from the press-time origin and location, not the
            // previous event, so rounding in each conversion does not add up over a drag.
            int dx = previewPoint.x - moveOrigin.x;
            int dy = previewPoint.y - moveOrigin.y;
            int x = moveLocation.x + dx;
            int y = moveLocation.y + dy;
            // Clamp so the rectangle stays within the preview: with a 400x300 preview and a 100x50
            // crop, x is at most 300 and y at most 250. max comes last, so a crop larger than the
            // preview pins at 0.
            x = Math.min(previewSize.width - previewCropBounds.width, x);
            y = Math.min(previewSize.height - previewCropBounds.height, y);
            x = Math.max(0, x);
            y = Math.max(0, y);
            previewComponent.movePreviewCropBoundsTo(x, y);
        }
    }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public void mouseEntered(MouseEvent e) {
    }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public void mouseExited(MouseEvent e) {
    }
    
    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public void mouseMoved(MouseEvent e) {
    }

    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public void mousePressed(MouseEvent e) {
        // test if a handle is hit
        // reminder: this component is scaled. Screen coordinates are NOT
        // the same as preview coordinates. In case of scale != 1 these are
        // different
        Point previewPoint = previewComponent.convertToPreviewCoordinates(e.getX(), e.getY());
        // Hit testing takes the raw screen point because handle boxes are sized in screen pixels.
        currentHandle = previewComponent.getHandleAtScreenCoords(e.getX(), e.getY());
        if (currentHandle == null) {
            // no handle hit. we try to move all
            Rectangle previewCropBounds = previewComponent.getPreviewCropBounds();
            // Rectangle.contains counts the left and top edges but not the right and bottom; a
            // press outside both a handle and the crop starts no gesture.
            if (previewCropBounds.contains(previewPoint)) {
                moveLocation = previewCropBounds.getLocation();
                moveOrigin = previewPoint;
                previewComponent.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
        } else if (!isFixedCrop) {
            previewComponent.setCursor(currentHandle.getCursor());
        }
    }

    /********************************************************************************************
     * {@inheritDoc }
     ********************************************************************************************/
    public void mouseReleased(MouseEvent e) {
        // Every gesture field is reset so the next drag needs a fresh press.
        currentHandle = null;
        moveOrigin = null;
        moveLocation = null;
        previewComponent.setCursor(Cursor.getDefaultCursor());
    }
    
    /********************************************************************************************
     * Edits current handle
     ********************************************************************************************/
    protected void doTouchCurrentHandle(Point previewPoint, Dimension previewSize) {
        int x = previewPoint.x;
        int y = previewPoint.y;
        // Handles are corners, so they may sit on the far edge itself: x runs 0..width inclusive,
        // unlike the move clamp, which bounds the top-left corner.
        x = Math.min(previewSize.width, x);
        y = Math.min(previewSize.height, y);
        x = Math.max(0, x);
        y = Math.max(0, y);
    
        // set(), and with it setDataModel, runs only when setPosition returns true.
        boolean change = currentHandle.setPosition(x, y);
        if (change) {
            previewComponent.set();
        }
    }
}
