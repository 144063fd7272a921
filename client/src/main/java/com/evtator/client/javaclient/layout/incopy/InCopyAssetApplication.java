/*
 * Connects InCopy to the asset framework under the key "incopy", passing the given InCopy
 * application to the base class. It decides permissions, turns numeric action IDs into action
 * objects and builds new assets from local files. Each action built by createAssetAction gets the
 * session, the layout application, this instance, the asset and the action ID, so it can call back
 * into both applications. createAsset names the asset after the file and, for types that are not
 * groups, gives it a root element with one child element whose "master" storage holds the file.
 */
package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.layout.LayoutAssetApplication;
import com.evtator.client.javaclient.layout.assetactions.Detach;
import com.evtator.client.javaclient.layout.assetactions.ExchangeOpi;
import com.evtator.client.javaclient.layout.assetactions.UpdateContent;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.mac.MacPathUtil;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

public class InCopyAssetApplication extends LayoutAssetApplication {
	
	public InCopyAssetApplication(InCopyApplication layoutApplication) {
		super ("incopy", layoutApplication);
	}
	
	/**
	 * Returns <code>true</code> if the user has the InCopy permission for the given asset.
	 * @param assetRef The asset to check.
	 * @return <code>true</code> if the user has permission else <code>false</code>.
	 */
	@Override
	public boolean hasPermission(AssetRef assetRef) {
		// Only the "app_incopy_all" asset permission is checked; no other condition can grant or
		// deny access.
		if (!AssetPermissionManager.hasAssetPermission("app_incopy_all", assetRef))
			return false;
		return true;
	}

	/**
	 * Reordering elements is allowed for every asset, whatever its state or the user's
	 * permissions.
	 */
	@Override
	public boolean hasPermissionReorderElements(AssetRef assetRef) {
		return true;
	}
	
	@Override
	public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction function) {
		// IDs 6, 8, 9 and 11 all fall back to DefaultAssetAction. IDs 2 and 5 both build
		// InCopyCheckoutAsset and differ only in the last boolean flag. ID 4 is the only action
		// built without the history log function. Any other value, such as 15 or -1, throws
		// IllegalArgumentException.
		switch (actionID) {
			case 0:
				return new InCopyCheckinAsset (appSession, getLayoutApplication(), this, assetRef, actionID, function);
			case 1:
				return new InCopyCheckinNewAsset (appSession, getLayoutApplication(), this, assetRef, actionID, function);
			case 2:
				return new InCopyCheckoutAsset (appSession, getLayoutApplication(), this, assetRef, actionID, function, false);
			case 3:
				return new InCopyCheckoutAbortAsset (appSession, getLayoutApplication(), this, assetRef, actionID, function);
			case 4:
				return new InCopyCheckoutLocalAsset (appSession, getLayoutApplication(), this, assetRef, actionID);
			case 5:
				return new InCopyCheckoutAsset (appSession, getLayoutApplication(), this, assetRef, actionID, function, true);
			case 6:
				return new DefaultAssetAction(appSession, this, assetRef, actionID, function);
			case 7:
				return new Detach(appSession, getLayoutApplication(), this, assetRef, actionID, function);
			case 8:
				return new DefaultAssetAction(appSession, this, assetRef, actionID, function);
			case 9:
				return new DefaultAssetAction(appSession, this, assetRef, actionID, function);
			case 10:
				return new InCopyReplaceStorage(appSession, getLayoutApplication(), this, assetRef, actionID, function);
			case 11:
				return new DefaultAssetAction(appSession, this, assetRef, actionID, function);
			case 12:
				return new UpdateContent(appSession, getLayoutApplication(), this, assetRef, actionID, function);
			case 13:
				return new InCopyUpdateGeometry(appSession, getLayoutApplication(), this, assetRef, actionID, function);
			case 14:
				return new ExchangeOpi(appSession, getLayoutApplication(), this, assetRef, actionID, function);
			default:
				throw new IllegalArgumentException("unknown actionID " + actionID);
		}
	}
	
	/**
	 * Assets handled by this application are never treated as book assets, whatever the reference
	 * passed in.
	 */
	public boolean isBookAsset(AssetRef assetRef) {
		return false;
	}

	public AssetRef createAsset(String type, String dbName, FileBase file, String mimetype) {
		AssetRef assetRef = createAsset(type, dbName);
		String fileName = file.getName();
		// On Macintosh the file name is converted to precomposed Unicode, so an accented letter
		// becomes a single code point, not a base letter plus a combining mark.
		if (AppEnvironment.isMacintosh())
			fileName = MacPathUtil.toPrecomposedUnicode(fileName);
		assetRef.getAsset().setName(fileName);
		
		// Group-type assets get only a name, with no elements or storage. Every other type gets a
		// root element with one child, and the "master" storage with the given mimetype is
		// attached to that child.
		if (! Asset.AssetType.GROUP.hasMainType(type)) {
			AssetElementStruct es = assetRef.getAsset().struct();
			AssetElement element = es.createAssetElement(AssetTyping.AssetRelType.ACTUAL);
			// element is reassigned to the new child, so the storage created next belongs to the
			// child and not to the root.
			element = es.createChildElement(element);
			StorageItem storage = element.struct().createOrGetStorageItem("master", mimetype);
			// The storage records the local file and its original file attributes, so the new
			// asset points at the file it was created from.
			storage.setLocalFile(file);
			storage.setOriginalFileAttributes(file);
		}
		return assetRef;
	}
	
}
