package com.evtator.client.javaclient.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.layouteditor.uiactions.ChangePageareaTemplateUIAction;
import com.evtator.client.javaclient.layouteditor.uiactions.LayoutEditorUIAction;
import com.evtator.client.javaclient.layouteditor.uiactions.ScaleUIAction;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * The layout editor as the app-def joins it: the box actions in the context menu of its component,
 * whose box selection updates the actions of the layout editor kind; the picture section dialog
 * finds its scale spinner in its window's toolbar; Change Pagearea Template's choice finds the
 * table it asks for by key; the strings the place and detach actions and the box renderers show.
 * Change Template copies the template's elements onto the layout.
 */
public class LayoutEditorWindowTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = LayoutEditorWindowTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void boxActionsAreInTheLayoutEditorComponentsContextMenu() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        Map<String, String> classes = new HashMap<>();
        for (AXml action : appDef.findAll("actions.action")) {
            classes.put(action.get("@key"), action.get("@class"));
        }
        AXml editor = appDef.find("dcomponent-defs.dcomponent-def@key", "layout-editor");
        AXml menu = editor.find("context-menu");
        int count = 0;
        for (AXml item : menu.findAll("menuitem")) {
            Class<?> type = Class.forName(classes.get(item.get("@action")), false, getClass().getClassLoader());
            assertTrue(item.get("@action"), LayoutEditorUIAction.class.isAssignableFrom(type));
            count++;
        }
        assertTrue(count >= 3);
        String key = "layout-editor-change-pagearea-template";
        assertEquals(ChangePageareaTemplateUIAction.class.getName(), classes.get(key));
        assertNotNull(editor.findX("descendant::menuitem[@action='" + key + "']"));
        // the template choice (ChangeTemplateAction's select placement dialog) lists the templates in this table
        AXml table = read("javaclient-dialogs.xml").find("tbl:table@key", "table-layout-editor-select-template");
        assertNotNull("no table table-layout-editor-select-template", table);
        assertEquals("@name", table.find("tbl:column@key", "name").get("@source"));
    }

    @Test
    public void pictureSectionDialogHasTheScaleActionInItsToolbar() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml window = appDef.find("window@key", EditPictureSectionDialog.KEY);
        assertNotNull(window);
        assertNotNull(window.find("toolbar.menuitem@action", "layout-editor-scale-picture"));
        assertEquals(ScaleUIAction.class.getName(), appDef.find("actions.action@key", "layout-editor-scale-picture").get("@class"));
    }

    @Test
    public void placeAndDetachMessagesAndPlacementLabelsHaveTheirStrings() throws Exception {
        Properties strings = new Properties();
        try (InputStream in = LayoutEditorWindowTest.class.getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        for (String key : new String[] { "layout-editor-searchplacement-noresult-msg", "placeholder-planning-detach-placement-confirm-title",
            "placeholder-planning-detach-placement-confirm-message", "placeholder-planning-detach-placements-confirm-message",
            "layout-editor-placement-label-id", "layout-editor-placement-label-index" }) {
            assertNotNull(key, strings.getProperty(key));
        }
    }

    private static Asset sample(int id) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of("../stubs/server/store/assets/" + id + ".xml"))) {
            return AssetFactory.createAsset("standin", CXmlUtil.parse(in));
        }
    }

    /**
     * Change Template copies the template's elements onto the layout whose own elements it deletes
     * (AbstractAssetApplication.applyTemplateOn): the copied boxes still sit on the copied page.
     */
    @Test
    public void templateElementsCopiedOntoTheLayoutKeepTheirTree() throws Exception {
        Asset layout = sample(620);
        Asset template = sample(660);
        layout.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
        for (AssetElement element : template.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            layout.struct().createNewChildFromTemplate(element);
        }
        layout.invalidateElementStructCache();
        int boxes = 0;
        for (AssetElement element : layout.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            if ("box".equals(element.getKind())) {
                assertEquals(element.getIdExtern(), "t1", element.struct().getParent().getIdExtern());
                boxes++;
            }
        }
        assertEquals(2, boxes);
    }
}
