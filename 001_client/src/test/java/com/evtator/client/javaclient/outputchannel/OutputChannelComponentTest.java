package com.evtator.client.javaclient.outputchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.InputStream;

import org.junit.Test;

/** The Output Channels tab as the app-def and dialogs join it: its toolbar and the Add dialog. */
public class OutputChannelComponentTest {

    private static AXml read(String name) throws Exception {
        try (InputStream in = OutputChannelComponentTest.class.getResourceAsStream("/" + name)) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void outputChannelsToolbarShowsAndAddHasItsDialog() throws Exception {
        AXml appDef = read("javaclient-app-def.xml");
        AXml dialogs = read("javaclient-dialogs.xml");
        AXml def = appDef.find("dcomponent-defs.dcomponent-def@class", OutputChannelComponent.class.getName());
        assertEquals(3, def.findAll("toolbar.menuitem").size());
        // toolbar items without an icon of their own show the generic server action icon
        // (UIActionToolbarElement); without it they are empty and nothing shows
        assertNotNull(appDef.find("application-resource.icon@key", "server-action"));
        assertNotNull(dialogs.find("xe:part@id", dialogs.find("dialogs.dialog@type", "dialog-output-features").get("@key")));
        AXml options = dialogs.find("xe:part@id", "dialog-output-features").findX("descendant::xe:generator");
        assertEquals("@feature", options.get("@source"));
        assertEquals("evtator:output-channel", options.get("@match"));
    }
}
