package com.evtator.client.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.assetquery2.BasketQueryComponent;
import com.evtator.client.javaclient.collection.CollectionQueryComponent;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The stored searches and filters, basket and collection as the app-def and dialogs join them: a
 * window, component or dialog the code opens by key that the definitions lack only shows at run
 * time (an empty window, "xmleditor-dialog-part-not-found").
 */
public class AssetsbJoinTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = AssetsbJoinTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    /** The dialog of the type (as ApplicationSession.getDialogItem finds it) and its part or table. */
    private static void assertDialog(AXml dialogs, String type) {
        AXml dialog = dialogs.find("dialogs.dialog@type", type);
        assertNotNull("no dialog of type " + type, dialog);
        String key = dialog.get("@key");
        assertTrue("no part or view " + key, dialogs.find("xe:part@id", key) != null || dialogs.find("tbl:asset-view@key", key) != null);
    }

    @Test
    public void storedSearchesAndFiltersHaveTheirDialogsAndPlaces() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        // save as, edit and the expand filter of the asset table model open these dialog types
        for (String type : new String[] { "dialog-new-search", "dialog-edit-search", "dialog-asset-expand-filter" }) {
            assertDialog(dialogs, type);
        }
        for (String table : new String[] { "table-stored-filters", "table-stored-queries", "table-asset-searches" }) {
            assertNotNull("no table " + table, dialogs.find("tbl:table@key", table));
        }
        AXml main = appDef.find("window@key", "asset-query-window");
        for (String ref : new String[] { "stored-queries", "stored-filters" }) {
            assertTrue("not in the main window's layout: " + ref, main.find("dlayout").toString().contains("\"" + ref + "\""));
        }
        assertNotNull(main.find("menus.menu.menuitem@action", "stored-search-save-as"));
        assertNotNull(main.find("menus.menu.menuitem@action", "filter-save-as"));
        // the filter access dialog is a window of its own key with the list's edit and delete
        AXml access = appDef.find("window@key", "edit-filteraccess-dialog");
        assertEquals("query-edit", access.find("toolbar.menuitem").get("@action"));
    }

    @Test
    public void basketAndCollectionWindowsHoldTheirComponents() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        String[][] windows = { { AssetQueryWindow4.BASKET_WINDOW_KEY, BasketQueryComponent.class.getName(), "table-basket" },
            { AssetQueryWindow4.COLLECTION_WINDOW_KEY, CollectionQueryComponent.class.getName(), "table-asset-collection" } };
        for (String[] w : windows) {
            AXml window = appDef.find("window@key", w[0]);
            String key = window.find("dcomponents.dcomponent").get("@key");
            assertEquals(w[1], appDef.find("dcomponent-defs.dcomponent-def@key", key).get("@class"));
            assertTrue(w[0] + " lays out no " + key, window.find("dlayout").toString().contains("\"" + key + "\""));
            // the component sets this view type; the table model needs its default dialog
            assertDialog(dialogs, w[2]);
        }
        AXml collection = appDef.find("dcomponent-defs.dcomponent-def@key", "collection");
        assertNotNull(collection.find("context-menu.menuitem@action", "collection-move-up"));
        assertNotNull(collection.find("context-menu.menuitem@action", "collection-move-down"));
    }
}
