/*
 * Base for UI actions whose work is done by a placement delegate that a subclass supplies through
 * delegate(). The action is enabled only when the inherited checks pass, a delegate exists and it
 * reports it can act. Performing the action hands the inherited force flag to the delegate, and
 * does nothing when no delegate is available.
 */
package com.evtator.client.javaclient.contenteditor.uiactions;

import com.evtator.client.javaclient.contenteditor.assetplacements.AssetPlacementUIActionDelegate;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Base action that delegates to the delegate interface.
 */
public abstract class AbstractAssetPlacementUIAction extends UIAction {
	public AbstractAssetPlacementUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		if (!super.calculateEnabledState()) {
			return false;
		}
		// delegate() is asked anew on every check, so a delegate that becomes available later
		// enables the action at the next recalculation.
		AssetPlacementUIActionDelegate d = delegate();
		if (d == null) {
			return false;
		}
		return d.canPerformAction();
	}
	
	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		AssetPlacementUIActionDelegate d = delegate();
		if (d == null) {
			return;
		}
		d.performAction(isForce());
	}
	
	/**
	 * Obtain the corresponding delegate
	 * @return the delegate, or null if none is available.
	 */
	protected abstract AssetPlacementUIActionDelegate delegate();
}
