package com.evtator.client.javaclient.importwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.CheckinNewWithParentUpdateAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A picture checked in as the Import checks it in takes the metadata the server maps (AssetMetadataMappingAction)
 * and is stored as a checked-in asset, which the permission checks of a selection take, with its one page.
 */
public class ImportFileTest {

    @Test
    public void importedPictureGetsItsFormatAndSize() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // A fresh temporary directory as the user's asset local folder, set before ImportFile
            // is built, so each run starts from an empty folder.
            client.session().getUserPreferences().getXml().put("asset@local-folder", Files.createTempDirectory("local").toString());
            File picture = client.store.resolve("files/store/assetsa/lake.png").toFile();
            // The import's AssetRef is only built here; nothing is stored until the check-in below
            // commits it.
            AssetRef asset = new ImportFile(client.session(), ClientFileFactory.getInstance().toFileBase(picture), null, false).getAssetRef();
            // ShowDialogFor.NONE keeps the check-in from asking for anything, so the run needs no
            // user.
            client.run(action -> action.executeNextEx(CheckinNewWithParentUpdateAction.createInstance(client.session(),
                    new AssetRef[] { asset }, null, false, CheckinNewAction.ShowDialogFor.NONE, null)));
            AXml stored = client.storedAsset(asset.getId());
            assertEquals("png", stored.get("@format"));
            // The master storage item carries the picture's pixel width; 400 is the width of
            // lake.png in the store.
            assertEquals("400", stored.find("storage_item@key", "master").get("@width_px"));
            // stored as a checked-in asset: available, online, not marked for deletion
            assertEquals("1 0 0", stored.get("@state") + " " + stored.get("@storage_state") + " " + stored.get("@deletion"));
            // The permission check takes a fresh copy loaded by id, so it sees the stored asset
            // rather than the import's in-memory one.
            client.run(action -> assertTrue(AssetPermissionManager.getPermissionArchive(
                    new AssetRef[] { StandInClient.copy(action, asset.getId()) })));
            // its page, as a sample picture's (233), shows the root's preview (Quick View, Asset Preview)
            for (long id : new long[] { asset.getId(), 233 }) {
                LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey(id));
                load.startExecution();
                // Index 0 is the first page; each asset must have a preview storage for it.
                assertNotNull(AssetPermissionManager.getPreviewStoragesOfAllPages(load.getResultAssetRefs()[0].getAsset())[0]);
            }
        } finally {
            // Stops the client even when an assertion fails, so the next test can log in.
            client.stop();
        }
    }
}
