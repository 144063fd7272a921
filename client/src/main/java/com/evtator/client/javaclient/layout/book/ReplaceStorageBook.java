package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.assetactions.ReplaceStorage;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

/**
 * Replaces the master storage of a book asset.
 */
public class ReplaceStorageBook extends BookAssetAction {

	private boolean keepOpen;
	
	public ReplaceStorageBook(ReplaceStorage replaceStorageAction) 
	{
		super(replaceStorageAction);
		// The keep-open flag is read when the action is created, before the later steps can change
		// the asset.
		keepOpen = assetRef.getAsset().isKeepOpen(); 
	}
	
	@Override
	protected void executeLayoutAction(int cmdState) throws Exception {
		Asset asset = assetRef.getAsset();
		
		switch (cmdState)
		{
			case 5:// replace the storage (cmdReplaceStorage)
				setProgressToLayoutExecute();
				// The flag captured at construction is restored onto the asset before the storage
				// is replaced.
				asset.setKeepOpen(keepOpen);
				FileBase file = getOptionFile(4);
				
				if (file == null)
				{
					throw new IllegalStateException("internal error: fileURL option not set");
				}
				
				replaceStorageBook(assetRef, file, (BookDocument)layoutDocument, keepOpen);
				
				copyFilesToServer();
				
				// The content version is taken from the asset's version 1 after the new files have
				// been uploaded.
				asset.setContentVersion(asset.getVersion(1));
				
				// A kept-open book stays checked out after the checkin.
				if (keepOpen)
				{
					asset.setState(AssetBase.AssetState.CHECKED_OUT);
				}
				asset.setAssetManagerCmd("checkin");
				
				break;
		}
	}

	
	protected LayoutDocument replaceStorageBook(AssetRef assetRef, FileBase file, BookDocument bookDocument, boolean keepOpen) throws Exception
	{
		logger.info("replaceStorageBook [asset=" + assetRef + ", keepOpen=" + keepOpen + ", file=" + file.getAbsolutePath() + "] - start");

		online();
		
		// remove existing book structure attributes, we create new one here
		Asset asset = assetRef.getAsset();
	
		// clear all existing structure entries
		asset.getAll(StorageItem.class).removeAll();
		asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
		asset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
		asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();

		// The book is registered for restore before its slugs and structure are changed.
		saveDocumentForRestore(bookDocument, 0);
		
		// for the case where the new file has some slug markers still in it, we call the cmd to clear them.
		getProgress().progressLog("layout-application-fix-document-structure", new Object[0]);
		//we have to delete the slugs from the bookdocument in any case. 
		LayoutMessage message = createMessage();
		message.appendCmdClearSlugs(bookDocument);
		// The cleared slugs are replaced by the slug of this book asset.
		bookDocument.setSlug(assetRef);
		executeDocumentChanges(bookDocument, message);
		
		//Check asset structure of book document now
		checkBookAssetElementStructure(bookDocument);
				
		// The root element is expected to exist after the book structure has been checked.
		AssetElement assetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL); // must exist
		String mimetype = getLayoutApplication().getMimetypeBook();
		
		assert mimetype != null : "book mimetype not known by asset application";
		// create or get the master storage item
		StorageItem storage = assetElement.struct().createOrGetStorageItem("master", mimetype);
		
		FileBase localFile = getLayoutApplication().createLocalFile(assetRef.getAsset(), storage, true);
		// store original file attributes
		storage.setOriginalFileAttributes(file);
		
		// The last argument closes the book after saving unless it is kept open.
		getLayoutApplication().saveDocument(bookDocument, mimetype, assetRef, localFile, true, !keepOpen);
		
		logger.info("replaceStorageBook [asset=" + assetRef + ", keepOpen=" + keepOpen + ", file=" + file.getAbsolutePath() + "] - finished");
		return bookDocument;
	}
}
