/*
 * Opens one asset elements window per selected asset. The action is enabled only when there is a
 * selection that is enabled, non-empty and online and the action is not locked; performing it
 * passes each selected asset reference with the session to AssetElementsWindow.showWindow.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetelements.AssetElementsWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class ShowAssetElementsUIAction extends AssetUIAction {

    public ShowAssetElementsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState() {
        // Any one failing condition disables the action, e.g. a non-empty online selection is
        // still disabled while isLocked returns true.
        if (getAssetSelection() == null || !getAssetSelection().isEnabled() || getAssetSelection().isEmpty()
                || !getAssetSelection().isOnline() || isLocked()) {
            return false;
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // Iterates in selection order, so with three assets selected showWindow is called three
        // times.
        for (AssetRef assetRef : getAssetSelection().getAssets()) {
            AssetElementsWindow.showWindow(appSession, assetRef);
        }
    }
}
