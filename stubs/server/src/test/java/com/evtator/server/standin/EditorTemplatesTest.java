package com.evtator.server.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.server.rmi.RMIConnection;
import com.evtator.support.xml.AXml;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The asset commands of the editors on the sample store: a check out, a saved version with an
 * uploaded file and a check in as the client's asset transactions send them; the resources the
 * editors read through evtator:///service/... (transformed assets, resource assets by key).
 */
public class EditorTemplatesTest {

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

    /** Runs asset.execute with the asset as request and commits it. */
    private AXml execute(AXml asset) throws Exception {
        Command cmd = new Command(session, "asset.execute");
        AXml data = AXml.createElement("data");
        data.create("assets").appendChild(asset);
        cmd.setSlot("data", data);
        Templates.run(cmd, "asset.execute", 0);
        AXml answer = ((AXml) cmd.slot("data")).find("assets.asset");
        cmd.setSlot("data", AXml.createElement("data").setAttr("done", true));
        Templates.run(cmd, "asset.execute", 1);
        return answer;
    }

    @Test
    public void checkoutSaveVersionAndCheckinKeepTheStoredAsset() throws Exception {
        AXml checkout = execute(AXml.createElement("asset").setAttr("id", 400).setAttr("currversion", 0)
                .setAttr("corpus:asset-cmd", "checkout"));
        assertEquals("master", checkout.find("storage_item").get("@key"));
        assertEquals("2", server.store.readAsset(400).get("@state"));

        Path upload = server.store.file("temp", "upload-1");
        Files.createDirectories(upload.getParent());
        Files.writeString(upload, "Edited text");
        AXml saveVersion = AXml.createElement("asset").setAttr("id", 400).setAttr("name", "Edited")
                .setAttr("corpus:asset-cmd", "checkin").setAttr("corpus:function", "save_version");
        saveVersion.appendNewChild("storage_item").setAttr("key", "master").setAttr("element_idx", 0)
                .setAttr("temp_filesys_name", "temp").setAttr("temp_relpath", "upload-1").setAttr("local_url", "file:x");
        execute(saveVersion);
        AXml stored = server.store.readAsset(400);
        assertEquals("2", stored.get("@state"));
        assertEquals("2", stored.get("@version"));
        assertEquals("Edited", stored.get("@name"));
        assertEquals("Edited text", Files.readString(server.store.file("store", "400/editor-sample.txt")));
        assertEquals("file:x", stored.find("storage_item").get("@local_url"));

        execute(AXml.createElement("asset").setAttr("id", 400).setAttr("corpus:asset-cmd", "checkin")
                .setAttr("corpus:function", "checkin"));
        stored = server.store.readAsset(400);
        assertEquals("1", stored.get("@state"));
        assertEquals("3", stored.get("@version"));
        assertNull(stored.get("@checked_out_by"));
        assertNull(stored.find("storage_item").get("@local_url"));
    }

    @Test
    public void pictureOperationsMakeANewFile() throws Exception {
        Command cmd = new Command(session, "client.common.pictureeditor");
        AXml cmdXml = cmd.cmdXml();
        cmdXml.put("param@inFsName", "store");
        cmdXml.put("param@inRelURL", "401/lighthouse.jpg");
        cmdXml.create("ops").appendNewChild("op").setAttr("op", "rotate").setAttr("degrees", 90);
        cmdXml.find("ops").appendNewChild("op").setAttr("op", "crop").setAttr("cropX", 0).setAttr("cropY", 0)
                .setAttr("cropWidth", 320).setAttr("cropHeight", 400);
        Templates.run(cmd, "client.common.pictureeditor", 0);
        java.awt.image.BufferedImage result = javax.imageio.ImageIO.read(
                server.store.file(cmdXml.get("result@outFsName"), cmdXml.get("result@outRelPath")).toFile());
        assertEquals(320, result.getWidth());
        assertEquals(400, result.getHeight());
    }

    @Test
    public void storyConvertedForTheRichTextEditorAndSplitBack() throws Exception {
        Command convert = new Command(session, "content_convert.content-convert-client");
        convert.cmdXml().put("assets.asset@id", 410);
        Templates.run(convert, "content_convert.content-convert-client", 0);
        Path converted = server.store.file(convert.cmdXml().get("@fsname"), convert.cmdXml().get("@relurl"));
        AXml document = Store.parse(Files.newInputStream(converted));
        assertEquals("0", document.find("normstory").get("@idx"));
        assertEquals("Document", document.find("normstory").getFirstChildElement().getNodeName());

        Command update = new Command(session, "content_convert.content-update-client");
        update.cmdXml().put("@fsname", convert.cmdXml().get("@fsname")).put("@relpath", convert.cmdXml().get("@relurl"));
        Templates.run(update, "content_convert.content-update-client", 0);
        AXml file = update.cmdXml().find("targetfiles.file");
        assertEquals("0", file.get("@idx"));
        AXml story = Store.parse(Files.newInputStream(server.store.file(file.get("@fsname"), file.get("@relpath"))));
        assertEquals("Document", story.getFirstChildElement().getNodeName());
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
