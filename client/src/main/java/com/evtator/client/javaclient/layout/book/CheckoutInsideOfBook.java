package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAsset;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.io.IOException;

/**
 * Implement the 'check out inside of book'-command inside the layout application. 
 */
public class CheckoutInsideOfBook extends LayoutAssetAction
{
	/** The document file this action copies into the book's folder; removed again on cancel. */
	private FileBase copiedMasterFile;

	public CheckoutInsideOfBook(CheckoutAsset checkoutAction)
	{
		super(checkoutAction);
	}

	@Override
	protected void executeLayoutAction(int cmdState) throws Exception
	{
		// This action only runs as a child checkout started by a book checkout, which sets the
		// parent.
		assert parentAssetRef != null : "parentAssetRef is null";
		Asset asset = assetRef.getAsset();
	
		switch (cmdState)
		{
			//------------------------------------------------------------------
			case 0: // start
				{
					isLocalFolderUsed = false; // false by default
					copiedMasterFile = null;
					break;
				}
			//------------------------------------------------------------------
			case 3: // prepare asset data
				{
					//Call asset manager that is allowed for document's mimetype
					asset.setAssetManagerCmd("checkout");
					break;
				}
			//------------------------------------------------------------------
			case 5: // local prepare data
				{
					// The folder is created before the flag is set, so cancel removes only folders
					// this action created.
					assetManager.createNewLocalAssetFolder(asset);
					isLocalFolderUsed = true;

					assetManager.checkWriteAccessToLocalInfoFile(assetRef);

					// document file inside the book's folder
					FileBase fileMaster = BookUtil.createLocalDocumentFile(parentAssetRef, assetRef);

					// master storage item must refer to the local file
					StorageItem masterStorage = asset.struct().getStorageItemEx(StorageItem.StorageItemKey.MASTER.getDBValue());
					// Redirects the master download into the book's folder instead of the asset's
					// own local folder.
					masterStorage.setLocalFile(fileMaster);
					// An existing file with the same name is never overwritten; the checkout fails
					// before anything is copied.
					if (fileMaster.exists())
					{
						throw new IOException("Destination file with name " + fileMaster.getName() + " already exists in the book's folder (delete or rename it first)");
					}
					copiedMasterFile = fileMaster;
					copyFilesFromServer();
					// Checks that the copy produced exactly the file the book expects.
					if (!fileMaster.exists())
					{
						throw new IOException("Cannot copy document file into the book folder: " + fileMaster);
					}

					if (getOptionBoolean(2))
					{
						setProgressToLayoutExecute();
						layoutDocument = checkoutInsideOfBookPrepare(parentAssetRef, assetRef, templateAssetRef);
					}
					break;
				}
			//------------------------------------------------------------------
			case 6: // commit

				assetManager.writeLocalInfoFile(assetRef);

				setProgressToLayoutExecute();
				// The prepare step may have closed the document when option 14 is false;
				// activating it then is skipped.
				if (layoutDocument != null && !layoutDocument.isClosed())
				{
					checkoutInsideOfBookCommit(layoutDocument);
				}
				if (!asset.isOnlyAttributes())
					getLayoutApplication().activateApplicationAtEndOfAction();
				break;
			//------------------------------------------------------------------
			// cancel: pass cancel command to document if any
			case 7:
				{
					getLayoutApplication().rollbackDocuments();
					// A file copied into the book's folder goes too, so a later checkout of the asset
					// does not fail on it.
					if (copiedMasterFile != null)
					{
						copiedMasterFile.delete();
					}
					if (isLocalFolderUsed)
					{
						// Unlike a book checkout, the local folder is removed even when the asset
						// is kept open.
						assetManager.removeLocalAssetFolder(asset);
					}
					break;
				}
		}
	}

	// -------------------------------------------------------------------------------------
	// opens the book and the checked out document, checks the document and saves it
	protected LayoutDocument checkoutInsideOfBookPrepare(AssetRef bookAssetRef, AssetRef assetRef, AssetRef templateAssetRef) throws LayoutException, UserCancelledException
	{
		// check if the storage filename is really used as local file
		StorageItem masterStorage = assetRef.getAsset().struct().getStorageItemEx(StorageItem.StorageItemKey.MASTER.getDBValue());
		FileBase localFile = masterStorage.getLocalFileEx();
		String originalName = localFile.getName();
		// Keeps the stored original name equal to the local file name, which the book derives from
		// the asset.
		if (!originalName.equals(masterStorage.getOriginalName()))
		{
			masterStorage.setOriginalName(originalName);
		}
		
		online();
		
		logger.info("checkoutInsideOfBookPrepare [asset=" + assetRef + ", parentAsset=" + bookAssetRef + "] - start");

        // open parent asset first
		LayoutApplication.OpenDocumentResult openResult = this.openDocument(null, bookAssetRef);
		BookDocument bookDocument = BookDocument.cast(openResult.document);
        saveDocumentForRestore(bookDocument, 0);

		openResult = this.openDocument(null, assetRef);

		LayoutDocument document = openResult.document;
		// A document that was already open is saved first and registered with restore mode 1; a
		// newly opened one uses mode 0.
		if (openResult.wasOpen)
		{
			saveDocument(document, null, true, false);			
			saveDocumentForRestore(document, 1);
		}
        else
        {
            saveDocumentForRestore(document, 0);
        }

		// The document is checked against the asset and template before it is saved.
		getLayoutApplication().checkDocument(document, assetRef, templateAssetRef);

		FileBase documentFile = document.getFileEx();

		getProgress().progressLog("layout-application-save-document", new Object[] { document.toDialog() });
		LayoutMessage message = createMessage();

		message.appendCmdSave(document, documentFile, false);
		String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();

		executeMessage(message);
		setCurrentDocumentSelection(message.getOutputXml(), documentKey);

		
		
		// Option 14 defaults to true, which leaves the document open; a closed document is also
		// removed from restore.
		if (!getOptionBoolean(14, true))
		{
			// document is not to stay open
			closeDocument(document, false, null);
			getLayoutApplication().removeRestoreDocument(document);
		}
		
		logger.info("checkoutInsideOfBookPrepare [asset=" + assetRef + ", parentAsset=" + bookAssetRef + "] - finished");
		return document;
	}

	protected void checkoutInsideOfBookCommit(LayoutDocument document) throws LayoutException, UserCancelledException
	{
		logger.info("checkoutInsideOfBookCommit [document " + document.toDialog() + "] - start");

		activateDocument(document); // bring document to front

		logger.info("checkoutInsideOfBookCommit [document " + document.toDialog() + "] - finished");
	}
}
