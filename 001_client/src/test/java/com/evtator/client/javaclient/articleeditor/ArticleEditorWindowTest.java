package com.evtator.client.javaclient.articleeditor;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.fj.IterableFj;

import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Open in Article Editor on Editor Ferry Article (425), as its check-out step
 * (ArticleEditorTACheckout) runs: the search transformation its resource usage assigns finds the
 * article's content, the dialog transformation linked to that search gives the editor's dialog.
 */
public class ArticleEditorWindowTest {

    @Test
    public void checkOutFindsTheContentAndTheDialog() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            Logger logger = Logger.getLogger(getClass().getName());
            client.run(action -> {
                AssetRef article = LoadAssetsAction.loadAsset(action, new AssetCacheKey(425));
                ArticleEditorAssetApplication app = new ArticleEditorAssetApplication();
                ResourceAsset search = IterableFj.first(app.getSearchTransformationResourceAssets(article, "evtator:input-form"));
                List<AbstractContent> contents = ArticleEditorTACheckout.getContentItemsByTransformation(article, search.getKey(), logger);
                assertEquals("article", contents.get(1).getSlotName());
                assertEquals(425, contents.get(1).getAssetId());
                assertEquals("article-editor", ArticleEditorTACheckout.getDialogXmlByTransformation(article,
                        app.getDialogTransformationKey(article, search), logger).get("@id"));
            });
        } finally {
            client.stop();
        }
    }
}
