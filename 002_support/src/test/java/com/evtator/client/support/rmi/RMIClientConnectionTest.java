package com.evtator.client.support.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.server.standin.StandInServer;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileURL;
import com.evtator.support.rmi.RMIClientType;
import com.evtator.support.xml.AXml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Logs in through the client connection to the stand-in server on loopback.
 */
public class RMIClientConnectionTest {

    private StandInServer server;
    private RMIClientConnection connection;
    private Path store;

    @Before
    public void setUp() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        store = Files.createTempDirectory("standin-store");
        Files.createDirectories(store.resolve("assets"));
        Files.write(store.resolve("assets/1.xml"), "<asset id=\"1\" name=\"Alpha\"/>".getBytes(StandardCharsets.UTF_8));
        Files.write(store.resolve("assets/2.xml"), "<asset id=\"2\" name=\"Beta\"/>".getBytes(StandardCharsets.UTF_8));
        Properties config = StandInServer.loadConfig(null);
        config.setProperty("port", String.valueOf(port));
        config.setProperty("store", store.toString());
        server = StandInServer.start(config);

        final File hostsXml = store.resolve("hosts.xml").toFile();
        Files.write(hostsXml.toPath(), ("<hosts><host name=\"test\" url=\"rmi://localhost:" + port + "/evtator\"/></hosts>")
                .getBytes(StandardCharsets.UTF_8));
        connection = new RMIClientConnection(new AbstractRMIEnvironment() {
            @Override
            public RMIClientType getClientType() {
                return RMIClientType.GENERIC;
            }

            @Override
            public File getHostsXmlFile(boolean forWrite) {
                return hostsXml;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        connection.logout();
        server.stop();
    }

    private static RMIClientConnection.LoginParameters login(String password) {
        RMIClientConnection.LoginParameters params = new RMIClientConnection.LoginParameters("test");
        params.setLoginName("admin");
        params.password = password.toCharArray();
        return params;
    }

    @Test
    public void loginAndQuery() throws Exception {
        connection.login(login("standin-admin"));
        assertTrue(connection.isOnline());
        assertEquals("admin", connection.getLoginName());

        XMLAssetQuery query = new XMLAssetQuery();
        query.addCondition("evtator:asset.name", "LIKE", "b*");
        RMIRequest input = new RMIRequest();
        input.setSlot("data", query.getSearchXmlForExecute());
        input.expectResultSlots("result");
        RMIRequest result = connection.executeSyncRmiCommand("asset.query", input, null, null).getRequest();

        AXml assets = result.getXmlSlot("result").find("assets");
        assertEquals(1, assets.getInt("@row-count"));
        assertEquals("2", assets.find("asset").get("@id"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            connection.login(login("wrong"));
            fail("login with a wrong password");
        } catch (RMIServerException ex) {
            assertEquals("invalidLogin", ex.getKey());
        }
        assertFalse(connection.isOnline());
    }

    /** More than one transfer block each way. */
    @Test
    public void uploadedFileReadsBack() throws Exception {
        connection.login(login("standin-admin"));
        byte[] data = new byte[150000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        FileLocator target = connection.createFileLocatorForUpload(connection.getDomainAccess(), "application/octet-stream");
        connection.putInputStream(new ByteArrayInputStream(data), target, 0, data.length, null);

        File copy = store.resolve("copy.bin").toFile();
        connection.getFileEx(target, new FileURL(copy), data.length, null);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
    }
}
