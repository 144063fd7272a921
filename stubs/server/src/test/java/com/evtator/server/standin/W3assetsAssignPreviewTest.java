package com.evtator.server.standin;

import static org.junit.Assert.assertEquals;

import com.evtator.support.xml.AXml;

import java.net.ServerSocket;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Assign Preview as AssignPreviewAction sends it (append params): the chosen child's preview
 * becomes the destination's, whose change count goes up so the clients reload it.
 */
public class W3assetsAssignPreviewTest {

    private StandInServer server;
    private Session session;

    @Before
    public void start() throws Exception {
        Properties config = new Properties();
        config.setProperty("store-initial", "store");
        try (ServerSocket free = new ServerSocket(0)) {
            config.setProperty("port", String.valueOf(free.getLocalPort()));
        }
        server = StandInServer.start(config);
        session = new Session(server, "admin", Locale.ENGLISH);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void childPreviewBecomesTheDestinations() throws Exception {
        AXml command = AXml.createElement("command");
        command.create("params").setAttr("destination-asset-id", 232).setAttr("source-asset-id", 233).setAttr("source-element-index", 0);
        Command cmd = new Command(session, "asset.assign-preview");
        cmd.setSlot("", command);
        assertEquals(Templates.CMD_FINISHED, (int) Templates.run(cmd, "asset.assign-preview", 0));
        AXml stored = server.store.readAsset(232);
        AXml preview = stored.find("storage_item@key", "preview");
        assertEquals("233/lighthouse-preview.jpg", preview.get("@relpath"));
        assertEquals("232", preview.get("@asset_id"));
        assertEquals(1, stored.getInt("@ccn", 0));
    }
}
