package com.evtator.client.javaclient.layouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.actions.ChangeGroupNameAction;
import com.evtator.client.support.layouteditor.actions.ChangeTemplateAction;
import com.evtator.client.support.layouteditor.actions.CommitChangesAction;
import com.evtator.client.support.layouteditor.actions.LayoutEditorDetachAssetsAction;
import com.evtator.client.support.layouteditor.actions.LayoutEditorPlaceAction;
import com.evtator.client.support.layouteditor.actions.RenderTestAction;
import com.evtator.client.support.layouteditor.actions.SelectPlaceableAssetAction;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layout editor's jobs on a layout checked out as Planning > Check Out opens it (the model of
 * the working copy): Layout > Change Template..., the box's Change Pagearea Template... and Change
 * Group Name..., and Debug > Render Test.
 */
public class LayoutEditorWindowTest {

    /**
     * One client serves all tests. Layout 620 is checked out by three of them, each starting from
     * whatever the one before committed.
     */
    private static StandInClient client;

    /** The user's choice in the template dialog: the first (only) template listed. */
    private static final ActionController FIRST_TEMPLATE = (action, dialog) -> {
        // Picks the first listed option and returns the dialog unchanged, so the action goes on
        // without a user. It is reused for the first asset offered in the placement dialog.
        dialog.setProperty(ActionData.prop_selectedDialogOption, 0);
        return dialog;
    };

    @BeforeClass
    public static void login() throws Exception {
        client = StandInClient.login();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.stop();
    }

