package com.evtator.client.support.assetquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.rmi.AbstractRMIEnvironment;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.standin.StandInServer;
import com.evtator.support.rmi.RMIClientType;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

/**
 * A stored filter (Filters tab, filter popup) goes to the server as the query's expand-filter:
 * the sample store's "Layouts only" keeps the layouts among the results and drops the expanded
 * children of another type.
 */
public class QueryCommandXmlUtilTest {

    @Test
    public void storedFilterRestrictsResultsAndExpandedChildren() throws Exception {
        Path store = Path.of("../stubs/server/store");
        Properties config = StandInServer.loadConfig(null);
        try (ServerSocket free = new ServerSocket(0)) {
            config.setProperty("port", String.valueOf(free.getLocalPort()));
        }
        config.setProperty("store-initial", store.toString());
        StandInServer server = StandInServer.start(config);
        File hosts = Files.createTempFile("hosts", ".xml").toFile();
        Files.writeString(hosts.toPath(), "<hosts><host name=\"test\" url=\"rmi://localhost:" + config.getProperty("port") + "/evtator\"/></hosts>");
        RMIClientConnection connection = new RMIClientConnection(new AbstractRMIEnvironment() {
            @Override public RMIClientType getClientType() { return RMIClientType.GENERIC; }
            @Override public File getHostsXmlFile(boolean forWrite) { return hosts; }
        });
        try {
            RMIClientConnection.LoginParameters login = new RMIClientConnection.LoginParameters("test");
            login.setLoginName("admin");
            login.password = "standin-admin".toCharArray();
            connection.login(login);

            XMLAssetQuery query = new XMLAssetQuery();
            query.addCondition("evtator:asset.name", "LIKE", "Harbor*");
            AXml searchXml = query.getSearchXmlForExecute();
            AXml filter = CXmlUtil.parse(Files.newInputStream(store.resolve("tables.xml"))).find("data.user_params.user_param@name", "Layouts only");
            QueryCommandXmlUtil.setupFilterAssetsXml(searchXml, filter.find("params").getFirstChildElement());
            AXml layout = CXmlUtil.parse(Files.newInputStream(store.resolve("assets/620.xml"))).cloneMutableDeep();
            QueryCommandXmlUtil.setupExpandAssetXml(searchXml, new AssetRef(AssetFactory.createAsset("standin", layout)), 0, false, null);
            RMIRequest input = new RMIRequest();
            input.setSlot("data", searchXml);
            input.expectResultSlots("result");
            AXml result = connection.executeSyncRmiCommand("asset.query", input, null, null).getRequest().getXmlSlot("result");

            assertTrue(result.findAll("assets.asset").size() > 0);
            for (AXml asset : result.findAll("assets.asset")) {
                assertEquals(asset.get("@name"), "layout", asset.get("@type"));
            }
            // 620 places a story and two pictures: none of them is a layout
            assertNotNull(result.find("expand-assets-620-0"));
            assertEquals(0, result.findAll("expand-assets-620-0.asset").size());
        } finally {
            connection.logout();
            server.stop();
        }
    }
}
