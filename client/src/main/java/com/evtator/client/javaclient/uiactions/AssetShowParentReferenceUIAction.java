package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

/**
 * Opens a query for the single asset whose ID AssetUtil.getTemplateAssetID derives from the
 * selected asset and featureKey.
 */
public class AssetShowParentReferenceUIAction extends AssetUIAction {
	private final String featureKey;
	private final String queryTitleMessageOpt;

	/**
	 * Shows the parent by a reference from an asset. E.g. for input-form, layout, layout-...
	 * @param actionXml An XML fragment which may contain an attribute 'feature-key' which must be a asset feature key, and 
	 * 		a attribute 'query-title' for the query title who may contain format parameters 0: the name of the asset and 1: the ID of the asset.
	 */
	public AssetShowParentReferenceUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// featureKey may be null when the attribute is absent; it is passed through to
		// AssetUtil.getTemplateAssetID unchanged.
		featureKey = actionXml.getAttr("feature-key");
		queryTitleMessageOpt = actionXml.getAttr("query-title"); 
	}
	
	@Override
	public boolean calculateEnabledState() {
		if (getAssetSelection() == null || !getAssetSelection().isEnabled() || !getAssetSelection().isOnline()) {
			return false;
		}
		if (getAssetSelection().size() != 1 || isLocked()) {
			return false;
		}
		Asset asset =getAssetSelection().getAssets()[0].getAsset();
		// An ID of zero or below counts as "no parent"; the action stays disabled then.
		return AssetUtil.getTemplateAssetID(asset, featureKey) > 0;
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		// Re-checked because the selection may have changed since the enabled state was last
		// calculated.
		if (getAssetSelection() == null || getAssetSelection().size() != 1) {
			return;
		}
		Asset asset = getAssetSelection().getAssets()[0].getAsset();
		XMLAssetQuery query = new XMLAssetQuery();
		long inputFormAssetID = AssetUtil.getTemplateAssetID(asset, featureKey);
		query.addCondition("evtator:asset.id", Long.valueOf(inputFormAssetID));
		if (queryTitleMessageOpt != null) {
			// Format parameters: {0} is the asset name, {1} the ID as a string, so the ID is not
			// locale-formatted with grouping separators.
			query.setName(MessageFormat.format(queryTitleMessageOpt, asset.getName(), String.valueOf(asset.getId())));
		} else {
			query.setName(appSession.getLocalizedString("assetquery-searchcaption-ref-parent-assets-of", new Object[]{asset.getName(), String.valueOf(asset.getId())}));
		}
		boolean openInNewWindow = actionXml.getAttrBoolean("new-window", false);
		AssetQueryWindow4.openNewQuery(query, window, openInNewWindow);
	}
}
