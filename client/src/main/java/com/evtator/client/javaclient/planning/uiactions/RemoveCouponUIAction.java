/*
 * Clears the coupon from the child element of each selected planning tile and passes the affected
 * assets to updateAssets. The action is enabled only when the session is online, the planning is a
 * writable target planning with description permission and no update is running, and every
 * selected tile has a child element carrying a coupon. On execution, tiles are grouped by asset
 * id, so each asset reference is looked up once in the planning model's asset map. For each tile,
 * the matching element inside that asset's structure is found by type and index and its coupon is
 * nulled. All collected references then go to a single updateAssets call.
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

public class RemoveCouponUIAction extends PlanningUIAction
{

    public RemoveCouponUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState()
    {
        PlanningModel planningModel = planningModelRef.getService();
        if (!appSession.isOnline() || planningModel == null || planningModel.isReadOnlyPlanning()
                || !planningModel.hasPermissionPlanningDescription() || !planningModel.isTargetPlanning()
                || planningModel.isUpdateInProgess())
        {            
            return false;
        }
        
        // An empty selection disables the action, and a single tile without a child element or
        // coupon disables it for the whole selection.
        if (tileSelection.size() > 0 )
        {
            Tile[] selectedTiles = tileSelection.getTiles();
            for (int i=0; i<selectedTiles.length; i++)
            {
                AssetElement childElement = selectedTiles[i].getChildElement();
                if (childElement == null || childElement.getCoupon() == null)
                {                    
                    return false;
                }
            }
        }
        else
            return false;
        return true;
    }
    
    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener actionStateListener) throws Exception
    {
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null)
            return;

        Tile[] selection = tileSelection.getTiles();
        // Keyed by asset id, so several tiles on the same asset share one AssetRef and that asset
        // is updated once; tiles on assets 7, 7 and 9 give two entries.
        Map<Long, AssetRef> assetSet = new HashMap<Long, AssetRef>();
        for (int i = 0; i < selection.length; i++)
        {
            Long assetId = selection[i].getAsset().getIdO();
            AssetRef assetRef = assetSet.get(assetId);            
            if (assetRef == null)
            {                
                assetRef = planningModel.getAssetRefTreeMap().get(assetId);
                assetSet.put(assetId, assetRef);
            }
            
            AssetElement childElement = selection[i].getChildElement();
            // The coupon is cleared on the element found inside the AssetRef's asset structure,
            // matched by type and index, not on the tile's own child element, so the change lands
            // in the object passed to updateAssets.
            AssetElement tmpChildElement = assetRef.getAsset().struct().getAssetElementByIndex( childElement.getType(), childElement.getIdx());
            tmpChildElement.setCoupon(null);
        }
        Collection<AssetRef> assetRefSet = assetSet.values();
        updateAssets(assetRefSet, actionStateListener);
    }
}
