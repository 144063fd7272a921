/*
 * Configures the Browser for AssetBrowser: a fixed starting width of 200 per column, the list
 * background for empty columns, no resize handler, and the factory for column views. The first
 * column shows the model's root node as captured at construction, and each later column shows the
 * tree node of the item picked in the previous column. Returning null from the factory means no
 * further column.
 */
package com.evtator.client.javaclient.assetquery2.columnview;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.columnview.RelationTypeGrouper2;
import com.evtator.client.uisupport.browser.BrowserConfig;
import com.evtator.client.uisupport.browser.ColumnResizeHandler;
import com.evtator.client.uisupport.browser.ColumnSelectionChangeHandler;

import java.awt.Color;

public class AssetBrowserConfig implements BrowserConfig<AssetColumnView> {

    private final ColumnViewContext context;
    /**
     * Fixed when the config is built; a changed root needs a new config.
     */
    private final AssetTreeNode rootNode;

    public AssetBrowserConfig(ColumnViewContext context) {
        this.context = context;
        rootNode = context.queryModel.getRootNode();
    }

    @Override
    public int initialColumnWidth() {
        return 200;
    }

    @Override
    public Color emptyColumnBackground() {
        return Colors.getListBackground();
    }

    @Override
    public AssetColumnView createColumnView(AssetColumnView prevView, int prevViewItemIndex, ColumnSelectionChangeHandler selectionChangeHandler) {
        // Without a query there is nothing to show, so not even the first column is created.
        if (context.queryModel.getQuery() == null) {
            return null;
        }
        // Example: choosing item 3 in column 0 opens a column for that item's tree node; an item
        // with a null tree node ends the chain.
        AssetTreeNode treeNode = prevView != null ? prevView.getItemAt(prevViewItemIndex).treeNode : rootNode;
        if (treeNode == null) {
            // no more columns
            return null;
        }
        return new AssetColumnView(context, treeNode, selectionChangeHandler, new RelationTypeGrouper2());
    }

    @Override
    public ColumnResizeHandler columnResizeHandler() {
        return null;
    }

}
