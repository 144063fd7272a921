package com.evtator.client.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.uiactions.AddressViewsUIAction;
import com.evtator.client.javaclient.uiactions.AssetInfoWindowViewsUIAction;
import com.evtator.client.javaclient.uiactions.EditAttributesUIAction;
import com.evtator.client.support.applet.misc.XMLUtil;
import com.evtator.client.support.asset.control.EditAttributesAction;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * Asset Info Views and Address Views switch the views of the XmlEditorAppDialog2 whose window key
 * is the dialog type a server action shows: the window block holds the action in its toolbar,
 * and the action is enabled only with two or more dialogs of that type. Quick View shows an asset
 * without a preview by the expression "asset-info" (QuickViewWindow's default), XHTML turned to HTML.
 */
public class W4assetsJoinTest {

    private static AXml load(String name) throws Exception {
        try (InputStream in = W4assetsJoinTest.class.getResourceAsStream(name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void viewsActionsHaveTheirDialogWindowAndTwoViews() throws Exception {
        AXml appDef = load("/javaclient-app-def.xml");
        AXml dialogs = load("/javaclient-dialogs.xml");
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
        AXml appDef = load("/javaclient-app-def.xml");
        AXml dialogs = load("/javaclient-dialogs.xml");
        AXml action = appDef.find("actions.action@class", EditAttributesUIAction.class.getName());
        assertNotNull(appDef.find("dcomponent-defs.dcomponent-def@key", "asset-query").find("context-menu.menuitem@action", action.get("@key")));
        AXml dialog = dialogs.find("dialogs.dialog@type", EditAttributesAction.DIALOG_KEY);
        assertNotNull(dialog);
        assertNotNull(dialogs.find("xe:part@id", dialog.get("@key")));
    }

    @Test
    public void quickViewInfoOfAnAssetWithoutPreview() throws Exception {
        String value = load("/javaclient-dialogs.xml").find("expressions.expression@id", "asset-info").find("value").getTextValue().trim();
        assertTrue(value.startsWith("="));
        ExprEvaluator evaluator = new ExprEvaluator();
        evaluator.putXml("", CXmlUtil.parse("<asset id=\"603\" name=\"Ferry Line Ad\" type=\"ad\" version=\"1\"/>"));
        String html = XMLUtil.xhtmlToHtml(evaluator.evalExpr(ExprEvaluator.parseExpr(value.substring(1))) + "", -1);
        assertTrue(html, html.contains("Ferry Line Ad") && html.contains("ad, version 1"));
    }
}
