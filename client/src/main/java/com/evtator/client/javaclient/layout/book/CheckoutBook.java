/*
 * Runs the layout-application side of checking out a book asset as a series of command states,
 * taking the read-only or the writable path by the flag given at construction. On the writable
 * path, state 5 creates the local asset folder, copies the server files and, when option 2 is
 * true, opens the book. State 6 writes the local info file and saves the opened book, state 7
 * rolls back and removes or refreshes the local folder, and state 8 can check out placed child
 * assets and brings the book to front. On the read-only path, state 3 sets the "read" command and
 * state 6 opens the book and copies child master files beside it. The inherited fields
 * layoutDocument and isLocalFolderUsed carry results from one state to the next, so the states
 * must run in order on one instance.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckoutAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the checkout of a book asset inside the layout application.
 */
public class CheckoutBook extends BookAssetAction
{

	/**
	 * Set once at construction; it picks the read-only or the writable path for every state.
	 */
	protected boolean readonly;

	public CheckoutBook(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction historyLogFunction, boolean readonly)
	{
		super(appSession, layoutApplication, assetApplication, assetRef, actionID, historyLogFunction);
		this.readonly = readonly;
	}


	@Override
	protected void executeLayoutAction(int cmdState) throws Exception
	{
		// A book cannot be checked out inside another asset; this check only fires when assertions
		// are enabled.
		assert parentAssetRef == null : "book assets cannot be checkedout inside (parentAssetRef not null)";

		if (!readonly)
		{
			executeCheckout(cmdState);
		}
		else
		{
			executeCheckoutReadonly(cmdState);
		}
	}

	private void executeCheckout(int cmdState) throws Exception
	{
		Asset asset = assetRef.getAsset();
	
		switch (cmdState)
		{
			//------------------------------------------------------------------
			case 0: // start
				{
					// Reset at start so that a cancel (state 7) arriving before state 5 does not
					// remove a local folder this action never created.
					isLocalFolderUsed = false;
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
					assetManager.createNewLocalAssetFolder(asset);
					// Set as soon as the folder exists and before the steps below that can throw,
					// so state 7 knows the folder must be cleaned up.
					isLocalFolderUsed = true;
	
					// Checked before any server files are copied, so missing write access fails
					// early.
					assetManager.checkWriteAccessToLocalInfoFile(assetRef);
					// An attribute-only checkout copies no files and opens no book, which leaves
					// layoutDocument null for states 6 and 8.
					if (asset.isOnlyAttributes())
					{
						// skip document preparation, continue at commit
					}
					else
					{
						copyFilesFromServer();
						// Option 2 decides whether the book is opened in the layout application;
						// when it is false the files are only copied locally.
						if (getOptionBoolean(2))
						{
							setProgressToLayoutExecute();
							// open the book document and keep it for restore
							layoutDocument = checkoutBook(assetRef);
						}
					}
					break;
				}
			//------------------------------------------------------------------
			case 6: // commit
	
				// The info file is written for attribute-only checkouts as well as for full ones.
				assetManager.writeLocalInfoFile(assetRef);
	
				setProgressToLayoutExecute();
				// Commits the book only when state 5 opened it; an attribute-only checkout or a false
				// option 2 reaches this with no book document.
				if (layoutDocument != null)
				{
					checkoutBookCommit((BookDocument)layoutDocument);
				}
				break;
			//------------------------------------------------------------------
			// cancel: pass cancel command to document if any
			case 7:
				{
					// Rolls back the documents registered through saveDocumentForRestore, such as
					// the book opened in state 5.
					getLayoutApplication().rollbackDocuments();
					if (isLocalFolderUsed)
					{
						if (asset.isKeepOpen())
						{
							// keep open: update the local info file instead of removing the local folder
							assetManager.writeLocalInfoFile(assetRef);
						}
						else
						{
							assetManager.removeLocalAssetFolder(asset);
						}
					}
					break;
				}
			//------------------------------------------------------------------
			case 8: // finish
			
				// Placed assets are checked out only after the book's own checkout has committed,
				// as a follow-on action.
				if (getLayoutApplication().isCheckoutAllDocumentsOfBook())
				{
					checkoutPlacedAssets();
				}

				// layoutDocument is null here when state 5 did not open the book.
				activateDocument(layoutDocument); // bring document to front
				if (!asset.isOnlyAttributes())
				{
					getLayoutApplication().activateApplicationAtEndOfAction();
					
				}
				break;
		}
	}
	
