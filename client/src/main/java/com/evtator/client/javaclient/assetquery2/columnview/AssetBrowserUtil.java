package com.evtator.client.javaclient.assetquery2.columnview;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.support.assetquery.columnview.Item;
import com.evtator.client.uisupport.browser.Browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Utilities for {@link AssetBrowser}.
 */
class AssetBrowserUtil {

    private static Logger logger = MiscUtil.getLogger();

    /**
     * Find the path in a {@link Browser} to the active item.
     * Returns a list of all selected items from top column to last column
     * except the items in the last column.
     * 
     * @param browser the browser object
     * @return the path to the active item.
     */
    public static List<Item> getCurrentPath(Browser<AssetColumnView> browser) {
        List<AssetColumnView> columnViewList = browser.getColumnViewList();
        List<Item> path = new ArrayList<Item>();
        // The last column is left out: its selection is the active item itself, not part of the
        // path leading to it.
        for (int i = 0; i < columnViewList.size() - 1; i++) {
            AssetColumnView cv = columnViewList.get(i);
            int[] selectedIndices = cv.selectedIndices();
            // The path stops at the first column with no selection or with several, so it holds
            // only the unambiguous prefix.
            if (selectedIndices == null || selectedIndices.length != 1) {
                // invalid or ambiguous state
                break;
            }
            int selectedIndex = selectedIndices[0];
            path.add(cv.getItemAt(selectedIndex));
        }
        return path;
    }

    /**
     * Find selected items in a {@link Browser}.
     * Return all selected nodes in the last column.
     * 
     * @param browser the browser object
     * @return list of selected items, or null if the browser has no columns
     */
    public static List<Item> getSelectedItems(Browser<AssetColumnView> browser) {
        // With no columns this returns null, not an empty list; select() treats both as clearing
        // the last column.
        int columnCount = browser.getColumnViewCount();
        if (columnCount == 0) {
            return null;
        }
        AssetColumnView lastColumnView = browser.getColumnView(columnCount - 1);
        List<Item> items = new ArrayList<Item>();
        int[] selectedIndices = lastColumnView.selectedIndices();
        for (int i = 0; i < selectedIndices.length; i++) {
            items.add(lastColumnView.getItemAt(selectedIndices[i]));
        }
        return items;
    }

    /**
     * Select a path in a {@link Browser} so the finally selected
     * item is shown in a new column.
     * 
     * @param browser the browser
     * @param path path to select
     * @return true if successful, false if path could not be opened
     *         completely
     */
    public static boolean openPath(Browser<AssetColumnView> browser, List<Item> path) {
        if (path == null) {
            return false;
        }
        for (int i = 0; i < path.size(); i++) {
            // Each select is expected to open the next column, so column i should exist once item
            // i-1 has been selected.
            if (i < browser.getColumnViewCount()) {
                AssetColumnView cv = browser.getColumnView(i);
                int index = indexOf(cv, path.get(i));
                if (index >= 0) {
                    cv.select(index);
                } else {
                    // Items are matched by MiscUtil.isSameElement rather than by position, since
                    // the rebuilt column may hold new Item objects in a new order.
                    logger.fine("openPath: did not find path item in column #" + i + ", item count in column: " + cv.itemCount());
                    return false;
                }
            } else {
                logger.warning("openPath: column view #" + i + " not created yet?");
                return false;
            }
        }
        return true;
    }

    /**
     * Select nodes in a {@link Browser}.
     * 
     * @param browser the browser object
     * @param items the nodes to select
     */
    public static void select(Browser<AssetColumnView> browser, List<Item> items) {
        if (browser.getColumnViewCount() == 0) {
            return;
        }
        if (items == null || items.size() == 0) {
            List<Item> emptyItemList = Collections.emptyList();
            browser.getColumnView(browser.getColumnViewCount() - 1).select(emptyItemList);
        } else {
            // The target column is the one showing the first item's parent;
            // getSelectedItems(model) leaves only items sharing that parent. If no column shows
            // it, nothing is selected.
            AssetColumnView cv = findColumnView(browser, items.get(0));
            if (cv != null) {
                cv.select(items);
            }
        }
    }

    private static AssetColumnView findColumnView(Browser<AssetColumnView> browser, Item item) {
        AssetTreeNode parentNode = item.treeNode.getParent();
        for (AssetColumnView cv : browser.getColumnViewList()) {
            // Column and parent are compared by identity, so the column must hold the same node
            // object, not an equal copy.
            if (cv.getTreeNode() == parentNode) {
                return cv;
            }
        }
        return null;
    }

    private static int indexOf(AssetColumnView cv, Item item) {
        for (int i = 0; i < cv.itemCount(); i++) {
            if (MiscUtil.isSameElement(item, cv.getItemAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the items to select in a column view from the
     * selected asset tree nodes.
     * In the unlikely case that the nodes have different
     * parents, a list with only the top-level nodes will
     * be returned, which will cause the browser to
     * select the first column.
     * 
     * @param model the asset query model
     * @return the items to select
     */
    public static List<Item> getSelectedItems(AssetQueryModelInterface model) {
        AssetTreeState treeState = model.getAssetTreeState();
        List<Item> result = new ArrayList<Item>();
        AssetTreeNode commonParent = null;
        for (AssetTreeNode node : treeState.getSelectedNodes()) {
            if (commonParent == null) {
                // the first node
                commonParent = node.getParent();
            } else {
                // Once the parents differ, the common parent becomes the root, so the pruning
                // below keeps only top-level nodes. Example: nodes under parents A and B give no
                // items unless some selected node sits directly under the root.
                if (node.getParent() != commonParent) {
                    // do not select, just open
                    commonParent = model.getRootNode();
                }
            }
            result.add(new Item(node));
        }
        // delete all items with different parent
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i).treeNode.getParent() != commonParent) {
                result.remove(i);
            }
        }
        return result;
    }
}
