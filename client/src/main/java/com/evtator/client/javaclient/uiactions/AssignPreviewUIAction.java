/*
 * Offers a command that runs an AssignPreviewAction on exactly one selected asset. The enabled
 * check adds three conditions to the base class's own: a single-asset selection, assign-preview
 * permission for that asset, and at least one ChildAssetRel on it. When triggered, the command
 * repeats that check and then builds the action. It ties the action to this window and the default
 * controller, and executes it through ActionManager with a progress dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.actions.AssignPreviewAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class AssignPreviewUIAction extends AssetUIAction {
    public AssignPreviewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public AssignPreviewUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
    }

    public boolean calculateEnabledState() {
        // Any base-class refusal short-circuits, so the selection-specific checks below run only
        // when the generic conditions already hold.
        if (!super.calculateEnabledState()) {
            return false;
        }
        AssetSelection assetSelection = getAssetSelection();
        // A null selection, an empty one or a multi-asset one all fall through to false, e.g.
        // selecting two assets disables the command.
        if (assetSelection != null && assetSelection.size() == 1) {
            AssetRef assetRef = assetSelection.getAssets()[0];
            if (!AssetPermissionManager.getPermissionAssignPreview(new AssetRef[] { assetRef })) {
                return false;
            }
            // An asset with no ChildAssetRel attached (getFirst returns null) keeps the command
            // disabled.
            if (assetRef.getAsset().getFirst(ChildAssetRel.class) == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void uiActionPerformed(ActionEvent event) throws Exception {
        // Re-evaluated at trigger time because the selection may have changed since the enabled
        // state was last set; passing it guarantees index 0 below is the single selected asset.
        if (!calculateEnabledState()) return;

        AssignPreviewAction action = new AssignPreviewAction(appSession, getAssetSelection().getAssets()[0]);
        action.setOwner(window);
        action.setActionController(defaultActionController);
        // The progress dialog is titled with the action's own description and is handed to
        // ActionManager together with the default state listener.
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
        ActionManager.execute(action, progressDialog, defaultActionStateListener);
    }
}
