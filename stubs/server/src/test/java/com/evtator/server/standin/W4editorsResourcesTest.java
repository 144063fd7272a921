package com.evtator.server.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.server.rmi.RMIConnection;
import com.evtator.support.xml.AXml;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The resources the editors read through evtator:///service/...: a content-in-content placement's
 * transformed asset, the article editor's search transformation (by resource key and run on its
 * article), and an update that sends the same new row again.
 */
public class W4editorsResourcesTest {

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

    private AXml readXml(String path) throws Exception {
        try (InputStream in = session.getResource("evtator:///service/" + path, RMIConnection.Method.GET, null, null)) {
            return Store.parse(in);
        }
    }

    private String read(String path) throws Exception {
        try (InputStream in = session.getResource("evtator:///service/" + path, RMIConnection.Method.GET, null, null)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void transformationsAndResourceAssetsAreServed() throws Exception {
        assertTrue(read("assets/asset/id/403/transform;key=article-body;target-asset-id=421")
                .contains("<teaser>Harbour Festival Opens: Boats, music and lights along the quay.</teaser>"));
        AXml search = readXml("assets/asset/id/425/transform;key=article-editor-search");
        assertEquals("425", search.get("contents.content.storage_item@asset_id"));
        assertEquals("426", readXml("assets/asset/key/article-editor-search").get("@id"));
        assertTrue(read("assets/asset/key/article-editor-dialog/storage/master/file").contains("xe:part"));
    }

    @Test
    public void aRowSentAsNewAgainIsStoredOnce() throws Exception {
        for (int i = 0; i < 2; i++) {
            AXml request = server.store.readAsset(421).cloneMutableFlat();
            request.appendNewChild("child_asset_element_rel").setAttr("type", "actual").setAttr("parent_asset", 421)
                    .setAttr("parent_idx", 0).setAttr("child_asset", 403).setAttr("child_idx", 0).setAttr("dxml:new", "true");
            Command cmd = new Command(session, "asset.execute");
            EditorTemplates.prepareAsset(cmd, server.store, request, "update", null);
            server.store.writeAsset(cmd.pendingAssets.get(0));
        }
        assertEquals(1, server.store.readAsset(421).findAll("child_asset_element_rel").size());
    }
}
