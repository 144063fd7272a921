package com.evtator.client.javaclient.contenteditor.uiactions;

import com.evtator.client.javaclient.contenteditor.assetplacements.AssetPlacementService;
import com.evtator.client.javaclient.contenteditor.assetplacements.AssetPlacementUIActionDelegate;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Action for ContentEditorApp that calls configured implementation of interface 
 * AssetPlacementUIActionDelegate. Will do the import to replace the default content
 * of the currently edited asset.
 */
public class UpdateContentUIAction extends AbstractAssetPlacementUIAction {
	public UpdateContentUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	protected AssetPlacementUIActionDelegate delegate() {
		// The cast fails unless the window's implementation is an AbstractWindow.
		AbstractWindow w = (AbstractWindow) window.getActualImplementation();
		AssetPlacementService s = w.getService(AssetPlacementService.class);
		if (s == null) {
			return null;
		}
		// Null without a configured update delegate, which disables the action in the base class.
		return s.getUpdateContentDelegate();
	}
}
