package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

/** 
 * interface specification for an application dealing with assets and asset actions
 */
public interface AssetApplication {
	/**
	 * return true if current user can read (checkout) an asset
	 * @param assetRef asset reference of an asset
	 * @return true if asset is readable, false otherwise
	 */
	public boolean hasPermission(AssetRef assetRef);

	/**
	 * check if an assetref is readable
	 * @param assetRef asset reference of an asset
	 * @param canBeEmpty if true the assetref of an asset can be empty
	 * @return true if asset is readable, false otherwise
	 */
	public boolean hasPermissionCheckout(AssetRef assetRef, boolean canBeEmpty);
	
	
	/**
	 * returns true if an asset can be reorder/inserted, false otherwise
	 * @param assetRef its permission in the rights is checked
	 * @return true if an asset can be reorder/inserted, false otherwise
	 */
	public boolean hasPermissionReorderElements(AssetRef assetRef);
	
	/**
	 * return true if application locking is required when recreating an asset dataset
	 * @return true if application locking is required when recreating an asset dataset
	 */
	public boolean needLock();
	
	/**
	 * lock the application, used when recreating an asset
	 * @param action the action which have locked the application (may be used by this lock)
	 */
	public void lockApplication(Action action) throws UserCancelledException;
	
	/**
	 * unlock the application, used when recreating an asset dataset
	 * @param action the action asking to lock the application
	 */
	public void unlockApplication(Action action);
	
	/**
	 * check if the check-out of childAssetRef is possible within currentAssetRef
	 * @param currentAssetRef the asset ref to check if the childs can be checked out
	 * @param childAssetRef the asset ref to check out
	 * @return true if check-out of childAssetRef is possible within currentAssetRef
	 */
	public boolean isCheckoutInsidePossible(AssetRef currentAssetRef, AssetRef childAssetRef);
	
	/**
	 * check if the check-out of placedTextAssetRef is allowed within parentAssetRef
	 * @param placedTextAssetRef the placed text asset ref to check out
	 * @param parentAssetRef the asset ref to check if the childs can be checked out
	 * @return true if check-out of placedTextAssetRef is allowed within parentAssetRef
	 */
	public boolean isCheckoutPlacedTextAllowed(AssetRef placedTextAssetRef, AssetRef parentAssetRef);	

	/**
	 * check if the offline check-out is possible for the given asset
	 * @param asset the asset to check
	 * @return true if the offline check-out is possible for the given asset, false otherwise
	 */
	public boolean isOfflineCheckoutPossible( Asset asset );
	
	/**
	 * export the asset with the given ref in the applicationSession to the given asset ref folder
	 * @param appSession the current application session
	 * @param assetRef the asset with the given ref in the applicationSession 
	 * @param storageAttribute storage attribute containing the content to export 
	 * @param file to export to 
	 */
	public void export(ApplicationSession appSession, AssetRef assetRef, StorageItem storageAttribute, FileBase file, Object progressListener, Action action) throws Exception, UserCancelledException;

	/**
	 * create an asset action based on an asset reference and a history log function
	 * @param appSession		application session
	 * @param assetRef			asset reference
	 * @param actionID			asset action ID
	 * @param historyFunction 	history log function
	 * @return the asset action form the given asset
	 */
	public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction historyFunction);
	
	/**
	 * create an asset action based on an asset reference without a history log function
	 * @param appSession		application session
	 * @param assetRef			asset reference
	 * @param actionID			asset action ID
	 * @return the asset action form the given asset
	 */
	public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID);
	
	/**
	 * create a new asset
	 * @param name of the new asset
	 * @param assetTypeRef asset type of the structure 
	 * @return asset reference of the new asset
	 */
	public AssetRef createAsset( String name, String assetTypeRef );

	/**
	 * create a new asset from an already existing file
	 * @param name of the new asset
	 * @param assetTypeID asset type of the structure 
	 * @param file containing the storage data
	 * @return asset reference of the new asset
	 */
	public AssetRef createAsset( String name, String assetTypeID, FileBase file, String mappingID );
	
	/**
	 * create duplicate of an asset and return the asset reference to the duplicate asset
	 * @param assetRef asset reference from which content is duplicated, placements are not copied
	 * @param copyChildRels if true, copy all relation of the asset to the duplicate asset
	 * @return asset reference to the duplicate asset
	 */
	public AssetRef createDuplicate(AssetRef assetRef, boolean copyChildRels);
	
	/**
	 * create template instance of a template asset
	 * @param templateAssetRef asset reference to the template 
	 * @return asset reference to the new template instance
	 */
	public AssetRef createTemplateInstance(AssetRef templateAssetRef);

	/**
	 * apply a template on an existing assetref
	 * @param parentAction the calling action
	 * @param templateAssetRef asset reference to the template
	 * @param assetRef asset reference to apply to the new template instance
	 */
	public void applyTemplateOn(Action parentAction, AssetRef templateAssetRef, AssetRef assetRef);

	/**
	 * create variant of a base asset
	 * @param baseAssetRef asset reference of the base asset
	 * @param intermediateAssetRef asset reference of the intermediate asset
	 * @param subType sub type of the variant (OPT_LANGUAGE or OPT_CHANNEL)
	 * @return asset reference to the new asset variant
	 */
	public AssetRef createVariant(AssetRef baseAssetRef, AssetRef intermediateAssetRef, AssetTyping.AssetRelSubType subType);
	
	/**
	 * returns the ID of the asset application
	 * @return ID of the asset application, null if this asset application is the default
	 */
	public String getID();
	
	/**
	 * @return true if a storage item with at least one path should be associated at check-out time
	 */
	public boolean needStorageAtCheckout();
	
	/** 
	 * check if a local asset folder is needed
	 * @return true if a local asset folder is needed
	 */
	public boolean needLocalFolder();
	
	/**
	 * return true if a dialog on checkin is needed
	 * @return true if a dialog on checkin is needed
	 */
	public boolean needDialogOnCheckIn();
	

	/**
	 * add local asset attributes to the checkedOutLocalFile, not necessary if checkinInfoFile is local file
	 */
	public boolean addLocalAssetAttributes(ApplicationSession appSession, AssetRef checkedOutLocalAsset) throws Exception;
	
	/**
	 * return true if the proxy file is updated when saving
	 */
	public boolean canHandleGeometryUpdate();
	
	/**
	 * Returns the relation type used by default for child relations created by this application.
	 */
	public AssetTyping.AssetRelType getDefaultChildRelationType();
	
	/**
	 * Returns true if the referenced asset is handled as a book by this application.
	 */
	public boolean isBookAsset(AssetRef assetRef);
	
	/**
	 * Returns true if a warning about a content update must be shown when checking in the asset.
	 */
	public boolean mustShowContentUpdateWarningOnCheckin( AssetRef assetRef );

	/**
	 * Resolves the local file for the asset from the given main path.
	 */
	public FileBase getLocalFileFromFilename(Asset asset, String mainPath);

	/**
	 * Returns true if a warning about a geometry update must be shown when checking in the asset.
	 */
	public boolean mustShowGeometryUpdateWarningOnCheckin( AssetRef assetRef );
}
