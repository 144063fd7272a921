/*
 * Two client.run steps drive asset 400. The first commits a checkout on one copy, then on a fresh
 * copy points the master at a temporary edited file and renames the asset. It also marks the
 * function SAVE_VERSION with the checkin command, uploads the file and runs the server step in one
 * transaction. The second run sends a plain CHECKIN. After each run, the stored XML is checked for
 * state, version, name, file content and local_url.
 */
package com.evtator.client.javaclient.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

/**
 * The text editor's check-out, File > Save Version (the edited local file uploaded) and Check In
 * as the asset transaction sends them: the stored asset stays checked out with a new version, then
 * is checked in.
 */
public class TextEditorAssetActionTest {

    @Test
    public void checkoutSaveVersionAndCheckin() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            Path edited = Files.writeString(Files.createTempFile("editor-sample", ".txt"), "Edited text");
            client.run(action -> {
                StandInClient.commit(StandInClient.copy(action, 400), "checkout");
                // A fresh copy, taken after the checkout is committed, so the edit starts from the
                // checked-out state.
                AssetRef text = StandInClient.copy(action, 400);
                StorageItem master = text.struct().getStorageItem("master");
                master.setLocalFile(ClientFileFactory.getInstance().toFileBase(edited.toFile()));
                text.getAsset().xml().setAttr("name", "Edited");
                // With SAVE_VERSION, the checkin command leaves the asset checked out (state "2"
                // below), while its version rises to 2.
                text.getAsset().setFunction(Asset.HistoryFunction.SAVE_VERSION);
                text.setAssetManagerCmd("checkin");
                AssetTransaction at = new AssetTransaction();
                // The upload is queued in the transaction before the server step, so the stored
                // storage_item points at the uploaded file by relpath.
                AssetManager.copyToServer(action, at, master);
                at.executeServerStep(Collections.singletonList(text));
                at.commit();
            });
            AXml stored = client.storedAsset(400);
            assertEquals("2", stored.get("@state"));
            assertEquals("2", stored.get("@version"));
            assertEquals("Edited", stored.get("@name"));
            assertEquals("Edited text", Files.readString(client.store.resolve("files/store/" + stored.find("storage_item").get("@relpath"))));
            // the working copy keeps the local file a later Check In (asset table) takes
            assertEquals(edited.toFile().toURI().toString(), stored.find("storage_item").get("@local_url"));

            client.run(action -> {
                AssetRef text = StandInClient.copy(action, 400);
                // CHECKIN ends the checkout: state goes to "1" and version to 3, and
                // checked_out_by and local_url are cleared.
                text.getAsset().setFunction(Asset.HistoryFunction.CHECKIN);
                StandInClient.commit(text, "checkin");
            });
            stored = client.storedAsset(400);
            assertEquals("1", stored.get("@state"));
            assertEquals("3", stored.get("@version"));
            assertNull(stored.get("@checked_out_by"));
            assertNull(stored.find("storage_item").get("@local_url"));
        } finally {
            client.stop();
        }
    }
}
