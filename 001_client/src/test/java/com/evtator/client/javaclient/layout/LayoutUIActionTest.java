package com.evtator.client.javaclient.layout;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The layout application actions of a window that is no layout query window name the layout
 * application they bind to (without it, the window fails to open).
 */
public class LayoutUIActionTest {

    @Test
    public void layoutApplicationActionsOfTheMainWindowNameTheirApplication() throws Exception {
        AXml appDef;
        try (InputStream in = LayoutUIActionTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = CXmlUtil.parse(in);
        }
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
