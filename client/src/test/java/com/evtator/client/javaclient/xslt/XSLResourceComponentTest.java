package com.evtator.client.javaclient.xslt;

import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetCacheKey;

import java.util.HashMap;

import org.junit.Test;

/** The Transformation component: the selected article shown through the transformation chosen in its toolbar. */
public class XSLResourceComponentTest {

    @Test
    public void selectedArticleShownThroughTheChosenTransformation() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            XSLResourceModel model = new XSLResourceModel();
            AssetSelectionImpl selection = new AssetSelectionImpl();
            // Loading runs inside client.run because loadAsset needs an action.
            client.run(action -> selection.setSelection(new AssetRef[] { LoadAssetsAction.loadAsset(action, new AssetCacheKey(403)) }));
            model.setSelection(selection);
            // the choice stored in the preferences, taken if the selection is offered it
            model.loadOptions("article-html");
            // Transformed with no parameters; only the heading of article 403 is checked.
            assertTrue(model.transform(new HashMap<>()).contains("<h2>Harbour Festival Opens</h2>"));
        } finally {
            client.stop();
        }
    }
}
