package com.evtator.client.uisupport.dnd;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

public interface DragAndDropHandler {

    // Drag
    
    /**
     * Returns the current bounds in the components coordinates of the given item.
     */
    Rectangle getItemBounds(JComponent c, Object item);

    /**
     * Returns the current item at the given x and y coordinate.
     * @return the object found at the point or null if nothing was found
     */
    Object getItemAt(JComponent c, int x, int y);

    /**
     * Returns all drag items in the order in which they are shown.
     * 
     * @param dragStartPoint the hit position of the drag gesture.
     * @return the current drag items as array.
     */
    Object[] getDragItems(JComponent c, Point dragStartPoint);
    
    /**
     * True when the destination paints the drop preview itself and the source shows no drag image.
     */
    boolean useActualDropLocationInDestination(JComponent c);
    
    boolean useVisibleRectangleForDragImage(JComponent c);
    
    Transferable createTransferable(JComponent c, Object[] dragItems);

    /**
     * Returns null to let the default drag image and item lookup be used.
     */
    DragSourceInfo getCustomDragSourceInfo(JComponent c, Point dragStartPoint);
    
    // Drop
    
    /**
     * Converts the drag position to the actual drop position coordinate.
     * 
     * @param dragBounds null if the destination component handles and provides the drag image itself 
     */
    public Point getActualDropLocation(JComponent c, Transferable t, Rectangle dragBounds, Point dragLoc);
    
    /**
     * Continuous notification that the drag is over that component bounds. Can be used to order new items and prepare a drop at that position.
     */
    public void handleDrag(JComponent c, int x, int y);
    
    /**
     * A drag operation was dropped at the given drop position.
     * @return true if the drop was accepted
     */
    public boolean handleDrop(JComponent c, Transferable tr, int x, int y, int action, int modifiers);

    /**
     * Called when a drag from this component ends without a successful drop.
     */
    void dragCanceled(JComponent c);
}
