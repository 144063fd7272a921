package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.translation.TranslationAssetApplication;
import com.evtator.client.javaclient.translation.TranslationModel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * See {@link #calculateEnabledState()} and {@link #uiActionPerformed(ActionEvent)}.
 */
public class TranslateUIAction extends AssetUIAction {
    
    public TranslateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    
    /**
     * Enables action iff
     * <ul>
     * <li> some asset is selected and </li>
     * <li>selection is online and </li>
     * <li>selected assets are from current database and </li>
     * <li>selected assets are layout assets or handled text assets and</li>
     * <li>user has translation permission for the selected assets.</li>
     * </ul>
     */
    public boolean calculateEnabledState() {
        
        // The short-circuit order matters: the null check must come first, and the selection must
        // be non-empty before the per-asset loop below runs.
        if ((getAssetSelection() == null) || !getAssetSelection().isEnabled() || !getAssetSelection().isOnline() || isLocked() 
                || getAssetSelection().isEmpty() || !AssetPermissionManager.getPermissionTranslation(getAssetSelection().getAssets()) ||
                window.isReadOnly()) {
            return false;
        } else {
            // Every selected asset must pass both checks; one foreign-database asset or one asset
            // that is neither layout nor handled text disables the whole action.
            String sessionDBName = appSession.getDatabaseName();
            AssetRef[] assets = getAssetSelection().getAssets();
            for (int i = 0; i < assets.length; i++) {
                // Compares with equals on the asset's name, so a null database name on an asset
                // would throw here.
                if (!assets[i].getAsset().getDBName().equals(sessionDBName)) {
                    return false;
                } else if (!LayoutSupport.isLayoutAsset(assets[i]) 
                		&& !TranslationModel.isHandledTextAsset(assets[i].getAsset())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    
    /**
     * Opens a translation window for each selected asset.
     */
    public void uiActionPerformed(ActionEvent event) throws Exception {
        logger.finer("uiActionPerformed");
        // Enablement is not rechecked here, only the permission and lock; an empty selection does
        // nothing.
        AssetRef[] assets = getAssetSelection().getAssets();
        if (assets.length == 0) {
            return;
        }
        // Without permission or while locked, the action silently does nothing, with no message to
        // the user.
        if (!PermissionManager.getPermission(appSession, "app_translation_all")
                || isLocked()) {
        } else {
            TranslationAssetApplication assetApplication = TranslationAssetApplication.getInstance();
            for (int i = 0; i < assets.length; i++) {
            	// One window is opened per asset, all parented to this window.
            	assetApplication.openWindow(assets[i], window);
            }
        }
    }
    
}
