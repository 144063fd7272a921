/*
 * Asks the user for a coupon value, writes it onto the asset child element behind each selected
 * tile, and then saves the affected assets. calculateEnabledState requires an online, writable
 * target planning with element permission, no update in progress, and a non-empty tile selection
 * in which every tile has a child element without a coupon. planningUIActionPerformed gets the
 * value from EditCouponUIAction.editCoupon and edits elements inside AssetRef objects taken from
 * the model, one per asset. It then passes those distinct AssetRefs to updateAssets together with
 * the state listener.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CreateCouponUIAction extends PlanningUIAction {

    public CreateCouponUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState() {

        PlanningModel planningModel = planningModelRef.getService();
        if (appSession.isOnline()
            && planningModel != null
            && !planningModel.isReadOnlyPlanning()
            && planningModel.hasPermissionPlanningElement()
            && planningModel.isTargetPlanning()
            && !planningModel.isUpdateInProgess()
            && tileSelection.size() > 0) {

            // check child of selected tiles exist and has not yet attached coupon
            Tile[] selectedTiles = tileSelection.getTiles();
            // A single tile that lacks a child element or already carries a coupon disables the
            // action for the whole selection, so this action is not offered for replacing an
            // existing coupon.
            for (int i = 0; i < selectedTiles.length; i++) {
                AssetElement childElement = selectedTiles[i].getChildElement();
                if (childElement == null 
                    || childElement.getCoupon() != null) {
                    return false;
                }
            }
            return true;

        } else {
            return false;
        }
    }

    @Override
    public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener)
        throws Exception {

        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return;
        }

        // show UI for coupon
        String existingValue = "";
        // The editor opens with an empty existing value, because the enabled check allows only
        // elements that have no coupon yet.
        String title = window.getSession().getLocalizedString("planning-create-coupon-title", new Object[0]);
        String newValue = EditCouponUIAction.editCoupon(window, title, existingValue);       
        // A null result means the user cancelled the editor, so nothing is changed or saved.
        if (newValue == null) {
            return;
        }

        // apply coupon to selected tile's assets and child.
        Tile[] selection = tileSelection.getTiles();
        // Keyed by asset id so that several tiles of the same asset edit and save one shared
        // AssetRef; for example, three tiles spread over two assets give two entries and two saved
        // assets.
        Map<Long, AssetRef> assetSet = new HashMap<>(); 

        for (int i = 0; i < selection.length; i++) {

            // get AssetRef through cache
            Long assetId = selection[i].getAsset().getIdO();
            AssetRef assetRef = assetSet.get(assetId);
            if (assetRef == null) {
                // The AssetRef comes from the model's tree map rather than from the tile, so the
                // edit is made on the same object that updateAssets later saves.
                assetRef = planningModel.getAssetRefTreeMap().get(assetId);
                assetSet.put(assetId, assetRef);
            }

            // set coupon on the matching child element of the asset
            AssetElement childElement = selection[i].getChildElement();
            if (childElement != null) {
                // The tile's child element only supplies the type and index; the element actually
                // modified is the matching one inside the cached asset's structure.
                AssetElement tmpChildElement 
                    = assetRef.getAsset().struct().getAssetElementByIndex(childElement.getType(), childElement.getIdx());
                tmpChildElement.setCoupon(newValue);
            }
        }

        // save assets
        Collection<AssetRef> assetRefSet = assetSet.values();
        // A single update call for all distinct assets, reporting progress through the caller's
        // state listener.
        updateAssets(assetRefSet, stateListener);
    }
}
