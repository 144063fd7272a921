package com.evtator.client.javaclient.planning.pagination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.StandInPlanning;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.planning.pagination.Ad;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.support.xml.AXml;

import java.util.List;

import org.junit.Test;

/**
 * Pages > Paginate All on Harbor Weekly 43 Page 1 (640), as PaginateUIAction runs the engine: the
 * articles' placements are detached and placed anew on the page, stored in one transaction with
 * the articles. Each new placement is one relation seen from both assets: the article holds it
 * alone, with the sid by which the planning finds the page's side of it (a later detach).
 */
public class PaginateEngineTest {

    @Test
    public void newPlacementsRelateBothAssetsBySid() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            PlanningModel model = StandInPlanning.open(client, 640);
            client.run(action -> {
                // The engine runs inside a client action, as the UI action runs it.
                PaginateEngine engine = new PaginateEngine(new PaginationSettings(action, model));
                List<Tile> pages = engine.getPageTileList(null);
                AssetFormat format = AssetUtil.getAssetFormat(pages.get(0).getElement());
                // The ads are laid out with the column gutter and width of the first page's
                // format.
                List<Ad> ads = engine.createAdsFromPages(null, format.getColumnGutterMm(), format.getColumnWidthMm());
                engine.performPagination(model.getPlanningComponent(), null, pages, engine.createEnvironment(null, pages, ads));
            });
            // the engine places and stores on the event thread after it
            StandInPlanning.update(model, () -> { });
            List<AXml> rels = client.storedAsset(641).findAll("parent_asset_element_rel");
            // The article holds exactly one placement after pagination.
            assertEquals(1, rels.size());
            // The placement's sid differs from "6411", so the stored placement is a new one.
            assertNotEquals("6411", rels.get(0).get("@sid"));
            // The page asset holds a child relation with the same sid; this is the link by which
            // the planning finds the page's side.
            assertNotNull(client.storedAsset(640).find("child_asset_element_rel@sid", rels.get(0).get("@sid")));
        } finally {
            client.stop();
        }
    }
}
