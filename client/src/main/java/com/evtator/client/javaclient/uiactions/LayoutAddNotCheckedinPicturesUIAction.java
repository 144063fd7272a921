/*
 * Adds the current layout document's not-checked-in pictures to it from a menu action. The action
 * is enabled only when the layout application and the asset selection are both online and the
 * current document is known and is not a book asset. A click only schedules a background job. In
 * that job, doAsync locks the layout application, delegates the work to it, and unlocks in a
 * finally block so a failure cannot leave the application locked.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.LayoutUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class LayoutAddNotCheckedinPicturesUIAction extends LayoutUIAction {

	public LayoutAddNotCheckedinPicturesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml, false);
	}

	/**
	 * Returns false when no current document asset ref is known, for example when no document is
	 * open, and also when that asset is a book asset.
	 */
	@Override
	protected boolean calculateEnabledStateSub() {
		if (layoutApplication.isOnline() && getAssetSelection().isOnline()) {
			AssetRef assetRef = layoutApplication.getCurrentDocumentAssetRef();
			if (assetRef == null) {
				return false;
			} else {
				if (layoutApplication.isBookAsset(assetRef)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		scheduleAsync("LayoutAddNotCheckedinPictures");
	}

	@Override
	public void doAsync(Action action) throws Throwable {
		// The progress stays indeterminate because the layout application reports no step count
		// for this work.
		action.setIndeterminate(true);
		action.progressLog("layout-action-progress-message", layoutApplication.getName());
		layoutApplication.lockApplication(action);
		try {

			layoutApplication.addNotCheckedinPicturesOfCurrentDocument();

		} finally {
			layoutApplication.unlockApplication(action);
		}
	}

}
