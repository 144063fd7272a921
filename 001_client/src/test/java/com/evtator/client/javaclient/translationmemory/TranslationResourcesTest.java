package com.evtator.client.javaclient.translationmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.translation.TranslationAppWindow;
import com.evtator.client.javaclient.translation.TranslationComponent;
import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.javaclient.translation3.TranslationDockableComponent;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The names the translation memory and dictionary code looks up must stand in the app-def and
 * dialogs as the client loads them: a missing one leaves its window empty or its dialog unopened.
 */
public class TranslationResourcesTest {

    private static AXml load(String name) throws Exception {
        try (InputStream in = TranslationResourcesTest.class.getResourceAsStream(name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void windowsAndDialogsTheCodeNamesAreDefined() throws Exception {
        AXml appDef = load("/javaclient-app-def.xml");
        AXml dialogs = load("/javaclient-dialogs.xml");
        // the window TranslationMemoryWindow.getInstance opens holds the component its actions look up
        AXml window = appDef.find("window@key", "translation-memory-new-window");
        assertNotNull(window);
        assertNotNull(window.find("dcomponents.dcomponent@key", TranslationMemoryComponent.COMPONENT_KEY));
        assertNotNull(appDef.find("dcomponent-defs.dcomponent-def@key", TranslationMemoryComponent.COMPONENT_KEY));
        // a double click on a row runs this action key
        assertNotNull(appDef.find("actions.action@key", "translation-new-edit-entry"));
        // the edit dialogs of TranslationMemoryChangeUIAction (its class does not load headless)
        for (String dialog : new String[] { "dialog-edit-translationmemory-entry", "dialog-edit-terminologymemory-entry" }) {
            assertNotNull(dialog, dialogs.find("dialogs.dialog@type", dialog));
            assertTrue(dialog, dialogs.find("xe:part@id", dialog) != null);
        }
        assertNotNull(dialogs.find("tbl:table@key", "translation-memory-new-window"));
        // the dictionary window's editor and its search action
        assertNotNull(dialogs.find("xe:part@id", "dialog-dictionary"));
        assertNotNull(dialogs.find("xe:part@id", "dialog-dictionary-email"));
        // the windows the metadata and content translation applications open hold the components
        // their asset actions and check-in look up
        for (String key : new String[] { Translation3Window.WINDOW_KEY_TRANSLATION_METADATA, Translation3Window.WINDOW_KEY_CONTENT_TRANSLATION }) {
            AXml translation3 = appDef.find("window@key", key);
            assertNotNull(key, translation3);
            for (AXml ref : translation3.findAll("dcomponents.dcomponent")) {
                assertNotNull(ref.get("@key"), appDef.find("dcomponent-defs.dcomponent-def@key", ref.get("@key")));
            }
            assertNotNull(key, appDef.find("dcomponent-defs.dcomponent-def@class", TranslationDockableComponent.class.getName()));
        }
        assertNotNull(dialogs.find("xe:part@id", "dialog-setup-translation"));
        // the translation application's window, the editor part its component builds and the action
        // on the asset table that opens it
        AXml translation = appDef.find("window@key", TranslationAppWindow.WINDOW_KEY);
        String key = translation.find("dcomponents.dcomponent").get("@key");
        assertEquals(TranslationComponent.class.getName(), appDef.find("dcomponent-defs.dcomponent-def@key", key).get("@class"));
        assertNotNull(dialogs.find("xe:part@id", TranslationComponent.TRANSLATION_DIALOG_KEY));
        assertNotNull(appDef.find("dcomponent-defs.dcomponent-def@key", "asset-query").find("context-menu.menuitem@action", "translate"));
        AXml dictionary = appDef.find("window@key", "dictionary-window");
        assertNotNull(dictionary.find("menus.menu.menuitem@action", "dictionary-search"));
    }
}
