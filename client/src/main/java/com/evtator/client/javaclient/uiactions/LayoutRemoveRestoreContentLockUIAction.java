/*
 * Sets or clears the content lock on selected text boxes of an open non-book document. Whether it
 * removes or restores is decided once, from the configured action key. The action is enabled only
 * in VFS mode, while online, and when every selected box qualifies. A click builds a
 * LayoutRemoveRestoreContentLockAction for the selected boxes and runs it under a progress dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.actions.LayoutRemoveRestoreContentLockAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class LayoutRemoveRestoreContentLockUIAction extends LayoutUIAction {

	/**
	 * This is true for the layout-remove-content-lock key and false for any other key, which makes
	 * the instance act as the restore action.
	 */
	private final boolean isRemove;

	public LayoutRemoveRestoreContentLockUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, true);
		this.isRemove = "layout-remove-content-lock".equals(getActionKey());
	}

	@Override
	protected boolean calculateEnabledStateSub() {
		if (!layoutApplication.isVFSMode() || !layoutApplication.isOnline() || !getAssetSelection().isOnline()) {
			return false;
		}
		DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
		if (selection == null || selection.countElements() == 0 || selection.getAssetID() == -1) {
			return false;
		}
		LayoutDocument document = selection.getDocument();
		if (document == null || document.isBook()) {
			return false;
		}
		LayoutElementBox[] boxes = selection.getSelectedBoxes();
		if (boxes.length == 0) {
			return false;
		}
		// A single failing box disables the action for the whole selection.
		for (LayoutElementBox box : boxes) {
			if (!box.isTextBox() || box.isFrame() || !box.hasStoryLinkContent()) {
				return false;
			}
			// Only the first actual child element relation of the box is tested for being a
			// transformation.
			ChildAssetElementRel elemRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(document.getDocumentAssetRef(-2), box, 0));
			if (!AssetTransformationUtil.isTransformation((AssetElementRel) elemRel)) {
				return false;
			}
			// Remove is offered only when every box is locked, and restore only when every box is
			// unlocked; a remove action over one locked and one unlocked box stays disabled.
			if (box.getContentLock() != isRemove) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		// Only the null and empty cases are checked again here; the per-box rules come from the
		// enabled state.
		DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
		if (selection == null) {
			return;
		}
		LayoutDocument document = selection.getDocument();
		if (document == null) {
			return;
		}
		LayoutElementBox[] boxes = selection.getSelectedBoxes();
		if (boxes.length == 0) {
			return;
		}

		LayoutRemoveRestoreContentLockAction action = new LayoutRemoveRestoreContentLockAction(layoutApplication, document, Arrays.asList(boxes), isRemove);
		Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, action.getDescription(), action, false);
		ActionManager.execute(action, progressDialog, defaultActionStateListener);
	}
}
