/*
 * Runs a new asset query that finds exactly the selected assets, using the query service. The
 * action is enabled only when that service exists and the selection is enabled, online, non-empty
 * and not locked, with every selected item at current version 0. On click it builds an
 * XMLAssetQuery titled with up to four IDs and an IN condition over all selected IDs. It then
 * executes the query with the window's default action state listener.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class AssetShowInSameQueryUIAction extends AssetUIAction {
	
	public AssetShowInSameQueryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		AssetQueryInterface service = getService(AssetQueryInterface.class);
		if (service == null) {
			return false;
		}
		if (getAssetSelection() == null || !getAssetSelection().isEnabled() || getAssetSelection().getAssets().length == 0 ||
				                           !getAssetSelection().isOnline() || isLocked()) {
			return false;
		}
		// A single selected reference whose getCurrversion is not 0 disables the action.
		for (AssetRef assetRef : getAssetSelection().getSelectedItems()) {
			if (assetRef.getCurrversion() != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void uiActionPerformed(ActionEvent e) throws Exception {
		AssetQueryInterface service = getService(AssetQueryInterface.class);
		if (service == null) {
			return;
		}
		Iterable<AssetRef> assetRefs = getAssetSelection().getSelectedItems();
		if (MiscUtil.isEmpty(assetRefs)) { // just return when no assets at all
			return;
		}

		// The counter is incremented before the test, so items 1 to 4 are appended with ", "
		// between them and the fifth appends "..." and stops. For example, IDs 10 to 15 give "IDs:
		// 10, 11, 12, 13...", while exactly four IDs give no ellipsis.
		StringBuilder buf = new StringBuilder("IDs: ");
		int i = 0;
		for (AssetRef assetRef : assetRefs) {
			if (++i == 5) {
				buf.append("...");
				break;
			}
			if (i > 1) {
				buf.append(", ");
			}
			buf.append(assetRef.getId());
		}
		XMLAssetQuery query = new XMLAssetQuery(buf.toString());
		// Unlike the caption, the ID list covers every selected reference.
		Iterable<Long> assetIds = IterableFj.map(assetRefs, new FunctionalJava.F<AssetRef, Long>() {
			public Long f(AssetRef assetRef) {
				return assetRef.getId();
			}
		});
		query.addInCondition("evtator:asset.id", assetIds, ',');
		AssetQueryInterface.ExecutionParams params = new AssetQueryInterface.ExecutionParams(window, window.getDefaultActionStateListener());
		service.executeQuery(query, params);
	}

}
