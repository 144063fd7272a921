/*
 * Connects an ETreeTable to the drag-and-drop framework as both a drag source and a drop target.
 * install registers this object as the table's drag item container and, when a viewport is given,
 * puts a drop container on the viewport that converts its coordinates to table coordinates and
 * forwards them to handleDrag and handleDrop. Drag items come from the table's current selection,
 * filtered by the drag mode the ETableDnDDef reports. While dragging, handleDrag asks the
 * definition for a drop mode once per entry and keeps it in cachedDropMode, and getDropLocation
 * turns the pointer into a row plus an insert-or-onto flag that drives the cue marker. handleDrop
 * asks for the drop mode again and passes the location to the definition, falling back to the
 * parent through DnDUtil when the table does not accept the drop.
 */
package com.evtator.client.uisupport.etreetable;

import com.evtator.client.support.misc.DefaultTreeNode;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.dnd.InsertCueMarker;
import com.evtator.client.uisupport.dnd.ItemBoundsCueMarker;
import com.evtator.client.uisupport.etable.ETableDnDDef;
import com.evtator.client.uisupport.etable.ETableDnDDef.DropMode;
import com.evtator.client.uisupport.misc.GenericTransferable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Drag'n Drop support for ETreeTable.
 */
public class ETreeTableDnDSupport implements DragItemContainer2 {

    private AppWindow window;
    private ETreeTable<?> treeTable;
    private JViewport viewport;
    private ETableDnDDef dndDef;
    /**
     * When false, handleDrop returns false for a drop the table does not accept instead of passing
     * it to the parent. Drag feedback is forwarded to the parent regardless of this flag.
     */
    private boolean handleDropAtParentEnabled = true;

    public ETreeTableDnDSupport(AppWindow window, ETreeTable<?> treeTable, JViewport viewport, ETableDnDDef dndDef) {
        this.window = window;
        this.treeTable = treeTable;
        this.viewport = viewport;
        this.dndDef = dndDef;
    }

    public final ETreeTable<?> getTreeTable() {
        return treeTable;
    }

    public void setHandleDropAtParentEnabled(boolean handleDropAtParentEnabled) {
        this.handleDropAtParentEnabled = handleDropAtParentEnabled;
    }

    /**
     * Points converted from the viewport can lie below the table's height, which getDropLocation
     * treats as an insert at the end of the table.
     */
    public void install() {
        treeTable.setDragItemContainer(this);
        if (viewport != null) {
            DnDUtil.setDropContainer(viewport, new DropContainer() {
                public JComponent getComponent() {
                    return viewport;
                }

                public void handleDrag(int x, int y) {
                    Point p = SwingUtilities.convertPoint(viewport, x, y, treeTable);
                    ETreeTableDnDSupport.this.handleDrag(p.x, p.y);
                }

                public boolean handleDrop(Transferable data, int x, int y, int action, int modifiers) {
                    Point p = SwingUtilities.convertPoint(viewport, x, y, treeTable);
                    return ETreeTableDnDSupport.this.handleDrop(data, p.x, p.y, action, modifiers);
                }

                // Returns null, the same as the outer method.
                public Point getActualDropLocation(Transferable transferable, Rectangle sourceRectangle, Point dropLocation) {
                    return null;
                }
            });
        }
    }

    public void dragCanceled() {
        // nothing
    }

    /**
     * The dragged elements are stored under ETREETABLE_FLAVOR together with the source table, so
     * getETableTransferData can read them on the drop side. Arrays.asList gives a fixed-size list
     * backed by the array.
     */
    public Transferable createTransferable(Object[] element) {
        List<Object> elements = Arrays.asList(element);
        GenericTransferable transferable = new GenericTransferable();
        transferable.addTransferData(ETreeTable.ETREETABLE_FLAVOR, new ETreeTableTransferData(treeTable, elements));
        return transferable;
    }

    public DragSourceInfo getCustomDragSourceInfo(Point point) {
        return null;
    }

    /**
     * Returns null to refuse the drag when dragging is disabled, when the definition reports NONE,
     * or when more than one element is selected and the mode is not MULTI. For example, with three
     * rows selected and mode SINGLE the result is null. The point is ignored, so the current
     * selection is dragged rather than the row under the pointer. An empty selection passes the
     * count check and is returned as an empty array unless the mode is NONE.
     */
    public Object[] getDragItems(Point point) {
        if (treeTable.getDragEnabled() == false) return null;
        List<?> selectedElements = treeTable.getSelectedElements();
        Object[] elements = selectedElements.toArray(new Object[selectedElements.size()]);
        ETableDnDDef.DragMode dragMode = dndDef.getDragMode(elements);
        if (dragMode == ETableDnDDef.DragMode.NONE) return null;
        if (elements.length > 1) {
            if (dragMode != ETableDnDDef.DragMode.MULTI) {
                return null;
            }
        }
        return elements;
    }

