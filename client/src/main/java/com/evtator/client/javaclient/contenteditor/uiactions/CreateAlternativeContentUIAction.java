package com.evtator.client.javaclient.contenteditor.uiactions;

import com.evtator.client.javaclient.contenteditor.assetplacements.AssetPlacementService;
import com.evtator.client.javaclient.contenteditor.assetplacements.AssetPlacementUIActionDelegate;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Action for ContentEditorApp that calls configured implementation of interface 
 * AssetPlacementUIActionDelegate. Will do no association of the imported content
 * with the Asset, but create new alternative content for the currently edited assets
 * default content.
 */
public class CreateAlternativeContentUIAction extends AbstractAssetPlacementUIAction {
	public CreateAlternativeContentUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	protected AssetPlacementUIActionDelegate delegate() {
		// Requires the window implementation to be an AbstractWindow; otherwise the cast throws.
		AbstractWindow w = (AbstractWindow) window.getActualImplementation();
		AssetPlacementService s = w.getService(AssetPlacementService.class);
		if (s == null) {
			return null;
		}
		// Null when no delegate for creating alternative content is configured; the base class
		// then disables the action.
		return s.getCreateAltContentDelegate();
	}
}
