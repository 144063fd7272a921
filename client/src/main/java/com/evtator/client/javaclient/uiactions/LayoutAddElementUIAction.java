/*
 * Adds the single selected asset as an element to the open layout document. uiActionPerformed
 * schedules the work under the name "LayoutAddElement", and doAsync performs it. doAsync locks the
 * layout application, clones the current document, and passes the document's asset, the selected
 * asset and the clone to executeAddElements. The action is enabled only for an enabled, online,
 * non-empty selection, an online layout application, an unlocked action and add-element
 * permission.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Add element to document
 */
public class LayoutAddElementUIAction extends LayoutUIAction
{

    public LayoutAddElementUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml, true);
    }

    
    @Override
    public void uiActionPerformed(ActionEvent ae) {

        scheduleAsync("LayoutAddElement");
    }


    @Override
    protected boolean calculateEnabledStateSub() {

        if (getAssetSelection().isEnabled() && getAssetSelection().isOnline() && !getAssetSelection().isEmpty()
                && layoutApplication.isOnline() && !isLocked()) {
            // The permission check runs last, only after all the cheaper state checks have passed.
            return permissionManager.isAllowedToAddElement(getAssetSelection());
        }
        return false;
    }

    
    @Override
    public void doAsync(Action action) throws Throwable
    {
        action.setIndeterminate(true);
        action.progressLog("layout-action-progress-message", layoutApplication.getName());
        // The lock is taken before the try, so the finally block unlocks only a lock that was
        // actually taken; any exception from the checks or from executeAddElements still releases
        // it.
        layoutApplication.lockApplication(action);
        
        try {
            // The enabled state only requires a non-empty selection, so this guard is what rejects
            // a selection of several assets.
            Check.isTrue(getAssetSelection().size() == 1, "internal error: exactly one asset must be selected");
            AssetSelectionNode selectedNode = getAssetSelection().getSelectedNodes()[0];
            AssetRef assetRef = selectedNode.getAsset();
            DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
            Check.notNull(documentSelection, "internal error: no document open");
            // The work uses a clone of the open document, not the instance held by the current
            // document selection.
            LayoutDocument document = documentSelection.getDocument().cloneDocument();
            AssetRef documentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
            Check.notNull(documentAssetRef, "internal error: no document with attached asset open");
            // A forced invocation passes false and skips the dialog; a normal invocation passes
            // true.
            boolean showDialog = !isForce();
            layoutApplication.executeAddElements(documentAssetRef, assetRef, document, showDialog);
        } finally {
            layoutApplication.unlockApplication(action);
        }
    }

}
