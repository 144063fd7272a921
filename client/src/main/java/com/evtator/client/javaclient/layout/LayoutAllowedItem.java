/*
 * One allow rule read from an XML element: an optional asset type, an optional inclusive
 * workflow-state range and a domain access. isAllowedFor rejects an asset that fails any of these
 * three checks.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

/** Allowed resource or template item. 
  */

public final class LayoutAllowedItem {
	
	private String assetType;
	private int wfStateFrom;
	private int wfStateTo;
	private DomainAccess domainAccess;

	LayoutAllowedItem(AXml allowNd) {
		this.assetType = allowNd.getAttr("asset-type", null);
		// An empty asset-type attribute is treated like a missing one, so the rule then matches
		// every type.
		if (assetType != null && assetType.length() == 0) {
			assetType = null;
		}
		// -1 means the bound is not set.
		this.wfStateFrom = allowNd.getAttrInt("workflow-state-id-from", -1);
		this.wfStateTo = allowNd.getAttrInt("workflow-state-id-to", -1);
		this.domainAccess = new DomainAccess(allowNd.getAttr("domain"), allowNd.getAttr("domain2"));		
	}
	
	public boolean isAllowedFor(AssetRef assetRef) {
		Asset asset = assetRef.getAsset();
		if (assetType != null) {
			if (!assetType.equals(asset.getType())) {
				return false;
			}
		}
		if (!domainAccess.canAccess(asset.getDomainAccess(), false)) {
			return false;
		}
		int stateId = AssetUtil.getWorkflowState(asset);
		// An asset whose workflow state is -1 skips the range check. With from 3 and to 5, state 5
		// passes and state 6 fails.
		if (stateId != -1) {
			if (wfStateFrom != -1 && stateId < wfStateFrom) {
				return false;
			}
			if (wfStateTo != -1 && stateId > wfStateTo) {
				return false;
			}
		}
		return true;
	}
}
