package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.support.applet.misc.CSObserver;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.util.XMLAssetQueryBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This component performs an asset query being restricted to search only those assets that
 * are placed in the checkedout asset of an {@link com.evtator.client.javaclient.contenteditor.ContentEditorWindow}.
 * It updates its selection in order to select the row in the result table
 * that corresponds to the asset placement of the frame that is current in the IC editor.
 */
public class PlacedAssetsQueryComponent extends AssetQueryComponent {

    /** Logger for this class. */
    private static Logger logger = MiscUtil.getLogger();
    private CSObserver<ContentEditorWindow.AssetPlacementFocused> assetPlacementFocusListener;

    public PlacedAssetsQueryComponent() {
        super();
        doNotSetWindowTitle = true;
    }

    /**
     * Query type code passed to the AssetQueryComponent base; the base defines its meaning.
     */
    @Override
    protected int getQueryType() {
        return 2;
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        // Local properties must be set before super.init, which reads the context while
        // initialising.
        context.setLocalProperty("viewType", "table-asset-content-editor-checked-out-asset");
        context.setLocalProperty("showAssetCounters", false);
        super.init(context);
    }

    @Override
    protected void componentRealized() {
        // Without an assetRef nothing is queried and no focus listener is attached, so the
        // component stays empty.
        AssetRef assetRef = (AssetRef) getContext().getProperty("assetRef");
        if (assetRef != null) {

            long assetId = assetRef.getId();

            // Set query
            XMLAssetQuery query = new XMLAssetQuery();
            // CHECKEDOUT mode with the asset id restricts results to the checked out asset itself.
            query.setQueryMode(XMLAssetQueryBase.QueryMode.CHECKEDOUT);
            query.addCondition("evtator:asset.id", assetId);
            // Expand key with current version -2, the checked out state, so the tree shows the
            // placed children of that version.
            List<AssetCacheKey> expandKeys = Collections.singletonList(new AssetCacheKey(assetId, 0, -2));
            query.addExpandKeys(expandKeys);

            // Execute query
            AbstractWindow window = getContext().getController().getWindow();
            getQueryService().executeQuery(query, new AssetQueryInterface.ExecutionParams(window, window.getDefaultActionStateListener()));

            // Attach the current selection change listener
            ContentEditorWindowService cewService = getContext().getService(ContentEditorWindowService.class);
            // The listener exists only inside a content editor window; otherwise selection never
            // follows the focused placement.
            if (cewService != null) {
                assetPlacementFocusListener = new CSObserver<ContentEditorWindow.AssetPlacementFocused>(cewService.observable, ContentEditorWindow.AssetPlacementFocused.class) {
                    @Override
                    public void handle(ContentEditorWindow.AssetPlacementFocused object) {
                        updateSelection(object.assetRef);
                    }
                };
            }
        }
    }

    /**
     * Update the selection in the treetable: selects the nodes for the given asset placement.
     *
     * @param focusedPlacement the current asset placement in the IC story
     */
    private void updateSelection(AssetRef focusedPlacement) {

        // Runs on the EDT because it changes Swing model state; checkOnEDTEx enforces that.
        AssetTableModel model = getAssetTableModel();
        CSSwingUtilities.checkOnEDTEx();
        logger.fine("updateLayoutQuerySelection");
        AssetTreeState assetTreeState = model.getAssetTreeState();
        // Selection is cleared first so a null placement or empty tree leaves nothing selected
        // instead of a stale row.
        assetTreeState.clearSelection();

        if (focusedPlacement == null) {
            return;
        }

        AssetTreeNode rootNode = model.getRootNode();
        if (rootNode == null) {
            return;
        }

        if (rootNode.getChildCount() == 0) {
            return;
        }

        boolean found_nodes = false;
        // One asset may be placed several times, so every matching node is selected.
        AssetTreeNode[] nodes =model.find(focusedPlacement.getId());
        if (logger.isLoggable(Level.FINE))
            logger.fine("Found corresponding nodes:" + Arrays.asList(nodes));
        for (AssetTreeNode node : nodes) {
            // Set selection state leaf node
            assetTreeState.setSelectedState((TreeNode) node, true);
            found_nodes = true;
        }
        // The state is written back only when something matched, avoiding a needless tree refresh
        // and scroll.
        if (found_nodes) {
            // Set the asset tree state that selects enable the expansion of the node for the selected element
            model.setAssetTreeState(assetTreeState, true);
            // Ensure the visibility of the node
            getAssetViewer().scrollSelectionToVisible();
        }
    }

    @Override
    public void dispose() {
        // Null when componentRealized found no assetRef or no content editor service.
        if (assetPlacementFocusListener != null)
            assetPlacementFocusListener.dispose();
        super.dispose();
    }

}
