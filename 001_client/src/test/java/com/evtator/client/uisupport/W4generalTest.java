package com.evtator.client.uisupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.javaclient.testwindows.AppleEventTestWindow;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The dialog parts of the Debug menu's test windows as their windows look their widgets up: a
 * widget without the id its window asks for only shows when the button is pressed.
 */
public class W4generalTest {

    @Test
    public void appleEventTestPartHoldsTheSendButtonItsWindowLooksUp() throws Exception {
        AXml dialogs;
        try (InputStream in = W4generalTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        AXml part = dialogs.find("xe:part@id", AppleEventTestWindow.WINDOW_KEY);
        assertNotNull("no dialog part " + AppleEventTestWindow.WINDOW_KEY, part);
        // AppleEventTestWindow.sendEvent: getWidgetById("sendButton"), its action command "send"
        AXml send = part.find("xe:group.xe:button@id", "sendButton");
        assertNotNull("no button sendButton", send);
        assertEquals("send", send.get("@action"));
    }

    @Test
    public void dockingTestPanesTakeTheirColourFromTheirConfig() throws Exception {
        AXml appDef;
        try (InputStream in = W4generalTest.class.getResourceAsStream("/javaclient-app-def.xml")) {
            appDef = CXmlUtil.parse(in);
        }
        AXml window = appDef.find("window@key", "docking-test-window");
        // DummyDockableComponent.init reads "background" from the component's config, which
        // DefaultComponentsController takes from the dcomponent's config child
        for (AXml pane : window.findAll("dcomponents.dcomponent")) {
            assertNotNull(pane.get("@ref") + " has no config background", pane.get("config@background"));
        }
    }
}
