/*
 * Removes one or more child assets from a book asset in the layout application. State 3 opens the
 * book, deletes each child's entry document from it and removes the child's actual asset relation.
 * It then applies the changes to the book, may propose the children for deletion and sets the
 * "update" command. State 6 saves the book and writes the local info file, and state 7 rolls back
 * documents. The book from state 3 is kept in layoutDocument for state 6, so the states must run
 * in order on one instance.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.assetactions.Detach;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.io.FileBase;

import java.util.Arrays;

/**
 * Handles the layout-application work for the detachFromBook command.
 */
public class DetachFromBook extends BookAssetAction
{
	public DetachFromBook(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction historyLogFunction)
	{
		super(appSession, layoutApplication, assetApplication, assetRef, actionID, historyLogFunction);
	}

	@Override
	protected void executeLayoutAction(int cmdState) throws Exception
	{
		Asset asset = assetRef.getAsset();
		
		switch (cmdState)
		{
			// ------------------------------------------------------
			case 3: // prepare asset data (cmdDetach)
				setProgressToLayoutExecute();
				// Option 1 holds the child refs to detach; option 12 says whether to propose them
				// for deletion.
				AssetRef[] childAssetRefs = getOptionAssetRefs(1);
				// With assertions disabled, an empty array detaches nothing but the book is still
				// opened, changed and saved.
				assert childAssetRefs != null && childAssetRefs.length > 0 : "no childAssetRefs given";
				boolean proposeForDeletion = getOptionBoolean(12);
				
				layoutDocument = detachFromBookPrepare(assetRef, childAssetRefs, proposeForDeletion);

				//Call asset manager that is allowed for document's mimetype
				asset.setAssetManagerCmd("update");
				break;
			// ------------------------------------------------------
			case 6: // commit (cmdDetach)
				setProgressToLayoutExecute();
				// The cast holds because detachFromBookPrepare returns the BookDocument it opened.
				detachFromBookCommit((BookDocument)layoutDocument);
				assetManager.writeLocalInfoFile(assetRef);
				break;
			// ------------------------------------------------------
			// cancel: pass cancel command to document if any
			case 7:
			{
				// Rolls back the documents registered for restore, including the book opened in
				// state 3.
				getLayoutApplication().rollbackDocuments();
				break;
			}
		}
	}

	// -------------------------------------------------------------------------------------
	private LayoutDocument detachFromBookPrepare(AssetRef bookAssetRef, AssetRef[] assetRefs, boolean proposeForDeletion) throws Exception
	{
		logger.info("detachFromBookPrepare [bookAsset=" + bookAssetRef + ", assets=" + Arrays.asList(assetRefs) + ", proposeForDeletion=" + proposeForDeletion + "] - start");
		online();

		LayoutApplication.OpenDocumentResult openResult = this.openDocument(null, bookAssetRef);
		BookDocument bookDocument = BookDocument.cast(openResult.document);
		// A book that was already open is saved first and registered for restore with 1; a book
		// opened just for this action is registered with 0.
		if (openResult.wasOpen)
		{
			// save the already open book before changing it
			saveDocument(bookDocument, null, true, false);
			saveDocumentForRestore(bookDocument, 1);
		}
		else
		{
			saveDocumentForRestore(bookDocument, 0);
		}

		for (AssetRef child : assetRefs)
		{
			// The child's expected file inside the book folder is derived from the book and child
			// refs and used to find the matching book entry.
			FileBase documentFile = BookUtil.createLocalDocumentFile(bookAssetRef, child);

			BookEntryDocument document = bookDocument.getDocumentByFile(documentFile);
			// the document may not be part of the book
			if (document != null)
			{
				logger.info("remove document " + child.getDisplayName() + " from book " + bookAssetRef.getDisplayName());
				document.delete();
			}

			// detach child from the parent book asset
			ChildAssetRel assetRel = bookAssetRef.getAsset().struct().getChildAssetRel(child.getAsset(), AssetTyping.AssetRelType.ACTUAL);
			// A child with no actual relation to the book aborts the detach with a
			// LayoutRTException, after the children before it in the array have already been
			// processed.
			if (assetRel != null)
			{
				assetRel.removeWithElementRels();
			}
			else
			{
				throw new LayoutRTException("Detach.10", "No actual asset child relation from parent {0} to child {1} found", bookAssetRef, child);
			}
		}

		// All deletions are applied to the book together, after the loop.
		executeDocumentChanges(bookDocument);

		// Children are proposed for deletion only after the book changes have been applied.
		if (proposeForDeletion)
		{
			Detach.proposeForDeletion(getAssetTransaction(), assetRefs, logger);
		}
		logger.info("detachFromBookPrepare [bookAsset=" + bookAssetRef + ", assets=" + Arrays.asList(assetRefs) + ", proposeForDeletion=" + proposeForDeletion + "] - finished");
		return bookDocument;
	}

	// -------------------------------------------------------------------------------------
	private void detachFromBookCommit(BookDocument bookDocument) throws LayoutException, UserCancelledException
	{
		// Saves the book and, in the same message, asks for a selection report keyed by its uid.
		// The output XML then updates the current document selection.
		logger.info("detachFromBookCommit [document=" + bookDocument + "] - start");

		LayoutMessage message = createMessage();
		message.appendCmdSave(bookDocument, null, false);
		String documentKey = message.appendCmdReportSelection(bookDocument.getUid()).getDocumentKey();
		executeMessage(message);

		setCurrentDocumentSelection(message.getOutputXml(), documentKey);

		logger.info("detachFromBookCommit [document=" + bookDocument + "] - finished");
	}

}
