/*
 * Base class for asset actions that work on a layout document through a LayoutApplication.
 * executeAssetAction sends every asset that is not attributes-only to the subclass's
 * executeLayoutAction. Most helpers hand the work to the LayoutApplication and then read the asset
 * transaction's cancel flag, throwing UserCancelledException, so a cancel is noticed after each
 * round trip to the application. The two document fields are shared with subclasses and carried
 * over by the one-argument copy constructor. The options map holds lists of layout elements under
 * int keys.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.layout.docmodel.ElementType;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LayoutAssetAction extends DefaultAssetAction {

	protected final LayoutApplication layoutApplication;
	
	/**
	 * Copied only by the one-argument copy constructor. The constructor that takes a checkout type
	 * leaves both fields null.
	 */
	protected LayoutDocument layoutDocument;
	protected LayoutDocument currentDocument;

	protected LayoutAssetAction(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int checkoutType, HistoryLogFunction logFunction) {
		super(appSession, assetApplication, assetRef, checkoutType, logFunction);
		this.layoutApplication = layoutApplication;
	}
	
	protected LayoutAssetAction(LayoutAssetAction action) {
		super(action);
		this.layoutApplication = action.layoutApplication;
		this.layoutDocument = action.layoutDocument;
		this.currentDocument = action.currentDocument;
	}

	/**
	 * Unlike the one-argument copy, it does not take over the documents, so the new action starts
	 * with no document.
	 */
	protected LayoutAssetAction(LayoutAssetAction action, int checkoutType, HistoryLogFunction logFunction) {
		super(action, checkoutType, logFunction);
		this.layoutApplication = action.layoutApplication;
	}
	
	public boolean isServerMode() {
		return getLayoutApplication().isServerMode();
	}
	
	/**
	 * Final, so no subclass can bypass the routing of attributes-only assets to the default
	 * handling.
	 */
	@Override
	protected final void executeAssetAction(int checkoutType) throws Exception {
		// not hook opened document if asset is only-attributes - 
		if (!assetRef.getAsset().isOnlyAttributes()) {
		    executeLayoutAction(checkoutType);
		} 
		else {
		    super.executeAssetAction(checkoutType);
		}
	}

	
	/** See {@link #executeAssetAction(int)}. 
	  * Note it is the contract for the subclass to check if the document exists and it is the correct document
	  * for this action.  
	  */
	protected abstract void executeLayoutAction(int checkoutType) throws Exception;
	
	public final LayoutApplication getLayoutApplication() {
		return layoutApplication;
	}

	/** Create a new layout message. */  
	protected final LayoutMessage createMessage() {
		return getLayoutApplication().createMessage();
	}
	
	/** @see #executeMessageNoCancel(LayoutMessage). */ 
	public final boolean isCancelled() {
		return getAssetTransaction().isCanceled();
	}

	/** Checks if the user pressed cancel.
	  * @throws UserCancelledException if the user selected cancel.
	  */
	protected void checkCancelled() throws UserCancelledException {
		if (isCancelled()) {
			throw new UserCancelledException();
		}
	}

	protected void setProgressToLayoutExecute() {
		Progress progress = getProgressListener();
		if (progress != null) {
			progress.progressLog("layout-action-progress-message", new Object[] { getLayoutApplication().getName() });
		}
	}
	
	/**
	 * The cancel flag is read only after the message has run, so a cancel never stops the commands
	 * already sent.
	 */
	protected final void executeMessage(LayoutMessage message) throws LayoutException, UserCancelledException {
		// the changes aren't applied to the documentObjects yet! 
		getLayoutApplication().executeMessage(message);
		if (isCancelled()) {
			throw new UserCancelledException();
		}
	}
	
	/** Use for executeMessage when no userCancelException should be thrown. */
	protected final void executeMessageNoCancel(LayoutMessage message) throws LayoutException {
		// Turns a cancel into a LayoutException, so callers handle one exception type. The cancel
		// flag is not read afterward.
		try {
			getLayoutApplication().executeMessage(message);
		}
		catch (UserCancelledException e) {
			throw new LayoutException("message canceled");
		}
	}
	
	/** Save the document for restore. Only use if a LayoutException is caught. 
	  * The restore will then execute before message.clear() in 
	  * executeMessage(). It's possible to call restore() in a catch statement but in this case restoreNoEx()
	  * can't be called in a finally statement anymore.
	  */
	public LayoutDocumentRestore saveDocumentForRestore(LayoutDocument document, int restoreAction) throws LayoutException, UserCancelledException {
		// The restore document is registered with the application before the cancel check, so it
		// stays registered even when the check throws.
		LayoutDocumentRestore restoreDocument = getLayoutApplication().createRestoreDocument(document, restoreAction);		
		getLayoutApplication().addRestoreDocument(restoreDocument);
		checkCancelled();
		return restoreDocument;
	}

	protected void online() throws LayoutException, UserCancelledException {
		LayoutApplication layoutApplication = getLayoutApplication();
		// A null version means no specific application version is known for this parent and asset,
		// and the plain online() is used.
		VersionNumber documentAppVersion = layoutApplication.getDocumentAppVersion(parentAssetRef, assetRef);
		if (documentAppVersion == null) {
			layoutApplication.online();
		} else {
			layoutApplication.online(documentAppVersion);
		}
	}

	protected DocumentSelection getReportedSelection() throws PluginException, UserCancelledException
	{
		return getLayoutApplication().getReportedSelection();
	}
	
	protected void setCurrentDocumentSelection(DocumentSelection sel)
	{
		getLayoutApplication().setCurrentDocumentSelection(sel);
	}
	
	public void setCurrentDocumentSelection(AXml selection, String documentUID)
	{
		getLayoutApplication().setCurrentDocumentSelection(selection, documentUID);
	}

	/* LayoutApplication delegations  */
	
	protected LayoutApplication.OpenDocumentResult openDocument(final AssetRef parentAssetRef, final AssetRef assetRef) throws LayoutException, UserCancelledException {
		// On cancel, a document that this call newly opened is closed unsaved, while one that was
		// already open stays open. closeDocument sees the same cancel and throws
		// UserCancelledException itself.
		LayoutApplication.OpenDocumentResult result = getLayoutApplication().openDocument(parentAssetRef, assetRef);
		if (isCancelled()) {
			if (!result.wasOpen) {
				closeDocument(result.document, false, null);
			}
			throw new UserCancelledException();
		}
		else {
			return result;
		}
	}

	protected LayoutApplication.OpenDocumentResult openDocument(final FileBase localFile, final boolean suppressErrors, final boolean hideDoc) throws LayoutException, UserCancelledException {
		// Unlike the asset variant, this one closes nothing on cancel.
		LayoutApplication.OpenDocumentResult result = getLayoutApplication().openDocument(localFile, suppressErrors, hideDoc);
		if (isCancelled()) {
			throw new UserCancelledException();
		}
		else {
			return result;
		}
	}
	
	
	protected void closeDocument(final LayoutDocument document, final boolean doSave, final FileBase saveFile) throws LayoutException, UserCancelledException {
		getLayoutApplication().closeDocument(document, doSave, saveFile);
		if (isCancelled()) {
			throw new UserCancelledException();
		}
	}
	
	/** Note closeDocument(LayoutDocument document...) is preferred to closeDocument(String uid, ...). */
	protected void closeDocument(final String documentUid, final boolean doSave, final FileBase saveFile) throws LayoutException, UserCancelledException {
		getLayoutApplication().closeDocument(documentUid, doSave, saveFile);
		if (isCancelled()) {
			throw new UserCancelledException();
		}
	}

	protected LayoutDocument getOpenDocument(final AssetRef parentAssetRef, final AssetRef assetRef) throws LayoutException, UserCancelledException {
		LayoutDocument document = getLayoutApplication().getOpenDocument(parentAssetRef, assetRef);
		if (isCancelled()) {
			throw new UserCancelledException();
		}
		return document;
	}
	
	/**
	 * The save delegations do not read the cancel flag, so a cancel is noticed only at the next
	 * call that checks it.
	 */
	protected void saveDocument(final LayoutDocument document, final FileBase saveFile, final boolean setNonDirty, final boolean markSaved) throws LayoutException, UserCancelledException {
		getLayoutApplication().saveDocument(document, saveFile, setNonDirty, markSaved);
	}
	
    protected void saveDocumentWithPreviews(final LayoutDocument document, final AssetRef saveAssetRef, 
    		final FileBase saveFile, final boolean setNonDirty, final boolean markSaved) throws LayoutException, UserCancelledException {
    	getLayoutApplication().saveDocumentWithPreviews(document, saveAssetRef, saveFile, setNonDirty, markSaved);
    }

    protected void saveDocument(final LayoutDocument document, final String saveDocumentMimetype, 
    		final AssetRef saveAssetRef, final FileBase saveFile, final boolean setNonDirty, final boolean markSaved) throws LayoutException, UserCancelledException {
    	getLayoutApplication().saveDocument(document, saveDocumentMimetype, saveAssetRef, saveFile, setNonDirty, markSaved);
    }
	
	/** @see LayoutApplication#executeDocumentChanges(LayoutDocument, LayoutMessage, boolean). */ 
	protected void executeDocumentChanges(LayoutDocument document, LayoutMessage defferedMessage) throws LayoutException, UserCancelledException {
		// Always passes false as the third argument of the application call.
		getLayoutApplication().executeDocumentChanges(document, defferedMessage, false);
		checkCancelled();
	}
	
	/** @see LayoutApplication#executeDocumentChanges(LayoutDocument). */ 
	protected void executeDocumentChanges(LayoutDocument document) throws LayoutException, UserCancelledException {
		getLayoutApplication().executeDocumentChanges(document);
		checkCancelled();
	}
	
	/** @see LayoutApplication#activateDocument(LayoutDocument). */ 
	protected void activateDocument(LayoutDocument document) throws LayoutException, UserCancelledException {
		getLayoutApplication().activateDocument(document);
		checkCancelled();
	}
	
	/** @see LayoutApplication#executeDocumentChanges(Collection). */ 
	public void executeDocumentChanges(Collection<LayoutElement> changedLayoutElements) throws LayoutException, UserCancelledException {
		getLayoutApplication().executeDocumentChanges(changedLayoutElements);
		checkCancelled();
	}
	
	/** @see LayoutApplication#executeDocumentChanges(Collection, LayoutMessage). */ 
	public void executeDocumentChanges(Collection<LayoutElement> changedLayoutElements, LayoutMessage defferedMessage) throws LayoutException, UserCancelledException {
		getLayoutApplication().executeDocumentChanges(changedLayoutElements, defferedMessage);
		checkCancelled();
	}
	
	/**
	 * Stores the list in the inherited options map under the boxed key; getOptionLayoutElements
	 * reads it back.
	 */
	@SuppressWarnings("unchecked")
	public void setOptionsLayoutElements(int key, List<? extends LayoutElement> value) {
		options.put(new Integer(key), value);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends LayoutElement> List<T> getOptionLayoutElements(ElementType<T> type, int key) {
		List<? extends LayoutElement> list = (List<LayoutElement>)options.get(key);
		int size = list == null ? 0 : list.size();
		List<T> resultList = new ArrayList<T>(size);
		if (size > 0) {
			for (LayoutElement e : list) {
				if (e.getType() == type) {
					resultList.add((T)e);
				}
			}
		}
		return resultList;
	}

	/** Override to get asset files from archive in same file tree as the master
      * file of the document, as some files need to exist in 
      * same folder with master file. */
    @Override 
    public void copyFilesFromServer() throws Exception {
    	LayoutApplication layoutApplication = getLayoutApplication();
    	// The maximum filename length for the current process id limits the names of the copied
    	// master files.
    	copyMasterFilesFromServer(layoutApplication.getMaxFilenameLength(layoutApplication.getCurrentProcessIdEx()));
    }

}
