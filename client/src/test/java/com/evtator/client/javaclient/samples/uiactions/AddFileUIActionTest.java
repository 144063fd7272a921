/*
 * Copies asset 100 and checks it out through an AssetTransaction server step. It moves the
 * existing master onto page 0, adds a second master on page 1 backed by a temporary text file,
 * uploads that file, checks in and commits. The stored XML is then checked for two storage items
 * in page order.
 */
package com.evtator.client.javaclient.samples.uiactions;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

/**
 * Add File to Asset on an asset with a master, as its action's transaction runs (check out, the
 * master moved to a first page, the new file on the next page, uploaded, checked in): the store
 * keeps the moved master once and the new file beside it.
 */
public class AddFileUIActionTest {

    @Test
    public void secondMasterGoesOnANewPage() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            Path file = Files.writeString(Files.createTempFile("added", ".txt"), "Added text");
            client.run(action -> {
                AssetRef asset = StandInClient.copy(action, 100);
                AssetTransaction at = new AssetTransaction();
                asset.setAssetManagerCmd("checkout");
                // The same transaction carries the checkout, the upload and the checkin, and
                // commit ends it after the last step.
                at.executeServerStep(Collections.singletonList(asset));
                StorageItem master = asset.struct().getStorageItemIter("master").first();
                // The master's page, created if absent at position 0, is stored with element_idx 1
                // in the assertion below.
                master.setElementIdx(asset.struct().createOrGetPage(0, AssetTyping.AssetRelType.ACTUAL).getIdx());
                StorageItem added = asset.struct().createStorageItem("master",
                        asset.struct().createOrGetPage(1, AssetTyping.AssetRelType.ACTUAL).getIdx(), "text/plain");
                added.setLocalFile(ClientFileFactory.getInstance().toFileBase(file.toFile()));
                // Uploads the local file before the checkin step sends the asset.
                AssetManager.copyToServer(action, at, added);
                asset.setAssetManagerCmd("checkin");
                at.executeServerStep(Collections.singletonList(asset));
                at.commit();
            });
            AXml stored = client.storedAsset(100);
            assertEquals(2, stored.findAll("storage_item").size());
            // The first stored item keeps sid 100, so the master is kept rather than stored anew.
            assertEquals("100", stored.findAll("storage_item").get(0).get("@sid"));
            String pages = "";
            for (AXml item : stored.findAll("storage_item")) {
                pages += item.get("@element_idx") + " ";
            }
            // Each value is followed by a space, so pages 1 and 2 read "1 2 ".
            assertEquals("1 2 ", pages);
        } finally {
            client.stop();
        }
    }
}
