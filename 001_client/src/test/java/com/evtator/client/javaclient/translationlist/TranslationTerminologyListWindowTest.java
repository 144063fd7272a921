package com.evtator.client.javaclient.translationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.evtator.client.javaclient.uiactions.TerminologyListWindowUIAction;
import com.evtator.client.javaclient.uiactions.TranslationListWindowUIAction;
import com.evtator.client.uisupport.actions.LocalesUIAction;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The language menu and the translation and terminology lists are reached from the main window's
 * menu; the list windows (keys of TranslationTerminologyListWindow) and their tables are defined.
 */
public class TranslationTerminologyListWindowTest {

    private static AXml load(String name) throws Exception {
        try (InputStream in = TranslationTerminologyListWindowTest.class.getResourceAsStream(name)) {
            return CXmlUtil.parse(in);
        }
    }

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
