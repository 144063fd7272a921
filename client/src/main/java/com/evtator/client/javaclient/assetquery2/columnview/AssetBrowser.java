/*
 * Shows the asset query model's tree as a column browser and reports its selection back to the
 * caller. The constructor saves the model's current sort orders and applies its own sort and query
 * options. It then builds the Browser through AssetBrowserConfig and registers a model listener. A
 * change at the root rebuilds the whole browser, then reopens the previous path and column widths;
 * a tree-state change copies the model's selection into the columns. Selection is read from the
 * model's AssetTreeState, not from the browser widgets, and dispose releases the browser and
 * removes the listener.
 */
package com.evtator.client.javaclient.assetquery2.columnview;

import com.evtator.client.javaclient.assettable.AssetQueryModelListener;
import com.evtator.client.javaclient.assettable.AssetQueryModelListenerAdapter;
import com.evtator.client.javaclient.assettable.AssetTable;
import com.evtator.client.javaclient.assettable.AssetTableDefinition;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.NonSortableAssetViewer;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.support.assetquery.QueryOptions;
import com.evtator.client.support.assetquery.columnview.Item;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.FocusManager;
import com.evtator.client.uisupport.browser.Browser;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;

/**
 * Asset viewer that shows the query result as a column browser.
 */
public class AssetBrowser extends ScrollableComponent implements NonSortableAssetViewer {

    /**
     * One shared instance, applied to the query model by every AssetBrowser constructor.
     */
    private static final QueryOptions QUERY_OPTIONS = new QueryOptions(true, true);
    private final ColumnViewContext context;

    private Browser<AssetColumnView> browser;
    private AssetQueryModelListener queryModelListener;
    /**
     * The model's sort orders as they were before this viewer replaced them, handed back through
     * getSavedSortOrders.
     */
    private final Pair<SortOrder, SortOrder> savedSortOrders;

