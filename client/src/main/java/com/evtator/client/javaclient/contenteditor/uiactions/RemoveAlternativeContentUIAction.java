/*
 * Supplies the remove-alternative-content delegate from the window's AssetPlacementService to the
 * base placement action, which uses it to decide enablement and to perform the removal. Without
 * that service the result is null, which keeps the action disabled and makes performing it do
 * nothing.
 */
package com.evtator.client.javaclient.contenteditor.uiactions;

import com.evtator.client.javaclient.contenteditor.assetplacements.AssetPlacementService;
import com.evtator.client.javaclient.contenteditor.assetplacements.AssetPlacementUIActionDelegate;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Action for ContentEditorApp that calls configured implementation of interface 
 * AssetPlacementUIActionDelegate. Will remove alternative content of the currently
 * edited assets default content.
 */
public class RemoveAlternativeContentUIAction extends AbstractAssetPlacementUIAction {
	public RemoveAlternativeContentUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	protected AssetPlacementUIActionDelegate delegate() {

		// The window is cast to AbstractWindow to reach getService, and the lookup runs on every
		// call instead of being cached.
		AbstractWindow w = (AbstractWindow) window.getActualImplementation();
		AssetPlacementService s = w.getService(AssetPlacementService.class);
		if (s == null) {
			return null;
		}
		return s.getRemoveAltContentDelegate();
	}
}
