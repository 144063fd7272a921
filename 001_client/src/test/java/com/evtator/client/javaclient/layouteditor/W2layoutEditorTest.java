package com.evtator.client.javaclient.layouteditor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.layouteditor.uiactions.LayoutEditorUIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * The layout editor's box actions as the app-def joins them: in the context menu of its component,
 * whose box selection updates the actions of the layout editor kind; and the strings the place and
 * detach actions show.
 */
public class W2layoutEditorTest {

    @Test
    public void boxActionsAreInTheLayoutEditorComponentsContextMenu() throws Exception {
        AXml appDef;
        try (InputStream in = W2layoutEditorTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = CXmlUtil.parse(in);
        }
        Map<String, String> classes = new HashMap<>();
        for (AXml action : appDef.findAll("actions.action")) {
            classes.put(action.get("@key"), action.get("@class"));
        }
        AXml menu = null;
        for (AXml def : appDef.findAll("dcomponent-defs.dcomponent-def")) {
            menu = "layout-editor".equals(def.get("@key")) ? def.find("context-menu") : menu;
        }
        assertNotNull(menu);
        int count = 0;
        for (AXml item : menu.findAll("menuitem")) {
            Class<?> type = Class.forName(classes.get(item.get("@action")), false, getClass().getClassLoader());
            assertTrue(item.get("@action"), LayoutEditorUIAction.class.isAssignableFrom(type));
            count++;
        }
        assertTrue(count >= 3);
    }

    @Test
    public void placeAndDetachMessagesHaveTheirStrings() throws Exception {
        Properties strings = new Properties();
        try (InputStream in = W2layoutEditorTest.class.getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        for (String key : new String[] { "layout-editor-searchplacement-noresult-msg", "placeholder-planning-detach-placement-confirm-title",
            "placeholder-planning-detach-placement-confirm-message", "placeholder-planning-detach-placements-confirm-message" }) {
            assertNotNull(key, strings.getProperty(key));
        }
    }
}
