package com.evtator.client.javaclient.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtator.client.support.application.Resource;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.rmi.AbstractRMIEnvironment;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorBuilder;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDef;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.standin.StandInServer;
import com.evtator.support.rmi.RMIClientType;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

/**
 * Pages > Sheets...: the sheet editor the new sheet button opens binds the sheet's columns, and
 * new sheets stored through the stand-in come back to the client's issue as the sheets they were.
 */
public class PlanningSheetsDialogTest {

    private static AXml dialogs() throws Exception {
        try (InputStream in = PlanningSheetsDialogTest.class.getResourceAsStream("/javaclient-dialogs.xml")) {
            return CXmlUtil.parse(in);
        }
    }

    @Test
    public void sheetEditorWritesTheColumnsTheDialogReads() throws Exception {
        Sheet sheet = new Sheet();
        Resource keys = (Resource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Resource.class },
            (proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : null);
        XMLEditor editor = XMLEditorBuilder.create().setDialogKey("dialog-planning-edit-sheet")
            .setEditorDef(new XMLEditorDef(dialogs(), null)).setContentXml(new AXml[] { sheet.xml() })
            .setResource(keys).setHeadless(true).build();
        editor.init();
        for (XMLWidget widget : editor.getWidget().getChildWidgetsRecursive()) {
            String source = widget.getWidgetXml().getAttr("source");
            if (source != null) {
                widget.model.setSourceValue("@name".equals(source) ? "Sheet A" : "4");
            }
        }
        assertEquals("Sheet A", sheet.getName());
        assertEquals(4, sheet.getPages());
        assertEquals(4, sheet.getFirstHalfPages());
        assertNotNull(dialogs().find("tbl:table@key", "table-planning-sheet"));
    }

    @Test
    public void newSheetsComeBackAsStored() throws Exception {
        Properties config = StandInServer.loadConfig(null);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        config.setProperty("port", String.valueOf(port));
        config.setProperty("store-initial", "../stubs/server/store");
        StandInServer server = StandInServer.start(config);
        File hostsXml = Files.createTempFile("hosts", ".xml").toFile();
        Files.writeString(hostsXml.toPath(), "<hosts><host name=\"test\" url=\"rmi://localhost:" + port + "/evtator\"/></hosts>");
        RMIClientConnection connection = new RMIClientConnection(new AbstractRMIEnvironment() {
            @Override
            public RMIClientType getClientType() {
                return RMIClientType.GENERIC;
            }

            @Override
            public File getHostsXmlFile(boolean forWrite) {
                return hostsXml;
            }
        });
        try {
            RMIClientConnection.LoginParameters login = new RMIClientConnection.LoginParameters("test");
            login.setLoginName("admin");
            login.password = "standin-admin".toCharArray();
            connection.login(login);

            // as the sheets dialog sends them: two new rows, told apart by their sorting
            AXml data = AXml.createElement("data");
            DXml.addNamespaceDecl(data);
            AXml issue = data.create("assets").appendNewChild("asset").setAttr("id", 600).setAttr("corpus:asset-cmd", "update");
            for (int sorting = 0; sorting < 2; sorting++) {
                issue.appendNewChild("sheet").setAttr("sorting", sorting).setAttr("name", "Sheet " + sorting)
                    .setAttr("pages", 2).setAttr("dxml:new", "true");
            }
            RMIRequest input = new RMIRequest();
            input.setSlot("data", data);
            input.expectResultSlots("data");
            AXml answer = connection.executeSyncRmiCommand("asset.execute", input, null, null).getRequest()
                .getXmlSlot("data").find("assets.asset");

            AssetRef ref = new AssetRef(AssetFactory.createAsset("standin",
                CXmlUtil.parse(Files.newInputStream(Path.of("../stubs/server/store/assets/600.xml")))));
            answer.remove();
            ref.updateFromXml(answer);
            assertEquals(2, ref.getAsset().getAll(Sheet.class).count());
            assertEquals("Sheet 1", ref.getAsset().getAll(Sheet.class).toList().get(1).getName());
        } finally {
            connection.logout();
            server.stop();
        }
    }
}
