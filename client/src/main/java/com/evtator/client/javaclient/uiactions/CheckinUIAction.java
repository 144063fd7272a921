/*
 * Checks in the selected assets through a CheckinAction. The enabled check requires an enabled,
 * online, non-empty selection, an unlocked action, check-in permission and a window that is not
 * read-only. When triggered, the command re-checks permission and the local folder and reads two
 * dialog preferences. It then runs the action with a progress dialog and the default controller
 * and listener.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckinAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class CheckinUIAction extends AssetUIAction {
	
	/**
	 * Always false in this class and handed to CheckinAction.createInstance; being protected, it
	 * can be changed by subclasses.
	 */
	protected boolean keepOpen = false;
	
    public CheckinUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public void uiActionPerformed(ActionEvent e) throws Exception {
		logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);
		
        AssetRef[] assets = getAssetSelection().getAssets();
        if (assets.length == 0) {
            // this situation should actually never happen (if enabling/disabling works correctly)
            return;
        }
        // Permission is re-checked at trigger time, and a refusal returns silently without a
        // message.
        if (!AssetPermissionManager.getPermissionCheckin(assets)) return;

        // Without an existing local folder the check-in is abandoned silently.
        if (!((AssetManager) assetManager).existsLocalFolder()) {
            return;			
        }
        
        UserPreferences userPrefs = appSession.getUserPreferences();
        // isForce() suppresses both dialogs whatever the preferences say; each preference defaults
        // to true, so a missing entry shows its dialog.
        boolean showSaveAndCloseDialog = !isForce() && userPrefs.getXml().getBoolean("application@show-check-in-dialog", true);
        boolean showSaveVersionDialog = !isForce() && userPrefs.getXml().getBoolean("application@show-save-version-dialog", true);
        CheckinAction checkinAction = CheckinAction.createInstance(appSession, assets, keepOpen, showSaveAndCloseDialog, showSaveVersionDialog, windowAssetApplication);
        checkinAction.setOwner(window);
        checkinAction.setActionController(defaultActionController);
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, checkinAction.getDescription(), checkinAction, false);
        ActionManager.execute(checkinAction, progressDialog, defaultActionStateListener);
    }

    public boolean calculateEnabledState() {
        // The window's read-only flag is the last condition, so a read-only window disables
        // check-in even when permission is granted.
        return getAssetSelection() != null && getAssetSelection().isEnabled() && getAssetSelection().isOnline() && !isLocked() && !getAssetSelection().isEmpty()
        	&& AssetPermissionManager.getPermissionCheckin(getAssetSelection().getAssets())
        	&& !window.isReadOnly();
    }
}
