/*
 * Aborts a local checkout of an asset on the layout side, as an action that its base class runs
 * through numbered command states. State 0 hands content assets whose parent is a book to
 * CheckoutAbortInsideOfBook. State 3 prepares: it closes the asset's own document, or opens the
 * parent's document and puts the asset's current version back into it, and keeps the result in the
 * inherited layoutDocument field. State 6 passes that field to the commit, which saves the
 * document and refreshes the selection, then keeps or removes the local folder. State 3 must
 * therefore run before state 6 on the same instance, and a null document means only the selection
 * is refreshed.
 */
package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.LocalFolderFile;
import com.evtator.client.javaclient.layout.book.CheckoutAbortInsideOfBook;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class CheckoutAbortAsset extends LayoutAssetAction {


	// ************* Constructors *************

	public CheckoutAbortAsset(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef,
			int actionID, HistoryLogFunction function) {
		super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
	}

	/**
	 * Builds the action from the state of an existing layout asset action.
	 */
	public CheckoutAbortAsset(LayoutAssetAction action) {
		super(action);
	}


	// ************* Methods *************

	@Override
	protected void executeLayoutAction(int cmdState) throws Exception {
		// Called once per command state; any state other than 0, 3, 6 and 7 falls through the
		// switch without effect.
		Asset asset = assetRef.getAsset();
		switch (cmdState) {
		case 0:
			// Attributes-only assets have no layout content, so only content assets inside a book
			// are handed to the book-specific action.
			if (parentAssetRef != null && !asset.isOnlyAttributes() && getLayoutApplication().isBookAsset(parentAssetRef)) {
				CheckoutAbortInsideOfBook action = new CheckoutAbortInsideOfBook(this);
				assetTransaction.replaceAssetAction(this, action, true);
			}
			break;
		case 3:
			// start checkout abort (asset checked out locally)
			if (!asset.isOnlyAttributes() && assetManager.existsLocalInfoFile(assetRef.getAsset())) {
				// Preparation happens only for an asset with content whose local info file exists;
				// otherwise layoutDocument is not assigned here.
				setProgressToLayoutExecute();
				layoutDocument = prepareAssetCheckoutAbort(parentAssetRef, assetRef);
			}
			// Set in every case, so the asset manager runs the checkout abort even when no layout
			// preparation took place.
			assetRef.getAsset().setAssetManagerCmd("checkout-abort");
			break;
		case 6:
			setProgressToLayoutExecute();
			// layoutDocument is null when nothing was prepared or preparation failed, and the
			// commit then only refreshes the selection.
			assetCheckoutAbortCommit(layoutDocument);
			// A kept-open asset keeps its local folder and gets its local info file rewritten;
			// otherwise the whole local asset folder is deleted.
			if (asset.isKeepOpen()) {
				assetManager.writeLocalInfoFile(assetRef);
			} else {
				assetManager.removeLocalAssetFolder(asset);
			}
			break;
		case 7:
			getLayoutApplication().rollbackDocuments();
			break;
		}
	}


	/**
	 * Run layout stuff before asset manager for checkout abort
	 */
	protected LayoutDocument prepareAssetCheckoutAbort(AssetRef parentAssetRef, AssetRef assetRef) throws Exception {
		// only asset is checked out locally (related for placed asset) ?
		boolean isLocalAbort = assetRef.getAsset().getCheckedOutBy() == appSession.getUserID()
				&& assetManager.existsLocalInfoFile(assetRef.getAsset());

		// Layout work runs only when the current user holds the checkout and the local info file
		// exists. Text assets take a separate path because their data links may need rewriting in
		// VFS mode.
		if (!isLocalAbort) {
			return null;

		} else if (LayoutSupport.isTextAsset(assetRef)) {
			return assetCheckoutAbortTextPrepare(parentAssetRef, assetRef);

		} else {
			return assetCheckoutAbortPrepare(parentAssetRef, assetRef);
		}
	}

	/**
	 * Prepare an asset for check out abort.
	 * 
	 * @param parentAssetRef
	 *            The parent asset (e.g. book) where assetRef was inside of.
	 * @param assetRef
	 *            The asset which is checked out abort.
	 * @return If prepared for check out abort: the document in which the asset was inside of. If nothing was prepared: null.
	 */
	private LayoutDocument assetCheckoutAbortPrepare(AssetRef parentAssetRef, AssetRef assetRef) throws Exception {
		logger.info("assetCheckoutAbortPrepare [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "] - start");
		try {
			LayoutDocument result = null;
			LayoutDocument document = null;
			// With no parent, or with a book as parent, the asset's own document is only closed
			// and result stays null, so the commit saves nothing.
			if (parentAssetRef == null || getLayoutApplication().isBookAsset(parentAssetRef)) {
				// asset was not inside of another asset, only closing document (if open)
				if (!getLayoutApplication().isOnline() && getLayoutApplication().isAnyLayoutProcessRunning()) {
					online();
				}
				if (getLayoutApplication().isOnline()) {
					// close affected document
					document = getOpenDocument(null, assetRef);
					if (document != null) {
						closeDocument(document, false, null);
					}
				}

			} else {
				logger.info("checkoutAbort inside [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "]");
				online();
				// Inside a non-book parent the parent's document is opened. If it was already open
				// it is saved first, and the flag passed to saveDocumentForRestore (1 or 0)
				// records whether it had been open.
				LayoutApplication.OpenDocumentResult openResult = openDocument(parentAssetRef, assetRef);
				document = openResult.document;
				if (openResult.wasOpen) {
					// document was already open
					saveDocument(document, null, true, false);
					saveDocumentForRestore(document, 1 /* true */);
				} else {
					saveDocumentForRestore(document, 0 /* false */);
				}

				// repack element in parentAsset and update asset
				AssetRef currAssetRef = LoadAssetsAction.loadAssetCurrVersion(getAssetTransaction(), assetRef.getAsset().getId(), 0);
				LayoutUtil.updateAssetContent(getAssetTransaction(), PageBasedDocument.cast(document), parentAssetRef, parentAssetRef, currAssetRef, AssetUtil.isAutoVariant(parentAssetRef.getAsset()), true);
				result = document;
			}
			if (document != null) {
				logger.info("assetCheckoutAbortPrepare [asset=" + assetRef + ", document " + document.toDialog() + "] - finished");
			} else {
				logger.info("assetCheckoutAbortPrepare [asset=" + assetRef + "] - finished");
			}
			return result;

		} catch (Exception ex) {
			logger.log(Level.WARNING, "error in assetCheckoutAbortPrepare: asset=" + assetRef + ", parentAsset=" + parentAssetRef, ex);
			return null;
		}
	}

	private LayoutDocument assetCheckoutAbortTextPrepare(AssetRef parentAssetRef, AssetRef assetRef) {
		logger.info("assetCheckoutAbortTextPrepare [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "] - start");
		LayoutDocument result = null;
		LayoutDocument document = null;
		try {
			// Unlike the non-text path, any non-null parent, a book included, goes through the
			// inside path. A running layout process while offline does not trigger online() here.
			if (parentAssetRef == null) {
				// asset was not inside of an asset, only closing document (if open)
				if (getLayoutApplication().isOnline()) {
					// close affected document
					document = getOpenDocument(null, assetRef);
					if (document != null) {
						closeDocument(document, false, null);
					}
				}

			} else {
				// The document returned by this call is passed on to the commit step.
				result = assetCheckoutAbortTextPrepareInside(parentAssetRef, assetRef);
			}
			if (document != null) {
				logger.info("assetCheckoutAbortTextPrepare [asset=" + assetRef + ", document " + document.toDialog() + "] - finished");
			} else {
				logger.info("assetCheckoutAbortTextPrepare [asset=" + assetRef + "] - finished");
			}
			// Null unless a text asset was prepared inside a parent, in which case the commit
			// step saves that parent document.
			return result;

		} catch (Throwable ex) { // catch errors also
			logger.log(Level.WARNING, "error in assetCheckoutAbortTextPrepare: asset=" + assetRef + ", parentAsset=" + parentAssetRef, ex);

			// Outside server mode the current action's window is hidden while the exception dialog
			// shows, then shown again with the argument 500.
			if (!getLayoutApplication().isServerMode()) {
				Action action = getLayoutApplication().getCurrentActionEx();
				Window window = action.getOwnerWindowComponent();
				action.hide();
				ExceptionDialog.showDialogOnWindow(window, ex, "", logger);
				action.show(500);	// restore
			}
			return null;
		}
	}

	private LayoutDocument assetCheckoutAbortTextPrepareInside(AssetRef parentAssetRef, AssetRef assetRef) throws UserCancelledException, Throwable {
		logger.info("text is checkedout inside [asset=" + assetRef + ", parentAsset=" + parentAssetRef + "]");
		online();
		// Same open, save and restore-flag sequence as the non-text inside path.
		LayoutApplication.OpenDocumentResult openResult = openDocument(parentAssetRef, assetRef);
		PageBasedDocument document = PageBasedDocument.cast(openResult.document);
		if (openResult.wasOpen) {
			// document was already open
			saveDocument(document, null, true, false);
			saveDocumentForRestore(document, 1 /* true */);
		} else {
			saveDocumentForRestore(document, 0 /* false */);
		}

		// update local assets from layout and repack element in parentAsset
		AssetRef currAssetRef = LoadAssetsAction.loadAssetCurrVersion(getAssetTransaction(), assetRef.getAsset().getId(), 0);
		// Guards against a missing current version before updateAssetContent uses it.
		Check.notNull(currAssetRef, "current version of asset {0} not found", assetRef);
		boolean repack = true;
		LayoutUtil.updateAssetContent(getAssetTransaction(), document, parentAssetRef, parentAssetRef, currAssetRef,
				AssetUtil.isAutoVariant(parentAssetRef.getAsset()), repack);

		// update data link uris (VFS mode only)
		if (layoutApplication.isVFSMode()) {
			layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
			Map<DataLink, String> dataLinksToUpdate = new HashMap<DataLink, String>();
			String dbName = ApplicationSession.getSession().getDatabaseName();
			AssetRef currVersionAssetRef = null;
			for (DataLink dataLink : document.getDataLinks()) {
				if (dataLink.isLocalFolderPath(dbName, assetRef.getId())) {
					// The element index parsed from the link URI is matched against the childIdx
					// of the parent's actual element relations for this asset. For example, index
					// 1 selects the relation whose childIdx is 1; if several match, the last one
					// found is used.
					int elemIdx = LocalFolderFile.getElementIndexFromUrl(dataLink.getUri());
					// find element rel for elemIdx
					ChildAssetElementRel childElemRel = null;
					for (ChildAssetElementRel elemRel : parentAssetRef.struct().getChildAssetElementRelIter(assetRef.getId(), -2, AssetTyping.AssetRelType.ACTUAL)) {
						if (elemRel.getChildIdx() == elemIdx) {
							childElemRel = elemRel;
						}
					}
					if (childElemRel != null) {
						// The current version is fetched from the client cache once, on the first
						// matching link, and reused for the rest.
						if (currVersionAssetRef == null) {
							currVersionAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(assetRef.getId()));
						}
						StorageItem item = LayoutUtil.getAssetStorageEx(currVersionAssetRef, childElemRel, true);
						AssetPlacement placement = AssetPlacementUtil.createAssetPlacement(currVersionAssetRef, item.getElementIdx(), item.getKey(), item.getMimetype());
						TransformationInput input = new TransformationInput(currVersionAssetRef, parentAssetRef, null);
						// The placement's content is resolved as a file registered in the virtual
						// file system, and that file's URL becomes the new link target.
						FileBase file = placement.getContentAsFile(input, true, childElemRel, new VirtualFs.ResolveOption[] { VirtualFs.ResolveOption.register });
						dataLinksToUpdate.put(dataLink, VFileSystemUtil.fileToUrl(file));
					} else {
						// A local-folder link without a matching relation stops the whole text
						// preparation and ends in the caller's catch.
						throw new Exception("Document contains still a local folder (\"check out inside\") filepath, but corresponding element relation does not exist: "
								+ assetRef.getDisplayName() + " (" + dataLink.getUri() + ")");
					}
				}
			}
			// All replacements go into one message together with a report command, and the
			// document model is refreshed from that message's output under the returned key.
			if (!dataLinksToUpdate.isEmpty()) {
				LayoutMessage message = layoutApplication.createMessage();
				for (Map.Entry<DataLink, String> entry : dataLinksToUpdate.entrySet()) {
					message.appendCmdUpdateDataLink(entry.getKey(), entry.getValue());
				}
				String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
				executeMessage(message);
				document.updateDocument(message.getOutputXml(), documentKey);
			}
		}

		return document;
	}


	/**
	 * Commit check out abort. Saves the document, if any, and updates the current selection.
	 * 
	 * @throws LayoutException
	 * @throws UserCancelledException
	 */
	protected void assetCheckoutAbortCommit(LayoutDocument document) throws LayoutException, UserCancelledException {
		// Saves the prepared document and reports its selection in one message, then applies the
		// reported selection by document key.
		if (document != null) {
			logger.info("assetCheckoutAbortCommit [document " + document.toDialog() + "] - start");
			getProgress().progressLog("layout-application-save-document", document.toDialog());
			LayoutMessage message = createMessage();
			message.appendCmdSave(document, null, false);
			String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
			executeMessage(message);
			setCurrentDocumentSelection(message.getOutputXml(), documentKey);
			logger.info("assetCheckoutAbortCommit [document " + document.toDialog() + "] - finished");

		} else {
			logger.info("assetCheckoutAbortCommit (no document) - start");
			// Without a document nothing is saved, and the selection is set from the last reported
			// one.
			setCurrentDocumentSelection(getReportedSelection());
			logger.info("assetCheckoutAbortCommit (no document) - finished");
		}
	}

}
