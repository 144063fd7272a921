package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UI action to open a new asset query tab or window.
 */
public class NewAssetQuery4UIAction extends UIAction {

    private final boolean newTab;
    private final AssetQueryWindow4 queryWindow;

    /**
     * Constructor.
     * 
     * @param appSession The client session.
     * @param window The window.
     * @param actionXml The XML definition of the action.
     */
    public NewAssetQuery4UIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        newTab = actionXml.getAttrBoolean("new-tab", false);
        // Resolved once at construction. It is null when the action belongs to a window that is
        // not an AssetQueryWindow4.
        queryWindow = getAbstractWindow() instanceof AssetQueryWindow4 ? (AssetQueryWindow4) getAbstractWindow() : null;
    }


    public boolean calculateEnabledState() {
        if (!appSession.isOnline()) {
            return false;
        }
        // A new tab needs a query window to hold it. A new window can always be opened while
        // online.
        if (newTab) {
            return queryWindow != null;
        }
        return true;
    }

    /**
     * Execute the action: open a new search tab, or window.
     */
    public void uiActionPerformed(ActionEvent e) throws Exception {
        if (newTab) {
            // Checked again here: if the window is not a query window, the action does nothing.
            if (getAbstractWindow() instanceof AssetQueryWindow4) {
                ((AssetQueryWindow4) getAbstractWindow()).openNewQueryTab();
            }
        }
        else if (getAbstractWindow() instanceof AssetQueryWindow4) {
            // The new window is opened with the current query window passed along.
            AssetQueryWindow4.openQueryWindow((AssetQueryWindow4) getAbstractWindow());
        }
        else {
            // With no query window to pass, a standalone query window is opened.
            AssetQueryWindow4.openQueryWindow();
        }
    }

}
