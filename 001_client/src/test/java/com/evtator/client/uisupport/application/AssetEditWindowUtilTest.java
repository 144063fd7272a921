package com.evtator.client.uisupport.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.javaclient.uiactions.CheckinUIAction;
import com.evtator.client.javaclient.uiactions.CheckoutAbortUIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * Closing an edited asset's window: AssetEditWindowUtil.canCloseWindow labels its options with
 * these keys (a null label throws) and fires the chosen one as a window action of these keys.
 */
public class AssetEditWindowUtilTest {

    @Test
    public void theCloseDialogOfAnEditedAssetHasItsLabelsAndActions() throws Exception {
        Properties strings = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        for (String option : new String[] { "cancel", "close", "checkin", "checkoutabort" }) {
            assertNotNull(option, strings.getProperty("assetwindow-close-option-" + option));
        }
        AXml appDef;
        try (InputStream in = getClass().getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = CXmlUtil.parse(in);
        }
        assertEquals(CheckinUIAction.class.getName(), appDef.find("actions.action@key", "asset-checkin").get("@class"));
        assertEquals(CheckoutAbortUIAction.class.getName(), appDef.find("actions.action@key", "asset-checkoutabort").get("@class"));
        assertEquals("com.evtator.client.javaclient.uiactions.CheckinNewUIAction", appDef.find("actions.action@key", "asset-checkinnew").get("@class"));
    }
}