    /** The model of the layout's working copy, as the editor window opens it after the check-out. */
    private static LayoutEditorModel checkOut(long id) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        LayoutEditorModel[] model = new LayoutEditorModel[1];
        client.run(action -> {
            StandInClient.commit(StandInClient.copy(action, id), "checkout");
            // The third argument is false here for a working copy; the read-only open below passes
            // true.
            model[0] = new LayoutEditorModel(LoadAssetsAction.loadAsset(action, new AssetCacheKey(id, 0, -2)), -1L, false);
            // init runs inside the client action, where the model loads what it needs.
            model[0].init(action);
        });
        return model[0];
    }

    /** Open Read-Only of Festival Page (232), as the editor window opens it: Linked Assets lists its picture (233). */
    @Test
    public void openReadOnlyListsTheLinkedPicture() throws Exception {
        client.run(action -> {
            LayoutEditorModel model = new LayoutEditorModel(LoadAssetsAction.loadAsset(action, new AssetCacheKey(232)), -1L, true);
            model.init(action);
            // The first asset of the checked-out query is the linked picture.
            assertEquals(233, model.executeCheckedOutQuery(action, null).get(0).getId());
        });
    }

    /**
     * Change Template to Harbor Two Column Template (660): the layout takes the template's boxes,
     * the group's placements move into them, and its master is a file of its own, so that its
     * later saves leave the template's file as it is.
     */
    @Test
    public void changeTemplateLaysTheLayoutOutAnewWithAMasterOfItsOwn() throws Exception {
        LayoutEditorModel model = checkOut(620);
        ChangeTemplateAction action = new ChangeTemplateAction(client.session(), model);
        action.setActionController(FIRST_TEMPLATE);
        action.startExecution();
        AXml layout = client.storedAsset(620);
        AXml master = layout.find("storage_item@key", "master");
        // The master's relpath lies under the layout's own id (620/...), while its content equals
        // template 660's file. It is a copy, so saves to it leave 660.indd as it is.
        assertTrue(master.get("@relpath"), master.get("@relpath").startsWith("620/"));
        assertEquals(Files.readString(client.store.resolve("files/store/layout/660.indd")),
                Files.readString(client.store.resolve("files/store/" + master.get("@relpath"))));
        for (String box : new String[] { "t2", "t3" }) {
            // Both template boxes hang under element idx 1.
            assertEquals("1", layout.find("asset_element@id_extern", box).get("@parent_idx"));
        }
        for (Box box : model.getDocument().getBoxes()) {
            // The box uid is the failure message; t2 must hold 601 and every other box 602.
            assertEquals(box.getUid(), "t2".equals(box.getUid()) ? 601 : 602, box.getPlacement().getAssetRef().getId());
        }
    }

    /**
     * Change Pagearea Template... (the box's context menu) on the pagearea of Harbor Weekly 44 Page 1
     * (663) to Harbor Festival Area Template (664), stored by Save Version's commit: the template's
     * two-box pagearea in the old one's place, with the story moved into its Story box.
     */
    @Test
    public void changePageareaTemplatePutsTheTemplatesPageareaInPlace() throws Exception {
        LayoutEditorModel model = checkOut(663);
        // Passing the pagearea (external id u4) limits the template change to that area instead of
        // the whole layout.
        ChangeTemplateAction action = new ChangeTemplateAction(client.session(), model, model.getDocument().getPageareaByExternalId("u4"));
        action.setActionController(FIRST_TEMPLATE);
        action.startExecution();
        // The change is committed here before storedAsset reads it back.
        new CommitChangesAction(client.session(), model).startExecution();
        AXml layout = client.storedAsset(663);
        AXml area = layout.find("asset_element@name", "Festival Two Boxes");
        AXml story = layout.find("asset_element@name", "Story");
        // A chain: the area under element 1, the Story box under the area, and asset 601 under the
        // Story box.
        assertEquals("1", area.get("@parent_idx"));
        assertEquals(area.get("@idx"), story.get("@parent_idx"));
        assertEquals(story.get("@idx"), layout.find("child_asset_element_rel@child_asset", "601").get("@parent_idx"));
    }

    /**
     * Change Group Name... "Pier Group" of the Photo box holding Harbor Lighthouse Photo (650), then
     * Linked Assets > Detach Assets on 650, whose detach clones the document, then Save Version: the
     * new name is stored.
     */
    @Test
    public void groupRenameSurvivesDetachAssets() throws Exception {
        LayoutEditorModel model = checkOut(620);
        // photo keeps the last picture box found; each picture box gets the first asset offered.
        Box photo = null;
        for (Box box : model.getDocument().getBoxes()) {
            if (box.isPictureBox()) {
                photo = box;
                SelectPlaceableAssetAction place = new SelectPlaceableAssetAction(client.session(), model, box);
                place.setActionController(FIRST_TEMPLATE);
                place.startExecution();
            }
        }
        // The group is renamed before the detach. The detach clones the document, so the rename
        // must be carried into the clone to reach the commit.
        new ChangeGroupNameAction(client.session(), model, photo.getGroupId(), "Pier Group").startExecution();
        LayoutEditorDetachAssetsAction detach = new LayoutEditorDetachAssetsAction(client.session(), model,
                Collections.singletonList(model.getChildAsset(650)), true);
        // Returns the detach dialog unchanged, accepting its defaults.
        detach.setActionController((action, dialog) -> dialog);
        detach.startExecution();
        new CommitChangesAction(client.session(), model).startExecution();
        // The stored element is found by the box's uid, which the rename and the detach leave
        // unchanged.
        assertEquals("Pier Group", client.storedAsset(620).find("asset_element@id_extern", photo.getUid()).get("placeholder_group_xml@group-name"));
    }

    /**
     * Place Asset... of Harbor Lighthouse Photo (650, 134.06 x 84.67 mm) into the Photo box (120 mm
     * high), the first placement offered: scaled to the box and centred by the placement rule; so is
     * Harbor at Dawn (1, 225.78 x 141.11 mm) dropped on the box.
     */
    @Test
    public void placeAssetScalesAndCentresThePictureInTheBox() throws Exception {
        LayoutEditorModel model = checkOut(620);
        Box photo = null;
        for (Box box : model.getDocument().getBoxes()) {
            if (box.isPictureBox()) {
                photo = box;
                SelectPlaceableAssetAction action = new SelectPlaceableAssetAction(client.session(), model, box);
                action.setActionController(FIRST_TEMPLATE);
                action.startExecution();
            }
        }
        Placement placed = model.getDocument().getBoxesByAsset(650).get(0).getPlacement();
        // Scaled to the box height: 120 / 84.67 ≈ 1.417, so the 134.06 mm width becomes about
        // 190.0 mm. The height fills the box exactly, so the Y offset is 0.
        assertEquals(120 / 84.67, placed.getScaleY(), 0.001);
        assertEquals(0, placed.getYOffsetMm(), 0.01);
        // as the drop of the asset table's row on the box places it
        AssetRef[] dropped = new AssetRef[1];
        client.run(action -> dropped[0] = LoadAssetsAction.loadAsset(action, new AssetCacheKey(1)));
        new LayoutEditorPlaceAction(client.session(), model, dropped[0], photo).startExecution();
        placed = model.getDocument().getBoxesByAsset(1).get(0).getPlacement();
        // 120 / 141.11 ≈ 0.850, so the 225.78 mm width becomes about 192.0 mm; again no vertical
        // offset.
        assertEquals(120 / 141.11, placed.getScaleY(), 0.001);
        assertEquals(0, placed.getYOffsetMm(), 0.01);
    }

    /** Render Test finds its picture (650) by its test key and places it in the Photo box, stored by its commits. */
    @Test
    public void renderTestPlacesTheAssetOfItsTestKey() throws Exception {
        LayoutEditorModel model = checkOut(662);
        RenderTestAction action = new RenderTestAction(client.session(), model, model.getDocument());
        // startExecution does not return by itself here, so it runs on its own thread until the
        // cancel below.
        Thread test = new Thread(() -> {
            try {
                action.startExecution();
            } catch (Exception cancelled) {
                // ended by the cancel below
            }
        });
        test.start();
        boolean placed = false;
        // Polls the stored layout every 100 ms, for at most 300 × 100 ms = 30 s, until 650 is
        // placed in it.
        for (int i = 0; i < 300 && !placed; i++) {
            Thread.sleep(100);
            placed = client.storedAsset(662).find("child_asset_element_rel@child_asset", "650") != null;
        }
        // Cancels whether or not the picture was placed, so the thread always ends; the join waits
        // at most 30 s.
        action.cancelExecution();
        test.join(30000);
        assertTrue(placed);
    }
}
