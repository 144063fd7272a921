package com.evtator.server.standin;

import static org.junit.Assert.assertEquals;

import com.evtator.support.xml.AXml;

import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The content editor's placed assets query: the checked-out article's working copy (-2) with its
 * placed picture related to that copy, as DetachPlacedAssetUIAction needs them.
 */
public class W3editorsPlacedAssetsTest {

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

    private AXml query() throws Exception {
        AXml search = AXml.createElement("query").setAttr("query-mode", "checkedout");
        search.create("expand-assets").appendNewChild("asset").setAttr("id", 403).setAttr("version", 0).setAttr("currversion", -2);
        Command cmd = new Command(session, "asset.query");
        cmd.setSlot("data", search);
        Templates.run(cmd, "asset.query", 0);
        return (AXml) cmd.slot("result");
    }

    @Test
    public void checkedOutQueryAnswersTheWorkingCopyWithItsPlacedAssets() throws Exception {
        assertEquals(0, query().findAll("assets.asset").size());

        AXml stored = server.store.readAsset(403).setAttr("state", 2);
        server.store.writeAsset(stored);
        AXml result = query();
        List<AXml> assets = result.findAll("assets.asset");
        assertEquals(1, assets.size());
        assertEquals("-2", assets.get(0).get("@currversion"));
        AXml child = result.find("expand-assets-403-0.asset");
        assertEquals("401", child.get("@id"));
        assertEquals("-2", child.find("parent_asset_rel").get("@parent_currversion"));
    }
}
