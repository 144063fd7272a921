package com.evtator.client.uisupport.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.uisupport.preview.WindowAssetInfoComponent;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The editor windows' edit actions and window asset info as the app-def joins them: a missing
 * menu item or def only shows at run time (a disabled menu, an empty tab).
 */
public class EditUIActionsTest {

    @Test
    public void editorWindowsOfferEditActionsAndWindowAssetInfo() throws Exception {
        AXml appDef;
        try (InputStream in = EditUIActionsTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = CXmlUtil.parse(in);
        }
        Object[][] edits = { { "edit-undo2", EditUndoRedoUIAction.class }, { "edit-redo", EditUndoRedoUIAction.class },
            { "edit-cut", EditCutUIAction.class }, { "edit-copy", EditCopyUIAction.class }, { "edit-paste", EditPasteUIAction.class } };
        for (String w : new String[] { "text-editor-window", "content-editor-window" }) {
            AXml window = appDef.find("window@key", w);
            for (Object[] e : edits) {
                assertEquals(((Class<?>) e[1]).getName(), appDef.find("actions.action@key", (String) e[0]).get("@class"));
                assertNotNull(w + " lacks " + e[0], window.find("menus.menu.menuitem@action", (String) e[0]));
            }
        }
        assertEquals("redo", appDef.find("actions.action@key", "edit-redo").get("@type"));
        AXml text = appDef.find("window@key", "text-editor-window");
        assertTrue(text.find("dlayout").toString().contains("\"window-asset-info\""));
        assertEquals(WindowAssetInfoComponent.class.getName(),
            appDef.find("dcomponent-defs.dcomponent-def@key", "window-asset-info").get("@class"));
    }
}
