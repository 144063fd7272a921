package com.evtator.client.javaclient.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.uisupport.actions.ListItemOptionUIAction;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/** The XSL resource test window's toolbar selects the component's option (its list item). */
public class XSLResourceComponentTest {

    @Test
    public void xslResourceToolbarSelectsTheComponentsOption() throws Exception {
        AXml appDef;
        try (InputStream in = XSLResourceComponentTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = CXmlUtil.parse(in);
        }
        AXml action = appDef.find("actions.action@key", "xslt-select");
        assertEquals(ListItemOptionUIAction.class.getName(), action.get("@class"));
        // the action looks the option up by this key in the component's getOption
        assertEquals(XSLResourceComponent.OPTION_KEY, action.get("@option-key"));
        assertNotNull(appDef.find("dcomponent-defs.dcomponent-def@key", "xsl-resource").find("toolbar.menuitem@action", "xslt-select"));
    }
}
