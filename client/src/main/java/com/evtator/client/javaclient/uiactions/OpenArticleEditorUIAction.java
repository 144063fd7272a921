/*
 * Enables the article editor's open-with action only when the session is online, the selection is
 * non-empty, the article editor application accepts every selected asset, and checkout permission
 * is granted for the set. Only the enable rule is replaced, while opening is inherited from
 * OpenWithUIAction. The base class type, mime and state checks are not applied on this path.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.articleeditor.ArticleEditorAssetApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class OpenArticleEditorUIAction extends OpenWithUIAction {

	public OpenArticleEditorUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		if (!appSession.isOnline()) {
		    return false;
		}
		AssetSelection assetSelection = getAssetSelection();
		if (assetSelection == null) {
		    return false;
		}
		AssetRef[] assets = assetSelection.getAssets();
		if (assets.length == 0) {
		    return false;
		}
		// Looked up by the fixed key "articleeditor" rather than the configured application id,
		// then cast to the article editor type.
		ArticleEditorAssetApplication assetApp = (ArticleEditorAssetApplication)AssetApplicationManager.getInstance().getAssetApplication("articleeditor");
		for (AssetRef assetRef : assets) {
			// One asset the editor cannot open disables the action for the whole selection.
			if (!assetApp.canOpen(assetRef)) {
				return false;
			}
		}
		// Checkout permission is tested once for the whole array, after the per-asset checks.
		if (!AssetPermissionManager.getPermissionCheckout(assets, assetApp)) {
		    return false;
		}
		return true;
	}
}
