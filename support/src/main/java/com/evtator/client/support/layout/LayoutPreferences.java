/*
 * Declares the layout settings a document exposes: whether attributes may be placed, which
 * storages are placeable, conversion of Excel, Word and XML input, the manual and automatic
 * placement rules, mimetypes, and the minimal-DPI check at checkin.
 */
package com.evtator.client.support.layout;

import com.evtator.client.support.asset.data.AssetRef;

import java.util.List;

public interface LayoutPreferences {

	boolean isAllowPlacementOfAttributes();

	List<StorageDef> getPlaceableStorageKeys();

	boolean isHierarchicalCollections();

	boolean isCreateTargetPlaceholderElements(AssetRef targetAsset);

	boolean isConvertExcel();

	boolean isConvertWord();

	boolean isConvertXML();

	PlacementRule getPlacementRuleManual();

	PlacementRule getPlacementRuleAuto();

	String getDocumentMimetype();

	String[] getTextMimetypes();

	/**
	 * Determine whether a minimal DPI will be enforced at checkin.
	 */
	boolean isCheckMinimalDPIOnCheckin();

	/**
	 * Names a placeable storage by key; the one-argument constructor leaves mimetype null.
	 */
	public static class StorageDef {
		public final String key;
		public final String mimetype;

		public StorageDef(String key) {
			this(key, null);
		}

		public StorageDef(String key, String mimetype) {
			this.key = key;
			this.mimetype = mimetype;
		}
	}
}
