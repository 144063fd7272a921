package com.evtator.client.javaclient.storedfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The stored searches and filters as the app-def and dialogs join them: a window, component or
 * dialog the code opens by key that the definitions lack only shows at run time (an empty window,
 * "xmleditor-dialog-part-not-found"). Renaming one: the list dialog sends only the rows the edit
 * dialog marked modified, and the XML editor tracks changes only when the dialog part is
 * transactional (it resets the content's transactional state to the part's).
 */
public class StoredFiltersComponentTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = StoredFiltersComponentTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void storedSearchesAndFiltersHaveTheirDialogsAndPlaces() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        // save as, edit and the expand filter of the asset table model open these dialog types
        for (String type : new String[] { "dialog-new-search", "dialog-edit-search", "dialog-asset-expand-filter" }) {
            AXml dialog = dialogs.find("dialogs.dialog@type", type);
            assertNotNull("no dialog of type " + type, dialog);
            assertNotNull("no part " + type, dialogs.find("xe:part@id", dialog.get("@key")));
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
    public void filterAndSearchEditPartsTrackTheirChanges() throws Exception {
        AXml dialogs = read("javaclient-dialogs.xml");
        for (String part : new String[] { "dialog-edit-filter", "dialog-edit-search" }) {
            assertTrue(part + " is not transactional", dialogs.find("xe:part@id", part).getBoolean("@transactional", false));
        }
    }
}
