package com.evtator.client.uisupport.docking;

import static org.junit.Assert.assertNotNull;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The Docking Test window's panes: DummyDockableComponent.init reads "background" from the
 * component's config, which DefaultComponentsController takes from the dcomponent's config child.
 */
public class DummyDockableComponentTest {

    @Test
    public void dockingTestPanesTakeTheirColourFromTheirConfig() throws Exception {
        AXml appDef;
        try (InputStream in = DummyDockableComponentTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = CXmlUtil.parse(in);
        }
        for (AXml pane : appDef.find("window@key", "docking-test-window").findAll("dcomponents.dcomponent")) {
            assertNotNull(pane.get("@ref") + " has no config background", pane.get("config@background"));
        }
    }
}
