package com.evtator.client.javaclient.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layouteditor.uiactions.ScaleUIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The picture section dialog finds its scale spinner in its window's toolbar; the layout
 * application actions of a window that is no layout query window name the layout application they
 * bind to (without it, the window fails to open).
 */
public class W4layoutTest {

    private static AXml appDef() throws Exception {
        try (InputStream in = W4layoutTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void pictureSectionDialogHasTheScaleActionInItsToolbar() throws Exception {
        AXml appDef = appDef();
        AXml window = appDef.find("window@key", EditPictureSectionDialog.KEY);
        assertNotNull(window);
        AXml item = window.find("toolbar.menuitem@action", "layout-editor-scale-picture");
        assertNotNull(item);
        assertEquals(ScaleUIAction.class.getName(), appDef.find("actions.action@key", "layout-editor-scale-picture").get("@class"));
    }

    @Test
    public void layoutApplicationActionsOfTheMainWindowNameTheirApplication() throws Exception {
        AXml appDef = appDef();
        Map<String, AXml> actions = new HashMap<>();
        for (AXml action : appDef.findAll("actions.action")) {
            actions.put(action.get("@key"), action);
        }
        int count = 0;
        for (AXml item : appDef.find("window@key", "asset-query-window").findAll("menus.menu.menuitem")) {
            AXml action = actions.get(item.get("@action"));
            if (action == null) {
                continue;
            }
            Class<?> type = Class.forName(action.get("@class"), false, getClass().getClassLoader());
            if (LayoutUIAction.class.isAssignableFrom(type)) {
                assertNotNull(item.get("@action"), action.get("@application"));
                count++;
            }
        }
        assertTrue(count > 0);
    }
}
