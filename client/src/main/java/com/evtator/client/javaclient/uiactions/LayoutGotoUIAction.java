/*
 * Moves the layout selection to the first selected asset on the current page-based document. It
 * builds a LayoutSelectAction and runs it through ActionManager behind a progress dialog.
 * Enablement needs the asset selection to be enabled, online and non-empty, the layout application
 * to be online and not locked, and the permission manager to allow frame selection.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.actions.LayoutSelectAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class LayoutGotoUIAction extends LayoutUIAction {

    public LayoutGotoUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super (appSession, window, actionXml, true);
    }

    @Override
    public void uiActionPerformed(ActionEvent ae) {
        logger.finer("uiActionPerformed");
        DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
        if (documentSelection == null) {
            return;
        }

        // Pages only, exclude BookDocument
        if (documentSelection.getDocument().isBook()) {
            return;
        }
        // The cast is reached only after book documents have returned early, so the document here
        // is expected to be page-based.
        PageBasedDocument document = PageBasedDocument.cast(documentSelection.getDocument());

        // With several assets selected, only the first one is handed to the select action; an
        // empty selection makes the action do nothing.
        AssetRef[] selectedAssets = getAssetSelection().getAssets();
        if (selectedAssets.length == 0) {
            return;
        }

        LayoutElementBox[] selectedBoxes = documentSelection.getSelectedBoxes();
        LayoutSelectAction selectAction = new LayoutSelectAction(appSession, document, selectedAssets[0], selectedBoxes);
        selectAction.setOwner(window);

        // The progress dialog is titled with the action's description and is handed to
        // ActionManager along with the default state listener.
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, selectAction.getDescription(), selectAction, false);
        ActionManager.execute(selectAction, progressDialog, defaultActionStateListener);

    }

    @Override
    protected boolean calculateEnabledStateSub() {
        // The selection and online checks come first, so the permission query runs only when every
        // other condition already holds.
        if (getAssetSelection().isEnabled() && getAssetSelection().isOnline() && !getAssetSelection().isEmpty()
                && layoutApplication.isOnline() && !isLocked()) {
            return permissionManager.isAllowedToSelectFrame(getAssetSelection());
        }
        return false;
    }
}
