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
 * Add File to Asset on an asset with a master: the client moves the master's storage item to a
 * page (a changed element_idx) in the check-in; the store keeps that one item, moved.
 */
public class W2samplesAddFileTest {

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
    public void movedStorageItemStaysOneItem() throws Exception {
        AXml asset = AXml.createElement("asset").setAttr("id", 100).setAttr("corpus:asset-cmd", "checkin");
        asset.appendNewChild("storage_item").setAttr("sid", 100).setAttr("key", "master").setAttr("element_idx", 1);
        Command cmd = new Command(session, "asset.execute");
        AXml data = AXml.createElement("data");
        data.create("assets").appendChild(asset);
        cmd.setSlot("data", data);
        Templates.run(cmd, "asset.execute", 0);
        cmd.setSlot("data", AXml.createElement("data").setAttr("done", true));
        Templates.run(cmd, "asset.execute", 1);
        AXml stored = server.store.readAsset(100);
        assertEquals(1, stored.findAll("storage_item").size());
        assertEquals("1", stored.find("storage_item").get("@element_idx"));
    }
}
