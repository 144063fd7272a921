package com.evtator.client.uisupport.swing;

import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragAndDropHandler;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Abstract Drag&Drop panel.
 *
 */
public class AbstractDragAndDropPanel extends JPanel implements DragItemContainer2 {
    //--- Drag&Drop
    private DragAndDropHandler          dragHandler;

    /**
     * An abstract panel with {@link BorderLayout}; drag&drop is enabled once a handler is set.
     */
    public AbstractDragAndDropPanel() {
        this(null, null);
    }

    /**
     * An abstract panel with given layout; drag&drop is enabled once a handler is set.
     *
     * @param layout the layout for this panel
     */
    public AbstractDragAndDropPanel(LayoutManager layout) {
        this(null, layout);
    }

    /**
     * An abstract panel with {@link BorderLayout} and the specified drag&drop handler.
     *
     * @param dragHandler the drag&drop handler
     */
    public AbstractDragAndDropPanel(DragAndDropHandler dragHandler) {
        this(dragHandler, null);
    }

    /**
     * An abstract panel with given layout and the specified drag&drop handler.
     *
     * @param dragHandler the drag&drop handler
     * @param layout the layout for this panel
     */
    public AbstractDragAndDropPanel(DragAndDropHandler dragHandler, LayoutManager layout) {
        // A null layout falls back to BorderLayout, so the one-argument constructors always get a
        // layout.
        super( layout != null ? layout : new BorderLayout() );

        // The recognizer is created only with a handler; the panel constructors without one leave
        // drag and drop off until setDragHandler.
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
        // Creates the recognizer only on the first switch from no handler to a handler, so
        // repeated calls do not add more. Clearing the handler keeps the recognizer, but the
        // callbacks then do nothing.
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
    	return this;
    }

    @Override
    public void dragCanceled() {
        // Every callback first checks for a handler, as it can be cleared at any time through
        // setDragHandler.
        if (dragHandler != null) {
			dragHandler.dragCanceled(this);
		}
    }

    @Override
    public Transferable createTransferable(Object[] items) {
        // Null means nothing can be dragged while no handler is set.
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
        // Without a handler every drop is refused and false is returned.
        return (dragHandler != null) ? dragHandler.handleDrop(this, transferable, x, y, action, modifiers) : false;
    }


    @Override
    public String toString() {
        // Uses the identity hash, so panels can be told apart in logs without calling the JPanel
        // toString, which lists all properties.
        return "AbstractDragAndDropPanel#" + System.identityHashCode(this);
    }

}
