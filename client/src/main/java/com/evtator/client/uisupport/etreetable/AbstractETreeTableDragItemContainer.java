/*
 * Adapts an ETreeTable to the DragItemContainer2 drag-and-drop contract, and leaves only the
 * Transferable creation to subclasses. Drag items come from the table's selected rows. Hit testing
 * at a point goes through the table's tree and yields a tree node. The table is returned as the
 * component, so ETreeTable.setDragItemContainer registers drops on it. The remaining callbacks do
 * nothing or return fixed defaults, which subclasses can override.
 */
package com.evtator.client.uisupport.etreetable;

import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.tree.TreePath;

public abstract class AbstractETreeTableDragItemContainer implements DragItemContainer2 {

    /**
     * Stored only to be handed back by getWindow.
     */
    private AppWindow window;
    /**
     * Read here for three things: the selected rows, the tree for hit testing, and the component
     * used as the drop container.
     */
    private ETreeTable<?> table;

    public AbstractETreeTableDragItemContainer(AppWindow window, ETreeTable<?> table) {
        this.window = window;
        this.table = table;
    }

    /**
     * @see DragItemContainer#dragCanceled()
     */
    public void dragCanceled() {
    }

    /**
     * @see DragItemContainer#createTransferable(Object[])
     */
    public abstract Transferable createTransferable(Object[] dragItems);

    /**
     * @see DragItemContainer#getCustomDragSourceInfo(Point)
     */
    public DragSourceInfo getCustomDragSourceInfo(Point pos) {
        return null;
    }

    /**
     * @see DragItemContainer#getDragItems(Point)
     */
    public Object[] getDragItems(Point pos) {
        int [] selElements = table.getSelectedRows();
        // Items are the selected view row indices boxed as Integer, not the nodes that getItemAt
        // returns. For selected rows 2 and 5 the result is {2, 5}; with no selection it is an
        // empty array.
        Object[] selectedElements =  new Object[selElements.length];
        for (int i = 0; i < selElements.length; i++) {
            selectedElements[i] = selElements[i];
        }
        return selectedElements;
    }

    /**
     * @see DragItemContainer#getItemAt(int, int)
     */
    public Object getItemAt(int x, int y) {
        // Looks up the tree path directly; a point outside any row gives a null path and this
        // call returns null.
        TreePath path = table.getTree().getPathForLocation(x, y);
        return path == null ? null : path.getLastPathComponent();
    }

    /**
     * @see DragItemContainer#getItemBounds(Object)
     */
    public Rectangle getItemBounds(Object item) {
        return null;
    }

    public AppWindow getWindow() {
        return window;
    }

    /**
     * DragItemContainer2
     */
    public boolean useActualDropLocationInDestination() {
        return false;
    }
    /**
     * DragItemContainer2
     */
    public Point getActualDropLocation(Transferable trans, Rectangle rect, Point startPos) {
        return null;
    }
    /**
     * @see DragItemContainer#getComponent()
     */
    public JComponent getComponent() {
        return table;
    }

    /**
     * @see DragItemContainer#handleDrag(int, int)
     */
    public void handleDrag(int x, int y) {
    }

    /**
     * @see DragItemContainer#handleDrop(Transferable, int, int, int, int)
     */
    public boolean handleDrop(Transferable transferable, int posX, int posY, int dndAction, int modifiers) {
        // Returning false reports the drop as not handled unless a subclass overrides this.
        return false;
    }

    /**
     * @see DragItemContainer#useVisibleRectangleForDragImage()
     */
    public boolean useVisibleRectangleForDragImage() {
        return true;
    }

}