	/**
	 * Keeps those children of the book that are not yet checked out, that the user may check out
	 * and that the layout application allows inside this book, then runs them as one
	 * CheckoutAction chained after the current action. For example, with three children where one
	 * is already checked out and one lacks checkout permission, only the third is passed on; if
	 * none qualify, no action is created.
	 */
	private void checkoutPlacedAssets() throws Exception, Error
	{
        List<AssetRef> childAssetRefs = BookUtil.loadChildAssets(getAssetTransaction(), assetRef);
		List<AssetRef> checkoutInsideAssets = new ArrayList<AssetRef>(childAssetRefs.size());
		for (AssetRef childAssetRef : childAssetRefs)
		{
            if (!childAssetRef.getAsset().isCheckedout() &&
                    AssetPermissionManager.getPermissionCheckout(childAssetRef) &&
                    getLayoutApplication().isCheckoutInsidePossible(assetRef,  childAssetRef))
            {
                checkoutInsideAssets.add(childAssetRef);
            }
		}
		
		if (!checkoutInsideAssets.isEmpty()) 
		{
			AssetRef[] assets = checkoutInsideAssets.toArray(new AssetRef[checkoutInsideAssets.size()]);
			CheckoutAction checkoutAction = CheckoutAction.createInstance(appSession, assets, false, null);
			// Marks the chained checkout as taking place inside this book.
			checkoutAction.setParentAssetRef(assetRef);
			
			if (!getLayoutApplication().isOpenAllDocumentsOfBook())
			{
				// When the application is not set to open all book documents, option 14 false asks
				// that the checked-out documents not stay open.
				checkoutAction.setAssetActionOption(14, false);					
			}
			
			// Errors and Exceptions are rethrown unchanged; any other Throwable is wrapped in an
			// Exception so the method only throws its declared types.
			try
			{
				getLayoutApplication().getCurrentActionEx().executeNextEx(checkoutAction);
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new Exception(e);
			}
		}
	}
	
	/**
	 * Only states 3 and 6 do work here, and every state is logged. This path creates no local
	 * asset folder, so cancel has nothing to clean up.
	 */
	private void executeCheckoutReadonly(int cmdState) throws Exception
	{
		logger.info("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState) + " - start");

		switch (cmdState)
		{
			//------------------------------------------------------------------
			case 3: // prepare asset data
			{
				//Call asset manager that is allowed for document's mimetype
				//pass read command
				assetRef.getAsset().setAssetManagerCmd("read");
				break;
			}
			//------------------------------------------------------------------
			case 6: // commit

				
				// The master files are copied into a temp folder before the book is opened from
				// them.
				copyMasterFilesFromServerIntoTempFolder();

				setProgressToLayoutExecute();
				// checkoutBookReadonly itself registers the opened book for restore.
				checkoutBookReadonly(assetRef);

				getLayoutApplication().activateApplicationAtEndOfAction();
				break;
		}
		logger.info("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState) + " - finished");
	}
	
	
	// -------------------------------------------------------------------------------------
	// opens the book document and registers it for restore
	protected BookDocument checkoutBook(AssetRef assetRef) throws LayoutException, UserCancelledException
	{
		online();
		
		logger.info("checkoutBook [asset=" + assetRef + "] - start");

		LayoutApplication.OpenDocumentResult openResult = this.openDocument(null, assetRef);
		BookDocument document = BookDocument.cast(openResult.document);
        // register the document for restore
        saveDocumentForRestore(document, 0);

		logger.info("checkoutBook [asset=" + assetRef + ", document " + document.toDialog() + "] - finished");
		return document;
	}

    /**
     * Opens the book read-only and copies the master files of its child assets into the book's folder.
     */
	protected BookDocument checkoutBookReadonly(AssetRef assetRef) throws Exception
	{
		online();
		
		logger.info("checkoutBookReadonly [asset=" + assetRef + "] - start");

		LayoutApplication.OpenDocumentResult openResult = this.openDocument(null, assetRef);
		BookDocument bookDocument = BookDocument.cast(openResult.document);
        // register the document for restore
        saveDocumentForRestore(bookDocument, 0);
	
		// Sends a clear-slugs command for the book before any child files are written.
		LayoutMessage message = createMessage();
		message.appendCmdClearSlugs(bookDocument);
		executeMessage(message);
		
		// Child files go into the folder that holds the book's document file, each named by
		// BookUtil.createLocalDocumentFilename from the child ref.
		FileBase folder = bookDocument.getFileEx().getParentFile();
		List<AssetRef> childAssetRefs = BookUtil.loadChildAssets(getAssetTransaction(), assetRef);
		//Create local files based on the masterstorage item and placeholder name
		for (AssetRef childAssetRef : childAssetRefs)
		{
			StorageItem storage = childAssetRef.getAsset().struct().getStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue());
			// Children without a master storage item are skipped, so only children with master
			// content get a local file.
			if (storage != null)
			{
				String filename = BookUtil.createLocalDocumentFilename(childAssetRef);
				FileBase destFile = folder.getChildFile(filename);
				AbstractAssetApplication.copyFromServerIntoFile(getAssetTransaction(), storage, destFile);
			}
		}
		// The book is saved only after all child files are in place.
		saveDocument(bookDocument, null, true, false);

		logger.info("checkoutBookReadonly [asset=" + assetRef + ", document " + bookDocument.toDialog() + "] - finished");
		return bookDocument;
	}

	/**
	 * Saves the book to its own file and, in the same message, asks for a selection report keyed
	 * by document uid. The key comes from appending the report command, so it exists before
	 * executeMessage runs. The output XML and that key then update the current document selection.
	 */
	protected void checkoutBookCommit(BookDocument document) throws LayoutException, UserCancelledException
	{
		logger.info("checkoutBookCommit [document " + document.toDialog() + "] - start");

		FileBase documentFile = document.getFileEx(); 
		
		getProgress().progressLog("layout-application-save-document", new Object[] { document.toDialog() });
		LayoutMessage message = createMessage();

		message.appendCmdSave(document, documentFile, false);
		String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
		
		executeMessage(message);
		setCurrentDocumentSelection(message.getOutputXml(), documentKey);
		
		logger.info("checkoutBookCommit [document " + document.toDialog() + "] - finished");
	}
}
