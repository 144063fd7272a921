/*
 * Registers metadata translation as an asset application under a single ID and permission key,
 * creating one MetadataTranslationAssetAction per action. It keeps no window list of its own:
 * findWindow scans every Translation3Window in the WindowRegistry, and showWindow and the actions
 * build on that lookup. It also creates metadata windows from a finished model and runs the
 * translation settings dialog, which copies the translation3 settings back into the user
 * preferences.
 */
package com.evtator.client.javaclient.translation3.metadatatranslationapp;

import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.support.translation3.TranslationLanguage;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.util.List;
import java.util.Map;

/**
 * Client start point for metadata translation.
 */
public class MetadataTranslationAssetApplication extends AbstractAssetApplication {
    
    public static final String APPLICATION_ID = "metadata-translation";

    
    /**
     * The application registered under this class's ID (AssetApplicationFactory creates this class for it).
     */
    public static MetadataTranslationAssetApplication getInstance() {
        // Casts whatever the application manager has registered under APPLICATION_ID to this
        // class.
        return (MetadataTranslationAssetApplication) AssetApplicationManager.getInstance().getAssetApplication(APPLICATION_ID);
    }


    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function) {
        return new MetadataTranslationAssetAction(appSession, this, assetRef, actionID, function);
    }


    @Override
    public String getID() {
        return APPLICATION_ID;
    }


    @Override
    public boolean hasPermission(AssetRef assetRef) {
        return AssetPermissionManager.hasAssetPermission("translation3_metadata_memory_all", assetRef);
    }


    /**
     * Checkout asks for no storage for this application.
     */
    public boolean needStorageAtCheckout() {
        return false;
    }

    
    /**
     * Check the cache for existing window, and show it.
     * @return true if existing window was shown
     */
    public boolean showWindow(AssetRef assetRef, boolean readOnly, TranslationLanguage sourceLanguage, TranslationLanguage targetLanguage) {
        // Matches on asset and mode only; the language arguments take no part in the lookup. When
        // a window is found, it is brought to the front and true tells the caller not to build a
        // new one.
        Translation3Window w = findWindow(assetRef, readOnly);
        if (w != null) {
            w.getWindowComponent().toFront();
            return true;
        }
        return false;
    }
    
    
    /**
     * Create window and show.
     */
    public void createWindow(Translation3Model model) {
        // Window type translation-metadata, initialised with an empty property map before it is
        // shown.
        Translation3Window w = new Translation3Window("translation-metadata", model);
        Map<String,Object> properties = MiscUtil.newHashMap();
        w.initWindow(properties);
        w.showWindow();
    }
    
    
    /**
     * @return existing window, or null
     */
    public Translation3Window findWindow(AssetRef assetRef, boolean readOnly) {
        // get window
        List<Translation3Window> windows = WindowRegistry.getWindows(Translation3Window.class);
        // Returns the first registered window whose model has the same asset id and the same
        // read-only flag, so a writable and a read-only window for one asset are told apart.
        for (Translation3Window w : windows) {
            AssetRef wAssetRef = w.getModel().assetRef;
            if (wAssetRef.getId() == assetRef.getId() && w.getModel().readOnly == readOnly) {
                return w;
            }
        }
        return null;
    }
    
    
    /**
     * Show dialog to edit translation settings.
     */
    public void showSettingsDialog(Window ownerWin) {
        ApplicationSession appSession = ApplicationSession.getSession();
        UserPreferences prefs = appSession.getUserPreferences();
        // The dialog edits a deep mutable copy, so cancelling it leaves the live preferences
        // untouched.
        AXml newXml = prefs.getXml().cloneMutableDeep();
        
        
        XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = "dialog-setup-translation";
        desc.isModal = true;
        desc.content = new AXml[] {newXml};
        // The table generator covers all domains returned by getPParty.
        desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(appSession.getPParty().getAllDomains(), false, false);
        desc.owner = ownerWin; // use parent window which called the action
        if (XmlEditorAppDialog2.showDialog(desc)) {
            // only the translation settings are taken over into the user preferences
            prefs.getXml().create("translation3").replace(newXml.create("translation3").cloneMutableDeep());
            prefs.setXml(prefs.getXml());
        }
        
    }

}
