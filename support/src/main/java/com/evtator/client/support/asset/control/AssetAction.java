package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Progress;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.support.io.FileBase;

import java.util.Map;

/**
 * interface to describe an asset action 
 */
public interface AssetAction {

	/** action constant for add or replace asset and proxy/storage object */
	public static final int ACTION_CHECKIN     = 0;
	
	/** action constant for create and add new asset and proxy/storage object */
	public static final int ACTION_CHECKIN_NEW = 1;

	/** action constant for checkout an asset for use in another application */
	public static final int ACTION_CHECKOUT = 2;
	
	/** action constant for checkout abort an asset */
	public static final int ACTION_CHECKOUT_ABORT = 3;
	
	/** action constant for local checkout an asset */
	public static final int ACTION_CHECKOUT_LOCAL = 4;
	
	/** action constant for read only checkout an asset */
	public static final int ACTION_CHECKOUT_READONLY = 5;
	
	/** action constant for delete an asset */
	public static final int ACTION_DELETE = 6;
	
	/** action constant for detach an asset */
	public static final int ACTION_DETACH = 7;
	
	/** action constant for simple asset checkout */
	public static final int ACTION_READ = 8;
	
	/** action constant for removing an asset storage */
	public static final int ACTION_REMOVE_STORAGE = 9;
	
	/** action constant for replacing an asset storage */
	public static final int ACTION_REPLACE_STORAGE = 10;
	
	/** action constant for update asset metadata */
	public static final int ACTION_UPDATE = 11;
	
	/** action constant for update asset and proxy/storage object */
	public static final int ACTION_UPDATE_CONTENT = 12;
	
	/** action constant for update asset and proxy/storage object geometry */
	public static final int ACTION_UPDATE_GEOMETRY = 13;
	
	/** action constant for exchanging OPI picture   */
	public static final int ACTION_EXCHANGE_OPI = 14;
	
	/**
	 * Names indexed by the ACTION_* value, so the order here must match the constants:
	 * ACTION_EXCHANGE_OPI (14) maps to "exchangeOPI". The array holds 16 names for 15 constants,
	 * so index 15 ("uploadToken") has no matching ACTION_* constant.
	 */
	public static final String[] ACTION_STRINGS = new String[] {
		"checkin", "checkinNew", "checkout", "checkoutAbort", "checkoutLocal", "checkoutReadonly",
		"delete", "detach", "read", "removeStorage", "replaceStorage", "update", "updateContent",
		"updateGeometry", "exchangeOPI", "uploadToken"
	};
	
	/** setup state */
	public static final int STATE_SETUP = 0;
	/** before-dialog state */
	public static final int STATE_BEFORE_DIALOG = 1;
	/** after-dialog state */
	public static final int STATE_AFTER_DIALOG = 2;
	/** prepare state */
	public static final int STATE_PREPARE = 3;
	/** prepare additional assetactions state */
	public static final int STATE_PREPARE_ADDITIONAL = 4;
	/** pre-commit state */
	public static final int STATE_PRE_COMMIT = 5;
	/** post-commit state */
	public static final int STATE_POST_COMMIT = 6;
	/** rollback state */
	public static final int STATE_ROLLBACK = 7;
	/** finished state */
	public static final int STATE_FINISHED = 8;

	/**
	 * Names indexed by the STATE_* value, so the order must follow the constants from STATE_SETUP
	 * (0) to STATE_FINISHED (8); inserting a state means inserting its name at the same index.
	 */
	public static final String[] STATE_STRINGS = new String[] {
		"setup", "before-dialog", "after-dialog", "prepare", "prepare-additional", "pre-commit", "post-commit", "rollback", "finished"
	};
		
	/** 
	 * option constant (value AssetElementRel[]), the child asset element relations
	 */
	public static final int OPTION_CHILDASSETELEMENT_RELS = 0;

	/** 
	 * option constant, indicates the asset refs (value AssetRef[]) which must be associated
	 * to the main asset ref as intermediate assets
	 */
	public static final int OPTION_ASSETREFS = 1;
	
	/**
	 * Option key for checkout launch. Option keys are plain ints that share one namespace, so a
	 * new option needs the next free number (currently 27).
	 */
	public static final int OPTION_CHECKOUT_LAUNCH = 2;
	
	/**
	 * Option key for the document asset ref, read back with getOptionAssetRef.
	 */
	public static final int OPTION_DOCUMENT_ASSETREF = 3;
	
	/** 
	 * option constant (value FileBase), the file of this action
	 */
	public static final int OPTION_FILE = 4;
	
	/**
	 * Option key for keeping content, read back with getOptionBoolean.
	 */
	public static final int OPTION_KEEP_CONTENT = 5;
	
	/**
	 * If set to boolean true, use an instance of a new document from the server instead of the standard instance.
	 */
	public static final int OPTION_USE_OPEN_DOCUMENT = 6;
	
