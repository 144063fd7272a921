package com.evtator.client.javaclient.contenteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.assetquery.QueryCommandXmlUtil;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content editor: the Placed Assets tab's query of the checked-out article; the picture its
 * content places, kept by Check In and dropped from both assets by a Check In without it; a placed
 * article's placement stored once though each update of the article sends it.
 */
public class ContentEditorWindowTest {

    /**
     * The field is static because JUnit calls BeforeClass and AfterClass methods statically, and
     * those methods set and stop it.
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

    /** The tab's query (PlacedAssetsQueryComponent.componentRealized), its expand key as the table's query (QueryAssetsAction4, type 2) sends it. */
    private static QueryAssetsAction placedAssets() throws Exception {
        XMLAssetQuery query = new XMLAssetQuery();
        // In CHECKEDOUT mode the query matches 403 only while it is checked out. The first test
        // expects no result before the check-out and one copy after it.
        query.setQueryMode(XMLAssetQueryBase.QueryMode.CHECKEDOUT);
        query.addCondition("evtator:asset.id", 403L);
        // The expand XML names 403 through a temporary asset and asks for expansion type 2. The
        // first test reads the expanded children under expand-assets-403-0.
        QueryCommandXmlUtil.setupExpandAssetXml(query.getSearchXml(),
                AssetFactory.createTempAsset(client.session().getDatabaseName(), 403, 0, -2), 2, false, null);
        QueryAssetsAction action = new QueryAssetsAction(query);
        action.startExecution();
        return action;
    }

    /** Check In as ContentEditorAssetApplication.commitContent stores the placements the article's content names. */
    private static void checkIn(List<CustomContentHandler.ChildAssetInfo> placements) throws Exception {
        client.run(action -> {
            // Each check-in starts from a fresh copy of 403, so the given list replaces any
            // placements stored before, and an empty list drops them all.
            AssetRef article = StandInClient.copy(action, 403);
            ContentEditorAssetApplication.updateChildAssetRels(article, placements, action);
            // The copy is marked as a check-in before the commit sends it with the checkin
            // command.
            article.getAsset().setFunction(Asset.HistoryFunction.CHECKIN);
            StandInClient.commit(article, "checkin");
        });
    }

    @Test
    public void placedPictureKeptByCheckInAndDroppedFromBothAssetsWithoutIt() throws Exception {
        // The queue is unbounded, so it keeps every AssetEvent received after the listener was
        // added. Each event is reduced to its asset id and CCN, joined by a slash, so the last
        // step can wait for one exact change.
        BlockingQueue<String> changed = new LinkedBlockingQueue<>();
        client.app.addServerEventListener("AssetEvent", events -> {
            for (ServerEvent event : events) {
                changed.add(event.getParam(0) + "/" + event.getCCN());
            }
        });
        assertEquals(0, placedAssets().getResultAssets().size());
        // Checking out 403 creates the copy that the Placed Assets query lists.
        client.run(action -> StandInClient.commit(StandInClient.copy(action, 403), "checkout"));

        QueryAssetsAction placed = placedAssets();
        AssetRef copy = placed.getResultAssets().get(0);
        // The copy reports version -2, and the picture's parent relation names that same version.
        assertEquals(-2, copy.getCurrversion());
        AXml child = placed.getResultXml().find("expand-assets-403-0.asset");
        assertEquals("401", child.get("@id"));
        assertEquals("-2", child.find("parent_asset_rel").get("@parent_currversion"));

        // DetachPlacedAssetUIAction.calculateEnabledState: the picture as the client loads it relates to the copy
        client.run(action -> assertNotNull(LoadAssetsAction.loadAsset(action, new AssetCacheKey(401)).getAsset().struct()
                .getParentAssetRel(copy.getAsset(), AssetTyping.AssetRelType.ACTUAL)));
        // the content's asset id at its form's content placement (AssetRefWidget), as ChildAssetRelUpdater reads it
        AtomicLong picture = new AtomicLong();
        // Reads the content of a copy of 403 at the source that the form of asset 402 marks as the
        // content placement, with 0 as the fallback. The id found there becomes the only placement
        // sent.
        client.run(action -> picture.set(ContentEditorUtil.loadContent(StandInClient.copy(action, 403)).getLong(ContentEditorUtil.loadEditorDef(
                LoadAssetsAction.loadAsset(action, new AssetCacheKey(402))).find("xe:part.xe:group.xe:assetref@is-content-placement", "true").get("@source"), 0)));
        checkIn(Collections.singletonList(new CustomContentHandler.ChildAssetInfo(picture.get(), -1, null, null)));
        // The placement is stored on both sides: 403 lists 401 as a child, and 401 lists 403 as
        // its parent.
        assertEquals("401", client.storedAsset(403).get("child_asset_rel@child_asset"));
        assertEquals("403", client.storedAsset(401).get("parent_asset_rel@parent_asset"));

        // the picture removed from the content: no placement named
        client.run(action -> StandInClient.commit(StandInClient.copy(action, 403), "checkout"));
        // An empty list is a Check In after the picture was removed from the content.
        checkIn(Collections.emptyList());
        assertNull(client.storedAsset(403).find("child_asset_rel"));
        assertNull(client.storedAsset(401).find("parent_asset_rel"));
        // The event to wait for is 401's at its stored CCN, which is the notice of this last
        // change to the picture.
        String event = "401/" + client.storedAsset(401).get("@ccn");
        String received;
        // Skips earlier events until the expected one arrives. poll gives null after ten seconds
        // without any event, which ends the loop and fails the assertion.
        do {
            received = changed.poll(10, TimeUnit.SECONDS);
        } while (received != null && !received.equals(event));
        assertEquals(event, received);
    }

    @Test
    public void placementStoredOnceThoughSentWithEachUpdate() throws Exception {
        client.run(action -> {
            AssetRef article = LoadAssetsAction.loadAsset(action, new AssetCacheKey(421));
            // Two passes send the same placement twice from the same loaded article.
            for (int i = 0; i < 2; i++) {
                // as ChildAssetRelUpdater.UpdateAction stores the placements of the edited content
                AssetRef temp = article.createTempAssetRef();
                // Each pass works on a new temporary copy of 421 that names 403 with
                // "article-body" as its only placement.
                ContentEditorAssetApplication.updateChildAssetRels(temp,
                        Collections.singletonList(new CustomContentHandler.ChildAssetInfo(403, -1, "article-body", null)), action);
                AssetTransaction update = new AssetTransaction(client.session());
                update.add(new DefaultAssetAction(client.session(), DefaultAssetApplication.getInstance(), temp, 11));
                update.startExecution();
            }
        });
        // The second update, which names the same placement, leaves one element relation, not two.
        assertEquals(1, client.storedAsset(421).findAll("child_asset_element_rel").size());
    }
}
