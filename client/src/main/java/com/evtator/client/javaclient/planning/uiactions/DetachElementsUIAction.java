/*
 * Detaches either whole assets or single asset elements from the planning, chosen by the type
 * attribute of the action XML, which must be "assets" or "elements". calculateEnabledState
 * requires an online, writable target planning with element permission and no update in progress.
 * When tiles are selected, each one must be temporary or have a parent tile, and PlanningUtil then
 * decides detachability for the chosen mode. planningUIActionPerformed asks the user to confirm
 * unless the run is forced, then calls the model's detachAssets or detachAssetElements with the
 * state listener. After a confirmed run it clears the planning component's tile selection.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class DetachElementsUIAction extends PlanningUIAction {

    private static String TYPE_ASSETS = "assets";
    private static String TYPE_ELEMENTS = "elements";

    private String type;

    public DetachElementsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // The mode is fixed at construction; any other attribute value, null included, throws
        // IllegalArgumentException, so no action is created with an unknown mode.
        this.type = actionXml.get("@type");
        if (!TYPE_ASSETS.equals(this.type) && !TYPE_ELEMENTS.equals(this.type)) {
            throw new IllegalArgumentException("Illegal action type '" + this.type  + "'. Must be either 'assets' or 'elements'");
        }

    }

    @Override
    public boolean calculateEnabledState() {
        PlanningModel planningModel = planningModelRef.getService();
        boolean retVal = appSession.isOnline()
            && planningModel != null
            && !planningModel.isReadOnlyPlanning()
            && planningModel.hasPermissionPlanningElement()
            && planningModel.isTargetPlanning()
            && !planningModel.isUpdateInProgess();
        if (!retVal) {
            return false;
        }
        assert planningModel != null;
        // A null tile selection leaves tiles null and skips the per-tile check; the assets mode
        // then falls back to the window's asset selection, while the elements mode returns false.
        Tile[] tiles = tileSelection != null ? tileSelection.getTiles() : null;
        if (tiles != null) {
            // all tiles have to be either temporary or elements of their parents:
            for (Tile tile : tiles) {
                // A tile that is neither temporary nor has a parent tile disables both modes.
                if (!tile.isTempTile() && tile.getParentTile() == null) {
                    return false;
                }                
            }
        }
        if (TYPE_ASSETS.equals(type)) {
            DockableComponentsController controller = planningModel.getPlanningComponent().getController();
            if (controller == null) {
                return false;
            }
            // When tiles are selected, PlanningUtil decides from the tiles alone; only an empty or
            // missing tile selection consults the window's asset selection.
            if (tiles != null && tiles.length > 0) {
                return PlanningUtil.isDetachableAssets(tiles);
            }
            AssetRef[] assets = controller.getAppWindow().getAssetSelection().getAssets();
            if (assets.length == 0) {
                return false;
            }
            AssetRef rootAssetRef = planningModel.getRootAssetRef();
            // Enabled only when the planning's root asset is not among the selected assets, so the
            // root cannot be detached this way.
            return AssetUtil.findById(assets, rootAssetRef.getId()) == null;
        } else {
            if (tiles == null) {
                return false;
            }
            // Every tile needs a parent tile here; a temporary tile without a parent passed the
            // earlier check but fails this one.
            for (int ii = 0; ii < tiles.length; ii++) {
                retVal &= tiles[ii].getParentTile() != null;
            }
            if (!retVal) {
                return false;
            }
            // At least one tile must be detachable: with 4 tiles, a count of 4 non-detachable ones
            // disables the action and a count of 3 enables it.
            return tiles.length > PlanningUtil.nonDetachableElementCount(tiles);
        }
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) {
        logger.finer(getClass().getName() + ".uiActionPerformed '" + this.type + "': " + e);
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return;
        }
        // A null selection becomes an empty array, so the PlanningUtil and model calls always
        // receive a non-null array.
        Tile[] tiles = this.tileSelection != null ? this.tileSelection.getTiles() : new Tile[0];
        AppWindow appWindow = planningModel.getPlanningComponent().getController().getAppWindow();
        if (TYPE_ASSETS.equals(this.type)) {
            // In assets mode the assets to detach come from the window's asset selection while the
            // tiles are passed along; isForce() skips the confirmation dialog.
            if ( isForce() || DialogFactory.showConfirmDialog("", 
                appSession.getLocalizedString("planning-detatch-elements", new Object[0]), appWindow.getWindowComponent()) ) {
                planningModel.detachAssets(tiles, appWindow.getAssetSelection().getAssets(), stateListener);
            } else {
                return;
            }
        } else {
            int nonDetachableElementCount = PlanningUtil.nonDetachableElementCount(tiles);
            // Non-detachable tiles in an unforced run lead to the other branch, whose message
            // gives their number out of the total (for example 2 of 5) and whose confirmation
            // cannot be skipped.
            if (isForce() || nonDetachableElementCount <= 0) {
                if ( isForce() || DialogFactory.showConfirmDialog(appSession.getLocalizedString("confirm", new Object[0]), 
                    appSession.getLocalizedString("planning-detatch-elements", new Object[0]), appWindow.getWindowComponent()) ) {
                    planningModel.detachAssetElements(tiles, stateListener);
                } else {
                    return;
                }
            } else {
                String title = appSession.getLocalizedString("confirm", new Object[0]);
                String message = appSession.getLocalizedString(
                    "planning-detach-elements-nondetachable", new Object[]{nonDetachableElementCount, tiles.length});
                if (DialogFactory.showConfirmDialog(title, message, appWindow.getWindowComponent())) {
                    planningModel.detachAssetElements(tiles, stateListener);
                } else {
                    return;
                }
            }
        }
        // Reached only after a detach call; each cancel path returns earlier and leaves the
        // selection untouched.
        planningModel.getPlanningComponent().getTileSelection().clear();
    }
}
