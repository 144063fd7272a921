/*
 * Registers content translation as an asset application in one of two modes, with or without
 * translation memory. The flag picks the application ID and the permission key, and it is handed
 * to every ContentTranslationAssetAction created here, which in turn opens
 * ContentTranslationWindow instances. A static helper asks the active translation panel whether
 * pending changes may be discarded.
 */
package com.evtator.client.javaclient.translation3.contenttranslationapp;

import com.evtator.client.javaclient.assetcontrol.SimpleAssetApplication;
import com.evtator.client.javaclient.translation3.TranslationDockableComponent;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanel;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelController;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;

/**
 * Client start point for content translation.
 */
public class ContentTranslationAssetApplication extends SimpleAssetApplication<ContentTranslationWindow> {
    
    public static final String APPLICATION_ID_WITH_MEMORY = "content-translation";
    public static final String APPLICATION_ID_WITHOUT_MEMORY = "content-translation-without-memory";
    /**
     * Fixed at construction; it chooses the ID, the permission key and the mode of the actions
     * created.
     */
    private final boolean useTranslationMemory;

    public ContentTranslationAssetApplication(boolean useTranslationMemory) {
        super(ContentTranslationWindow.class, useTranslationMemory ? APPLICATION_ID_WITH_MEMORY : APPLICATION_ID_WITHOUT_MEMORY);
        this.useTranslationMemory = useTranslationMemory;
    }


	@Override
	public boolean hasPermission(AssetRef assetRef) {
	    // With memory the key is translation3_content_memory_all, otherwise
	    // translation3_content_all, and the check is made per asset.
	    String permissionKey = useTranslationMemory ? "translation3_content_memory_all" : "translation3_content_all";
	    return AssetPermissionManager.hasAssetPermission(permissionKey, assetRef);
	}


	@Override
	public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef,
			int actionID, HistoryLogFunction function) {
		return new ContentTranslationAssetAction(appSession, this, assetRef, actionID, useTranslationMemory, function);
	}
	
	
   /**
     * Asks the user whether to discard the changes of the active translation panel.
     *
     * @return Option selected by the user, or DISCARD if there is no active
     *         translation panel.
     */
    public static TranslationPanelController.ConformDiscardChangesOption confirmDiscardCommittedChanges(TranslationDockableComponent c) {
        // A null component and a component without an active panel both fall back to DISCARD, so
        // callers only need to test for CANCEL.
        if (c != null) {
            TranslationPanel activeTranslationPanel = c.getActiveTranslationPanel();
            if (activeTranslationPanel != null) {
                return activeTranslationPanel.getController().confirmDiscardChanges();
            }
        }
        return TranslationPanelController.ConformDiscardChangesOption.DISCARD;
    }
}
