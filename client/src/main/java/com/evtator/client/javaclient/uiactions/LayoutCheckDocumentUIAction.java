/*
 * Admin-only maintenance on the current page-based layout document. Depending on the "@command"
 * attribute, it rebuilds the asset element structure, syncs element relations from the placements,
 * or forces a document conversion. The background job first reports the document and then applies
 * the command to the ref returned by createTempAssetRef. If that asset or anything below it is
 * new, deleted or modified, it saves the asset in one transaction. All of this runs under the
 * layout application lock.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.actions.ConvertLayoutDocumentAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class LayoutCheckDocumentUIAction extends LayoutUIAction {

	/**
	 * Read once at construction with getEx. A value other than the three handled commands runs no
	 * operation, but the save step still runs.
	 */
	private final String command;

	public LayoutCheckDocumentUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
		super(uiActionController, actionXml, menuItemXml, false);
		command = actionXml.getEx("@command");
	}

	@Override
	public boolean isForAdminModeOnly() {
		return true;
	}

	/**
	 * Needs admin mode, an online layout application and a current document selection.
	 */
	@Override
	protected boolean calculateEnabledStateSub() {
		return AppEnvironment.isAdminMode() && layoutApplication.isOnline() && layoutApplication.getCurrentDocumentSelection() != null;
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		scheduleAsync("Check and sync asset structure");
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		action.setIndeterminate(true);
		action.progressLog("layout-action-progress-message", layoutApplication.getName());
		layoutApplication.lockApplication(action);
		try {
			DocumentSelection docSelection = layoutApplication.getCurrentDocumentSelection();
			if (docSelection != null) {
				LayoutDocument doc = docSelection.getDocument();
				AssetRef docAssetRef = layoutApplication.getDocumentAssetRef(doc, -2);
				// Documents that are not page-based, or that have no asset ref, are skipped
				// without any change.
				if (docAssetRef != null && doc instanceof PageBasedDocument) {
					docAssetRef = docAssetRef.createTempAssetRef();
					layoutApplication.reportDocument(doc, new LayoutMessage.ReportOptions());
					if ("fix-asset-structure".equals(command)) {
						layoutApplication.getDocumentValidator().updateAssetElementStructure(
								docAssetRef, (PageBasedDocument)doc, false, false);
					} else if ("sync-relations".equals(command)) {
						layoutApplication.getDocumentValidator().syncElementRelsFromPlacements(
								(PageBasedDocument)doc, docAssetRef);
					} else if ("convert-document".equals(command) && doc instanceof PageBasedDocument) {
						// The conversion is forced and executed as a follow-up step of the current
						// action.
						ConvertLayoutDocumentAction converAction = new ConvertLayoutDocumentAction((PageBasedDocument) doc, docAssetRef);
						converAction.setForce(true);
						action.executeNextEx(converAction);
					}
					// The server update, the writing of the local info file and the commit run in
					// this order. Any failure rolls back the transaction and is rethrown through
					// throwThrowable.
					if (docAssetRef.getAsset().isNewDeletedOrModifiedRecursive()) { // save the changes and update the local info file
						AssetTransaction ta = new AssetTransaction();
						try {
							docAssetRef.setAssetManagerCmd("update");
							ta.executeServerStep(docAssetRef);
							layoutApplication.getAssetManager().writeLocalInfoFile(docAssetRef);
							ta.commit();
						} catch (Throwable t) {
							ta.rollback();
							AssetTransaction.throwThrowable(t);
						}
					}
				}
			}
		} finally {
			layoutApplication.unlockApplication(action);
		}
	}
}
