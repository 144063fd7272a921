package com.evtator.server.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.net.ServerSocket;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The content editor's Detach Placed Asset on article 403 with picture 401 placed: the action is
 * enabled when the picture the client holds relates to the article's working copy (-2), so its
 * check-out changes the picture (a higher ccn, which the client's registry takes); the detach
 * takes the relation from both assets.
 */
public class DetachPlacedAssetTest {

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
    private void execute(AXml asset) throws Exception {
        Command cmd = new Command(session, "asset.execute");
        cmd.setSlot("data", AXml.createElement("data"));
        ((AXml) cmd.slot("data")).create("assets").appendChild(asset);
        Templates.run(cmd, "asset.execute", 0);
        cmd.setSlot("data", AXml.createElement("data").setAttr("done", true));
        Templates.run(cmd, "asset.execute", 1);
    }

    /** As the client's model reads it. */
    private Asset read(int id) throws Exception {
        return (Asset) QSchemaDef.mapRecursive(CXmlUtil.parse(server.store.readAsset(id).toString()));
    }

    @Test
    public void thePlacedPictureRelatesToTheCheckedOutArticleUntilItIsDetached() throws Exception {
        int ccn = read(401).getCcn();
        execute(AXml.createElement("asset").setAttr("id", 403).setAttr("currversion", 0).setAttr("corpus:asset-cmd", "checkout"));
        Asset workingCopy = read(403);
        workingCopy.xml().setAttr("currversion", -2);
        Asset picture = read(401);
        assertTrue(picture.getCcn() > ccn);
        // DetachPlacedAssetUIAction.calculateEnabledState
        assertNotNull(picture.struct().getParentAssetRel(workingCopy, AssetRelType.ACTUAL));

        AXml detach = AXml.createElement("asset").setAttr("id", 403).setAttr("currversion", -2).setAttr("corpus:asset-cmd", "update");
        DXml.setDeleted(detach.appendNewChild("child_asset_rel").setAttr("parent_asset", 403).setAttr("parent_currversion", 0)
                .setAttr("child_asset", 401).setAttr("child_currversion", 0).setAttr("type", "actual"), true);
        execute(detach);
        assertNull(server.store.readAsset(403).find("child_asset_rel"));
        assertNull(server.store.readAsset(401).find("parent_asset_rel"));
        assertEquals("2", server.store.readAsset(403).get("@state"));
    }
}
