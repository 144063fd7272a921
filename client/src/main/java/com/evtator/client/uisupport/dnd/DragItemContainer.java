package com.evtator.client.uisupport.dnd;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

public interface DragItemContainer extends DropContainer {

    /**
     * @param item must not be null
     * @return the current bounds in the components coordinates of the given item.
     */
    Rectangle getItemBounds(Object item);

    /**
     * Returns the current item at the given x and y coordinate.
     * @return the object found at the point or null if nothing was found
     */
    Object getItemAt(int x, int y);

    /**
     * Returns all drag items.
     * @param dragStartPoint the hit position of the drag gesture.
     * @return the current drag items as array or null.
     */
    Object[] getDragItems(Point dragStartPoint);

    /**
     * @return true if the drag source should not show a drag image and the destination 
     * paints the drop preview itself at the location given by 
     * {@link DropContainer#getActualDropLocation(Transferable, Rectangle, Point)}.
     */
    boolean useActualDropLocationInDestination();
    
    /** 
     * @return true if the items bounds should be clipped to the visible rectangle of the component 
     * when drawing the drag image.
     */
    boolean useVisibleRectangleForDragImage();
    
    /**
     * Creates the transferable for the dragged items.
     * @param items non empty array
     * @return the transferable, or null to cancel the drag
     */
    Transferable createTransferable(Object[] items);
    
    /**
     * Returns null to use the default drag image built from getDragItems.
     */
    DragSourceInfo getCustomDragSourceInfo(Point dragStartPoint);
}
