package com.evtator.client.uisupport.dnd;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

/**
 * A drop component wraps a rectangle in which it can paint a visual feedback ({@link #getActualDropLocation(Transferable, Rectangle, Point)}), 
 * and lets the drag and drop system know that it can accept drop actions at its position.   
 */
public interface DropContainer extends DropHandler {
    
    /** 
     * @return the component that holds the visual feedback information and always provides valid bounds.
     */
    JComponent getComponent();

    /**
     * Converts the drag position to the actual drop position coordinate.
     * 
     * @param dragBounds null if the destination component handles and provides the drag image itself 
     * see also {@link DragItemContainer#useActualDropLocationInDestination()} 
     * @return null if the drag location is not interested in drawing a custom drag image.
     * Otherwise a valid position inside the {@link #getComponent()} dimension.
     */
    Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc);
    
    /**
     * Continuous notification that the drag is over that component bounds. Can be used to order new items and prepare a drop at that position.
     */
    void handleDrag(int x, int y);
}