    public AssetBrowser(ColumnViewContext context) {
        super(null);
        this.context = context;
        setTrackViewportHeight(ScrollableComponent.TrackViewportSize.YES);
        setTrackViewportWidth(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);
        // Must be read before the default sort below overwrites the model's sort orders.
        savedSortOrders = new Pair<SortOrder, SortOrder>(context.queryModel.getPrimarySortOrder(), context.queryModel.getSecondarySortOrder());
        // With no query yet, sorts by "@name" with no secondary order; an existing query keeps its
        // sort orders.
        if (context.queryModel.getQuery() == null) {
            // set default sort order
            context.queryModel.setSortOrders(new SortOrder("@name", true), null);
        }
        // Sort and options are set before setup() and installListeners(), so any events these
        // setters fire reach no listener of this viewer.
        context.queryModel.setQueryOptions(QUERY_OPTIONS);
        setup();
        installListeners();
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void expandTopLevelNodes(AssetTableModel.ExpansionListener listener) {
    }

    @Override
    public AssetQueryModelInterface getAssetQueryModel() {
        return context.queryModel;
    }

    @Override
    public AssetSelection getAssetSelection() {
        WritableAssetSelection sel = new AssetSelectionImpl();
        getAssetSelection(sel);
        return sel;
    }

    @Override
    public void getAssetSelection(WritableAssetSelection assetSelection) {
        // The selection comes from the model's tree state, so it matches what the model considers
        // selected even if a column shows otherwise.
        AssetTreeNode[] selectedNodes = getSelectedAssetRefNodesSorted();
        AssetSelectionNode[] assetSelectionNodes = AssetTable.createAssetSelectionNodes(selectedNodes);
        // The session's online flag is passed along with the nodes.
        assetSelection.setSelection(assetSelectionNodes, context.queryModel.getAppSession().isOnline());
    }

    @Override
    public JComponent getViewerComponent() {
        return this;
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void setFocusManager(FocusManager focusManager) {
    }

    public void setup(AssetTableDefinition assetTableDef, String key) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public Pair<SortOrder, SortOrder> getSavedSortOrders() {
        return savedSortOrders;
    }

    @Override
    public void dispose() {
        // Disposes the current browser; the listener is removed too, so later model events do not
        // rebuild a disposed viewer.
        browser.dispose();
        uninstallListeners();
    }

    /**
     * Builds a fresh Browser each time; AssetBrowserConfig captures the model's root node when
     * created, so a new config is what makes a replaced root visible.
     */
    private void setup() {
        if (browser != null) {
            removeAll();
            browser.dispose();
        }
        browser = new Browser<AssetColumnView>(new AssetBrowserConfig(context));
        add(browser.getComponent(), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    private void installListeners() {
        queryModelListener = new AssetQueryModelListenerAdapter() {
            @Override
            public void assetSubtreeChanged(AssetQueryModelInterface model, AssetTreeNode node) {
                // Only a change whose node has no parent (the root) triggers a rebuild; changes
                // deeper in the tree are left to the existing columns.
                if (node.getParent() == null) {
                    // root node changed => top-level list
                    // -> restore state after list has changed
                    List<Item> path = AssetBrowserUtil.getCurrentPath(browser);
                    int[] columnWidthList = browser.getColumnWidthList();
                    setup();
                    // openPath stops at the first path item it cannot find, so after a root change
                    // that removed an item, only the columns before it are reopened.
                    AssetBrowserUtil.openPath(browser, path);
                    browser.setColumnWidthList(columnWidthList);
                }
            }
            @Override
            public void assetTreeStateChanged(AssetQueryModelInterface model) {
                // Selected nodes with differing parents shrink to the top-level ones, so the
                // selection lands in the first column.
                List<Item> selectedItems = AssetBrowserUtil.getSelectedItems(context.queryModel);
                AssetBrowserUtil.select(browser, selectedItems);
            }
        };
        context.queryModel.addAssetQueryModelListener(queryModelListener);
    }

    private void uninstallListeners() {
        context.queryModel.removeAssetQueryModelListener(queryModelListener);
    }

    /**
     * Result is in depth-first pre-order: a parent before its children, siblings in child index
     * order.
     */
    private AssetTreeNode[] getSelectedAssetRefNodesSorted() {
        List<AssetTreeNode> l = new ArrayList<AssetTreeNode>();
        collectSelectedAssetRefNodes(context.queryModel.getRootNode(), l, context.queryModel.getAssetTreeState());
        return l.toArray(new AssetTreeNode[l.size()]);
    }

    /**
     * Adds a node only when it has an asset reference and is selected, but always descends into
     * all children, so selected nodes below unselected or reference-less parents are still found.
     */
    private void collectSelectedAssetRefNodes(AssetTreeNode node, List<AssetTreeNode> list, AssetTreeState state) {
        if (node == null) {
            return;
        }
        if (node.getAssetRef() != null) {
            if (state.isSelected((TreeNode)node)) {
                list.add(node);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AssetTreeNode child = (AssetTreeNode)node.getChildAt(i);
            collectSelectedAssetRefNodes(child, list, state);
        }
    }


    @Override
    public void setPreviewHeight(int height) {
    }

    @Override
    public int getDefaultSliderValue() {
        return 0;
    }

    @Override
    public int getMaximumSliderValue() {
        return 0;
    }

    @Override
    public int getMinimumSliderValue() {
        return 0;
    }

    @Override
    public boolean isScalable() {
        return false;
    }

    @Override
    public void savePreferences(AXml componentPref) {
    }

    @Override
    public void restoreAssetTreeState() {
    }

    @Override
    public void scrollSelectionToVisible() {
    }

    @Override
    public boolean canPrint() {
        return false;
    }

    @Override
    public void setHandleDragByParent(boolean handleDragByParent) {
    }

    /**
     * The browser tracks the viewport height and fills its width, so the caller's scroll pane
     * mainly handles horizontal overflow.
     */
    @Override
    public boolean wrapInScrollPane() {
        return true;
    }

    @Override
    public void setFocused(boolean isFocused) {
    }

    @Override
    public void setDropMode(DropMode dropMode) {
    }

    @Override
    public int[] getViewSelection() {
        return null;
    }

    @Override
    public void setViewSelection(int[] indexes) {
    }
}
