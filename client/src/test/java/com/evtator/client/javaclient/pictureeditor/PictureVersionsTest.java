package com.evtator.client.javaclient.pictureeditor;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.AssetVersionRestoreAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Harbor at Dawn (1) checked in twice with another master file: after each check-in the client's
 * file cache reads the preview of the new version; Versions > version 1 > Create New Version makes
 * a version with version 1's master, and for Lighthouse Article (en) (530) one with version 1's text preview.
 */
public class PictureVersionsTest {

    @Test
    public void eachCheckInKeepsItsOwnFiles() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            client.session().getUserPreferences().getXml().put("asset@local-folder", Files.createTempDirectory("local").toString());
            // Before any check-in, the preview of version 1 is 320 pixels wide; each check-in
            // below must replace it.
            assertEquals(320, image(client, "preview", new AssetCacheKey(1)).getWidth());
            // Each row holds the new master's width and height in pixels, then the preview width
            // expected after checking it in. In both rows that width is four fifths of the master
            // width (200 gives 160, 300 gives 240).
            for (int[] size : new int[][] { { 200, 300, 160 }, { 300, 100, 240 } }) {
                Path file = Files.createTempFile("harbor", ".jpg");
                ImageIO.write(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB), "jpeg", file.toFile());
                client.run(action -> {
                    // The check-out is committed in its own copy first, so the check-in below
                    // starts from a checked-out asset.
                    StandInClient.commit(StandInClient.copy(action, 1), "checkout");
                    AssetRef picture = StandInClient.copy(action, 1);
                    StorageItem master = picture.struct().getStorageItem("master");
                    master.getElement().setWidthMm(null); // left to the server, as the picture editor does
                    master.getElement().setHeightMm(null);
                    master.setLocalFile(ClientFileFactory.getInstance().toFileBase(file.toFile()));
                    picture.setAssetManagerCmd("checkin");
                    AssetTransaction at = new AssetTransaction();
                    // The master file goes to the server inside the transaction before the server
                    // step that checks the asset in.
                    AssetManager.copyToServer(action, at, master);
                    at.executeServerStep(Collections.singletonList(picture));
                    at.commit();
                });
                assertEquals("preview width", size[2], image(client, "preview", new AssetCacheKey(1)).getWidth());
                // The server derives the width in mm from the pixel width at 72 dpi: 200 px is 200
                // * 25.4 / 72, about 70.56 mm. The tolerance is 0.01 mm.
                assertEquals(size[0] * 25.4 / 72, client.storedAsset(1).find("asset_element@idx", "0").getDouble("@width_mm", 0), 0.01);
            }
            // Versions > version 1 > Create New Version, as AssetCreateNewVersionUIAction runs it
            client.run(action -> action.executeNextEx(new AssetVersionRestoreAction(client.session(),
                    LoadAssetsAction.loadAsset(action, new AssetCacheKey(1, 1, 1)).createTempAssetRef())));
            // 640 is version 1's master width, not either master checked in above, so the restore
            // really brought back the old file.
            assertEquals("master width", 640, image(client, "master", new AssetCacheKey(1)).getWidth());
            // Before the restore, asset 530's text preview holds the current version's text.
            assertEquals("The Lighthouse Reopens", text(client, new AssetCacheKey(530)));
            client.run(action -> action.executeNextEx(new AssetVersionRestoreAction(client.session(),
                    LoadAssetsAction.loadAsset(action, new AssetCacheKey(530, 1, 1)).createTempAssetRef())));
            assertEquals("Lighthouse to Reopen", text(client, new AssetCacheKey(530)));
        } finally {
            // Stopped in finally, so a failed assertion still ends the client.
            client.stop();
        }
    }

    /** The picture of the asset's storage item (master, or the preview Quick View shows) read through the client's file cache. */
    private static BufferedImage image(StandInClient client, String key, AssetCacheKey asset) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        StorageItem[] storage = new StorageItem[1];
        client.run(action -> {
            AssetRef ref = LoadAssetsAction.loadAsset(action, asset);
            // The preview is looked up through AssetPermissionManager; any other key is taken as
            // the name of a storage item.
            storage[0] = key.equals("preview") ? AssetPermissionManager.getPreviewStorage(ref.getAsset()) : ref.struct().getStorageItem(key);
        });
        return client.app.getFileCache2().getImageSync(FileCacheResource.createWithStorageItem(storage[0])).image;
    }

    /** The first line of the asset's text preview (Quick View's text) read through the client's file cache. */
    private static String text(StandInClient client, AssetCacheKey asset) throws Exception {
        StorageItem[] storage = new StorageItem[1];
        client.run(action -> storage[0] = LoadAssetsAction.loadAsset(action, asset).struct().getStorageItem("text-preview"));
        // Only the first line is compared. An empty file makes get(0) throw
        // IndexOutOfBoundsException.
        return Files.readAllLines(client.app.getFileCache2().getFileSyncEx(storage[0]).toPath()).get(0);
    }
}
