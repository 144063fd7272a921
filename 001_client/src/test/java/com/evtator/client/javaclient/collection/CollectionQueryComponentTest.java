package com.evtator.client.javaclient.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.assetquery2.BasketQueryComponent;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The basket and collection windows as the app-def and dialogs join them: each window lays out
 * its component, whose table model needs the default dialog of the view type the component sets;
 * the collection's context menu moves its assets.
 */
public class CollectionQueryComponentTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = CollectionQueryComponentTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void basketAndCollectionWindowsHoldTheirComponents() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        String[][] windows = { { AssetQueryWindow4.BASKET_WINDOW_KEY, BasketQueryComponent.class.getName(), "table-basket" },
            { AssetQueryWindow4.COLLECTION_WINDOW_KEY, CollectionQueryComponent.class.getName(), "table-asset-collection" } };
        for (String[] w : windows) {
            AXml window = appDef.find("window@key", w[0]);
            String key = window.find("dcomponents.dcomponent").get("@key");
            assertEquals(w[1], appDef.find("dcomponent-defs.dcomponent-def@key", key).get("@class"));
            assertTrue(w[0] + " lays out no " + key, window.find("dlayout").toString().contains("\"" + key + "\""));
            AXml dialog = dialogs.find("dialogs.dialog@type", w[2]);
            assertNotNull("no dialog of type " + w[2], dialog);
            assertNotNull("no view " + w[2], dialogs.find("tbl:asset-view@key", dialog.get("@key")));
        }
        AXml collection = appDef.find("dcomponent-defs.dcomponent-def@key", "collection");
        assertNotNull(collection.find("context-menu.menuitem@action", "collection-move-up"));
        assertNotNull(collection.find("context-menu.menuitem@action", "collection-move-down"));
    }
}
