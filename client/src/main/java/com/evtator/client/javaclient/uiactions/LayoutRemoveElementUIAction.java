/*
 * Removes the element of the one selected asset from the currently open layout document. The click
 * only schedules async work under the name LayoutRemoveElement. doAsync locks the layout
 * application and checks that exactly one asset is selected and that a document with an asset is
 * open. It then calls executeRemoveElements on a copy of that document.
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

public class LayoutRemoveElementUIAction extends LayoutUIAction {

	public LayoutRemoveElementUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, true);
	}

	@Override
	public void uiActionPerformed(ActionEvent ae) {
		scheduleAsync("LayoutRemoveElement");
	}

	@Override
	protected boolean calculateEnabledStateSub() {
		if (getAssetSelection().isEnabled() && getAssetSelection().isOnline() && !getAssetSelection().isEmpty() && layoutApplication.isOnline() && !isLocked()) {
			return permissionManager.isAllowedToRemoveElement(getAssetSelection());
		}
		return false;
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		// Progress is shown as indeterminate, with a log line naming the layout application.
		action.setIndeterminate(true);
		action.progressLog("layout-action-progress-message", layoutApplication.getName());
		layoutApplication.lockApplication(action);
		// Everything after locking sits inside try, so the application is unlocked even when a
		// Check fails or the removal throws.
		try {
			Check.isTrue(getAssetSelection().size() == 1, "internal error: exactly one asset must be selected");
			AssetSelectionNode selectedNode = getAssetSelection().getSelectedNodes()[0];
			AssetRef assetRef = selectedNode.getAsset();

			DocumentSelection documentSelection = layoutApplication.getCurrentDocumentSelection();
			Check.notNull(documentSelection, "internal error: no document open");
			// The removal gets a clone, not the document object held by the selection.
			LayoutDocument document = documentSelection.getDocument().cloneDocument();
			AssetRef documentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
			Check.notNull(documentAssetRef, "internal error: no document with attached asset open");

			// Forced runs skip the dialog.
			boolean showDialog = !isForce();
			layoutApplication.executeRemoveElements(documentAssetRef, assetRef, document, showDialog);
		} finally {
			layoutApplication.unlockApplication(action);
		}
	}
}
