/*
 * Opens a new export window for the asset selection. The action is enabled only while the
 * selection exists and is enabled, online, unlocked and non-empty, export is permitted for its
 * assets, and the window is not read-only.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.export.ExportWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class ExportWindowUIAction extends AssetUIAction {

	/**
     * Standard constructor for dynamic instances.
     */
    public ExportWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Sets the initial enabled state as soon as the action is built.
        setEnabled(calculateEnabledState());
    }

    @Override
    public boolean calculateEnabledState() {
        boolean result = getAssetSelection() != null 
        		         && getAssetSelection().isEnabled() 		        											
				         && getAssetSelection().isOnline() 
				         && !isLocked()
				         && !getAssetSelection().isEmpty()
				         && AssetPermissionManager.getPermissionExport(getAssetSelection().getAssets())	
				         && !window.isReadOnly();
		return result;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer("uiActionPerformed");
        // Rechecks the state because it may have changed since it was last computed.
        if (!calculateEnabledState()) {
            return;
        }
        Map<String, Object> properties = new HashMap<String, Object>();
        // The export window reads the selected assets from the "assetRefs" entry of this map; a
        // new window is created on each run.
        properties.put("assetRefs", getAssetSelection().getAssets());
		ExportWindow exportWindow = new ExportWindow();
		exportWindow.initWindow(properties);
		exportWindow.showWindow();
    }

}
