package com.evtator.client.support.asset.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.rmi.AbstractRMIEnvironment;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.standin.StandInServer;
import com.evtator.support.rmi.RMIClientType;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's asset event handling on the stand-in's events: after a command makes a new version
 * or deletes an asset, relation or message, the asset the client holds (registered, as the asset
 * table holds it) is read again at the stored version, or removed.
 */
public class AssetEventManagerTest {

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

    private final AssetOwner owner = new AssetOwner() { };
    private final AssetEventManager events = new AssetEventManager();
    private final List<AssetRef> removed = new ArrayList<>();
    private StandInServer server;
    private ApplicationSession session;

    @Before
    public void logIn() throws Exception {
        Properties config = StandInServer.loadConfig(null);
        try (ServerSocket free = new ServerSocket(0)) {
            config.setProperty("port", String.valueOf(free.getLocalPort()));
        }
        config.setProperty("store", "");
        config.setProperty("store-initial", "../stubs/server/store");
        server = StandInServer.start(config);
        File hostsXml = File.createTempFile("hosts", ".xml");
        Files.write(hostsXml.toPath(), ("<hosts><host name=\"test\" url=\"rmi://localhost:" + config.getProperty("port")
                + "/evtator\"/></hosts>").getBytes(StandardCharsets.UTF_8));
        TestApplication app = new TestApplication();
        app.registerApplication(app);
        app.session = new ApplicationSession() {
            {
                rmiConnection = new RMIClientConnection(new AbstractRMIEnvironment() {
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
        };
        session = app.session;
        RMIClientConnection.LoginParameters login = new RMIClientConnection.LoginParameters("test");
        login.setLoginName("admin");
        login.password = "standin-admin".toCharArray();
        session.getRMIConnection().login(login);
        events.addListener(new AssetEventListenerAdapter() {
            @Override
            public void assetsRemoved(AssetRef[] assets) {
                removed.addAll(List.of(assets));
            }
        });
    }

    @After
    public void logOut() throws Exception {
        session.getRMIConnection().logout();
        server.stop();
    }

    /** The current version of the asset as the asset table loads and registers it. */
    private AssetRef load(long id) throws Exception {
        LoadAssetsAction action = new LoadAssetsAction(session, new AssetCacheKey(id, 0, 0));
        action.startExecution();
        return action.getResultAssetRefs()[0].register(owner, true);
    }

    /** One asset transaction as the client sends it: a step for each request, then the commit. */
    private void execute(AXml... steps) throws Exception {
        RMIClientCommand cmd = null;
        for (AXml asset : steps) {
            AXml data = AXml.createElement("data");
            data.create("assets").appendChild(asset);
            RMIRequest request = new RMIRequest();
            request.setSlot("data", data);
            request.expectResultSlots("data");
            if (cmd == null) {
                cmd = session.executeSyncRmiCommand("asset.execute", request, null);
            } else {
                cmd.executeNextSync(request);
            }
        }
        RMIRequest commit = new RMIRequest();
        commit.setSlot("data", AXml.createElement("data").setAttr("done", true));
        commit.expectResultSlots("changed");
        cmd.executeNextSync(commit);
    }

    private static AXml asset(long id, String assetCmd) {
        return AXml.createElement("asset").setAttr("id", id).setAttr("currversion", 0).setAttr("corpus:asset-cmd", assetCmd)
                .setAttr("corpus:function", assetCmd);
    }

    /** Hands the events the stand-in queued for the session to the client's asset event handling. */
    private void deliverEvents() throws Exception {
        RMIRequest input = new RMIRequest();
        input.expectResultSlots("");
        AXml queue = session.executeSyncRmiCommand("client.common.refresh-events", input, null).getRequest().getXmlSlot("")
                .find("event-queue");
        List<ServerEvent> received = new ArrayList<>();
        for (AXml event : queue.findAll("event")) {
            received.add(new ServerEvent(event, "stand-in"));
        }
        events.handleServerEvents(received.toArray(new ServerEvent[0]));
    }

    @Test
    public void aNewVersionIsReadAgainTwiceInARow() throws Exception {
        AssetRef draft = load(230);
        for (String name : new String[] { "Draft One", "Draft Two" }) {
            execute(asset(230, "checkout"));
            execute(asset(230, "checkin").setAttr("currversion", -2).setAttr("name", name));
            deliverEvents();
            assertEquals(name, draft.getAsset().getName());
            assertEquals(0, draft.getAsset().getCurrversion());
        }
        assertEquals(3, draft.getAsset().getVersion());
        // stored without checked_out_inside_id: not checked out inside a parent
        assertTrue(draft.getAsset().getCheckedOutInsideId() < 0);
    }

    @Test
    public void aCheckOutInTwoStepsLogsOneHistoryRow() throws Exception {
        // the second step (the local files of the working copy) without a function, as the client resets it after a step
        execute(asset(231, "checkout"), asset(231, "update").setAttr("currversion", -2).setAttr("priority", 7).remove("@corpus:function"));
        AXml data = AXml.createElement("data");
        data.put("asset@id", 231);
        RMIRequest request = new RMIRequest();
        request.setSlot("data", data);
        request.expectResultSlots("data");
        AXml history = session.executeSyncRmiCommand("asset.read-asset-history", request, null).getRequest().getXmlSlot("data");
        assertEquals(1, history.findAll("asset.log_history").size());
    }

    @Test
    public void aPhysicallyDeletedAssetIsRemovedAndItsParentLosesTheRelation() throws Exception {
        AssetRef issue = load(571);
        AssetRef page = load(572);
        // changed first, so that it has a ccn of its own
        execute(asset(572, "checkout"));
        execute(asset(572, "checkin").setAttr("currversion", -2));
        deliverEvents();
        execute(AXml.createElement("asset").setAttr("id", 572).setAttr("currversion", 0).setAttr("deletion", 3)
                .setAttr("corpus:asset-cmd", "delete"));
        deliverEvents();
        assertEquals(List.of(page), removed);
        assertNull(issue.getAsset().xml().find("child_asset_rel@child_asset", "572"));
    }

    @Test
    public void aRemovedRelationLeavesBothAssets() throws Exception {
        AssetRef portrait = load(256);
        AXml basket = asset(251, "update");
        basket.appendNewChild("child_asset_rel").setAttr("parent_asset", 251).setAttr("child_asset", 256).setAttr("type", "user")
                .setAttr("dxml:deleted", true);
        execute(basket);
        deliverEvents();
        assertNull(portrait.getAsset().xml().find("parent_asset_rel"));
    }

    @Test
    public void aDeletedMessageLeavesTheAsset() throws Exception {
        AssetRef release = load(300);
        // as the asset's Messages window deletes one
        RMIClientCommand delete = session.createRmiCommand("message.delete-messages");
        AXml cmdXml = delete.getDataSlotXml("");
        cmdXml.create("data").appendNewChild("message").setAttr("id", 3001);
        delete.setDataSlot("", cmdXml);
        delete.executeSync();
        delete.release();
        deliverEvents();
        assertEquals(1, release.getAsset().xml().findAll("message").size());
        assertEquals(2, release.getAsset().getVersion());
    }
}
