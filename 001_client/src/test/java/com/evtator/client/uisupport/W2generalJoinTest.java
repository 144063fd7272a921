package com.evtator.client.uisupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.xslt.XSLResourceComponent;
import com.evtator.client.uisupport.actions.EditCopyUIAction;
import com.evtator.client.uisupport.actions.EditCutUIAction;
import com.evtator.client.uisupport.actions.EditPasteUIAction;
import com.evtator.client.uisupport.actions.EditUndoRedoUIAction;
import com.evtator.client.uisupport.actions.ListItemOptionUIAction;
import com.evtator.client.uisupport.imageinfo.ImageInfoSelectEngineUIAction;
import com.evtator.client.uisupport.preview.WindowAssetInfoComponent;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * The edit actions, window asset info, list-item option and OSGi admin confirmations as the
 * app-def and strings join them: a missing menu item, def or string only shows at run time (a
 * disabled menu, an empty tab, a confirmation without a question).
 */
public class W2generalJoinTest {

    private static AXml appDef() throws Exception {
        try (InputStream in = W2generalJoinTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            return CXmlUtil.parse(in);
        }
    }

    private static void assertAction(AXml appDef, String key, Class<?> cls) {
        AXml action = appDef.find("actions.action@key", key);
        assertNotNull("no action " + key, action);
        assertEquals(cls.getName(), action.get("@class"));
    }

    @Test
    public void editorWindowsOfferEditActionsAndWindowAssetInfo() throws Exception {
        AXml appDef = appDef();
        Object[][] edits = { { "edit-undo2", EditUndoRedoUIAction.class }, { "edit-redo", EditUndoRedoUIAction.class },
            { "edit-cut", EditCutUIAction.class }, { "edit-copy", EditCopyUIAction.class }, { "edit-paste", EditPasteUIAction.class } };
        for (String w : new String[] { "text-editor-window", "content-editor-window" }) {
            AXml window = appDef.find("window@key", w);
            for (Object[] e : edits) {
                assertAction(appDef, (String) e[0], (Class<?>) e[1]);
                assertNotNull(w + " lacks " + e[0], window.find("menus.menu.menuitem@action", (String) e[0]));
            }
        }
        assertEquals("redo", appDef.find("actions.action@key", "edit-redo").get("@type"));
        AXml text = appDef.find("window@key", "text-editor-window");
        assertTrue(text.find("dlayout").toString().contains("\"window-asset-info\""));
        assertEquals(WindowAssetInfoComponent.class.getName(),
            appDef.find("dcomponent-defs.dcomponent-def@key", "window-asset-info").get("@class"));
    }

    @Test
    public void xslResourceToolbarSelectsTheComponentsOption() throws Exception {
        AXml appDef = appDef();
        assertAction(appDef, "xslt-select", ListItemOptionUIAction.class);
        // the action looks the option up by this key in the component's getOption
        assertEquals(XSLResourceComponent.OPTION_KEY, appDef.find("actions.action@key", "xslt-select").get("@option-key"));
        assertNotNull(appDef.find("dcomponent-defs.dcomponent-def@key", "xsl-resource").find("toolbar.menuitem@action", "xslt-select"));
    }

    @Test
    public void imageInfoWindowOffersItsEngineSelection() throws Exception {
        AXml appDef = appDef();
        // ImageInfoWindow opens under the key "imageinfo"; the engine decides whether a drop needs the server
        assertAction(appDef, "image-info-engine", ImageInfoSelectEngineUIAction.class);
        assertNotNull(appDef.find("window@key", "imageinfo").find("toolbar.menuitem@action", "image-info-engine"));
    }

    @Test
    public void osgiAdminConfirmationsHaveTheirQuestions() throws Exception {
        Properties strings = new Properties();
        try (InputStream in = W2generalJoinTest.class.getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        for (String key : new String[] { "osgi-confirm-shutdown-framework", "osgi-confirm-restart-framework", "osgi-confirm-clear-cache" }) {
            assertTrue("no string " + key, strings.getProperty(key, "").length() > 0);
        }
    }
}
