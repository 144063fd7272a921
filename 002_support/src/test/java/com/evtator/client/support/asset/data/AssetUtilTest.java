package com.evtator.client.support.asset.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.rmi.AbstractRMIEnvironment;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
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
 * Marking the first pages: the root element of an issue is the element without parent_idx (Apply
 * Template keeps the root and replaces the pages); Debug > XSLT Test evaluated on the server with the
 * selected asset's XML: after Add File the client has marked the first page (corpus:first_child_type),
 * and the server reads that XML.
 */
public class AssetUtilTest {

    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
        + " xmlns:corpus=\"http://www.evtator.com/xml/3.0.0/corpus\"><xsl:output method=\"text\"/><xsl:template match=\"/\">"
        + "<xsl:value-of select=\"asset/@name\"/>: <xsl:value-of select=\"//@corpus:first_child_type\"/></xsl:template></xsl:stylesheet>";

    @Test
    public void markedFirstPageIsReadByTheServersXslt() throws Exception {
        Properties config = StandInServer.loadConfig(null);
        try (ServerSocket free = new ServerSocket(0)) {
            config.setProperty("port", String.valueOf(free.getLocalPort()));
        }
        config.setProperty("store-initial", "../stubs/server/store");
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

            Asset asset = AssetFactory.createAsset("standin", CXmlUtil.parse(Files.newInputStream(Path.of("../stubs/server/store/assets/255.xml"))).cloneMutableDeep());
            // Add File puts the file on the root element, which the client then marks as the first page
            asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            AssetUtil.markFirstPages(asset);
            RMIRequest input = new RMIRequest();
            input.setSlot("stylesheet", CXmlUtil.parse(XSL));
            input.setSlot("data", asset.xml());
            input.expectResultSlots(new String[] { "data", "error" });
            RMIRequest result = connection.executeSyncRmiCommand("client.common.evaluate-xsl", input, null, null).getRequest();

            assertNull(result.getSlot("error"));
            assertEquals("Orchard Path: actual", String.valueOf((Object) result.getSlot("data")));
        } finally {
            connection.logout();
            server.stop();
        }
    }

    private static AXml element(int idx, Integer parentIdx, Integer nextIdx) {
        AXml e = new AssetElement().xml();
        e.setAttr("idx", idx);
        e.setAttr("type", AssetTyping.AssetRelType.TARGET.getDBValue());
        if (parentIdx != null) {
            e.setAttr("parent_idx", parentIdx);
        }
        if (nextIdx != null) {
            e.setAttr("next_idx", nextIdx);
        }
        return e;
    }

    @Test
    public void marksTheFirstPageUnderTheRoot() {
        AXml xml = AXml.createElement("asset");
        xml.setAttr("id", 600);
        xml.appendChild(element(0, null, null));
        xml.appendChild(element(2, 0, null));
        xml.appendChild(element(1, 0, 2));
        Asset asset = new Asset(xml).setDBName("test");

        AssetUtil.markFirstPages(asset);

        AssetTyping.AssetRelType target = AssetTyping.AssetRelType.TARGET;
        assertEquals("target", asset.struct().getAssetElementByIndex(target, 1).xml().get("@corpus:first_child_type"));
        assertNull(asset.struct().getAssetElementByIndex(target, 2).xml().get("@corpus:first_child_type"));
        assertNull(asset.struct().getAssetElementByIndex(target, 0).xml().get("@corpus:first_child_type"));
    }
}