	/**
	 * Option key for layout elements.
	 */
	public static final int OPTION_LAYOUT_ELEMENTS = 7;
	
	/**
	 * Set to true to use the OPI product picture as main pixel proxy for the layout.  
	 */
	public static final int OPTION_USE_OPI_PICTURE = 8;
	
	/** 
	 * option constant, indicates the asset placements (value AssetElementRel[]) which must be associated
	 * to the main asset ref as actual layout asset
	 */
	public static final int OPTION_ASSET_PLACEMENTS = 9;
	
	/**
	 * Option key for an import parameter.
	 */
	public static final int OPTION_IMPORT_PARAM = 10;
	
	/**
	 * Option key that asks for target elements to be created.
	 */
	public static final int OPTION_CREATE_TARGET_ELEMENTS = 11;

	/**
	 * Option key that marks a proposal for deletion.
	 */
	public static final int OPTION_PROPOSE_FOR_DELETION = 12;
	
	/**
	 * Option key for the layout asset ref, separate from OPTION_DOCUMENT_ASSETREF (3).
	 */
	public static final int OPTION_LAYOUT_ASSETREF = 13; 
	
	/**
	 * Option key for the open document; it sits alongside OPTION_USE_OPEN_DOCUMENT (6) and has a
	 * separate number.
	 */
	public static final int OPTION_OPEN_DOCUMENT = 14;

	/**
	 * Use this to set the current page for the CheckOutLocalAssetAction
	 */
	public static final int OPTION_PAGE_ID = 15;
	
	/**
	 * Use this for the upload-token file to be used for passing credentials for URL upload.
	 */
	public static final int OPTION_UPLOAD_TOKEN = 16;

	/**
	 * Action option to transfer (modified) fields with force option to enforce a value (creates an entry in referential_violations and does not raise an error) 
	 */
	public static final int OPTION_FORCE = 17;
	
	/**
	 * Action option to determine if dialogs must be or not be shown during the AssetAction execution.
	 * A specific Action may use this flag to disable all confirm/verify dialogs or not.
	 */
	public static final int OPTION_SHOW_DIALOGS = 18;
	
	/**
	 * Use this for the content.xml file to be used for passing extracted tar-file.
	 */
	public static final int OPTION_CONTENT_XML = 19;
	
	/**
	 * Use this to set the print layout asset id
	 */
	public static final int OPTION_PRINT_LAYOUT_ID = 20;
	/**
	 * Option to set a mapping of metadata
	 */
	public static final int OPTION_MAP_METADATA = 21;
	
	/**
	 * option to submit a concrete external application id for an ExternalApplicationAction
	 */
	public static final int OPTION_EXTERNAL_APPLICATION_ID = 22;
	
	/**
	 * option to submit a key into which window opening request the application is to be started in.
	 */
	public static final int OPTION_ALTERNATE_WINDOW_KEY = 23;
	
	/**
	 * Option key for showing confirm dialogs, separate from the general OPTION_SHOW_DIALOGS (18).
	 */
	public static final int OPTION_SHOW_CONFIRM_DIALOGS = 24;

	/** Option key to set update content mode */
	public static final int OPTION_UPDATE_CONTENT_ALT_MODE = 25;
	
	/**
	 * Option key for creating text assets on a path.
	 */
	public static final int OPTION_CREATE_ASSETS_TEXT_ON_PATH = 26;
	
	/**
	 * return the asset transaction
	 * @return asset transaction
	 */
	public AssetTransaction getAssetTransaction();
	
	/**
	 * return the action ID, one of the ACTION_* constants
	 * @return action ID
	 */
	public int getActionID();

	/**
	 * return the action id as string
	 * @return action ID
	 */
	public String getActionAsString();

	/** 
	 * return the progress listener
	 * @return progress listener
	 */
	public Progress getProgressListener();

	/**
	 * return the asset ref which triggered this asset action
	 * @return asset ref which triggered this asset action
	 */
	public AssetRef getAssetRef();
	
	/**
	 * return the parent asset ref which triggered this asset action
	 * @return parent asset ref which triggered this asset action
	 */
	public AssetRef getParentAssetRef();

	/**
	 * sets the parent asset ref in context of this asset action
	 * @param assetRef
	 */
	public void setParentAssetRef( AssetRef assetRef );

	/**
	 * return asset application responsible of this asset action
	 * @return asset application
	 */
	public AssetApplication getAssetApplication();
	
	/**
	 * sets the parent asset transaction
	 * @param assetTransaction the parent asset transaction to set
	 */
	public void setAssetTransaction(AssetTransaction assetTransaction);
	
	/**
	 * set an option for this asset action
	 * @param id option ID
	 * @param option option
	 */
	public void setOption(int id, Object option);

	/**
	 * Typed setter for a boolean option; the value is read back with getOptionBoolean under the
	 * same id.
	 */
	public void setOptionBoolean(int optionId, boolean option);

