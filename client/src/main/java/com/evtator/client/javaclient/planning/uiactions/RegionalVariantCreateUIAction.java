/*
 * Opens a dialog for creating regional variants of the tiles selected in the planning view, using
 * the editing flow inherited from the parent action. The action is enabled only when the session
 * is online and the planning model allows editing in target planning. The selection must also be
 * either one enabled tile, or several enabled tiles whose assets are all the same issue. The
 * dialog input is a "regions" element that carries page-number info for the selected tiles.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

public class RegionalVariantCreateUIAction extends RegionalVariantEditUIAction {

    public RegionalVariantCreateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    } 

    @Override
    public void planningUIActionPerformed(ActionEvent e, final ActionStateListener stateListener) throws Exception {
        logger.finer(this.getClass().getName() + ".uiActionPerformed '" + "" + "': " + e);
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return;
        }
        // check input
        Tile[] tiles = tileSelection.getTiles();
        // A missing or empty selection makes the action do nothing rather than open an empty
        // dialog.
        if (tiles == null || 0 == tiles.length) return;

        // Passes null for both trailing arguments, so the inherited edit flow runs with only the
        // selected tiles as input.
        editRegionalVariants(tiles, planningModel, null, null);
    }


    @Override
    public boolean calculateEnabledState() {
        PlanningModel planningModel = planningModelRef.getService();
        // If any of these model or session conditions fails, the action is disabled before the
        // selection is examined.
        boolean retVal = appSession.isOnline() && planningModel != null && !planningModel.isReadOnlyPlanning() && planningModel.hasPermissionPlanningElement()
                && planningModel.isTargetPlanning() && !planningModel.isUpdateInProgess();
        if (!retVal) {
            return false;
        }
        assert planningModel != null;

        Tile[] tiles = tileSelection != null ? tileSelection.getTiles() : null;
        // The null check on tileSelection lets this run safely before a selection exists.
        if (tiles == null || 0 == tiles.length) return false;  
        if (tiles.length == 1) {
            return isEnabled(tiles[0]);
        } else {
            // RegionVariant create has to run within one issue only, 
            // remove multi-issue selection here

            Set<Asset> tilesAsset = new HashSet<>();
            // Tiles of the same issue collapse into one set entry. For example, three tiles of
            // issue A give size 1, which is allowed, while tiles of issues A and B give size 2,
            // which disables the action.
            for(Tile tile: tiles) {
                Asset asset = tile.getAsset();
                // A tile with no asset, or with an asset that is not an issue, disables the action
                // at once.
                if (asset != null && Asset.AssetType.ISSUE.hasMainType(asset.getType())) {
                    tilesAsset.add(asset);
                } else {
                    return false;
                }
            }
            
            // found more than one issue
            if (tilesAsset.size() > 1)
                return false; 
            
            // An exception from isEnabled is logged and treated as disabled, so the enabled-state
            // check never throws.
            try {
                for(Tile tile: tiles) {
                    if (!isEnabled(tile)) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                logger.warning("error by calculate enabled state: " + ex.getMessage());
                return false;
            }
        }
        return true;
    }
    
    /**
     * Prepare XML for dialog
     */
    @Override
    protected AXml prepareXmlForDialog(Tile[] parentTargetTiles, Tile[] appendTiles, PlanningModel planningModel) {
        AXml regionsXml = AXml.createElement("regions");
        // The page info comes only from the parent target tiles; appendTiles is not used here.
        regionsXml.setAttr("pageinfo", preparePageNumbersInfo(parentTargetTiles));
        return regionsXml;
    }

    /**
     * Create dialog description for regional variant create.
     */
    @Override
    protected XMLDialogDescription createXMLDialogDescription(AXml[] regionXmls) {
        return createXMLDialogDescription(regionXmls, "dialog-planning-create-reg-split-page", "planning-region-var-create");
    }
}
