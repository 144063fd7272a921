package com.evtator.client.support.asset.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.StandInApplication;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's asset event handling on the stand-in's events: after a command makes a new version
 * or deletes an asset, relation or message, the asset the client holds (registered, as the asset
 * table holds it) is read again at the stored version, or removed.
 */
public class AssetEventManagerTest {

    /**
     * An owner with nothing of its own, used only to register the loaded refs.
     */
    private final AssetOwner owner = new AssetOwner() { };
    private final AssetEventManager events = new AssetEventManager();
    /**
     * Holds every ref the manager reports removed, over the whole test.
     */
    private final List<AssetRef> removed = new ArrayList<>();
    private StandInApplication app;
    private ApplicationSession session;

    @Before
    public void logIn() throws Exception {
        app = StandInApplication.login();
        session = app.session;
        events.addListener(new AssetEventListenerAdapter() {
            @Override
            public void assetsRemoved(AssetRef[] assets) {
                removed.addAll(List.of(assets));
            }
        });
    }

    @After
    public void logOut() throws Exception {
        app.stop();
    }

    /** The current version of the asset as the asset table loads and registers it. */
    private AssetRef load(long id) throws Exception {
        // Registered as the asset table registers it, so the manager's events reach this ref.
        return app.load(id).register(owner, true);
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
                // The first step opens the command; later steps and the commit continue the same
                // command.
                cmd = session.executeSyncRmiCommand("asset.execute", request, null);
            } else {
                cmd.executeNextSync(request);
            }
        }
        RMIRequest commit = new RMIRequest();
        // done=true ends the transaction; its result comes in the "changed" slot.
        commit.setSlot("data", AXml.createElement("data").setAttr("done", true));
        commit.expectResultSlots("changed");
        cmd.executeNextSync(commit);
    }

    private static AXml asset(long id, String assetCmd) {
        // The command goes in both asset-cmd and function, on currversion 0.
        return AXml.createElement("asset").setAttr("id", id).setAttr("currversion", 0).setAttr("corpus:asset-cmd", assetCmd)
                .setAttr("corpus:function", assetCmd);
    }

    /** Hands the events the stand-in queued for the session to the client's asset event handling. */
    private void deliverEvents() throws Exception {
        RMIRequest input = new RMIRequest();
        input.expectResultSlots("");
        // The reply's unnamed slot holds the event-queue of the events pending for this session.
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
        // Two rounds, so a ref that has been read again once is checked to be read again a second
        // time.
        for (String name : new String[] { "Draft One", "Draft Two" }) {
            execute(asset(230, "checkout"));
            execute(asset(230, "checkin").setAttr("currversion", -2).setAttr("name", name));
            deliverEvents();
            assertEquals(name, draft.getAsset().getName());
            assertEquals(0, draft.getAsset().getCurrversion());
        }
        // One new version for each of the two checkins.
        assertEquals(3, draft.getAsset().getVersion());
        // stored without checked_out_inside_id: not checked out inside a parent
        assertTrue(draft.getAsset().getCheckedOutInsideId() < 0);
    }

    @Test
    public void aPhysicallyDeletedAssetIsRemovedAndItsParentLosesTheRelation() throws Exception {
        // The issue is loaded as well, so that its relation to the page can be seen to go.
        AssetRef issue = load(571);
        AssetRef page = load(572);
        // changed first, so that it has a ccn of its own
        execute(asset(572, "checkout"));
        execute(asset(572, "checkin").setAttr("currversion", -2));
        deliverEvents();
        execute(AXml.createElement("asset").setAttr("id", 572).setAttr("currversion", 0).setAttr("deletion", 3)
                .setAttr("corpus:asset-cmd", "delete"));
        deliverEvents();
        // Only the page is removed; the issue stays and only loses its relation.
        assertEquals(List.of(page), removed);
        assertNull(issue.getAsset().xml().find("child_asset_rel@child_asset", "572"));
    }

    @Test
    public void aRemovedRelationLeavesBothAssets() throws Exception {
        AssetRef portrait = load(256);
        AXml basket = asset(251, "update");
        // The relation is marked deleted inside an update of parent 251, which is not loaded; only
        // the child 256 is held.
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
        // The command is released once it has run.
        delete.release();
        deliverEvents();
        // One message is left, and the asset keeps version 2.
        assertEquals(1, release.getAsset().xml().findAll("message").size());
        assertEquals(2, release.getAsset().getVersion());
    }
}
