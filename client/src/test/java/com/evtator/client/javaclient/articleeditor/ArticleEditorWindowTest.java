package com.evtator.client.javaclient.articleeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.List;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Open in Article Editor on Editor Ferry Article (425), as its check-out step
 * (ArticleEditorTACheckout) runs: the search transformation its resource usage assigns finds the
 * article's content, the dialog transformation linked to that search gives the editor's dialog.
 */
public class ArticleEditorWindowTest {

    private static StandInClient client;

    @BeforeClass
    public static void login() throws Exception {
        client = StandInClient.login();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.stop();
    }

    @Test
    public void checkOutFindsTheContentAndTheDialog() throws Exception {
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
    }

    /** Check-in commits the editor's (change-tracked) XML: right after, the content counts as unmodified. */
    @Test
    public void contentIsUnmodifiedRightAfterCommit() throws Exception {
        client.run(action -> {
            XMLContent content = new XMLContent("article", StandInClient.copy(action, 425), "content", 0);
            AXml dialogXml = AXml.createElement("article");
            dialogXml.create("title").setTextValue("Ferry");
            DXml.attachDXmlTransactional(dialogXml);
            content.injectDialog(c -> dialogXml);
            content.updateFromDialog(dialogXml, true);
            assertFalse(content.isModified());
        });
    }

    /** Read-only check-out of an article that holds metadata only: the asset is only read, not checked out. */
    @Test
    public void readonlyCheckOutOfMetadataOnlyArticleOnlyReads() throws Exception {
        client.run(action -> {
            AssetRef article = StandInClient.copy(action, 425);
            article.getAsset().setIsOnlyAttributes(true);
            new ArticleEditorAssetApplication().createAssetAction(client.session(), article, 5,
                    Asset.HistoryFunction.CHECKOUT_READONLY).cmdCheckoutReadonly(3);
            assertEquals("read", article.getAsset().getAssetManagerCmd());
        });
    }
}