	/**
	 * Typed setter for an AssetRef option, read back with getOptionAssetRef.
	 */
	public void setOptionAssetRef(int optionId, AssetRef option);

	/**
	 * Typed setter for an AssetRef[] option, for example OPTION_ASSETREFS.
	 */
	public void setOptionAssetRefs(int optionId, AssetRef[] option);
	
	/**
	 * Typed setter for an AssetElementRel[] option, for example OPTION_CHILDASSETELEMENT_RELS or
	 * OPTION_ASSET_PLACEMENTS.
	 */
	public void setOptionAssetElementRels(int optionId, AssetElementRel[] option);

	/**
	 * Typed setter for a FileBase option, for example OPTION_FILE.
	 */
	public void setOptionFile(int optionId, FileBase option);
	
	/**
	 * set options for this action
	 * @param options map of options
	 */
	public void setOptions(Map<Integer, ?> options);

	/**
	 * return the option as object
	 * @param id option ID
	 * @return option as object
	 */
	public Object getOption(int id);
	
	/**
	 * return the option as boolean
	 * @param id option ID
	 * @return option as boolean
	 */
	public boolean getOptionBoolean(int id);
	
	/**
	 * return the option as AssetRef object
	 * @param id option ID
	 * @return option as AssetRef object
	 */
	public AssetRef getOptionAssetRef(int id);
	
	/**
	 * return the option as AssetRef[] object
	 * @param id option ID
	 * @return option as AssetRef[] object
	 */
	public AssetRef[] getOptionAssetRefs(int id);
	
	/**
	 * Returns the option as AssetElementRel[], the counterpart of setOptionAssetElementRels.
	 */
	public AssetElementRel[] getOptionAssetElementRels(int id);
	
	/**
	 * Returns the option as FileBase, the counterpart of setOptionFile.
	 */
	public FileBase getOptionFile(int id);
	
	/**   
	 * perform a checkin operation on an asset 
	 */
	public void cmdCheckin(int level) throws Exception;

	/**
	 * perform a new checkin operation on an asset 
	 * @param level
	 */
	public void cmdCheckinNew(int level) throws Exception;	

	/**
	 * perform a checkout operation on an asset
	 * @param level
	 */
	public void cmdCheckout(int level) throws Exception;

	/**
	 * perform a checkout abort operation on an asset
	 * @param level
	 */
	public void cmdCheckoutAbort(int level) throws Exception;
	
	/**
	 * perform a checkout local operation on an asset
	 * @param level
	 */
	public void cmdCheckoutLocal(int level) throws Exception;
	
	/**
	 * perform a checkout readonly operation on an asset
	 * @param level
	 */
	public void cmdCheckoutReadonly(int level) throws Exception;
	
	/**
	 * perform a delete operation on an asset
	 * @param level
	 */
	public void cmdDelete(int level) throws Exception;
	
	/**
	 * perform detach operation on an asset
	 * @param level
	 */
	public void cmdDetach(int level) throws Exception;
	
	/**
	 * perform the asset read operation
	 * @param level
	 */
	public void cmdRead(int level) throws Exception;
	
	/**
	 * perform an asset remove storage operation
	 * @param level
	 */
	public void cmdRemoveStorage(int level) throws Exception;
	
	/**
	 * perform an asset replace storage operation
	 * @param level
	 */
	public void cmdReplaceStorage(int level) throws Exception;
	
	/**
	 * perform an asset update operation
	 * @param level
	 */
	public void cmdUpdate(int level) throws Exception;
	
	/**
	 * perform an asset update content operation
	 * @param level
	 */
	public void cmdUpdateContent(int level) throws Exception;
	
	/**
	 * perform an asset update geometry operation
	 * @param level
	 */
	public void cmdUpdateGeometry(int level) throws Exception;
	
	/**
	 * perform an asset exchange OPI operation
	 * @param level
	 */
	public void cmdExchangeOPI(int level) throws Exception; 

	/**
	 * sets a template asset ref
	 * @param templateAssetRef
	 */
	public void setTemplateAssetRef(AssetRef templateAssetRef);
	
	/**
	 * traverse all states of this asset action
	 * @param actionID
	 */
	public void executeCommand(int actionID) throws Exception;
	
	/**
	 * return true if the command needs an asset id, false otherwise
	 * @param cmdID
	 * @return true if the command needs an asset id, false otherwise
	 */
	public boolean needsAssetId(int cmdID);
	
	/**
	 * write local info file
	 */
	public void writeLocalInfoFile(AssetRef assetRef) throws Exception;
	
	/**
	 * remove local asset folder
	 */
	public void removeLocalAssetFolder(AssetRef assetRef);
	
	/**
	 * read local info file
	 */
	public boolean readLocalInfoFile(AssetRef assetRef)  throws Exception;
	
	/**
	 * copy files to the server
	 */
	public void copyFilesToServer() throws Exception;

	/**
	 * copy files from the server
	 */
	public void copyFilesFromServer() throws Exception;
}
