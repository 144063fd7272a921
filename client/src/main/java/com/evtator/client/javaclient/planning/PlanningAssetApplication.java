/*
 * Asset application identified as "planning" that decides planning permissions and opens or closes
 * planning windows. Permission checks combine named asset permissions through
 * AssetPermissionManager. createAssetAction hands each asset command to a PlanningAssetAction,
 * which calls back into the static window helpers here. createPlanningWindow runs on the Swing
 * event thread, turns an editable request into a read-only one when only the read-only permission
 * is held, and reuses a registered window for the same root asset and mode before creating a new
 * one.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.model.corpus.api.HistoryLogFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class PlanningAssetApplication extends DefaultAssetApplication {

	@Override
	public boolean hasPermission(AssetRef assetRef) {
		// Grants access when any one of the seven planning permissions is held.
		return AssetPermissionManager.hasAssetPermission("app_planning_all", assetRef)
				 || AssetPermissionManager.hasAssetPermission("app_planning_readonly", assetRef)
				 || AssetPermissionManager.hasAssetPermission("app_planning_element", assetRef)
				 || AssetPermissionManager.hasAssetPermission("app_planning_element_ad", assetRef)
				 || AssetPermissionManager.hasAssetPermission("app_planning_element_not_ad", assetRef)
				 || AssetPermissionManager.hasAssetPermission("app_planning_sheets", assetRef)
				 || AssetPermissionManager.hasAssetPermission("app_planning_description", assetRef);
	}
	
	static boolean hasPermissionReadonlyOnly(AssetRef assetRef) {
		// True only when the read-only permission is held and none of the six others is; for
		// example, holding app_planning_readonly plus app_planning_sheets gives false.
		return AssetPermissionManager.hasAssetPermission("app_planning_readonly", assetRef)
				&& !AssetPermissionManager.hasAssetPermission("app_planning_all", assetRef)
				&& !AssetPermissionManager.hasAssetPermission("app_planning_element", assetRef)
				&& !AssetPermissionManager.hasAssetPermission("app_planning_element_ad", assetRef)
				&& !AssetPermissionManager.hasAssetPermission("app_planning_element_not_ad", assetRef)
				&& !AssetPermissionManager.hasAssetPermission("app_planning_sheets", assetRef)
				&& !AssetPermissionManager.hasAssetPermission("app_planning_description", assetRef);
	}


	public boolean hasPermissionCheckout(AssetRef assetRef, boolean checkoutReadonly) {
		// A read-only checkout uses the general planning check on a one-element array; any other
		// checkout needs one of the six specific planning permissions.
		if (checkoutReadonly) {
			return AssetPermissionManager.getPermissionAssetPlanning(new AssetRef[]{assetRef});
		}
		return AssetPermissionManager.getPermissionAssetPlanningAll(assetRef)
				|| AssetPermissionManager.getPermissionAssetPlanningDescription(assetRef)
				|| AssetPermissionManager.getPermissionAssetPlanningElement(assetRef)
				|| AssetPermissionManager.getPermissionAssetPlanningAds(assetRef)
				|| AssetPermissionManager.getPermissionAssetPlanningNotAds(assetRef)
				|| AssetPermissionManager.getPermissionAssetPlanningSheets(assetRef);
	}

	@Override
	public String getID() {
		return "planning";
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function) {
		return new PlanningAssetAction(appSession, this, assetRef, actionID, function);
	}
	
    public boolean needStorageAtCheckout() {
    	return false;
    }
    
    public static void createPlanningWindow(ApplicationSession appSession, AssetRef assetRef, boolean isReadOnly) {
    	// Defaults isNewPlanning to false.
    	createPlanningWindow(appSession, assetRef, isReadOnly, false);
    }
    
    private static PlanningWindow getPlanningWindow(AssetRef assetRef, boolean isReadOnly) {
    	// Lookup is linear over all registered planning windows, and the first match wins.
    	List<PlanningWindow> planningWindows = WindowRegistry.getWindows(PlanningWindow.class);
    	
    	for (PlanningWindow planningWindow : planningWindows) {
    		PlanningComponent planningComponent = planningWindow.getDockableComponentsController().getComponentByClass(PlanningComponent.class);
			AssetRef usedRootAssetRef = planningComponent.getModel().getRootAssetRef();
    		// A null asset reference matches only a window whose model has no root asset.
    		if (usedRootAssetRef == null && assetRef == null) {
    			return planningWindow;
    		} else if (usedRootAssetRef != null && assetRef != null
    				&& usedRootAssetRef.getAsset().equals(assetRef.getAsset())
    				&& planningComponent.getModel().isReadOnlyPlanning() == isReadOnly) {
    			return planningWindow;
    		}
    	}
    	return null;
    }
    
    public static void closePlanningWindow(ApplicationSession appSession, AssetRef assetRef, boolean isReadOnly) {
    	// Closing is delegated to PlanningComponent.closeInstance with the same asset and mode.
    	PlanningComponent.closeInstance(appSession, assetRef, isReadOnly);
    }

    public static void createPlanningWindow(final ApplicationSession appSession, final AssetRef assetRef, final boolean isReadOnly, final boolean isNewPlanning) {
		// Calls from other threads are re-posted to the event dispatch thread and return at once,
		// so the window may not exist yet when this method returns.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					createPlanningWindow(appSession, assetRef, isReadOnly, isNewPlanning);
				}
			});
			return;
		}
    	boolean effectiveReadOnly = isReadOnly;
    	// A null assetRef skips the permission check. Example: an editable request for an asset
    	// where only app_planning_readonly is held gives effectiveReadOnly true, so a read-only
    	// window is found or created.
    	if (!effectiveReadOnly && assetRef != null) {
    		// check if only readonly folder permission is set
    		effectiveReadOnly = hasPermissionReadonlyOnly(assetRef);
    	}
    	PlanningWindow planningWindow = getPlanningWindow(assetRef, effectiveReadOnly);
    	// isNewPlanning reaches only a newly created window through the properties map; an
    	// existing matching window is reused without it.
    	if (planningWindow == null) {
			planningWindow = new PlanningWindow();
			Map<String, Object> properties = new HashMap<String, Object>();
			// initWindow receives these keys; the stored readonly value is the effective mode, not
			// the requested one.
			properties.put("isNewPlanning", isNewPlanning);
			properties.put("rootAssetRef", assetRef);
			properties.put("readonly", effectiveReadOnly);
			planningWindow.initWindow(properties);
    	}
    	// show the window in any case
	    planningWindow.showWindow();
   }
    
}
