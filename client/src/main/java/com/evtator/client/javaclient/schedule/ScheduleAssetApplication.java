/*
 * Links schedule assets to the generic asset-control framework: it gives the application ID and
 * permission checks, creates ScheduleAssetAction objects and does the window work those actions
 * ask for. Windows are found by scanning WindowRegistry for ScheduleWindow instances whose
 * ScheduleComponent has the same asset ID and the same read-only flag. Check-in preparation waits
 * on the Swing thread, so a failed consistency check reaches the caller as an exception.
 * Finishing, checkout, abort and local checkout are queued with invokeLater and return at once.
 * Opening reuses a matching window or builds one from the "assetRef" and "readOnly" properties.
 */
package com.evtator.client.javaclient.schedule;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class ScheduleAssetApplication extends DefaultAssetApplication {
	
	/**
	 * Schedule assets cannot be checked out offline.
	 */
	@Override
	public boolean isOfflineCheckoutPossible(Asset asset) {
		return false;
	}	
	/**
	 * Application ID of the schedule application.
	 */
	public static final String APPLICATION_ID = "schedule";

	/**
	 * Returns the application ID to clearly identify an application.<br>
	 * It's needed to map an asset to an application to open.
	 */
	@Override
	public String getID() {
		return APPLICATION_ID;
	}

	@Override
	public boolean hasPermission(AssetRef assetRef){
		// Either permission is enough to open the asset; the split between full and read-only
		// access is made in hasPermissionCheckout.
		return AssetPermissionManager.hasAssetPermission("app_schedule_all", assetRef) ||
			   AssetPermissionManager.hasAssetPermission("app_schedule_readonly", assetRef);
	}

	
    /**
     * Example: version 2, user holds asset_version_checkout_readonly and app_schedule_readonly; a
     * read-only request returns true, while an editable one returns false because
     * asset_version_checkout is missing. Version checks are skipped when the current version is 0
     * or below.
     */
    public boolean hasPermissionCheckout(AssetRef assetRef, boolean checkoutReadonly){
        // check global asset permission
        if (assetRef.getCurrversion() > 0) {
            if (!AssetPermissionManager.hasAssetPermission("asset_version_all", assetRef)) {
                String permission = checkoutReadonly ? "asset_version_checkout_readonly" : "asset_version_checkout";
                if (!AssetPermissionManager.hasAssetPermission(permission, assetRef)) {
                    return false;
                }
            }
        }            
        // Read-only checkout accepts either application permission; editable checkout needs
        // app_schedule_all.
        if (checkoutReadonly) {
            return AssetPermissionManager.hasAssetPermission("app_schedule_readonly", assetRef) || 
                   AssetPermissionManager.hasAssetPermission("app_schedule_all", assetRef);
        }
        else{
            if (AssetPermissionManager.hasAssetPermission("app_schedule_all", assetRef)) {
                return true;
            }
            else{
                return false;
            }
        }
    }

    /**
	 * Creates AssetAction with given parameters.
	 * @param appSession the current appSession
	 * @param assetRef AssetRef to create action for
	 * @param actionTyp action type
	 * @param logFunction function to create historylog
	 * @return action for asset
	 */
	@Override
	public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionTyp, HistoryLogFunction logFunction) {
		return new ScheduleAssetAction(appSession, this, assetRef, actionTyp, logFunction);
	}

	public boolean needStorageAtCheckout() {
		return false;
	}

	/**
	 * Passes mergeChanges true, so changes from the open editor are merged into the asset being
	 * checked in; checkinPrepareNew does not merge.
	 */
	public void checkinPrepare(final AssetRef assetRef) throws Exception {
		// These changes are necessary because this method is called outside of the EDT
		UIUtilities.invokeAndWait(new Runnable() {
			public void run() {
				doPrepare(assetRef, true);
			}  
        });
	}

	public void checkinPrepareNew(final AssetRef assetRef) throws Exception {
		// These changes are necessary because this method is called outside of the EDT
		UIUtilities.invokeAndWait(new Runnable() {
			public void run() {
				doPrepare(assetRef, false);
			}  
        });
	}

	/**
	 * Does nothing when no editable window holds this asset. Otherwise it rebuilds a temporary
	 * copy, checks it, snapshots the editor's asset objects, and merges if requested.
	 */
	private void doPrepare(AssetRef assetRef, boolean mergeChanges) {
		ScheduleComponent component = findComponent(assetRef, false);
		if (component != null) {
			AssetRef tmpRef = component.getAssetRef().createTempAssetRef();
			// A failed consistency check throws a RuntimeException carrying the localized message,
			// stopping preparation before any snapshot or merge.
			if (!component.calcAndCheckTempAssetRef(tmpRef, true)) {
				String msg = appSession.getLocalizedString("schedule-error-checkin-inconsistent");
				throw new RuntimeException(msg);
			}
			// Create object cache for asset for later validating changes. 
			DataObjectUtil.createDataObjectsRec((DataObject)component.getAssetRef().getAsset(), true);
			if (mergeChanges) {
				// Merge changes of fresh asset for keeping changes after check-in.
				DataObjectUtil.mergeChangesRec((DataObject)component.getAssetRef().getAsset(), (DataObject)assetRef.getAsset());
			}
		}
	}
	
	/**
	 * Runs later on the Swing thread. A keep-open asset stays in its window, refreshed with the
	 * saved version; otherwise the window is force-closed so no save prompt blocks it.
	 */
	public void checkinFinished(final AssetRef assetRef) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ScheduleComponent component = findComponent(assetRef, false);
				if (component != null) {
					if (!assetRef.getAsset().isKeepOpen()) {
						AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
						closeParameters.force = true;
						component.getController().getWindow().close(closeParameters);
					} else {
						component.updateAssetAfterSaveVersion(assetRef);
					}
				}
			}  
        });
	}

	public void checkout(final AssetRef assetRef, final AssetRef templateRef, final boolean readOnly) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The read-only flag is part of the match, so an asset can have one editable and
				// one read-only window at once; a second request for the same kind reuses the
				// window.
				ScheduleWindow window = findWindow(assetRef, readOnly);
				if (window == null) {
					Map<String, Object> properties = new HashMap<String, Object>();
					properties.put("assetRef", assetRef);
					properties.put("readOnly", readOnly);
					window = new ScheduleWindow();
					window.initWindow(properties);
				}
				window.showWindow();
			}  
        });
	}

	public void checkoutAbort(final AssetRef assetRef) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ScheduleComponent component = findComponent(assetRef, false);
				if (component != null) {
					// Force is set so closing skips any prompt the window would otherwise show.
					AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
					closeParameters.force = true;
					component.getController().getWindow().close(closeParameters);
				}
			}  
        });
	}

	public void checkoutLocal(final AssetRef assetRef) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
        		// check if we are online
                if (!appSession.isOnline()) {
            		// show error message
                	String title = appSession.getLocalizedString("error");
                	String msg =  appSession.getLocalizedString("schedule-application-error-offline");
                	DialogFactory.showErrorDialog(title, msg, null);
            	}
        		else {
    				ScheduleWindow window = findWindow(assetRef, false);
    				if (window == null) {
    					Map<String, Object> properties = new HashMap<String, Object>();
    					properties.put("assetRef", assetRef);
    					properties.put("readOnly", false);
    					window = new ScheduleWindow();
    					window.initWindow(properties);
    				}
    				window.showWindow();
            	}
			}  
        });
	}

	/**
	 * Unlike checkout, this runs directly on the calling thread. It creates a temporary schedule
	 * asset for the current database and user, then opens it editable.
	 */
	public void openNewApplicationWindow() {
		AssetRef assetRef = AssetFactory.createTempAsset(
				ScheduleAssetApplication.APPLICATION_ID,
        		appSession.getDatabaseName(),
        		Asset.AssetType.SCHEDULE.getDBValue(),
        		"",
        		appSession.getUserID());
		ScheduleWindow window = findWindow(assetRef, false);
		if (window == null) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("assetRef", assetRef);
			properties.put("readOnly", false);
			window = new ScheduleWindow();
			window.initWindow(properties);
		}
		window.showWindow();
	}

	/**
	 * Returns the first matching component, or null when none matches; components without an asset
	 * ref are skipped. The assetRef argument must not be null.
	 */
	private ScheduleComponent findComponent(AssetRef assetRef, boolean readOnly) {
		List<ScheduleWindow> windows = WindowRegistry.getWindows(ScheduleWindow.class);
		for (ScheduleWindow window : windows) {
			ScheduleComponent comp = window.getDockableComponentsController().getComponentByClass(ScheduleComponent.class);
			if (comp != null && comp.getAssetRef() != null && assetRef.isEqualID(comp.getAssetRef())
					&& (readOnly == comp.isReadOnly())) {
				return comp;
			}
		}
		return null;
	}

	/**
	 * Uses the same match rule as findComponent but returns the enclosing window.
	 */
	private ScheduleWindow findWindow(AssetRef assetRef, boolean readOnly) {
		List<ScheduleWindow> windows = WindowRegistry.getWindows(ScheduleWindow.class);
		for (ScheduleWindow window : windows) {
			ScheduleComponent comp = window.getDockableComponentsController().getComponentByClass(ScheduleComponent.class);
        	if (comp != null && comp.getAssetRef() != null && assetRef.isEqualID(comp.getAssetRef())
					&& (readOnly == comp.isReadOnly())) {
				return window;
			}
		}
		return null;
	}

	/**
	 * Returns the default relation type for child assets.
	 * @return AssetRelType.TARGET
	 */
	@Override
	public AssetTyping.AssetRelType getDefaultChildRelationType() {
		return AssetTyping.AssetRelType.TARGET;
	}
	
}
