package com.evtator.client.uisupport.dnd;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

/**
 * Abstract dnd handler that only implements no-op method stubs that therefore need no override.
 */
public abstract class AbstractDragAndDropHandler implements DragAndDropHandler
{
    /**
    * Gets the bounds of an item in the component coordinate system.
    * @param component the component
    * @param item the item for which to get the bounds
    * @return the bounds of the item or null
    */
    @Override
    public Rectangle getItemBounds( JComponent component, Object item )
    {
        // Null means no item bounds are known.
        return null;
    }

    /**
    * Gets the item at the specified x-y position in the component coordinates, or
    * null if no item exists at that position.
    * @param component the component
    * @param x the x coordinate in the component coordinate system
    * @param y the y coordinate in the component coordinate system
    * @return the item at the specified x-y position in the component coordinates or
    *          null if no item exists at that position
    */
    @Override
    public Object getItemAt( JComponent component, int x, int y )
    {
        // Null means no item lies at this position, so the default handler never finds a drag
        // target.
        return null;
    }

    /**
    * Returns the items that should be dragged based on the x-y position from which
    * the drag was started in component coordinates.
    * @param component the component
    * @param dragOrigin the x-y position from which the drag was started in component coordinates
    * @return the items that should be dragged or null
    */
    @Override
    public Object[] getDragItems( JComponent component, Point dragOrigin )
    {
        // Null means nothing to drag, so a subclass must override this to allow drags to start.
        return null;
    }

    @Override
    public boolean useActualDropLocationInDestination( JComponent component )
    {
        // By default the drop location is not taken from getActualDropLocation.
        return false;
    }

    @Override
    public boolean useVisibleRectangleForDragImage( JComponent component )
    {
        // By default the drag image is built from the visible rectangle of the component.
        return true;
    }

    @Override
    public Transferable createTransferable( JComponent component, Object[] items )
    {
        return null;
    }

    @Override
    public DragSourceInfo getCustomDragSourceInfo( JComponent component, Point dragOrigin )
    {
        return null;
    }

    @Override
    public Point getActualDropLocation( JComponent component, Transferable transferable, Rectangle dragBounds, Point dragLoc )
    {
        return null;
    }

    @Override
    public void handleDrag( JComponent component, int x, int y )
    {
    }

    @Override
    public boolean handleDrop( JComponent component, Transferable transferable, int x, int y, int action, int modifiers )
    {
        // False reports the drop as not handled.
        return false;
    }

    @Override
    public void dragCanceled( JComponent component )
    {
    }
}
