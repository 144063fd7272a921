/*
 * Checks out the selected assets, either from this UI action or through the public static checkout
 * method, which callers can use with their own window, asset manager and listener. checkout stops
 * silently on empty input, missing permission or a missing local folder. It then configures a
 * CheckoutAction with the dialog choice and the Alt, Shift and Control modifier states, and runs
 * it with a progress dialog. calculateEnabledState disables the action for read-only windows
 * outside planning, planning main-selection mode, an empty tile selection and schedule windows.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UIAction implementation used to checkout assets from the runtime context vector provided by the corresponding
 * asset selection.
 */
public class CheckoutUIAction extends AssetUIAction {

    /** Asset application to force for the check out, or null */
    protected AssetApplication forcedAssetApplication = null;

    public CheckoutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent ae) throws Exception {
        logger.finer("uiActionPerformed");
        // The assets are read before the lock check, and a locked action returns without doing
        // anything.
        AssetRef[] assets = getAssetSelection().getAssets();
        if (isLocked() ) {
            return;
        }
        // Each per-action value, including force flag, forced application, listener and modifier
        // states, is passed explicitly to the static method.
        checkout(appSession, window, assets, assetManager, isForce(), forcedAssetApplication,
                defaultActionStateListener, isModifierAlt(), isModifierShift(), isModifierCtrl());
    }

    public static void checkout(ApplicationSession appSession, AppWindow window,
            AssetRef[] assets, DefaultAssetManager assetManager, boolean isForce, AssetApplication forcedAssetApplication,
            ActionStateListener actionStateListener, boolean isModifierAlt, boolean isModifierShift, boolean isModifierControl) {
        if (assets.length == 0) {
            return;
        }
        // Permission is evaluated together with forcedAssetApplication, which may be null.
        if (!AssetPermissionManager.getPermissionCheckout(assets, forcedAssetApplication)) {
            return;
        }
        if (!assetManager.existsLocalFolder()) {
            return;
        }

        UserPreferences userPrefs = appSession.getUserPreferences();
        // The dialog appears only when the run is not forced and the preference is true, which
        // defaults to false.
        boolean showDialog = !isForce && userPrefs.getXml().getBoolean(
                "application@show-check-out-dialog", false);
        CheckoutAction action = CheckoutAction.createInstance(
                appSession, assets, showDialog, forcedAssetApplication);
        action.setOwner(window);
        // The modifier states are copied onto the action before execution, and CheckoutAction
        // decides their effect.
        action.setModifierAlt(isModifierAlt);
        action.setModifierShift(isModifierShift);
        action.setModifierControl(isModifierControl);
        action.setActionController(defaultActionController);

        Progress progressDialog = AbstractUIApplication.getUIInstance()
                .getProgressDialog(window, action.getDescription(), action, false);
        // The caller's listener, which may differ from defaultActionStateListener, receives the
        // action's state changes.
        ActionManager.execute(action, progressDialog, actionStateListener);
    }

    @Override
    public boolean calculateEnabledState() {
        if (getAssetSelection() != null && getAssetSelection().isEnabled() && !isLocked()) {
            if (getAssetSelection().isEmpty()
                    || !AssetPermissionManager.getPermissionCheckout(getAssetSelection().getAssets(), forcedAssetApplication) ) {
                return false;
            }
            PlanningModel planningModel = getService(PlanningModel.class);
            // Without a planning model, a read-only window disables the action. In planning,
            // read-only windows fall through to the later checks.
            if (planningModel == null && window.isReadOnly()) {
                return false;
            }
            if (planningModel != null && planningModel.getPlanningCanvas().isPrefMainSelectionMode()) {
                return false;
            }
            if (planningModel != null &&
                    (planningModel.getTileSelection() == null || planningModel.getTileSelection().isEmpty())) {
                return false;
            }
            AbstractWindow abstractWindow = getAbstractWindow();
            // When getAbstractWindow returns null, this test is skipped and the action stays
            // enabled.
            if (abstractWindow != null && abstractWindow.getDockableComponentsController().getComponentByClass(ScheduleComponent.class) != null) {
                return false; // no checkout in schedule window
            }
            return true;
        }
        return false;
    }
}
