/*
 * Replaces an asset's document file with a new file and rebuilds the asset's structure from it.
 * State 3 marks the asset for checkout. State 5 reads file option 4 and calls assetReplaceStorage,
 * which opens the file, clears the asset's storage items and actual element and child relations,
 * resyncs the document model, optionally places pictures that are not checked in, and saves into a
 * local master storage file. A book is handed to ReplaceStorageBook, which replaces this action in
 * the transaction; otherwise the files are copied to the server and the asset is marked for
 * update.
 */
package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.book.ReplaceStorageBook;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.io.FileBase;

import java.util.Map;

/**
 * Replace document storage asset action implementation.
 * 
 */
public class ReplaceStorage extends LayoutAssetAction {

    public ReplaceStorage(ApplicationSession session, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef,
            int commandId, HistoryLogFunction updateFunction) {
        super(session, layoutApplication, assetApplication, assetRef, commandId, updateFunction);
    }

    @Override
    protected void executeLayoutAction(int cmdState) throws Exception {
        Asset asset = assetRef.getAsset();

        // States other than 3 and 5 do nothing.
        switch (cmdState) {

            // checkout document
            case 3:
                asset.setAssetManagerCmd("checkout");
                break;

            // open the new file and rebuild the document structure of the asset
            case 5: {
                setProgressToLayoutExecute();

                FileBase file = getOptionFile(4);
                if (file == null) {
                    throw new IllegalStateException("internal error: fileURL option not set");
                }

                layoutDocument = assetReplaceStorage(assetRef, file);
                // For a book, assetReplaceStorage returns before touching the asset. The book
                // action takes over through the transaction, so nothing is copied or versioned
                // here.
                if (layoutDocument != null && layoutDocument.isBook()) { // book
                    ReplaceStorageBook bookAction = new ReplaceStorageBook(this);
                    assetTransaction.replaceAssetAction(this, bookAction, true);
                } else {
                    copyFilesToServer();

                    asset.setContentVersion(asset.getVersion(1)); // set getContentVersion() in assetRef
                
                    asset.setAssetManagerCmd("update");
                }
            }
                break;

            default:
                break;
        }
    }

    /**
     * Opens the new file and rebuilds the asset structure from it. Returns the opened document, or
     * a book document untouched, and leaves the asset's master storage file saved locally.
     */
    protected LayoutDocument assetReplaceStorage(AssetRef assetRef, FileBase file) throws Exception {
        logger.info("assetReplaceStorage [asset=" + assetRef + ", file=" + file.getAbsolutePath() + "] - start");
        online();

        // The document is opened hidden only when the application allows it.
        boolean hideDoc = getLayoutApplication().isHiddenDocumentAllowed();
        FileBase fileToOpen = file;
        String fileUrl = file.toURLString();
        if (VFileSystemUtil.isVirtualFileSystemURL(fileUrl)) {
            // copy files of a virtual file system to a local temp file before opening
            fileToOpen = layoutApplication.createTempFile(file.getFileNameWithoutExtension(), file.getFileExtension());
            FileUtil.copy(file, fileToOpen);
        }

        LayoutDocument doc = openDocument(fileToOpen, true, hideDoc).document;
        // Returned before anything is cleared, so for a book the asset's existing structure is
        // left intact.
        if (doc.isBook()) {
            return doc;
        }

        PageBasedDocument document = PageBasedDocument.cast(doc);

        // remove all storage items, parts and child asset elements
        Asset asset = assetRef.getAsset();
        // The clearing happens only after the file opened successfully. The asset is then rebuilt
        // by the later updateAssetElementStructure calls.
        asset.getAll(StorageItem.class).removeAll();
        asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
        asset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
        asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
        // Invalidated so that later lookups do not see the elements that were just removed.
        asset.struct().invalidateElementStructCache();

        // save document instance for restore
        saveDocumentForRestore(document, 0);

        // make sure there are no identical IDs
        document.checkUniqueIDs();
        
        // OPEN_DONE scripts run after the ID check and before the structure is synchronized.
        layoutApplication.executeScriptsOnEvent(document, assetRef, ScriptResourceAsset.Event.OPEN_DONE, true);
        getProgress().progressLog("layout-application-fix-document-structure");

        // Do a manual synchronization after opening the new document
        LayoutMessage message = createMessage();
        // The clear-slugs command is only queued here; executeDocumentChanges sends it together
        // with the model changes below.
        message.appendCmdClearSlugs(document, false);

        // prepare the document model (set slug and check-exists-1-box information)
        document.setSlug(assetRef);
        document.checkExists1Box();

        executeDocumentChanges(document, message);

        // report new document structure
        getLayoutApplication().updateAssetElementStructure(assetRef, document, true);

        // The structure is reported a second time only when extra pictures were actually placed.
        if (getLayoutApplication().isAddPictureReplaceStorage()) {
            // import and place all pictures that are not checked in
            ImportPreferences importParam = new ImportPreferences(appSession, true);
            boolean addNewPictures = getLayoutApplication().isAddPictureNew();
            Map<PlaceTarget, AssetPlacement> imageTargets = getLayoutApplication().getNotCheckedinPictureBoxes(document, assetRef, null, importParam, addNewPictures, false);
            if (!imageTargets.isEmpty()) {
                getLayoutApplication().placeAdditionalPictures(assetTransaction, assetRef, document, imageTargets, importParam, true);
                // report new document structure
                getLayoutApplication().updateAssetElementStructure(assetRef, document, true);
            }
        }

        // create or get the master storage item of the root element for the document file
        AssetElement assetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        // The root element's "master" item uses the application's own mimetype, and an existing
        // item is reused.
        StorageItem storage = assetElement.struct().createOrGetStorageItem("master",getLayoutApplication().getMimetypeID());

        // create a new storage file to receive the storage information
        FileBase localFile = getLayoutApplication().createLocalFile(assetRef.getAsset(), storage, true);
        // The original attributes come from the file as given, not from a temporary copy made for
        // a virtual file system.
        storage.setOriginalFileAttributes(file);

        // The structure is reported again only when the SAVE scripts return true.
        if (layoutApplication.executeScriptsOnEvent(document, assetRef, ScriptResourceAsset.Event.SAVE, true)) {
            // report new document structure
            getLayoutApplication().updateAssetElementStructure(assetRef, document, true);
        }

        // Saved into the local file created for the master storage item, which state 5 then copies
        // to the server.
        getLayoutApplication().saveDocumentWithPreviews(document, assetRef, localFile, true, true);

        logger.info("assetReplaceStorage [asset=" + assetRef + ", file=" + file.getAbsolutePath() + "] - finished");
        return document;
    }
}
