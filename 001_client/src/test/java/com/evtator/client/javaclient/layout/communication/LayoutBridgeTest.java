package com.evtator.client.javaclient.layout.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;
import com.evtator.standin.layoutplugin.LayoutPluginStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/**
 * The layout-application bridge's WebSocket communication against the plug-in stand-in: the
 * client finds the plug-in's port in the registry under the Documents folder, sends a ping and
 * reads the plug-in's versions from the answer.
 */
public class LayoutBridgeTest {

    /** The application and session a layout application reads its preferences from. */
    private static final class TestApplication extends AbstractApplication {
        ApplicationSession session;

        @Override public ApplicationSession getSession() { return session; }
        @Override public ActiveActionsRegistry getActionsRegistry() { return null; }
        @Override public String getDialogsCommand() { return null; }
        @Override public String getDialogsResource() { return null; }
        @Override public String getTablesCommand() { return null; }
        @Override public String getClientPreferencesCommand() { return null; }
        @Override public String getAppDefCommand() { return null; }
        @Override public String getAppDefResource() { return null; }
        @Override public String getListServerActionsCommand() { return null; }
        @Override public Map<String, IconSet> getIconMap() { return null; }
        @Override public Map<String, IconSet> getBrightIconMap() { return null; }
        @Override public String getUserResourceName(String resourceName) { return null; }
        @Override public void setupServerLogging(ApplicationSession appSession, String logLevelStr) { }
        @Override public String getServerLogginLevelStr() { return null; }
        @Override public FileCache2 getFileCache2() { return null; }
        @Override public ImageCache getImageCache() { return null; }
    }

    @Test
    public void pingOverWebSocketReadsThePluginVersions() throws Exception {
        TestApplication app = new TestApplication();
        app.registerApplication(app);
        app.session = new ApplicationSession();
        InDesignApplication layoutApp = new InDesignApplication(true, false);

        Path home = Files.createTempDirectory("layout-bridge");
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        LayoutPluginStandIn plugin = new LayoutPluginStandIn(Files.createDirectories(home.resolve("Documents")), "InDesign", "17.0");
        plugin.start();
        LayoutAppCommunicationWebSocket comm = new LayoutAppCommunicationWebSocket(LayoutProcessId.Application.INDESIGN, 5000);
        try {
            comm.init();
            LayoutMessage message = layoutApp.createMessage();
            message.appendCmdPing();
            comm.executeLayoutMessage(message, LayoutProcessId.createDummy(), true, 10);

            LayoutProcessId processId = LayoutProcessId.createDummy();
            layoutApp.readApplicationAndInterfaceVersion(message, processId);
            assertTrue(processId.getInterfaceVersion().isGreaterOrEqual(LayoutAppCommunicationWebSocket.minPluginVersion));
            assertEquals(17, processId.getAppVersion().major);
        } finally {
            comm.stop();
            plugin.stop();
            System.setProperty("user.home", oldHome);
        }
    }
}
