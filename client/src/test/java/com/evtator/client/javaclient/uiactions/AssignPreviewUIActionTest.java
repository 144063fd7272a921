package com.evtator.client.javaclient.uiactions;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.actions.AssignPreviewAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Assign Preview as its UI action starts its action: the user chooses the child whose preview the
 * asset takes; the stand-in stores it, its asset event reaches the client's listeners, and its page shows it.
 */
public class AssignPreviewUIActionTest {

    @Test
    public void chosenChildsPreviewBecomesTheAssets() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // Events arrive on another thread. Capacity 10 bounds them, and add throws once the
            // queue is full.
            BlockingQueue<Long> changed = new ArrayBlockingQueue<>(10);
            client.app.addServerEventListener("AssetEvent", events -> {
                for (ServerEvent event : events) {
                    // Parameter 0 is the changed asset's id, or -1 when the event has none.
                    changed.add(event.getParamLong(0, -1));
                }
            });
            LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey(232));
            load.startExecution();
            AssetRef page = load.getResultAssetRefs()[0];
            AssignPreviewAction action = new AssignPreviewAction(client.session(), page);
            // the placement dialog's choice of the first (only) child with a preview
            action.setActionController((a, dialog) -> {
                // Option 0 is the only child with a preview.
                dialog.setProperty(ActionData.prop_selectedDialogOption, 0);
                return dialog;
            });
            action.startExecution();
            AXml preview = client.storedAsset(232).find("storage_item@key", "preview");
            // The preview points at child 233's file but belongs to asset 232.
            assertEquals("233/lighthouse-preview.jpg", preview.get("@relpath"));
            assertEquals("232", preview.get("@asset_id"));
            // The change count is 1 after this single change. A missing attribute reads as 0.
            assertEquals(1, client.storedAsset(232).getInt("@ccn", 0));
            // poll waits up to 10 s and gives null if no event came, which fails the comparison.
            assertEquals(Long.valueOf(232), changed.poll(10, TimeUnit.SECONDS));
            // its one page shows it (Quick View, Asset Preview)
            load = new LoadAssetsAction(client.session(), new AssetCacheKey(232));
            load.startExecution();
            StorageItem[] pages = AssetPermissionManager.getPreviewStoragesOfAllPages(load.getResultAssetRefs()[0].getAsset());
            assertEquals(1, pages.length);
            assertEquals("233/lighthouse-preview.jpg", pages[0].getRelpath());
        } finally {
            client.stop();
        }
    }
}
