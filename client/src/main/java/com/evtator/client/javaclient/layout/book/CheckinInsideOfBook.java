/*
 * Checks in a document that is placed inside a book, in steps chosen by the command state given to
 * executeLayoutAction. In state 3 it requires the master local file to exist, saves the document
 * through checkinInsideOfBookPrepare, names the new master storage item after that file, copies
 * files to the server and sets the "checkin" command. In state 6 it commits the selection and then
 * either refreshes the local info file or deletes the local file and asset folder. State 7 rolls
 * the documents back. The localFile field carries the file found in state 3 over to state 6.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutDocumentRestore;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.assetactions.CheckinAsset;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.io.IOException;
import java.util.Map;

/**
 * An action to checkin a placed document which backlinks to a book.
 */
public class CheckinInsideOfBook extends LayoutAssetAction {

    /**
     * Set in state 3 before the prepare step removes the asset's storage items; state 6 deletes
     * this file when the asset is not kept open.
     */
    private FileBase localFile;

    public CheckinInsideOfBook(CheckinAsset action) {
        super(action);
    }

    @Override
    protected void executeLayoutAction(int cmdState) throws Exception {
        assert parentAssetRef != null : "parentAssetRef is null";
        Asset asset = assetRef.getAsset();
        switch (cmdState) {
        case 3: {
            StorageItem master = asset.struct().getStorageItemEx(StorageItem.StorageItemKey.MASTER.getDBValue());
            localFile = master.getLocalFileEx();
            // A missing master file stops the checkin with an IOException before the layout
            // application is touched.
            if (localFile.exists() == false) {
                throw new IOException("Local file of document " + assetRef.getDisplayName() + " does not exist: " + localFile);
            }
            setProgressToLayoutExecute();

            // Read once and passed to the prepare step, where it decides whether the restore
            // backup is removed after saving.
            boolean keepOpen = asset.isKeepOpen();

            this.layoutDocument = checkinInsideOfBookPrepare(parentAssetRef, assetRef, keepOpen);

            // Looked up again because checkinInsideOfBookPrepare removes all storage items,
            // including the one fetched above, before saving.
            master = asset.struct().getStorageItemEx(StorageItem.StorageItemKey.MASTER.getDBValue());
            // restore the original file name on the new master storage item
            master.setOriginalName(localFile.getName());
            copyFilesToServer();
            asset.setContentVersion(asset.getVersion(1));
            // With keepOpen the asset goes back to CHECKED_OUT, so it stays checked out after the
            // checkin.
            if (keepOpen) {
                asset.setState(AssetBase.AssetState.CHECKED_OUT);
            }
            asset.setAssetManagerCmd("checkin");
            break;
        }
        case 6: {
            setProgressToLayoutExecute();

            boolean keepOpen = asset.isKeepOpen();
            checkinInsideOfBookCommit(assetRef);
            if (keepOpen) {
            	// update info file
                assetManager.writeLocalInfoFile(assetRef);
                getLayoutApplication().activateApplicationAtEndOfAction();
            } else {
                // The file may be gone already, so it is deleted only if it still exists; the
                // asset folder is removed either way.
                if (localFile.exists()) {
            		localFile.delete();
            	}
                assetManager.removeLocalAssetFolder(asset);
            }
            break;
        }
        case 7: {
            // State 7 undoes document changes made in the earlier states.
            getLayoutApplication().rollbackDocuments();
            break;
        }
        }
    }

    /**
     * Saves the given document for checkin.
     *
     * @param bookAssetRef The book asset.
     * @param assetRef The asset of this document.
     * @param keepOpen If the layout application should be visible after checkin.
     * @return The saved LayoutDocument.
     */
    private LayoutDocument checkinInsideOfBookPrepare(AssetRef bookAssetRef, AssetRef assetRef, boolean keepOpen) throws LayoutException, UserCancelledException {
        logger.info("checkinInsideOfBookPrepare [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", keepOpen=" + keepOpen + "] - start");
        online();

        // The document is opened, or an already open one is reused; wasOpen records which case
        // applied.
        LayoutApplication.OpenDocumentResult openResult = openDocument(null, assetRef);

        PageBasedDocument document = PageBasedDocument.cast(openResult.document);

        LayoutDocumentRestore restoreDocument;
        // An already open document is saved first so that the restore copy (mode 1) holds its
        // current edits; a freshly opened one is stored with mode 0.
        if (openResult.wasOpen) {
            saveDocument(document, null, true, true);
            restoreDocument = saveDocumentForRestore(document, 1);
        }
        else {
            restoreDocument = saveDocumentForRestore(document, 0);
        }

        // Clearing the storage items here lets the save below write fresh ones, which is why the
        // caller fetches the master item again.
        assetRef.getAsset().getAll(StorageItem.class).removeAll();

        document.checkExists1Box();
        if (getLayoutApplication().isAddPictureCheckin()) {
            ImportPreferences importParam = new ImportPreferences(appSession, true);
            boolean addNewPictures = getLayoutApplication().isAddPictureNew();
            Map<PlaceTarget, AssetPlacement> imageTargets = getLayoutApplication().getNotCheckedinPictureBoxes(document, assetRef, null, importParam, addNewPictures, true);
            // Pictures are placed only when the layout application reports picture boxes that have
            // not been checked in.
            if (imageTargets.isEmpty() == false) {
                // In VFS mode a new AssetTransaction is used instead of the action's shared one.
                AssetTransaction ta = this.layoutApplication.isVFSMode() ? new AssetTransaction() : this.assetTransaction;
                getLayoutApplication().placeAdditionalPictures(ta, assetRef, document, imageTargets, importParam, true);
            }
        }

        getLayoutApplication().updateAssetElementStructure(assetRef, document, true);

        FileBase localFile = document.getFile();

        // The last argument is !keepOpen, so the save behaves differently when the document should
        // stay open after checkin.
        saveDocumentWithPreviews(document, assetRef, localFile, false, !keepOpen);

        if (keepOpen == false) {
            // Without keepOpen the backup made above is no longer needed; with keepOpen it stays
            // registered.
            getLayoutApplication().removeRestoreDocument(restoreDocument); // remove backup document
        }

        logger.info("checkinInsideOfBookPrepare [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document=" + document + "] - finished");
        return document;
    }

    /**
     * Finishes the checkin inside of a book document.
     *
     * @param assetRef The asset of the checked in document.
     */
    private void checkinInsideOfBookCommit(AssetRef assetRef) throws LayoutException, UserCancelledException {
        logger.info("checkinInsideOfBookCommit [asset=" + assetRef.getDisplayName() + "] - start");
        setCurrentDocumentSelection(getReportedSelection());
        logger.info("checkinInsideOfBookCommit [asset=" + assetRef.getDisplayName() + "] - finished");
    }

}
