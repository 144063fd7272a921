/*
 * Opens a planning window for each distinct asset behind the selected planning tiles. Tiles
 * without an asset are skipped. Assets are gathered in a HashSet, so several tiles sharing one
 * asset still open only one window, in no fixed order. The action is enabled only when online,
 * with a planning model and a non-empty selection that is not in main selection mode.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningAssetApplication;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * UIAction to open a planning window for the selection.
 */
public class OpenPlanningUIAction extends PlanningUIAction
{
    public OpenPlanningUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public boolean calculateEnabledState() {
        return appSession.isOnline() &&
               planningModelRef.getService() != null && 
               tileSelection.size() > 0 &&
               !tileSelection.isMainSelectionMode();
    }

    public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        
        Set<Asset> assetSet = new HashSet<Asset>();
        Tile[] tiles = tileSelection.getTiles();
        for (int ii = 0; ii < tiles.length; ii++) {
            Asset tileAsset = tiles[ii].getAsset();
            if (tileAsset != null) {
                assetSet.add(tileAsset);
            }
        }
        
        Iterator<Asset> iter = assetSet.iterator();
        while (iter.hasNext()) {
            Asset asset = iter.next(); 
            // Each asset is resolved to its registered reference in the session database's
            // registry before a window is created for it.
            AssetRef assetRef = AssetRegistry.getInstance(appSession.getDatabaseName()).getRegAsset(asset);
            PlanningAssetApplication.createPlanningWindow(appSession, assetRef, false);
        }
    }
}
