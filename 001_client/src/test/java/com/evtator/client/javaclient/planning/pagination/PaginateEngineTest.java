package com.evtator.client.javaclient.planning.pagination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;

import java.util.List;

import org.junit.Test;

/**
 * Paginate All on Harbor Weekly 43 Page 1 (640): the articles' placements are detached and placed
 * anew on the page as PlanningModel does it, and stored in one transaction with the articles. Each
 * new placement is one relation seen from both assets: the article as the client loads it holds
 * it alone, with the sid by which the planning finds the page's side of it (a later detach).
 */
public class PaginateEngineTest {

    @Test
    public void placementsRelateBothAssetsBySid() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            client.run(action -> {
                AssetRef page = StandInClient.copy(action, 640);
                AssetRef article = StandInClient.copy(action, 641);
                // PlanningModel.detachAssetElementsNoStore, then placeTargetElementsNoStore
                page.getAsset().getFirst(new ChildAssetElementRel().setSid(6411L)).delete();
                page.struct().createChildAssetElementRel(1, article.getAsset(), 0, AssetTyping.AssetRelType.TARGET);
                article.setFunction(Asset.HistoryFunction.PLACE_TARGET_ELEMENT);
                article.getAsset().setModified(true);
                AssetTransaction store = new AssetTransaction(client.session());
                for (AssetRef changed : new AssetRef[] { article, page }) {
                    store.add(new DefaultAssetAction(client.session(), DefaultAssetApplication.getInstance(), changed, 11));
                }
                store.startExecution();

                Asset placed = LoadAssetsAction.loadAsset(action, new AssetCacheKey(641)).getAsset();
                List<ParentAssetElementRel> rels = placed.getAll(ParentAssetElementRel.class);
                assertEquals(1, rels.size());
                assertTrue(rels.get(0).getSid() > 0);
                // PlanningModel.moveElementsToParentAsset: the page's side of the tile's relation
                assertNotNull(LoadAssetsAction.loadAsset(action, new AssetCacheKey(640)).getAsset()
                        .getFirst(new ChildAssetElementRel().setSid(rels.get(0).getSid())));
            });
        } finally {
            client.stop();
        }
    }
}
