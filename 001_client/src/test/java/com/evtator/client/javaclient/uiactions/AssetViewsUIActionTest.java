package com.evtator.client.javaclient.uiactions;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Asset Views (WindowViewsUIAction) builds a submenu in a menu and a popup button in a toolbar; it
 * has no context-menu form, so it stands in the main window's Asset menu only.
 */
public class AssetViewsUIActionTest {

    @Test
    public void assetViewsStandsInTheAssetMenuNotInAContextMenu() throws Exception {
        Document appDef;
        try (InputStream in = getClass().getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        assertEquals(AssetViewsUIAction.class.getName(), xpath.evaluate("/app-def/actions/action[@key='asset-views']/@class", appDef));
        assertEquals("1", xpath.evaluate("count(/app-def/window[@key='asset-query-window']/menus/menu[@title='Asset']/menuitem[@action='asset-views'])", appDef));
        assertEquals("0", xpath.evaluate("count(//context-menu//menuitem[@action='asset-views'])", appDef));
    }
}
