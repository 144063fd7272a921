/*
 * Tests asset UI actions against one client that is logged in once for the whole class. One test
 * loads two assets and runs Edit Attributes with a controller that renames them in place of a
 * user, then reads the names the client stored. The other two tests build headless XML editors
 * from the session's dialog definitions and check the values shown or whether the content is
 * valid. All tests share the client's session and stored assets, so the order of login, tests and
 * stop matters.
 */
package com.evtator.client.javaclient.uiactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.control.EditAttributesAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorBuilder;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDef;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Edit Attributes on two selected assets as its action runs (check out, its dialog, check in),
 * and the asset detail dialog as the XML editor shows an asset.
 */
public class AssetUIActionsTest {

    /**
     * Shared by every test. It is set in login before any test runs and stopped after the last
     * one, so a preference set by one test stays in place for the others.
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

    @Test
    public void editAttributesStoresTheNamesOfItsDialog() throws Exception {
        // A new, empty temporary directory goes into the session's preferences under
        // asset@local-folder before any asset is loaded.
        client.session().getUserPreferences().getXml().put("asset@local-folder", Files.createTempDirectory("local").toString());
        // Loads the assets with ids 201 and 202. The result refs are read straight after
        // startExecution returns.
        LoadAssetsAction load = new LoadAssetsAction(client.session(), new AssetCacheKey[] { new AssetCacheKey(201), new AssetCacheKey(202) });
        load.startExecution();
        EditAttributesAction edit = EditAttributesAction.createInstance(client.session(),
                AssetUtil.createTempAssetRefs(load.getResultAssetRefs()), true);
        // The controller takes the place of the user. It checks that the dialog is the Edit
        // Attributes one, then appends " 2" to each asset's name (for example "Alpine Boots Sheet"
        // becomes "Alpine Boots Sheet 2"), and hands the same dialog back to the action.
        edit.setActionController((a, dialog) -> {
            assertEquals(EditAttributesAction.DIALOG_KEY, dialog.getDialogType());
            for (AssetRef asset : dialog.getAssetRefs()) {
                asset.getAsset().xml().setAttr("name", asset.getName() + " 2");
            }
            return dialog;
        });
        edit.startExecution();
        // These checks read the client's stored copies, not the edited refs, so they pass only
        // once the action has written the new names back. Version and state are checked on asset
        // 201 only.
        assertEquals("Alpine Boots Sheet 2", client.storedAsset(201).get("@name"));
        assertEquals("Trail Shoes Sheet 2", client.storedAsset(202).get("@name"));
        assertEquals("4", client.storedAsset(201).get("@version"));
        assertEquals("1", client.storedAsset(201).get("@state"));
    }

    /** The detail dialog shows the asset's attributes (its content is change tracked in the editor). */
    @Test
    public void detailDialogShowsTheAssetsValues() throws Exception {
        // Built in memory, not loaded from the client. Numbers passed to setAttr come back from
        // the editor as the strings "201" and "3".
        AXml asset = AXml.createElement("asset").setAttr("id", 201).setAttr("name", "Alpine Boots Sheet").setAttr("version", 3);
        XMLEditor editor = XMLEditorBuilder.create().setDialogKey("dialog-asset-detail")
            .setEditorDef(new XMLEditorDef(client.session().getDialogDefinitionXml(), null)).setContentXml(new AXml[] { asset })
            .setResource(client.session()).setHeadless(true).build();
        editor.init();
        Map<String, String> shown = new HashMap<>();
        // Walks every widget in the tree and maps each widget's source path (such as "@name") to
        // its value as the dialog shows it. Widgets without a source are skipped, and a repeated
        // source keeps the last value.
        for (XMLWidget widget : editor.getWidget().getChildWidgetsRecursive()) {
            if (widget.getWidgetXml().getAttr("source") != null) {
                shown.put(widget.getWidgetXml().getAttr("source"), widget.model.getSourceValue().toDialog());
            }
        }
        assertEquals("201", shown.get("@id"));
        assertEquals("Alpine Boots Sheet", shown.get("@name"));
        assertEquals("3", shown.get("@version"));
    }

    /** Save Search As: the new search's dialog refuses OK while its Name is empty (a blank name was stored). */
    @Test
    public void saveSearchAsDialogNeedsAName() throws Exception {
        // The name is the empty string, so the dialog's Name field starts blank.
        AXml userParam = AXml.createElement("user_param").setAttr("key", "assetsearch").setAttr("name", "");
        XMLEditor editor = XMLEditorBuilder.create().setDialogKey("dialog-new-search")
            .setEditorDef(new XMLEditorDef(client.session().getDialogDefinitionXml(), null)).setContentXml(new AXml[] { userParam })
            .setResource(client.session()).setHeadless(true).build();
        editor.init();
        assertFalse(editor.hasValidContent());
    }
}
