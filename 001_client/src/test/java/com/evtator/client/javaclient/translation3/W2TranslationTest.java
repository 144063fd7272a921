package com.evtator.client.javaclient.translation3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.evtator.client.javaclient.uiactions.TerminologyListWindowUIAction;
import com.evtator.client.javaclient.uiactions.TranslationListWindowUIAction;
import com.evtator.client.uisupport.actions.LocalesUIAction;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Translation resources as the client loads them. The memory panel of the translation window reads
 * its table from the dialogs under the key TMPanel names; without it the table has no columns, no
 * row can be selected and Apply stays disabled.
 */
public class W2TranslationTest {

    private static AXml load(String name) throws Exception {
        try (InputStream in = W2TranslationTest.class.getResourceAsStream(name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void memoryTableHasTheColumnsThePanelFills() throws Exception {
        AXml dialogs = load("/javaclient-dialogs.xml");
        TableDef def = new TableDef(dialogs, "table-translation-memory", (message, info) -> fail(message));
        List<String> sources = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        for (ColumnDef column : def.columns) {
            sources.add((String) column.source.getValue());
            keys.add(column.key.getValue());
        }
        assertEquals(List.of("@source-text", "@target-text", "@relevance"), sources);
        // the panel sorts by this column key
        assertEquals(2, keys.indexOf("relevance"));
    }

    /**
     * The language menu and the translation and terminology lists are reached from the main
     * window's menu; the list windows (keys of TranslationTerminologyListWindow) and their tables
     * are defined.
     */
    @Test
    public void languageMenuAndListWindowsAreJoined() throws Exception {
        AXml appDef = load("/javaclient-app-def.xml");
        AXml dialogs = load("/javaclient-dialogs.xml");
        AXml main = appDef.find("window@key", "asset-query-window");
        for (Class<?> c : new Class<?>[] { LocalesUIAction.class, TranslationListWindowUIAction.class, TerminologyListWindowUIAction.class }) {
            AXml action = appDef.find("actions.action@class", c.getName());
            assertNotNull(c.getName(), action);
            assertNotNull(c.getName(), main.find("menus.menu.menuitem@action", action.get("@key")));
        }
        for (String key : new String[] { "translation-list-window", "terminology-list-window" }) {
            assertNotNull(key, appDef.find("window@key", key));
        }
        for (String key : new String[] { "table-translation-terminology-hit", "table-translation-terminology-result" }) {
            assertEquals(key, key.endsWith("hit") ? 2 : 5, new TableDef(dialogs, key, (message, info) -> fail(message)).columns.size());
        }
    }
}
