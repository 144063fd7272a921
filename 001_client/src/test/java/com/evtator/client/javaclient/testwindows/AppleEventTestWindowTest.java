package com.evtator.client.javaclient.testwindows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/**
 * The dialog part of the Debug menu's Apple Event test window as the window looks its widgets up:
 * a widget without the id its window asks for only shows when the button is pressed.
 */
public class AppleEventTestWindowTest {

    @Test
    public void appleEventTestPartHoldsTheSendButtonItsWindowLooksUp() throws Exception {
        AXml dialogs;
        try (InputStream in = AppleEventTestWindowTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            dialogs = CXmlUtil.parse(in);
        }
        AXml part = dialogs.find("xe:part@id", AppleEventTestWindow.WINDOW_KEY);
        assertNotNull("no dialog part " + AppleEventTestWindow.WINDOW_KEY, part);
        // AppleEventTestWindow.sendEvent: getWidgetById("sendButton"), its action command "send"
        AXml send = part.find("xe:group.xe:button@id", "sendButton");
        assertNotNull("no button sendButton", send);
        assertEquals("send", send.get("@action"));
    }
}
