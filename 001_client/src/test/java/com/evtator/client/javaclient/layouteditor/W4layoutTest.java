package com.evtator.client.javaclient.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layouteditor.uiactions.ScaleUIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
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
