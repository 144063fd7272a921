/*
 * Clears the format difference on the assets of the selected planning tiles. calculateEnabledState
 * requires an online session, a writable target planning with description permission and no
 * running update. It also requires a non-empty selection in which every tile reports a differing
 * format. planningUIActionPerformed looks up each asset ref once in the model's asset ref map,
 * copies the current format into the old format, then writes all touched assets in one
 * updateAssets call.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ResetFormatChangeUIAction extends PlanningUIAction
{

    public ResetFormatChangeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState()
    {
        PlanningModel planningModel = planningModelRef.getService();
        // Session and model guards are checked first, so the tile selection is only read when the
        // planning can be edited.
        if (!appSession.isOnline() || planningModel == null || planningModel.isReadOnlyPlanning()
                || !planningModel.hasPermissionPlanningDescription() || !planningModel.isTargetPlanning()
                || planningModel.isUpdateInProgess())
        {
            return false;
        }
        
        if (tileSelection.size() > 0 )
        {
            Tile[] selectedTiles = tileSelection.getTiles();
            for (int i=0; i<selectedTiles.length; i++)
            {
                // The action is enabled only if the selection is not empty and every selected tile
                // shows a differing format.
                if (!selectedTiles[i].isDifferingFormat())
                    return false;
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
        Map<Long, AssetRef> assetSet = new HashMap<Long, AssetRef>();
        for (int i = 0; i < selection.length; i++)
        {
            // Assets are keyed by id; for example, three selected tiles of asset 7 and one of
            // asset 9 give two map entries and two format resets.
            Long assetId = selection[i].getAsset().getIdO();
            AssetRef assetRef = assetSet.get(assetId);
            // Each asset is handled only once, however many of its tiles are selected.
            if (assetRef == null)
            {
                assetRef = planningModel.getAssetRefTreeMap().get(assetId);
                assetSet.put(assetId, assetRef);
                
                // Setting the old format equal to the current format removes the format difference
                // for the asset; updateAssets then writes it.
                assetRef.getAsset().setFormatOld(assetRef.getAsset().getFormat());
            }
        }
        Collection<AssetRef> assetRefSet = assetSet.values();
        // The write happens once, after the loop, and the caller's listener is passed on to follow
        // its state.
        updateAssets(assetRefSet,actionStateListener);
    }}
