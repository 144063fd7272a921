/*
 * Replaces the stored file of a single asset. execute first calls checkoutAndReplaceStorage, which
 * validates the asset, can ask for confirmation, and in a web environment takes the file from an
 * upload token held in the session. It then reloads the asset and runs an asset transaction whose
 * action has type 10 and history function REPLACE_STORAGE, using the forced application or the
 * default application of the file's mimetype. An optional check-in dialog follows; its edited
 * attributes are merged into a freshly reloaded asset while that asset keeps its ccn and tcn.
 * checkinOrAbort finishes with type 0, or with type 3 when the second phase throws. lockObjects
 * and unlockObjects hold the asset in the session lock manager.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.generated.AssetTypedefBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.PlainFile;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.io.FileNotFoundException;

public class ReplaceStorageAction extends Action {

	/**
	 * Used here only for the file-system access check at the end of checkPreconditions.
	 */
	private final DefaultAssetManager assetManager;
	public static final String prop_showCheckinDialog = "showCheckinDialog";
	public static final String prop_showConfirmDialog = "showConfirmDialog";
	public static final String prop_uploadToken = "uploadToken";
	public static final String prop_uploadTokens = "uploadTokens";
	public static final String prop_forcedAssetApp = "forcedAssetApp";
	private AssetRef assetRef;
	private AssetApplication forcedAssetApplication;
	private boolean showConfirmDialog = true;
	private boolean showCheckinDialog = true;
	/**
	 * Becomes true only through the ActionData constructor when AppEnvironment.isWeb() reports a
	 * web environment.
	 */
	private boolean showWebUploadDialog = false;
	/**
	 * When set, the replace action receives these tokens as option 16 instead of the local file as
	 * option 4.
	 */
	private String[] uploadTokens;
	/**
	 * Set by the first constructor or replaced by the uploaded file; the ActionData constructor
	 * leaves it unset.
	 */
	private FileBase file;

	/** Creates the check-out / replace storage / check-in action.
	 */
	public ReplaceStorageAction(ApplicationSession appSession, AssetRef assetRef, FileBase file) {
		super(appSession);
		this.assetRef = assetRef;
		this.file = file;
		assetManager = appSession.getApplication().getAssetManager();
		setFetchServerEventsAtEndOfAction(true);
	}
	
	/** Create the check-out / replace storage / check-in action with properties from the action data
	 */
	public ReplaceStorageAction(ApplicationSession appSession, ActionData data)
	{
		super(appSession);
		AssetRef[] assetRefs = data.getAssetRefs();
		// Any other number of assets fails here, before any field is set.
		Check.isTrue(assetRefs.length == 1, "only one asset is allowed for ReplaceStorageAction", new Object[0]);
		this.assetRef = assetRefs[0];
		this.showConfirmDialog = data.getPropertyBoolean(prop_showConfirmDialog, true);
		this.showCheckinDialog = data.getPropertyBoolean(prop_showCheckinDialog, true);
		this.showWebUploadDialog = AppEnvironment.isWeb();
		// A null value makes checkoutAndReplaceStorage choose the application from the file's
		// mimetype.
		this.forcedAssetApplication = (AssetApplication)data.getProperty(prop_forcedAssetApp);
		assetManager = appSession.getApplication().getAssetManager();
		setFetchServerEventsAtEndOfAction(true);
	}

	public void setShowCheckinDialog(boolean showCheckinDialog) {
		this.showCheckinDialog = showCheckinDialog;
	}

	public void setShowConfirmDialog(boolean showConfirmDialog) {
		this.showConfirmDialog = showConfirmDialog;
	}

	@Override
	protected void execute() throws UserCancelledException, Throwable {
		// This call is outside the try block, so a failure or cancel here does not run the type 3
		// transaction.
		checkoutAndReplaceStorage();
		
		try {
			if (showCheckinDialog) {
				ActionData data = new ActionData();
				data.setAssetRefs(new AssetRef[] { assetRef });
				data.setXmlEditorDialog("dialog-asset-check-in");
				data.setXmlEditorValidating(true);
				boolean modal = appSession.getUserPreferencesXml().getBoolean("application@check-in-dialog-modal", false);
				data.setModalDialog(modal);
				data.setPermissionKey("asset_replace_storage");
				// pauseAction shows the dialog and returns the data the user confirmed or
				// cancelled.
				data = pauseAction(data);
				
				if (data.isCanceled()) {
					// cancel dialog.
					throw new UserCancelledException();
				}
					
				// reload asset
				assetRef = LoadAssetsAction.forceLoadAsset(this, assetRef.getAsset().getCacheKey());
				// save ccn and tcn from orignial asset, because we merge the attributes from this asset to final asset
				int ccn = assetRef.getAsset().getCcn();
				int tcn = assetRef.getAsset().getTcn();

				AssetRef[] dialogAssetRefs = data.getAssetRefs();
				Check.isTrue(dialogAssetRefs.length == 1, "wrong number of assets returned from dialog: {0}", dialogAssetRefs.length);

				AXml newAssetXml = dialogAssetRefs[0].getAsset().xml();
				
				// A returned instance that differs from assetRef is deep-cloned, so assetRef is
				// not updated from the dialog asset's own XML tree.
				if (dialogAssetRefs[0] != assetRef) {
					// _never_ use the same asset instance from the dialog data.
					newAssetXml = newAssetXml.cloneMutableDeep();
				}
				
				assetRef.updateFromXml(newAssetXml);

				// restore tcn:
				assetRef.getAsset().setAttributeNonTransactional("tcn", tcn);
				
				// restore ccn:
				assetRef.getAsset().setAttributeNonTransactional("ccn", ccn);
			}
	
			// and at the end a normal checkin
			checkinOrAbort(0);

		} catch (Throwable e) {
			// and at the end a checkout cancel / error
			checkinOrAbort(3);
			throw e;
		}
	}

	private void checkoutAndReplaceStorage()
			throws UserCancelledException, Throwable
	{
		setIndeterminateProgress(true);
		progressLog("action-replace-storage-progress1");

		// This first check rejects an unsuitable asset before any dialog is shown; the same check
		// is repeated after the reload.
		checkPreconditions(assetRef);

		if (showConfirmDialog) {
			ActionData data = new ActionData();
			String title = appSession.getLocalizedString("assetquery-file-replace-title");
			String message = appSession.getLocalizedString("assetquery-file-replace-message", 
							assetRef.getDisplayName());
			data.setConfirmDialog(title, message);
			data = pauseAction(data);
			if (data.isCanceled()) {
				throw new UserCancelledException(false);
			}
		}

		if (showWebUploadDialog) {
			ActionData data = new ActionData();

			String title = appSession.getLocalizedString("assetquery-upload-file-title");
			data.setUploadDialog(title);
			data = pauseAction(data);
			if (data.isCanceled()) {
				throw new UserCancelledException(false);
			}
			uploadTokens = data.getPropertyArray(prop_uploadTokens);
			// Only the first token is used to locate and check the file, while all tokens are
			// passed to the asset action.
			if (uploadTokens.length >= 1) {
				// The session property for a token is expected to be an Object[] holding the
				// uploaded File at index 1; a missing entry leads to the NullPointerException
				// below.
				Object[] fileAtts = (Object[])appSession.getProperty(uploadTokens[0]);
				File uploadedFile = null;
				if (fileAtts != null) {
					uploadedFile = (File)fileAtts[1];
				}
				if (uploadedFile == null) {
					throw new NullPointerException("No uploaded file found in session for token: "+uploadTokens[0]);
				}
				file = new PlainFile(uploadedFile);
				if (!file.exists()) {
					throw new FileNotFoundException("Uploaded file does not exist: "+file);
				}
			}
		}
		// This assert is only evaluated when JVM assertions are enabled.
		assert (file != null);
		
		// reload asset
		assetRef = LoadAssetsAction.loadAsset(this, assetRef.getAsset().getCacheKey());
		// Repeated after the reload because the asset may have changed while the dialogs were
		// waiting.
		checkPreconditions(assetRef);
		
		AssetApplication assetApplication = forcedAssetApplication;
		if (assetApplication == null) {
			// On the web path the mimetype is taken from the uploaded file, since file was
			// replaced above.
			Mimetype mimetype = appSession.getCachedTablesEx().getMimetypeUtil().getByFile(file);
			assetApplication = AssetApplicationManager.getInstance().getAssetApplication(mimetype.getDefApplication());
		}
		// We use the application ID to determine the new application
		if (!assetApplication.getID().equals(assetRef.getAsset().getActualApplication())) {
			// set action application, so that the correct action class is created
			// the actual application of the asset is set later after the file was uploaded 
			assetRef.getAsset().setApplication(assetApplication.getID());
		}
		
		// remembered here so the callback can set the new application once the upload is complete
		final String newAssetApplicationId = assetApplication.getID();
		
		AssetTransaction assetTransaction = new AssetTransaction(appSession);
		AssetAction assetAction = assetApplication.createAssetAction(
				appSession, assetRef, 10, Asset.HistoryFunction.REPLACE_STORAGE);
		
		if (uploadTokens != null) {
			assetAction.setOption(16,uploadTokens);
		} else {
			assetAction.setOptionFile(4, file);
		}
		
		assetTransaction.add(assetAction);
		assetTransaction.setTransactionCallback(new AssetTransaction.TransactionCallback() {
			public void beforeActions(AssetTransaction assetTransaction, int commands) throws Exception {
				if (commands == 5) {
					// now we really change the actual application of the asset
					assetRef.getAsset().setApplication(newAssetApplicationId);
				}
			}
			public void afterActions(AssetTransaction assetTransaction, int commands) throws Exception {
				// do nothing
			}
		});
		
		executeNextEx(assetTransaction);
	}
	
	/** Checks if the asset is suited for replace storage.
	 */
	private void checkPreconditions(AssetRef assetRef) throws DetailedException {
		Asset asset = assetRef.getAsset();
		com.evtator.model.corpus.impl.AssetTypedef typeDef = 
				appSession.getCachedTablesEx().getEntry(com.evtator.model.corpus.impl.AssetTypedef.newPk(asset.getType()));
		if (typeDef == null) {
			throw new IllegalStateException("Assets of type " + asset.getType() + " cannot have attached files");  //$NON-NLS-1$//$NON-NLS-2$
		}
		if (typeDef.getHasfiles() != AssetTypedefBase.AssetTypeDefHasFiles.NOFILE) {
			if (asset.isCheckedout()) {
				throw new IllegalStateException("Asset " + assetRef + " is already checkedout"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			throw new IllegalStateException("Assets of type " + asset.getType() + " cannot have attached files");  //$NON-NLS-1$//$NON-NLS-2$
		}
		this.assetManager.checkFileSystemAccessEx(new AssetRef[] { assetRef }, false);
	}

	private void checkinOrAbort(final int assetActionType) throws Throwable {
		AssetTransaction assetTransaction = new AssetTransaction(appSession);
		AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
		// Marks the asset so this transaction updates attributes only and sends no binary data.
		assetRef.getAsset().setIsOnlyAttributes(true); // do not update any binary data
		AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRef, assetActionType);
		assetTransaction.add(assetAction);
		assetTransaction.setTransactionCallback(new AssetTransaction.TransactionCallback() {
			public void beforeActions(AssetTransaction transaction, int commands) throws Exception {
				if (assetActionType == 0) {
					// Uses the enclosing local assetTransaction, which is the same object passed
					// in as transaction, since the callback is registered on it.
					assetTransaction.progressLog("action-checkin-description"); //$NON-NLS-1$
				} else {
					assetTransaction.progressLog("action-checkoutabort-description"); //$NON-NLS-1$
				}
			}
			public void afterActions(AssetTransaction transaction, int commands) throws Exception {
				// do nothing
			}
		});
		executeNextEx(assetTransaction);
	}
	
	@Override
	public String getDescription()
	{
		return appSession.getLocalizedString("action-replace-storage-description"); //$NON-NLS-1$
	}

	@Override
	public void lockObjects() {
		LockedObjects lockManager = getLockManager();
		// Without a lock manager nothing is locked, and observers are not notified.
		if (lockManager != null) {
			lockManager.lockObject(this, assetRef);
			lockManager.notifyObservers();
		}
	}

	@Override
	public void unlockObjects() {
		LockedObjects lockManager = getLockManager();
		if (lockManager != null) {
			lockManager.unlockObject(this, assetRef);
			lockManager.notifyObservers();
		}
	}
}
