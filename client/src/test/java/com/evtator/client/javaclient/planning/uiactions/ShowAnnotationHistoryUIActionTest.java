package com.evtator.client.javaclient.planning.uiactions;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.EditElementAttributesAction;
import com.evtator.client.support.planning.ShowHistoryAction;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Planning: Edit Annotation on the placed story of the sample issue (600) makes a new version of
 * the story, and Annotation History lists each version's annotation text, in the order of the
 * versions.
 */
public class ShowAnnotationHistoryUIActionTest {

    /** As EditElementTextUIAction edits the tile's element in a copy of its asset, the dialog giving the text. */
    private static void editAnnotation(StandInClient client, String text) throws Exception {
        LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey(601));
        load.startExecution();
        // The edit works on a deep copy of story 601, as the UI action edits a copy.
        AssetRef story = new AssetRef(load.getResultAssetRefs()[0].getAsset().cloneDeep());
        AssetElement placed = story.struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.TARGET, 1);
        boolean createNewVersion = placed.struct().getActualElement() != null; // annotation-versioning is on
        EditElementAttributesAction edit = new EditElementAttributesAction(client.session(), new AssetRef[] { story },
                Collections.singletonList(placed), "annotation", createNewVersion);
        // The controller stands in for the dialog: it sets the annotation text and returns the
        // dialog as if OK were pressed.
        edit.setActionController((a, dialog) -> {
            dialog.getContentXml()[0].setAttr("annotation", text);
            return dialog;
        });
        edit.startExecution();
    }

    @Test
    public void historyListsTheAnnotationOfEachVersion() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            // the local folder the first check-out asks for
            client.session().getUserPreferences().getXml().put("asset@local-folder", Files.createTempDirectory("local").toString());
            editAnnotation(client, "Check the headline");
            // Each edit makes a new version of the story.
            editAnnotation(client, "Headline checked");

            // The story is reloaded from the store so the history reflects both stored edits.
            LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey(601));
            load.startExecution();
            AssetElement placed = load.getResultAssetRefs()[0].struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.TARGET, 1);
            ShowHistoryAction history = new ShowHistoryAction(client.session(), placed, "annotation");
            AXml[] shown = new AXml[1];
            // The dialog's content is captured instead of shown.
            history.setActionController((a, dialog) -> {
                shown[0] = dialog.getContentXml()[0];
                return dialog;
            });
            history.startExecution();
            List<AXml> versions = shown[0].findAll("element");
            // Three versions: the original at index 0, then the two edits in the order they were
            // made.
            assertEquals(3, versions.size());
            assertEquals("Check the headline", versions.get(1).getAttr("annotation"));
            assertEquals("Headline checked", versions.get(2).getAttr("annotation"));
        } finally {
            client.stop();
        }
    }
}
