package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.export.ExportPreferences;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

/** 
 * Bean class which returns a generic asset edit action according to a given layoutApplication. 
 * The returned action is from a tab in e.g. the asset control.
 */
public abstract class LayoutAssetApplication extends DefaultAssetApplication {
	private final String id;

	private final LayoutApplication layoutApplication;
	
	/**
	 * A layout application must be null in server mode; passing a server-mode one fails at once.
	 */
	protected LayoutAssetApplication(String id, LayoutApplication layoutApplication) {
		this.id = id;
		this.layoutApplication = layoutApplication;
		// DEBUG
		if (layoutApplication != null && layoutApplication.isServerMode()) {
			throw new IllegalStateException("layoutApplication must not be set when running in server mode (render client): id=" + id);
		}
	}
	
	/**
	 * Throws when no layout application was set, so callers must not use this in server mode.
	 */
	public final LayoutApplication getLayoutApplication() {
		// DEBUG: check if ok (not running in server mode etc.)
		if (layoutApplication == null) {
			throw new IllegalStateException("getLayoutApplication must not be called when running in server mode (render client): id=" + id);
		}
		return layoutApplication;
	}

	/** Copies the asset storage into the local file and, if its mimetype is supported, exports the document
	  * with the application locked. The local file is deleted on failure.
	  */
	@Override
	public void export(ApplicationSession appSession, AssetRef assetExport, StorageItem exportItem, FileBase localExportFile, Object exportPreferences, Action action) throws Exception {
        boolean wasOnlyExport = false;
        // The lock is taken only for supported mimetypes, and wasOnlyExport records it so finally
        // unlocks only what was locked.
        try {
            AbstractAssetApplication.copyFromServerIntoFile(action, exportItem, localExportFile);
            if (getLayoutApplication().isSupportedMimetype(exportItem.getMimetype())) {
                getLayoutApplication().lockApplication(action);
                wasOnlyExport = true;
                getLayoutApplication().exportDocument(assetExport, exportItem, localExportFile, (ExportPreferences)exportPreferences);
            }
        }
        catch (Exception ex) {
            // A partly written export file is removed before the exception is rethrown.
            if (localExportFile.exists()) {
                deleteFileNoEx(localExportFile, false);
            }
            throw ex;
        }
        finally {
            if (wasOnlyExport) {
                getLayoutApplication().unlockApplication(action);
            }
        }		
	}
	
    /** Returns the id given at construction. */
	@Override
	public String getID() {
		return id;
	}

	/** @see LayoutApplication#isCheckoutInsidePossible(AssetRef, AssetRef). */
	@Override
	public final boolean isCheckoutInsidePossible(AssetRef parentAsset, AssetRef asset) {
		return getLayoutApplication().isCheckoutInsidePossible(parentAsset, asset);
	}

	/* LayoutPlugin delegations for plugins which do need to perform lock handling in action.
	 * For other plugins the layout application must be a dummy plugin that's why the lock methods are final.  
	 */ 
	
	@Override
	public final void lockApplication(Action action) throws UserCancelledException {
		getLayoutApplication().lockApplication(action);
	}

	@Override
	public final void unlockApplication(Action action) {
		getLayoutApplication().unlockApplication(action);
	}

	/** @see LayoutApplication#mustShowContentUpdateWarningOnCheckin(AssetRef). */
	public final boolean mustShowContentUpdateWarningOnCheckin(AssetRef assetRef) {
		return getLayoutApplication().mustShowContentUpdateWarningOnCheckin(assetRef);
	}

	/** @see LayoutApplication#mustShowGeometryUpdateWarningOnCheckin(AssetRef). */
	public final boolean mustShowGeometryUpdateWarningOnCheckin(AssetRef assetRef) {
		return getLayoutApplication().mustShowGeometryUpdateWarningOnCheckin(assetRef);
	}

	/** Derived layout asset applications need lock. */
	public final boolean needLock() {
		return true;
	}
	
	/** Checks the access of the user. */
	@Override 
	public final boolean isOfflineCheckoutPossible(Asset asset) {
		return super.isOfflineCheckoutPossible(asset);
	}
}
