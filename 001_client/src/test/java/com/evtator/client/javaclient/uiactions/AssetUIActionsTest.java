package com.evtator.client.javaclient.uiactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.support.application.Resource;
import com.evtator.client.support.asset.control.EditAttributesAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorBuilder;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDef;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.expr.Expr;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

import org.junit.Test;

/**
 * The asset table's actions as the app-def joins them, and the asset detail dialog as the XML
 * editor shows an asset. Asset Info Views and Address Views switch the views of the
 * XmlEditorAppDialog2 whose window key is the dialog type a server action shows: the window block
 * holds the action in its toolbar, and the action is enabled only with two or more dialogs of that
 * type.
 */
public class AssetUIActionsTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = AssetUIActionsTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    /** Each action of the asset table's context menu is a UI action class, and the asset windows have their parts. */
    @Test
    public void contextMenuActionsResolveAndWindowsHaveTheirParts() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml menu = appDef.find("dcomponent-defs.dcomponent-def@key", "asset-query").find("context-menu");
        String[] keys = { "asset-info", "asset-show-versions", "asset-history", "asset-show-parent-reference",
            "asset-show-child-references", "asset-mark-deletion", "asset-remove-deletion", "asset-phys-deletion" };
        for (String key : keys) {
            assertNotNull("not in the context menu: " + key, menu.find("menuitem@action", key));
            Class<?> cls = Class.forName(appDef.find("actions.action@key", key).get("@class"), false, getClass().getClassLoader());
            assertTrue(key, UIAction.class.isAssignableFrom(cls));
        }
        assertEquals("evtator:input-form", appDef.find("actions.action@key", "asset-show-parent-reference").get("@feature-key"));
        assertNotNull(appDef.find("window@key", "asset-version-window").find("dcomponents.dcomponent@key", "asset-version-query"));
        AXml dialogs = read("javaclient-dialogs.xml");
        for (String part : new String[] { "dialog-asset-detail", "dialog-asset-history", "dialog-asset-info" }) {
            assertNotNull(part, dialogs.find("xe:part@id", part));
            assertNotNull(part, dialogs.find("dialogs.dialog@type", part));
        }
    }

    @Test
    public void viewsActionsHaveTheirDialogWindowAndTwoViews() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        String[][] joins = { { "dialog-asset-info", AssetInfoWindowViewsUIAction.class.getName() },
            { "dialog-asset-edit-address", AddressViewsUIAction.class.getName() } };
        for (String[] join : joins) {
            AXml window = appDef.find("window@key", join[0]);
            assertNotNull(join[0], window);
            AXml action = appDef.find("actions.action@key", window.get("toolbar.menuitem@action"));
            assertEquals(join[1], action.get("@class"));
            int views = 0;
            for (AXml dialog : dialogs.findAll("dialogs.dialog")) {
                if (join[0].equals(dialog.get("@type"))) {
                    assertNotNull(dialog.get("@key"), dialogs.find("xe:part@id", dialog.get("@key")));
                    views++;
                }
            }
            assertTrue(join[0], views > 1);
        }
    }

    /** Edit Attributes opens EditAssetDialog on dialog type EditAttributesAction.DIALOG_KEY, whose panel takes its first view. */
    @Test
    public void editAttributesHasItsMenuItemAndDialog() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        AXml action = appDef.find("actions.action@class", EditAttributesUIAction.class.getName());
        assertNotNull(appDef.find("dcomponent-defs.dcomponent-def@key", "asset-query").find("context-menu.menuitem@action", action.get("@key")));
        AXml dialog = dialogs.find("dialogs.dialog@type", EditAttributesAction.DIALOG_KEY);
        assertNotNull(dialog);
        assertNotNull(dialogs.find("xe:part@id", dialog.get("@key")));
    }

    /** The detail dialog shows the asset's attributes (its content is change tracked in the editor). */
    @Test
    public void detailDialogShowsTheAssetsValues() throws Exception {
        AXml asset = AXml.createElement("asset").setAttr("id", 201).setAttr("name", "Alpine Boots Sheet").setAttr("version", 3);
        XMLEditor editor = XMLEditorBuilder.create().setDialogKey("dialog-asset-detail")
            .setEditorDef(new XMLEditorDef(read("javaclient-dialogs.xml"), null)).setContentXml(new AXml[] { asset })
            .setResource(new KeysResource()).setHeadless(true).build();
        editor.init();
        Map<String, String> shown = new HashMap<>();
        for (XMLWidget widget : editor.getWidget().getChildWidgetsRecursive()) {
            if (widget.getWidgetXml().getAttr("source") != null) {
                shown.put(widget.getWidgetXml().getAttr("source"), widget.model.getSourceValue().toDialog());
            }
        }
        assertEquals("201", shown.get("@id"));
        assertEquals("Alpine Boots Sheet", shown.get("@name"));
        assertEquals("3", shown.get("@version"));
    }

    private static final class KeysResource implements Resource {
        public URL getResource(String path) {
            return null;
        }

        public Icon getIcon(Object key) {
            return null;
        }

        public Locale getLocale() {
            return Locale.ENGLISH;
        }

        public Expr getExpression(String expression) {
            return null;
        }

        public AXml getUserPreferencesXml() {
            return null;
        }

        public String getLocalizedString(String key, Object... args) {
            return key;
        }
    }
}
