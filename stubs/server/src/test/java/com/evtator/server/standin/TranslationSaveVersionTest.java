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
 * Save Version of Ferry Story (560) in the translation window: the version it makes is announced by
 * an asset event, whose reload (AssetEventManager) asks for the version the client held with the
 * event's ccn; that ccn names the current asset, which stays checked out.
 */
public class TranslationSaveVersionTest {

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

    private void execute(AXml asset) throws Exception {
        Command cmd = new Command(session, "asset.execute");
        cmd.setSlot("data", AXml.createElement("data"));
        ((AXml) cmd.slot("data")).create("assets").appendChild(asset);
        Templates.run(cmd, "asset.execute", 0);
        cmd.setSlot("data", AXml.createElement("data").setAttr("done", true));
        Templates.run(cmd, "asset.execute", 1);
    }

    private AXml read(int version, int ccn) throws Exception {
        Command cmd = new Command(session, "asset.read-attributes-cached");
        cmd.setSlot("data", AXml.createElement("data"));
        ((AXml) cmd.slot("data")).create("assets").appendNewChild("asset").setAttr("id", 560).setAttr("version", version).setAttr("ccn", ccn);
        Templates.run(cmd, "asset.read-attributes-cached", 0);
        return ((AXml) cmd.slot("data")).find("assets.asset");
    }

    @Test
    public void theReloadAfterSaveVersionAnswersTheCheckedOutCurrentAsset() throws Exception {
        execute(AXml.createElement("asset").setAttr("id", 560).setAttr("currversion", 0).setAttr("corpus:asset-cmd", "checkout"));
        execute(AXml.createElement("asset").setAttr("id", 560).setAttr("currversion", 0)
                .setAttr("corpus:asset-cmd", "checkin").setAttr("corpus:function", "save_version"));
        AXml stored = server.store.readAsset(560);
        AXml reloaded = read(1, stored.getInt("@ccn", 0));
        assertEquals("2", reloaded.get("@state"));
        assertEquals(stored.get("@version"), reloaded.get("@version"));
        // the former version asked for by itself
        assertEquals("1", read(1, 0).get("@state"));
    }
}
