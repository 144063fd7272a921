/*
 * Tests of planning actions that share one logged-in client, which is created before the first
 * test and stopped after the last. The annotation test edits the target element at index 1 of
 * asset 601 twice, each time on a deep copy. It then opens the history and checks the listed
 * versions. The description test edits copies of 602 and 603 in a single action and records any
 * SEVERE log entries from ActionManager. It then polls the stored assets until both hold the new
 * value. Action controllers answer each dialog in place of a user: they read or write its content
 * XML and return the dialog.
 */
package com.evtator.client.javaclient.planning.uiactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.EditElementAttributesAction;
import com.evtator.client.support.planning.ShowHistoryAction;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Planning: Edit Annotation on the placed story of the sample issue (600) makes a new version of
 * the story, and Annotation History lists each version's annotation text, in the order of the
 * versions; Edit Description on elements without a new version updates them all at once.
 */
public class ShowAnnotationHistoryUIActionTest {

    /**
     * Shared by both tests, so user preferences set in one test are still set in the other.
     */
    private static StandInClient client;

    @BeforeClass
    public static void login() throws Exception {
        client = StandInClient.login();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.stop();
    }

    /** As EditElementTextUIAction edits the tile's element in a copy of its asset, the dialog giving the text. */
    private static void editAnnotation(StandInClient client, String text) throws Exception {
        // Reloaded on every call and then deep-cloned, so each edit works on a copy and not on the
        // loaded asset itself.
        LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey(601));
        load.startExecution();
        AssetRef story = new AssetRef(load.getResultAssetRefs()[0].getAsset().cloneDeep());
        AssetElement placed = story.struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.TARGET, 1);
        boolean createNewVersion = placed.struct().getActualElement() != null; // annotation-versioning is on
        EditElementAttributesAction edit = new EditElementAttributesAction(client.session(), new AssetRef[] { story },
                Collections.singletonList(placed), "annotation", createNewVersion);
        // Writes the text into the first content element, the placed element passed in the
        // singleton list, as the user would in the dialog.
        edit.setActionController((a, dialog) -> {
            dialog.getContentXml()[0].setAttr("annotation", text);
            return dialog;
        });
        edit.startExecution();
    }

    @Test
    public void historyListsTheAnnotationOfEachVersion() throws Exception {
        // the local folder the first check-out asks for
        client.session().getUserPreferences().getXml().put("asset@local-folder", Files.createTempDirectory("local").toString());
        editAnnotation(client, "Check the headline");
        editAnnotation(client, "Headline checked");

        LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey(601));
        load.startExecution();
        AssetElement placed = load.getResultAssetRefs()[0].struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.TARGET, 1);
        ShowHistoryAction history = new ShowHistoryAction(client.session(), placed, "annotation");
        // A one-element array, because the lambda can only capture effectively final locals; it
        // receives the content XML the history dialog was given.
        AXml[] shown = new AXml[1];
        history.setActionController((a, dialog) -> {
            shown[0] = dialog.getContentXml()[0];
            return dialog;
        });
        history.startExecution();
        List<AXml> versions = shown[0].findAll("element");
        // Three entries: the one at index 0 comes before the two edits, then one entry per edit in
        // the order made.
        assertEquals(3, versions.size());
        assertEquals("Check the headline", versions.get(1).getAttr("annotation"));
        assertEquals("Headline checked", versions.get(2).getAttr("annotation"));
    }

    /** Edit Description on two placed elements without an actual element (602, 603): no new version, one update for both. */
    @Test
    public void descriptionOfTwoElementsWithoutVersionIsStoredOnBoth() throws Exception {
        LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey[] { new AssetCacheKey(602), new AssetCacheKey(603) });
        load.startExecution();
        AssetRef[] copies = new AssetRef[2];
        List<AssetElement> placed = new ArrayList<AssetElement>();
        for (int i = 0; i < 2; i++) {
            // Deep copies, as in editAnnotation, so the edit changes copies and not the loaded
            // assets.
            copies[i] = new AssetRef(load.getResultAssetRefs()[i].getAsset().cloneDeep());
            placed.add(copies[i].struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.TARGET, 1));
        }
        // False, so no new version is asked for; both elements go to one action and one update.
        EditElementAttributesAction edit = new EditElementAttributesAction(client.session(), copies, placed, "description", false);
        edit.setActionController((a, dialog) -> {
            for (AXml elementXml : dialog.getContentXml()) {
                elementXml.setAttr("description", "Pier check");
                DXml.setModified(elementXml, true); // as the dialog marks a changed element
            }
            return dialog;
        });
        List<LogRecord> refused = new ArrayList<LogRecord>(); // ActionManager logs an action it cannot start
        // Keeps only SEVERE records; flush and close have nothing to do because nothing is
        // buffered.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    refused.add(record);
                }
            }
            @Override
            public void flush() {
            }
            @Override
            public void close() {
            }
        };
        Logger.getLogger(ActionManager.class.getName()).addHandler(handler);
        try {
            edit.startExecution();
        } finally {
            // Removed in finally so the handler does not stay on the ActionManager logger if
            // startExecution throws.
            Logger.getLogger(ActionManager.class.getName()).removeHandler(handler);
        }
        assertTrue(refused.isEmpty());

        // the update runs on its own after the edit action
        String[] stored = new String[2];
        // Up to 100 rounds, 100 ms apart (about 10 seconds), ending early once both stored
        // descriptions match; if time runs out, the assertions below fail.
        for (int wait = 0; wait < 100 && !("Pier check".equals(stored[0]) && "Pier check".equals(stored[1])); wait++) {
            Thread.sleep(100);
            for (int i = 0; i < 2; i++) {
                // 602 + i gives assets 602 and 603 for i = 0 and 1; the lookup finds the
                // asset_element with type target and idx 1, the element that was edited.
                stored[i] = client.storedAsset(602 + i).find("asset_element", new String[] { "type", "idx" }, new String[] { "target", "1" }).getAttr("description");
            }
        }
        assertEquals("Pier check", stored[0]);
        assertEquals("Pier check", stored[1]);
    }
}
