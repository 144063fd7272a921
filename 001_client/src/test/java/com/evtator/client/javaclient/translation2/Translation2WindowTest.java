package com.evtator.client.javaclient.translation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.javaclient.contenteditor.translate4.Translation4DiffComponent;
import com.evtator.client.javaclient.contenteditor.translate4.Translation4EditorComponent;
import com.evtator.client.javaclient.translation2.uiactions.UpdateTranslationMemoryUIAction;
import com.evtator.client.javaclient.uiactions.Translate2UIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * Translation 2 and 4 as the app-def joins them: the asset table's context menu opens them, their
 * windows have the keys the code opens (Translation2Window.WINDOW_KEY, the window key option
 * OpenWithUIAction sets for asset-translation4) with the components the code looks up, and
 * Translation2Component installs the toolbar of its mode by id.
 */
public class Translation2WindowTest {

    private static AXml load(String name) throws Exception {
        try (InputStream in = Translation2WindowTest.class.getResourceAsStream(name)) {
            return CXmlUtil.parse(in);
        }
    }

    private static String actionClass(AXml appDef, AXml menuItem) {
        assertNotNull(menuItem);
        return appDef.find("actions.action@key", menuItem.get("@action")).get("@class");
    }

    private static String componentClass(AXml appDef, AXml window, String key) {
        assertNotNull(window.find("dcomponents.dcomponent@key", key));
        return appDef.find("dcomponent-defs.dcomponent-def@key", key).get("@class");
    }

    @Test
    public void translationWindowsAreJoined() throws Exception {
        AXml appDef = load("/javaclient-app-def.xml");
        AXml contextMenu = appDef.find("dcomponent-defs.dcomponent-def@key", "asset-query").find("context-menu");
        assertEquals(Translate2UIAction.class.getName(), actionClass(appDef, contextMenu.find("menuitem@action", "translate2-training")));
        assertEquals("true", appDef.find("actions.action@key", "translate2-training").get("@is-training-mode"));
        assertNotNull(contextMenu.find("menuitem@action", "asset-translation4"));

        AXml window2 = appDef.find("window@key", Translation2Window.WINDOW_KEY);
        assertEquals(Translation2Component.class.getName(), componentClass(appDef, window2, "translation2-component"));
        AXml training = window2.find("dcomponents.dcomponent@key", "translation2-component").find("toolbar@id", "training-mode");
        assertEquals(UpdateTranslationMemoryUIAction.class.getName(), actionClass(appDef, training.find("menuitem")));
        // the component refreshes the window's check-in and abort actions by these keys
        assertNotNull(window2.find("menus.menu.menuitem@action", "translation2-checkin"));
        assertNotNull(window2.find("menus.menu.menuitem@action", "translation2-checkoutabort"));

        AXml window4 = appDef.find("window@key", "translation4-window");
        assertEquals(Translation4EditorComponent.class.getName(), componentClass(appDef, window4, "translation4-editor"));
        assertEquals(Translation4DiffComponent.class.getName(), componentClass(appDef, window4, Translation4DiffComponent.COMPONENT_KEY));
        assertNotNull(load("/javaclient-dialogs.xml").find("xe:part@id", "translate4-differ-window"));
    }
}
