package com.evtator.client.javaclient.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetCacheKey;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Translation 1 on Ferry Story (560), Save Version: the check-in first stores the edited content
 * (TranslationModel.storeContent, StoreContentAction); the checked-out text takes the stored asset
 * the server answers as an asset of its own, not as a node of the answer.
 */
public class TranslationModelTest {

    @Test
    public void storedContentsAssetStandsAlone() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey(560));
            load.startExecution();
            AssetRef text = load.getResultAssetRefs()[0];
            // as the translation window opens the text (its content loaded in the background) and its check-out sets it on the model
            TranslationModel model = new TranslationModel(client.session(), null, text, false);
            // Waits at most 200 × 50 ms = 10 s for the background load. After that the test goes
            // on and fails on the missing content.
            for (int i = 0; i < 200 && (model.getContent() == null || model.isBusy()); i++) {
                Thread.sleep(50);
            }
            // storeContent works on the checked-out text set here. It is set only after the load,
            // as the window's check-out does.
            model.setCheckedOutTextAssetRef(text);
            model.getContent().find("content.root").setTextValue("Die Faehre legt um acht Uhr ab.");

            model.storeContent();
            // A null parent means the ref holds the answered asset as its own root element.
            assertNull(text.getAsset().xml().getParentNode());
            // The edited text reaches the text asset's file in the store.
            assertEquals("Die Faehre legt um acht Uhr ab.", Files.readString(client.store.resolve("files/assets/560/ferry-en.txt")));
        } finally {
            client.stop();
        }
    }
}