    public Object getItemAt(int x, int y) {
        return treeTable.getItemAt(x, y);
    }

    /**
     * A node inside a collapsed parent has no visible row, so getRowForPath gives -1 and the
     * result is null. The bounds of column 0 are stretched to span the full table width.
     */
    public Rectangle getItemBounds(Object item) {
        if (item instanceof DefaultTreeNode == false) return null;
        TreeNode<?> node = treeTable.castNode(item);
        int row = treeTable.getRowForPath(new TreePath(node.getPath()));
        if (row < 0) return null;
        Rectangle rect = treeTable.getCellRect(row, 0, false);
        rect.x = 0;
        rect.width = treeTable.getWidth();
        return rect;
    }

    public AppWindow getWindow() {
        return window;
    }

    public boolean useActualDropLocationInDestination() {
        return false;
    }

    public boolean useVisibleRectangleForDragImage() {
        return true;
    }

    public Point getActualDropLocation(Transferable transferable, Rectangle sourceRectangle, Point dropLocation) {
        return null;
    }

    public JComponent getComponent() {
        return treeTable;
    }

    /**
     * Negative coordinates mean the pointer has left the table.
     */
    public void handleDrag(int x, int y) {
        DropMode dropMode;
        if (x >= 0 && y >= 0) {
            // The drop mode is computed once per entry into the table and reused on later moves,
            // so the definition is not queried on every mouse event.
            if (cachedDropMode == null) {
                dropMode = dndDef.getDropMode(DnDContext.getTransferable());
                cachedDropMode = dropMode;
            } else {
                dropMode = cachedDropMode;
            }
        } else {
            // pointer left the table, drop mode is determined again on re-entry
            dropMode = null;
            cachedDropMode = null;
        }

        // ON_TABLE highlights the whole visible area rather than a row.
        if (dropMode != null && !DropMode.None.equals(dropMode) && treeTable.getDropEnabled()) {
            if (DropMode.ON_TABLE.equals(dropMode)) {
                Rectangle r = treeTable.getVisibleRect();
                CueMarker cueMarker = new ItemBoundsCueMarker(r);
                treeTable.setCueMarker(cueMarker);
            } else {

                DropLocation dropLocation = getDropLocation(x, y, dropMode);
                if (dropLocation == null) {
                    treeTable.setCueMarker(null);
                } else {
                    CueMarker cueMarker = null;
                    Rectangle r = treeTable.getVisibleRect();
                    if (dropLocation.isInsert) {
                        int insertionY;
                        // The insert line is drawn one pixel above the target row's top, clamped
                        // to 0. For example, a row whose top is at y=60 gives insertionY 59. An
                        // insert at the end (row equal to the row count) is drawn two pixels above
                        // the table's bottom edge.
                        if (dropLocation.row < treeTable.getRowCount()) {
                            Rectangle rowBounds = treeTable.getRowBounds(dropLocation.row);
                            insertionY = Math.max(0, rowBounds.y - 1);
                        } else {
                            insertionY = treeTable.getHeight() - 2;
                        }
                        cueMarker = InsertCueMarker.createVerticalInsertCueMarker(r.x, insertionY, r.width);
                    } else {
                        Rectangle rowBounds = treeTable.getRowBounds(dropLocation.row);
                        cueMarker = new ItemBoundsCueMarker(rowBounds);
                    }
                    treeTable.setCueMarker(cueMarker);
                }
            }
        } else {
            // When the mode is missing, None, or drops are disabled, the table's cue is cleared
            // and the drag feedback is handed to the parent container.
            treeTable.setCueMarker(null);
            DnDUtil.handleDragAtParent(this, x, y);
        }
    }

    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        // The cached mode from handleDrag is not used here; the mode is taken fresh from the
        // dropped transferable.
        DropMode dropMode = dndDef.getDropMode(transferable);

