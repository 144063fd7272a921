/*
 * Holds the state of one drag: image, offset, dragged items, transferable and the container it
 * came from, plus an active flag. The flag starts true, and dndOperationFinished clears it; on
 * failure the origin is notified if it is a DragItemContainer2.
 */
package com.evtator.client.uisupport.dnd;

import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;

public class DragSourceInfo {
    
    private Image dragImage;
    
    /**
     * Offset from the drag origin to the image's top-left corner; null when the default builder
     * found no item bounds.
     */
    private Point dragImageOffset;
    
    private Object[] draggedItems;
    
    private Transferable transferable;
    
    private DragItemContainer dragOrigin;
    
    private boolean isActive;
    
    public DragSourceInfo(Image dragImage, Point dragImageOffset, Object[] draggedItems, Transferable transferable, DragItemContainer dragOrigin) {
        this.dragImage = dragImage;
        this.dragImageOffset = dragImageOffset;
        this.draggedItems = draggedItems;
        this.transferable = transferable;
        this.dragOrigin = dragOrigin;
        this.isActive = true;
    }

    public Image getDragImage() {
        return dragImage;
    }

    public Point getDragImageOffset() {
        return dragImageOffset;
    }

    public Object[] getDraggedItems() {
        return draggedItems;
    }

    public Transferable getTransferable() {
        return transferable;
    }

    public DragItemContainer getDragOrigin() {
        return dragOrigin;
    }

    public boolean isActive() {
        return isActive;
    }
    
    /**
     * Each call clears the flag; dragCanceled runs only when success is false and the origin is a
     * DragItemContainer2.
     */
    public void dndOperationFinished(boolean success) {
        isActive = false;
        if (! success && dragOrigin instanceof DragItemContainer2) {
            ((DragItemContainer2)dragOrigin).dragCanceled();
        }
    }
}
