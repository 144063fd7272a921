package com.evtator.client.javaclient.layout.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutProcessId;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.standin.layoutplugin.LayoutPluginStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The layout-application bridge's WebSocket communication against the plug-in stand-in: the
 * client finds the plug-in's port in the registry under the Documents folder, sends a ping and
 * reads the plug-in's versions from the answer.
 */
public class LayoutBridgeTest {

    @Test
    public void pingOverWebSocketReadsThePluginVersions() throws Exception {
        // the application and session a layout application reads its preferences from
        StandInClient client = StandInClient.login();
        InDesignApplication layoutApp = new InDesignApplication(true, false);

        // A temporary home, set before the plug-in and the bridge are made, so both use the same
        // Documents registry and not the real user's.
        Path home = Files.createTempDirectory("layout-bridge");
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        LayoutPluginStandIn plugin = new LayoutPluginStandIn(Files.createDirectories(home.resolve("Documents")), "InDesign", "17.0");
        plugin.start();
        LayoutAppCommunicationWebSocket comm = new LayoutAppCommunicationWebSocket(LayoutProcessId.Application.INDESIGN, 5000);
        try {
            // init runs after the plug-in has started, so its port is already in the registry.
            comm.init();
            LayoutMessage message = layoutApp.createMessage();
            message.appendCmdPing();
            // The answer is written back into message, which is read for the versions on the next
            // lines.
            comm.executeLayoutMessage(message, LayoutProcessId.createDummy(), true, 10);

            LayoutProcessId processId = LayoutProcessId.createDummy();
            layoutApp.readApplicationAndInterfaceVersion(message, processId);
            // The plug-in's interface version must be at least the bridge's minimum, or the bridge
            // would refuse it.
            assertTrue(processId.getInterfaceVersion().isGreaterOrEqual(LayoutAppCommunicationWebSocket.minPluginVersion));
            assertEquals(17, processId.getAppVersion().major);
        } finally {
            // Stops in reverse order of start and restores user.home, so later tests see the real
            // home.
            comm.stop();
            plugin.stop();
            System.setProperty("user.home", oldHome);
            client.stop();
        }
    }
}
