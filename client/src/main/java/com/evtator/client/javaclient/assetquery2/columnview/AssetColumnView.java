/*
 * Shows the children of one asset tree node as a grouped list sorted by name in a single browser
 * column, and keeps that list in step with the shared query model. The constructor builds the list
 * view and wires its selection and focus events so the selected nodes are pushed into the model's
 * tree state. It then installs model listeners and a drag-and-drop container, and starts a child
 * query with a loading indicator if the node is not yet expanded. When the model reports that this
 * node's subtree changed or was fully expanded, the groups are rebuilt through the grouper.
 * handleColumnRemoved clears the expanded state and detaches the listeners, so it must run when
 * the column goes away.
 */
package com.evtator.client.javaclient.assetquery2.columnview;

import com.evtator.client.javaclient.assettable.AssetQueryModelListener;
import com.evtator.client.javaclient.assettable.AssetQueryModelListenerAdapter;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.DefaultListModel;
import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.misc.ListModelUtil;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.assetquery.AssetIcon;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.columnview.Grouper;
import com.evtator.client.support.assetquery.columnview.Item;
import com.evtator.client.support.misc.Group;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.browser.ColumnSelectionChangeHandler;
import com.evtator.client.uisupport.browser.ColumnView;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.groupedlistview.GroupedListUtil;
import com.evtator.client.uisupport.groupedlistview.GroupedListView;
import com.evtator.client.uisupport.groupedlistview.ItemRenderData;
import com.evtator.client.uisupport.groupedlistview.ItemRenderer;
import com.evtator.client.uisupport.util.ListSelectionManager;
import com.evtator.support.util.Check;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class AssetColumnView extends TransparentPanel implements ColumnView {

    private static Logger logger = MiscUtil.getLogger();

    private final ColumnViewContext context;
    private final AssetTreeNode treeNode; // the root node represented by this column
    /**
     * Holds the groups produced by the grouper; every int index used by this class is resolved to
     * an item across these groups by GroupedListUtil.
     */
    private final ListModel<Group<Item>> groupedListModel;
    private final GroupedListView<Item> listView;
    private final JLabel throbberLabel;

    private Grouper grouper;
    /**
     * Kept in fields so uninstallListeners can remove exactly the instances that installListeners
     * added.
     */
    private AssetQueryModelListener queryModelListener;
    private AssetTableModel.ExpansionListener expansionListener;

    public AssetColumnView(ColumnViewContext context, AssetTreeNode treeNode,
                           final ColumnSelectionChangeHandler selectionChangeHandler, Grouper grouper) {

        super(new BorderLayout());
        Check.notNull(treeNode, "treeNode must not be null");
        this.context = context;
        this.treeNode = treeNode;
        this.grouper = grouper;

        this.groupedListModel = new DefaultListModel<>();
        this.listView = new GroupedListView<>(groupedListModel,
                new ItemRendererImpl(), new ItemActionHandlerImpl());
        // Each selection change first notifies the column browser, then publishes the selected
        // tree nodes to the model.
        this.listView.addSelectionChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                selectionChangeHandler.columnSelectionChanged(AssetColumnView.this);
                assetSelectionChanged();
            }
        });
        // Gaining focus republishes this column's selection, so the model's selection follows the
        // column the user last moved into.
        this.listView.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) { }
            @Override
            public void focusGained(FocusEvent e) {
                assetSelectionChanged();
            }
        });
        this.throbberLabel = new JLabel(Resources.getIcon("throbber-big.gif"));

        add(listView, BorderLayout.CENTER);
        // Installed before startLoading below, so an expansion event raised by the child query
        // reaches this column.
        installListeners();
        // One container serves as both the drag source and the drop target of the same list view.
        DragItemContainerImpl dragItemContainer = new DragItemContainerImpl(context, treeNode, listView);
        DnDUtil.createDragGestureRecognizer(dragItemContainer);
        DnDUtil.setDropContainer(listView, dragItemContainer);

        // preliminary model set up
        if (!context.queryModel.getAssetTreeState().isExpanded(treeNode)) {
            // Only an unexpanded node gets the throbber and a child query; an expanded one is
            // shown straight from its existing children.
            startLoading();
        }
        // Runs in both cases, so an unexpanded node shows what it already has until
        // nodeFullyExpanded rebuilds the list. itemComparator is already set here, because field
        // initializers run before the constructor body.
        setupGroupedListModel();
    }

    public AssetTreeNode getTreeNode() {
        return treeNode;
    }

    public Item getItemAt(int index) {
        return GroupedListUtil.itemAt(groupedListModel, index);
    }

    public void focusColumn() {
        listView.requestFocusInWindow();
        listView.scrollSelectionToVisible();
    }

    @Override
    public JComponent getComponent() {
        return listView;
    }

    @Override
    public ScrollableComponent.TrackViewportSize getTrackViewportHeight() {
        return ScrollableComponent.TrackViewportSize.FILL_VIEWPORT;
    }

    @Override
    public void handleColumnRemoved() {
        logger.fine("columnRemoved");
        // Marking the node collapsed makes a column created later for the same node query its
        // children again. Detaching the listeners stops a removed column from reacting to model
        // events.
        context.queryModel.getAssetTreeState().setExpandedState(treeNode, false);
        uninstallListeners();
    }

    @Override
    public boolean isLeaf(int index) {
        Item item = GroupedListUtil.itemAt(groupedListModel, index);
        // Leaf state comes from the item's tree node; the index must be a valid item index.
        return item.treeNode.isLeaf();
    }

    @Override
    public int itemCount() {
        return GroupedListUtil.itemCount(groupedListModel);
    }

    @Override
    public void select(int index) {
        listView.select(index);
    }

    public void select(List<Item> items) {
        listView.select(items);
    }

    @Override
    public int[] selectedIndices() {
        return listView.selectedIndices();
    }

    private void installListeners() {
        queryModelListener = new AssetQueryModelListenerAdapter() {
            @Override
            public void assetNodeChanged(AssetQueryModelInterface model, AssetTreeNode node) {
                // Repaints only when the changed node is one of this column's items. The scan
                // visits every item, so its cost grows with the list.
                boolean isShown = false;
                for (int i = 0; i < GroupedListUtil.itemCount(groupedListModel); i++) {
                    Item item = GroupedListUtil.itemAt(groupedListModel, i);
                    if (item.treeNode == node ) {
                        isShown = true;
                    }
                }
                if (isShown) {
                    listView.repaint();
                }
            }
            @Override
            public void assetSubtreeChanged(AssetQueryModelInterface model, AssetTreeNode node) {
                // Only a change to this column's own node rebuilds the list; subtree changes for
                // other nodes are ignored here.
                if (node == treeNode) {
                    setupGroupedListModel();
                }
            }
        };
        this.context.queryModel.addAssetQueryModelListener(queryModelListener);

        expansionListener = new AssetTableModel.ExpansionListener() {
            @Override
            public void nodeFullyExpanded(AssetTreeNode node) {
                // Expansion of any other node is ignored.
                if (node == treeNode) {
                    logger.fine("Node fully expanded: " + node);
                    setupGroupedListModel();

                    // if we added a throbber to the view, remove it again
                    if (node.getQueryChildrenAction() == null) {
                        // The throbber is removed only once the node has no pending children
                        // query. Swing's remove does nothing if the throbber was never added.
                        AssetColumnView.this.remove(throbberLabel);
                    }

                    // Recording the expansion lets a column rebuilt for this node skip
                    // startLoading.
                    AssetColumnView.this.context.queryModel.getAssetTreeState().setExpandedState(AssetColumnView.this.treeNode, true);
                    // Needed because removing the throbber and replacing the list contents change
                    // the layout.
                    revalidate();
                    repaint();
                }
            }
        };
        context.queryModel.addExpansionListener(expansionListener);
    }

    private void uninstallListeners() {
        context.queryModel.removeAssetQueryModelListener(queryModelListener);
        context.queryModel.removeExpansionListener(expansionListener);
    }

    private void startLoading() {
        logger.fine("start loading column items");
        // The throbber sits below the list, which stays usable while children load.
        add(throbberLabel, BorderLayout.SOUTH);
        revalidate();
        repaint();
        context.queryModel.queryChildren(treeNode, false, false);
    }

    /**
     * Rebuilds the whole model on every call. Each group's items are sorted in place before
     * setElements publishes the groups, so the view only ever receives sorted groups.
     */
    private void setupGroupedListModel() {
        List<Group<Item>> groups = grouper.createGroups(treeNode);
        for(Group<Item> g : groups) {
            ListModelUtil.sort(g.items, itemComparator);
        }
        groupedListModel.setElements(groups);
    }

    private void assetSelectionChanged() {
        // Maps each selected index to its tree node, in index order, and replaces the tree state's
        // selection with that list; an empty selection clears it.
        List<AssetTreeNode> selection = new ArrayList<>();
        int selectedIndices[] = listView.selectedIndices();
        for(int i = 0; i < selectedIndices.length; i++) {
            selection.add(GroupedListUtil.itemAt(groupedListModel, selectedIndices[i]).treeNode);
        }
        // Updates asset column selection
        context.queryModel.getAssetTreeState().setSelection(selection);
        // Updates the table model (asset table) and from there the assetSelection
        if (context.queryModel instanceof AssetTableModel) {
            ((AssetTableModel)this.context.queryModel).updateAssetSelection();
        }
    }

    /**
     * Orders items by asset name through the default locale's Collator, so names are ranked by
     * language rules rather than by char code. When a name lookup throws NullPointerException,
     * compare logs it and returns 0, so that pair counts as equal.
     */
    private Comparator<Item> itemComparator = new Comparator<Item>() {
        Collator collator = Collator.getInstance();
        @Override
        public int compare(Item o1, Item o2) {
            try {
                return collator.compare(o1.treeNode.getAssetRef().getName(), o2.treeNode.getAssetRef().getName());
            } catch (NullPointerException e) {
                logger.log(Level.SEVERE, "NPE in itemComparator", e);
                return 0;
            }
        }
    };

    /**
     * A single ItemRenderData is reused and overwritten for every row, so a caller must read the
     * returned data before the next getRenderData call.
     */
    private class ItemRendererImpl implements ItemRenderer<Item> {

        ItemRenderData data = new ItemRenderData();
        /**
         * Draws nothing but reserves 16 pixels of width, so leaf rows keep a right-hand icon slot
         * the same width as the arrow slot of non-leaf rows.
         */
        Icon emptyIcon = new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {}
            public int getIconWidth() { return 16; }
            public int getIconHeight() { return 0; }
        };

        Icon checkedOutUserIcon = new ImageIcon(AbstractApplication.class.getResource("icons/checked-out-user-10x10.png"));
        Icon checkedOutOtherIcon = new ImageIcon(AbstractApplication.class.getResource("icons/checked-out-other-10x10.png"));

        @Override
        public ItemRenderData getRenderData(Item item, boolean isSelected, Color bgColor) {
            // Cleared first so a row without an asset reference does not keep the previous row's
            // text and icons.
            data.text = null;
            data.icon = null;
            data.rhsIcon = null;
            if(item.treeNode.getAssetRef() == null) {
                return data;
            }
            data.text = item.treeNode.getAssetRef().getName();
            // TODO: Improve performance of this icon lookup
            Icon assetIcon = item.treeNode.getIcon(bgColor);
            // TODO: Improve performance of this cko lookup
            int checkedOutBy = item.treeNode.getAssetRef().getAsset().getCheckedOutBy();
            // A positive value is read as a user id, and the asset icon is wrapped with a
            // bottom-left overlay. For example, 42 with session user 42 gets the own-user overlay,
            // while 42 with session user 7 gets the other-user overlay.
            if (checkedOutBy > 0) {
                AssetIcon overlayIcon = new AssetIcon(assetIcon);
                if (checkedOutBy == ApplicationSession.getSession().getUserID()) {
                    overlayIcon.addOverlayIcon(checkedOutUserIcon, AssetIcon.OverlayPosition.BOTTOM_LEFT);
                } else {
                    overlayIcon.addOverlayIcon(checkedOutOtherIcon, AssetIcon.OverlayPosition.BOTTOM_LEFT);
                }
                assetIcon = overlayIcon;
            }
            data.icon = assetIcon;
            // Non-leaf rows get an arrow tinted for the current background; leaf rows get the
            // empty spacer.
            if(!item.treeNode.isLeaf()) {
                data.rhsIcon = Resources.getIcon("res/arrow-right.png", bgColor);
            } else {
                data.rhsIcon = emptyIcon;
            }
            return data;
        }

    }

    private class ItemActionHandlerImpl implements ListSelectionManager.ItemActionHandler {

        @Override
        public void handleDoubleClickOnItem(int item, MouseEvent event) {
            // A negative index means the double-click hit no item, so it is ignored.
            if(item < 0) {
                return;
            }
            if (context.assetViewerEventHandlerOpt != null) {
                // Checks out the selection stored in the tree state, not only the clicked row, and
                // passes the event's modifier flags along. Without an event handler a double-click
                // throws UnsupportedOperationException.
                AssetTreeNode[] selectedNodes = context.queryModel.getAssetTreeState().getSelectedDataNodes();
                context.assetViewerEventHandlerOpt.checkOutSelectedAssets(selectedNodes, event.getModifiers());
            } else {
                throw new UnsupportedOperationException("Not implemented yet in dockable component");
            }
        }

        @Override
        public void showContextMenuForItems(int[] items, MouseEvent event, CallBack<Void> contextMenuClosedCallBackOpt) {
            // Even with no items the close callback is called, so the caller always receives its
            // closed notification.
            if(items == null || items.length == 0) {
                CallBackUtil.call(contextMenuClosedCallBackOpt, null);
                return;
            }
            // The clicked items replace the tree-state selection before the menu is built, so the
            // menu acts on exactly those items.
            List<AssetTreeNode> selection = new ArrayList<>();
            for(int i = 0; i < items.length; i++) {
                selection.add(GroupedListUtil.itemAt(groupedListModel, items[i]).treeNode);
            }
            context.queryModel.getAssetTreeState().setSelection(selection);
            if (context.assetViewerEventHandlerOpt != null) {
                if (context.queryModel instanceof AssetTableModel) {
                    ((AssetTableModel)context.queryModel).updateAssetSelection();
                }
                JPopupMenu popupMenu = context.assetViewerEventHandlerOpt.showContextMenu(event.getComponent(),
                        context.queryModel.getAssetTreeState().getSelectedNodes(),
                        event.getX(), event.getY());
                // Runs the close callback once this popup menu closes.
                new ListSelectionManager.PopupMenuClosingHandler(contextMenuClosedCallBackOpt, popupMenu);
            } else {
                throw new UnsupportedOperationException("Context menu not implemented yet in dockable component");
            }
        }
    }
}
