/*
 * Action that opens the workflow statistics window for the currently selected assets. It is
 * enabled once a selection holding at least one asset exists, and passes the whole selected array
 * together with the session to the window's getInstance method.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.WfStatisticWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class WfStatisticUIAction extends AssetUIAction {
    
    public WfStatisticUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    
    /**
     * Enable if there is at least one asset selected.
     */
    public boolean calculateEnabledState() {
        // Checking for a null selection first makes an absent selection disable the action instead
        // of throwing.
        if ((getAssetSelection() != null) && (getAssetSelection().getAssets().length != 0)) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Shows the workflow statistics window for the selected assets.
     */
    public void uiActionPerformed(ActionEvent event) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + event);
        // Reads the selection from the window, and opens nothing when its asset array is null or
        // empty.
        AssetSelection assetSelection = window.getAssetSelection();
        AssetRef[] assets = assetSelection.getAssets();
        if ((assets != null) && (assets.length > 0)) {
            WfStatisticWindow.getInstance(assets, appSession);
        }
    }
    
}
