/*
 * Lets a plain Swing component take part in drag and drop by forwarding every DragItemContainer2
 * callback to an optional DragAndDropHandler, passing itself as the container. Without a handler
 * each callback is a no-op or answers null or false. The drag gesture recognizer is created when a
 * handler is given at construction or when setDragHandler installs one where none was set; setting
 * the handler to null later leaves the recognizer but disables every callback.
 */
package com.evtator.client.uisupport.swing;

import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragAndDropHandler;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

public class AbstractDragAndDropComponent extends JComponent implements DragItemContainer2 {
    //--- Drag&Drop
    private DragAndDropHandler          dragHandler;

    /**
     * A <code>JComponent</code> that enables drag&drop support when {@link #setDragHandler(DragAndDropHandler)} is called.
     */
    public AbstractDragAndDropComponent() {
        // No recognizer is created here; drag support starts only once setDragHandler installs a
        // handler.
        this(null);
    }

    /**
     * A <code>JComponent</code> that enables drag&drop support with the specified drag&drop handler. If null is
     * specified for the handler, drag&drop is disabled.
     *
     * @param dragHandler the drag&drop handler
     */
    public AbstractDragAndDropComponent(DragAndDropHandler dragHandler) {
        super();

        // The recognizer is registered only when a handler is supplied.
        if (dragHandler != null) {
            DnDUtil.createDragGestureRecognizer(this);
            this.dragHandler = dragHandler;
        }
    }

    /**
     * Set the drag&drop handler for drag&drop support. Setting the handler to null disables drag&drop support.
     *
     * @param dragHandler the drag&drop handler
     */
    public void setDragHandler(DragAndDropHandler dragHandler) {
        // A recognizer is created only when going from no handler to a handler; replacing one
        // handler with another keeps the existing recognizer.
        if (this.dragHandler == null && dragHandler != null) {
            DnDUtil.createDragGestureRecognizer(this);
        }
        this.dragHandler = dragHandler;
    }

    /**
     * Get current drag&drop handler.
     *
     * @return the drag&drop handler
     */
    public DragAndDropHandler getDragHandler() {
        return dragHandler;
    }

    @Override
    public JComponent getComponent() {
    	// The component itself is the Swing component that the drag machinery works with.
    	return this;
    }

    @Override
    public void dragCanceled() {
        if (dragHandler != null) {
			dragHandler.dragCanceled(this);
		}
    }

    @Override
    public Transferable createTransferable(Object[] items) {
        // Without a handler there is nothing to transfer, so null is returned.
        return (dragHandler != null) ? dragHandler.createTransferable(this, items) : null;
    }

    @Override
    public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
        if (dragHandler != null) {
			return dragHandler.getCustomDragSourceInfo(this, dragOrigin);
		}

        return null;
    }

    @Override
    public Object[] getDragItems(Point dragOrigin) {
        // Without a handler no items can be dragged from any point.
        return (dragHandler != null) ? dragHandler.getDragItems(this, dragOrigin) : null;
    }

    @Override
    public Object getItemAt(int x, int y) {
        return (dragHandler != null) ? dragHandler.getItemAt(this, x, y) : null;
    }

    @Override
    public Rectangle getItemBounds(Object item) {
        return (dragHandler != null) ? dragHandler.getItemBounds(this, item) : null;
    }

    @Override
    public boolean useActualDropLocationInDestination() {
        // Without a handler both this flag and the next one default to false.
        return (dragHandler != null) ? dragHandler.useActualDropLocationInDestination(this) : false;
    }

    @Override
    public boolean useVisibleRectangleForDragImage() {
        return (dragHandler != null) ? dragHandler.useVisibleRectangleForDragImage(this) : false;
    }

    @Override
    public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
        return (dragHandler != null) ? dragHandler.getActualDropLocation(this, transferable, dragBounds, dragLoc) : null;
    }

    @Override
    public void handleDrag(int x, int y) {
        if (dragHandler != null) {
			dragHandler.handleDrag(this, x, y);
		}
    }

    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        // Reports whether the handler accepted the drop; without a handler every drop is refused.
        return (dragHandler != null) ? dragHandler.handleDrop(this, transferable, x, y, action, modifiers) : false;
    }
}
