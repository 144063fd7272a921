/*
 * Lets the user resize the crop rectangle by dragging a handle, or move the whole rectangle, in a
 * preview component. mousePressed picks the mode: a handle under the pointer, or a point inside
 * the crop bounds, which stores the press point and the rectangle's corner. mouseDragged then
 * applies that mode in preview coordinates and clamps to the preview size, and mouseReleased
 * clears both modes and restores the default cursor.
 */
package com.evtator.client.support.pictureeditor;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class CropMouseListener implements MouseListener, MouseMotionListener {
    protected PreviewComponentBasic previewComponent;
    /**
     * Set when a press lands on a handle; it takes priority over moving during a drag.
     */
    protected Handle currentHandle;
    /**
     * The press point and the rectangle's top-left corner at press time; both are null when no
     * move is in progress.
     */
    private Point moveOrigin;
    private Point moveLocation;
    /**
     * In this class the flag only stops the handle's cursor from being shown; a touched handle is
     * still dragged.
     */
    protected boolean isFixedCrop = false;

    public CropMouseListener(PreviewComponentBasic previewComponent) {
        this.previewComponent = previewComponent;
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        Point previewPoint = previewComponent.convertToPreviewCoordinates(e.getX(), e.getY());
        Dimension previewSize = previewComponent.getPreviewSize();
        Rectangle previewCropBounds = previewComponent.getPreviewCropBounds();

        if (currentHandle != null) {
            doTouchCurrentHandle(previewPoint, previewSize);
        } else if (moveOrigin != null) {
            // The crop rect is being moved
            int dx = previewPoint.x - moveOrigin.x;
            int dy = previewPoint.y - moveOrigin.y;
            int x = moveLocation.x + dx;
            int y = moveLocation.y + dy;
            x = Math.min(previewSize.width - previewCropBounds.width, x);
            y = Math.min(previewSize.height - previewCropBounds.height, y);
            x = Math.max(0, x);
            y = Math.max(0, y);
            previewComponent.movePreviewCropBoundsTo(x, y);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Point previewPoint = previewComponent.convertToPreviewCoordinates(e.getX(), e.getY());
        // Handles are hit-tested in screen coordinates, while the containment test below uses
        // preview coordinates.
        currentHandle = previewComponent.getHandleAtScreenCoords(e.getX(), e.getY());
        if (currentHandle == null) {
            Rectangle previewCropBounds = previewComponent.getPreviewCropBounds();
            // A press outside both the handles and the crop rectangle sets neither mode, so the
            // following drag does nothing.
            if (previewCropBounds.contains(previewPoint)) {
                moveLocation = previewCropBounds.getLocation();
                moveOrigin = previewPoint;
                previewComponent.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
        } else {
            // A handle was touched
            if (!isFixedCrop) {                
                previewComponent.setCursor(currentHandle.getCursor());
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        currentHandle = null;
        moveOrigin = null;
        moveLocation = null;
        previewComponent.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Clamps the point into 0 to size inclusive, lets the handle apply its own limits and
     * followers, and calls set() on the component only when the handle actually moved.
     */
    protected void doTouchCurrentHandle(Point previewPoint, Dimension previewSize) {
        int x = previewPoint.x;
        int y = previewPoint.y;
        x = Math.min(previewSize.width, x);
        y = Math.min(previewSize.height, y);
        x = Math.max(0, x);
        y = Math.max(0, y);
        boolean change = currentHandle.setPosition(x, y);
        if (change) {
            previewComponent.set();
        }
    }
}
