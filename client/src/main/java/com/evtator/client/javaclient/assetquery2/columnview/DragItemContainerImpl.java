/*
 * Connects a column's grouped list view to the drag-and-drop framework as both its drag source and
 * its drop target. A drag exports the context's asset selection, and on macOS it also registers a
 * promised-files handler. While the pointer moves over the list, a cue marker outlines a group
 * header, an item or the whole visible area. A drag-over timer selects a hovered non-leaf item. A
 * drop resolves its target in the same order (header, then item, then the column's own node) and
 * forwards to the context's drop handler, with the header's relation type when a header was hit.
 */
package com.evtator.client.javaclient.assetquery2.columnview;

import com.evtator.client.javaclient.assetquery2.AbstractDragOverTimer;
import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.columnview.Item;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.ItemBoundsCueMarker;
import com.evtator.client.uisupport.groupedlistview.GroupViewInterface;
import com.evtator.client.uisupport.groupedlistview.GroupedListUtil;
import com.evtator.client.uisupport.groupedlistview.GroupedListView;
import com.evtator.client.uisupport.groupedlistview.GroupedListViewUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class DragItemContainerImpl implements DragItemContainer {

    private static final Logger logger = MiscUtil.getLogger();

    private final ColumnViewContext context;
    private final AssetTreeNode treeNode;
    private final GroupedListView<Item> listView;

    /**
     * When the pointer stays over an item, the timer expands the target by selecting that item in
     * the list; only non-leaf items count as expandable.
     */
    private final AbstractDragOverTimer<Item> mouseOverTimer = new AbstractDragOverTimer<Item>() {

        @Override
        protected void expandTargetNode() {
            listView.select(Collections.singletonList(currentItem));
        }

        @Override
        protected boolean isItemExpandable() {
            return !currentItem.treeNode.isLeaf();
        }
    };

    public DragItemContainerImpl(ColumnViewContext context, AssetTreeNode treeNode, GroupedListView<Item> listView) {
        this.context = context;
        this.treeNode = treeNode;
        this.listView = listView;
    }

    @Override
    public Transferable createTransferable(Object[] items) {
        // Built from the context's dockable component and asset selection; the items argument is
        // not used.
        return new AssetTransferable(
                context.dockableComponent,
                context.assetSelection);
    }

    @Override
    public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
        return null;
    }

    @Override
    public Object[] getDragItems(Point dragOrigin) {
        // The macOS handler is set only when something is selected. Any failure there is logged
        // and does not stop the drag.
        List<Item> selectedItems = listView.selectedItems();

        // On macOS, register a promised files drop handler for the current asset selection.
        if (AppEnvironment.isMacintosh() && selectedItems.size() > 0) {
            try {
                CocoaUtil.PromisedFilesDropHandler dropHandler = AbstractApplication.getInstance().getPromisedFilesDropHandler(context.assetSelection);
                if (dropHandler != null) {
                    CocoaUtil.setPromisedFilesDropHandler(dropHandler);
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not set promised files drop handler", t);
            }
        }
        return selectedItems.toArray();
    }

    @Override
    public Object getItemAt(int x, int y) {
        // getComponent() returns listView itself, so the conversion leaves the point unchanged; a
        // negative index means no item under the point and yields null.
        Point p = SwingUtilities.convertPoint(getComponent(), new Point(x,y), listView);
        int index = GroupedListViewUtil.itemIndexAt(listView, p.x, p.y);
        if (index >= 0) {
            return GroupedListUtil.itemAt(listView.getModel(), index);
        }
        return null;
    }

    @Override
    public Rectangle getItemBounds(Object item) {
        // The item must be in the model; its index gives bounds in list coordinates, which are
        // then converted for the caller.
        int index = GroupedListUtil.indexOf(listView.getModel(), (Item)item);
        Rectangle itemBounds = listView.itemBounds(index);
        return SwingUtilities.convertRectangle(listView, itemBounds, getComponent());
    }

    public AppWindowBase getWindow() {
        // Finds the application window that currently holds the list through the window registry.
        return WindowRegistry.resolveAppWindow(SwingUtilities.getWindowAncestor(listView));
    }

    @Override
    public boolean useActualDropLocationInDestination() {
        return false;
    }

    @Override
    public boolean useVisibleRectangleForDragImage() {
        return false;
    }

    @Override
    public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
        return null;
    }

    @Override
    public JComponent getComponent() {
        return listView;
    }

    @Override
    public void handleDrag(int x, int y) {
        // Negative coordinates are treated as the drag leaving the list, so the cue is cleared and
        // the timer cancelled.
        if (x >= 0 && y >= 0) {
            Point p = SwingUtilities.convertPoint(getComponent(), new Point(x,y), listView);
            GroupViewInterface<Item> gv = GroupedListViewUtil.groupViewForHeaderAt(listView, p.x, p.y);
            // Only a header that carries relation info is a drop target. Its outline is shown and
            // the timer is cancelled, because headers do not expand.
            if(gv != null && gv.getGroup().info != null) {
                mouseOverTimer.cancel();
                listView.setCueMarker(new ItemBoundsCueMarker(gv.getComponent().getBounds()));
            } else {
                // Otherwise the cue marks the hovered item or, failing that, the whole visible
                // area.
                Item item = (Item)getItemAt(x, y);
                if (item != null) {
                    listView.setCueMarker(new ItemBoundsCueMarker(getItemBounds(item)));
                } else if (treeNode.getAssetRef() != null) {
                    // Only show whole area as drop target if there is actually something to drop on...
                    // (i.e. not in the root node)
                    listView.setCueMarker(new ItemBoundsCueMarker(listView.getVisibleRect()));
                } else {
                    // In a column whose node has no asset reference, empty space takes no drop, so
                    // no cue is shown.
                    listView.setCueMarker(null);
                }
                // The timer is updated on every move, including with a null item when nothing is
                // under the pointer.
                mouseOverTimer.handleDragOverItem(item, x , y);
            }
        } else {
            listView.setCueMarker(null);
            mouseOverTimer.cancel();
        }
    }

    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        // Cancelled first so no pending hover expansion fires after the drop.
        mouseOverTimer.cancel();
        Point p = SwingUtilities.convertPoint(getComponent(), new Point(x,y), listView);
        GroupViewInterface<Item> gv = GroupedListViewUtil.groupViewForHeaderAt(listView, p.x, p.y);
        if (gv != null && gv.getGroup().info != null) {
            // Header info is cast to DirectedAssetRelType, and the drop goes to this column's
            // node, constrained to that relation.
            DirectedAssetRelType assetRelInfo = (DirectedAssetRelType)gv.getGroup().info;
            handleDrop(transferable, treeNode.getAssetRef(), assetRelInfo, modifiers);
            return true;
        } else {
            Item item = (Item)getItemAt(x, y);
            if (item != null) {
                // drop on element - drop target is element itself
                handleDrop(transferable, item.treeNode.getAssetRef(), null, modifiers);
                return true;
            } else if (treeNode.getAssetRef() != null) {
                // drop on empty area - drop target is current column's node
                // but only if there is an actual node the data can be dropped on...
                handleDrop(transferable, treeNode.getAssetRef(), null, modifiers);
                return true;
            } else {
                // Nothing to drop on: an empty area in a column whose node has no asset reference.
                return false;
            }
        }
    }

    // Drops transferable onto the given asset
    private void handleDrop(Transferable transferable, AssetRef dropAssetRef, DirectedAssetRelType assetRelConstr, int modifiers) {
        // A null target ends the drop without calling the handler, even though the caller still
        // returns true.
        if (dropAssetRef == null) {
            return;
        }
        try {
            if(context.dropHandler != null) {
                // A UserCancelledException thrown from the handler is swallowed, so a cancelled
                // drop ends quietly.
                context.dropHandler.handleDrop(transferable, dropAssetRef, assetRelConstr, modifiers,false, null);
            } else {
                logger.warning("No drop handler");
            }
        } catch(UserCancelledException ex) {
            // NOP
        }
    }
}
