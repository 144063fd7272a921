package com.evtator.client.javaclient.planning;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.LoadTreeAction;
import com.evtator.client.support.planning.PlanningCanvas;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.planning.UpdatedAssetsManager;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Open Planning on Harbor Weekly 42 (600): the planning's assets as LoadTreeAction loads them, laid
 * out on the canvas; the Assets tab's Filter (Not Placed) counts an asset's placements as the tiles
 * of its child elements (PlanningUtil.getPlacementCount), so each asset the issue places is one.
 */
public class PlanningWindowTest {

    /**
     * One client is logged in for the whole class and shared by both tests.
     */
    private static StandInClient client;

    @BeforeClass
    public static void login() throws Exception {
        client = StandInClient.login();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.stop();
    }

    private static AssetRef[] tree() throws Exception {
        LoadAssetsAction issue = new LoadAssetsAction(client.session(), new AssetCacheKey(600));
        issue.startExecution();
        // The tree follows TARGET relations from the loaded issue.
        LoadTreeAction load = new LoadTreeAction(client.session(), issue.getResultAssetRefs()[0], AssetTyping.AssetRelType.TARGET,
            null, null, false, new UpdatedAssetsManager());
        load.startExecution();
        // the canvas shows temp copies of the tree (PlanningModel.setAssetRefTree)
        return AssetUtil.createTempAssetRefs(load.getResultAssetRefTree());
    }

    @Test
    public void placedAssetsOfTheIssueCountAsPlaced() throws Exception {
        AssetRef[] tree = tree();
        PlanningCanvas canvas = new PlanningCanvas(client.session());
        canvas.setAssetRefTree(tree);
        // The tree holds the issue at index 0 and three assets it places, so the loop starts at 1.
        assertEquals(4, tree.length);
        for (int i = 1; i < tree.length; i++) {
            // The asset's name is the failure message, so a failure shows which asset was
            // miscounted.
            assertEquals(tree[i].getAsset().getName(), 1,
                PlanningUtil.getPlacementCount(canvas, tree[i].getAsset(), null, AssetTyping.AssetRelType.TARGET));
        }
    }

    /** Edit Placement OK stores the placement and reloads the planning: the selected tile is found again in the reloaded tree. */
    @Test
    public void selectedTileFollowsTheReload() throws Exception {
        PlanningCanvas canvas = new PlanningCanvas(client.session());
        canvas.setAssetRefTree(tree());
        AssetRef issue = canvas.getAssetRefTree()[0];
        // The tile showing target element 1 of the fourth asset in the tree.
        Tile selected = canvas.getTileByElement(canvas.getAssetRefTree()[3].struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.TARGET, 1)).get(0);
        // The x offset is set to 20 mm on the element relation, the part that is stored.
        selected.getElementRel().setXoffsmm(20);
        AssetTransaction store = new AssetTransaction(client.session());
        store.add(AssetApplicationManager.getInstance().getAssetApplication(issue).createAssetAction(client.session(), issue, 11, null));
        store.startExecution();
        // The reload builds new tiles. The lookup by element and relation must still find the
        // tile, and its offset of 20 shows the store reached the server.
        canvas.setAssetRefTree(tree());
        assertEquals(20, canvas.getTileByElement(selected.getElement(), selected.getElementRel()).getElementXOffset(), 0);
    }
}