        if (dropMode != null && !DropMode.None.equals(dropMode) && treeTable.getDropEnabled()) {
            if (DropMode.ON_TABLE.equals(dropMode)) {
                return dndDef.handleDropOnTable(transferable, action, modifiers);
            }

            DropLocation dropLocation = getDropLocation(x, y, dropMode);
            // A position with no valid location rejects the drop without trying the parent.
            if (dropLocation == null) return false;

            if (dropLocation.isInsert) {
                return dndDef.handleInsert(transferable, dropLocation.row, action, modifiers);
            } else {
                return dndDef.handleDropOnElement(transferable, dropLocation.row, action, modifiers);
            }
        } else if (handleDropAtParentEnabled) {
            return DnDUtil.handleDropAtParent(this, transferable, x, y, action, modifiers);
        } else {
            return false;
        }
    }

    /**
     * posInRow is the pointer's offset within its row as a fraction of the row height. For
     * example, with a row top at 40, a row height of 20 and y=47, it is 0.35.
     */
    private DropLocation getDropLocation(int x, int y, DropMode dropMode) {
        if (x < 0 || y < 0 || dropMode == null || DropMode.None.equals(dropMode)) return null;

        int row = treeTable.rowAtPoint(new Point(x, y));
        float posInRow = 0;
        Rectangle rowBounds = new Rectangle();
        if (row >= 0) {
            rowBounds = treeTable.getRowBounds(row);
            posInRow = (y - rowBounds.y) / (float) treeTable.getRowHeight();
        }

        // Handle drop on white space (no item)
        if (row < 0) {
            // Item can only be inserted after the last element on white space
            if (DropMode.INSERT.equals(dropMode) || DropMode.ON_ELEMENT_OR_INSERT.equals(dropMode)) {
                // On empty space, an insert is only offered when the table has no rows or the
                // pointer is at or below the table's height. The location is then the row count,
                // for example row 5 in a five-row table, meaning append. Any other empty-space
                // position gives null.
                if (treeTable.getRowCount() == 0 || y >= treeTable.getHeight()) {
                    // Insert at the end of the table
                    return new DropLocation(treeTable.getRowCount(), true);
                }
            }
            return null;
        }
        if (DropMode.ON_ELEMENT.equals(dropMode)) {
            return new DropLocation(row, false);
        } else if (DropMode.INSERT.equals(dropMode)) {
            // In INSERT mode, the lower half of a row inserts after it. For example, 0.6 on row 2
            // gives an insert at index 3, while 0.4 gives index 2.
            if (posInRow >= 0.5) {
                return new DropLocation(row + 1, true);
            } else {
                return new DropLocation(row, true);
            }
        } else if (DropMode.ON_ELEMENT_OR_INSERT.equals(dropMode)) {
            // The top quarter inserts before the row, the middle half drops onto it, and the
            // bottom quarter inserts after it. For example, 0.8 on row 2 gives an insert at index
            // 3.
            if (posInRow < 0.25) {
                return new DropLocation(row, true);
            } else if (posInRow >= 0.25 && posInRow < 0.75) {
                return new DropLocation(row, false);
            } else if (posInRow >= 0.75) {
                return new DropLocation(row + 1, true);
            }
        }
        // Reached for ON_TABLE and any other mode not handled above.
        return null;
    }

    /**
     * row is the target row for a drop onto an element. For an insert it is the index before which
     * to insert, which may equal the row count.
     */
    private static class DropLocation {

        public final int row;
        public final boolean isInsert;

        public DropLocation(int row, boolean isInsert) {
            this.row = row;
            this.isInsert = isInsert;
        }
    }

    /**
     * Payload placed on the transferable by createTransferable, carrying the source table so a
     * drop handler can tell where the drag came from.
     */
    public static class ETreeTableTransferData {
        public final ETreeTable<?> treeTable;
        public final List<?> transferredElements;

        public ETreeTableTransferData(ETreeTable<?> treeTable, List<?> transferredElements) {
            this.treeTable = treeTable;
            this.transferredElements = transferredElements;
        }
    }

    /**
     * Returns null when the flavor is not offered, when reading the data fails, or when the data
     * under the flavor is of another type.
     */
    public static ETreeTableTransferData getETableTransferData(Transferable transferable) {
        if (transferable.isDataFlavorSupported(ETreeTable.ETREETABLE_FLAVOR)) {
            Object data;
            try {
                data = transferable.getTransferData(ETreeTable.ETREETABLE_FLAVOR);
            } catch (UnsupportedFlavorException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
            if (data instanceof ETreeTableTransferData) return (ETreeTableTransferData)data;
        }
        return null;
    }

    /**
     * Shared between successive handleDrag calls; null means the mode has not yet been determined
     * for the current pass over the table.
     */
    private ETableDnDDef.DropMode cachedDropMode;
}
