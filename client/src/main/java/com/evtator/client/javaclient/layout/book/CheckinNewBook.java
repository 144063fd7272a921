package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.assetactions.CheckinNewAsset;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckinNewBook extends BookAssetAction {

    /**
     * Only read when import preferences are given, meaning a non-interactive import supplies the
     * placed documents.
     */
    private final Map<FileBase,AssetPlacement> assetPlacementMap;
    /**
     * Set in setup (state 2) and read in prepare (state 5); it stays null when no book document is
     * open, and prepare returns early in that case.
     */
    private List<AssetPlacement> placedDocuments;

    public CheckinNewBook(CheckinNewAsset action) {
        super(action);
        assetPlacementMap = action.getAssetPlacementMap();
    }

    @Override
    protected void executeLayoutAction(int cmdState) throws Exception {
        assert parentAssetRef == null : "book assets cannot be checkedin inside (parentAssetRef not null)";
        Asset asset = assetRef.getAsset();
        // Null when the book is not open in layout; setup and prepare then do nothing.
        BookDocument bookDocument = (BookDocument) layoutDocument; // can be null!
        switch (cmdState) {
        case 2: {
            setProgressToLayoutExecute();

            ImportPreferences importParam = (ImportPreferences) getOption(10);

            boolean keepOpen = assetRef.getAsset().isKeepOpen();
            checkinNewBookSetup(assetRef, bookDocument, importParam, keepOpen);
            break;
        }
        case 3: {
            // State 3 sends no asset-manager command; the real checkin-new command is set in state
            // 5.
            assetRef.getAsset().setAssetManagerCmd("none");
            break;
        }
        case 5: {
            setProgressToLayoutExecute();

            boolean keepOpen = assetRef.getAsset().isKeepOpen();
            checkinNewBookPrepare(assetRef, bookDocument, keepOpen);
            copyFilesToServer();
            assetRef.getAsset().setAssetManagerCmd("checkin-new");
            break;
        }
        case 6: {
            setProgressToLayoutExecute();

            boolean keepOpen = assetRef.getAsset().isKeepOpen();
            checkinNewBookCommit(assetRef, bookDocument, keepOpen);
            if (keepOpen) {
                assetManager.writeLocalInfoFile(assetRef);
                getLayoutApplication().activateApplicationAtEndOfAction();
            } else {
                assetManager.removeLocalAssetFolder(asset);
            }
            break;
        }
        case 7: {
            getLayoutApplication().rollbackDocuments();
            // Unlike an ordinary checkin, the rollback also removes the local folder, since the
            // new asset has no earlier local state.
            assetManager.removeLocalAssetFolder(asset);
            break;
        }
        }
    }

    /**
     * Sets up checkin-new of a book if it is open in layout.
     *
     * @param assetRef The asset on which checkin-new was called.
     * @param bookDocument The BookDocument if the book is open - otherwise null.
     * @param importParam The import preferences if a file import action is in progress. Can be null if an interactive dialog shall be opened.
     * @param keepOpen If the asset shall be rechecked out after checkin was successful.
     */
    protected void checkinNewBookSetup(AssetRef assetRef, BookDocument bookDocument, ImportPreferences importParam, boolean keepOpen) throws Exception {
        if (bookDocument == null) {
            return;
        }
        logger.info("checkinNewBookSetup [asset=" + assetRef + ", document=" + bookDocument + ", keepOpen=" + keepOpen + "] - start");

        // With option 6 a restore copy is taken: mode 4 for a document never saved to a file, mode
        // 3 after saving one that has a file.
        boolean useOpenDocument = getOptionBoolean(6);
        if (useOpenDocument) {
            if (bookDocument.getFile() == null) {
                saveDocumentForRestore(bookDocument, 4);
            } else {
                saveDocument(bookDocument, null, true, false);
                saveDocumentForRestore(bookDocument, 3);
            }
        }

        LayoutMessage message = createMessage();
        // Old slugs are cleared and the book's slug set in the same document change.
        message.appendCmdClearSlugs(bookDocument);
        bookDocument.setSlug(assetRef);
        executeDocumentChanges(bookDocument, message); // remove all old slug labels

        placedDocuments = getNotCheckedinDocuments(assetRef, bookDocument, importParam);
        if (placedDocuments.isEmpty() == false) {
            // Interactive case: the user picks which placed documents to import, and only those
            // are kept. With import preferences the list is used as given.
            if (importParam == null) {
                placedDocuments = BookUtil.showNotCheckedinDocumentsDialog(assetRef,
                        placedDocuments, getLayoutApplication(), getLayoutApplication().getCurrentActionEx().getOwnerWindowComponent());
                BookUtil.importPlacedDocuments(placedDocuments, assetRef, getLayoutApplication(), assetTransaction);
            }
            // Lets a cancel in the dialog stop the action before anything is checked in.
            checkCancelled();
        }

        logger.info("checkinNewBookSetup [asset=" + assetRef + ", document=" + bookDocument + " - finished");
    }

    private List<AssetPlacement> getNotCheckedinDocuments(AssetRef bookAssetRef, BookDocument bookDocument, ImportPreferences importParam) throws LayoutException, UserCancelledException {
        if (importParam != null) {
            List<AssetPlacement> result = new ArrayList<AssetPlacement>();
            // Copied into a new list so the dialog's reassignment in setup cannot change the
            // action's map.
            result.addAll(assetPlacementMap.values());
            return result;
        }
        return BookUtil.getNotCheckedinDocumentsOfBook(getLayoutApplication(), bookAssetRef, bookDocument);
    }

    /**
     * Prepares the checkin of a new book.
     *
     * @param assetRef The placed asset on which checkin-new was called.
     * @param bookDocument The BookDocument if the book is open - otherwise null.
     * @param keepOpen If the asset shall be rechecked out after checkin was successful.
     */
    protected void checkinNewBookPrepare(AssetRef assetRef, BookDocument bookDocument, boolean keepOpen) throws Exception {
        if (bookDocument == null) {
            return;
        }
        logger.info("checkinNewBookPrepare [asset=" + assetRef + ", document=" + bookDocument + ", keepOpen=" + keepOpen + "] - start");

        // set new paths of the placed documents
        if (placedDocuments.isEmpty() == false) {
            List<FileBase> documentFiles = new ArrayList<FileBase>(placedDocuments.size());
            for(AssetPlacement placement:placedDocuments) {
                documentFiles.add(placement.getStorage().getLocalFileEx());
            }
            // Book entries are pointed at the local files of the placed documents before the book
            // is saved.
            BookUtil.updatePathesOfBookDocuments(assetRef, bookDocument, getLayoutApplication(), documentFiles);
        }
        checkCancelled();
        checkBookAssetElementStructure(bookDocument);

        // create child relations to the placed documents
        for(AssetPlacement placement:placedDocuments) {
            AssetRef childAssetRef = placement.getAssetRef();
            // Child relations need real asset ids, so each placed document must already have been
            // imported.
            assert childAssetRef.getId() > 0 : "placed document has no assetId";
            assetRef.getAsset().struct().createOrGetChildAssetRel(childAssetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL);
        }
        // Removes all storage items; the master is recreated on the root ACTUAL element just
        // below.
        assetRef.getAsset().getAll(StorageItem.class).removeAll(); // remove old storage items before saving the document
        AssetElement assetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        String mimetype = getLayoutApplication().getMimetypeBook();
        assert mimetype != null : "book mimetype not known by asset application";
        StorageItem storage = assetElement.struct().createOrGetStorageItem("master", mimetype);
        FileBase file = getLayoutApplication().createLocalFile(assetRef.getAsset(), storage, true);
        // The final argument closes the book unless keepOpen is set.
        getLayoutApplication().saveDocument(bookDocument, mimetype, assetRef, file, true, !keepOpen);
        // Option 11 copies the actual element structure to the target elements.
        if (getOptionBoolean(11)) {
            AssetUtil.syncTargetFromActualElements(assetRef.getAsset());
        }
        logger.info("checkinNewBookPrepare [asset=" + assetRef + ", document=" + bookDocument + " - finished");
    }

    /**
     * Finishes the checkin of a new book.
     *
     * @param assetRef The asset on which checkin-new was called.
     * @param document The BookDocument if the book is open - otherwise null.
     * @param keepOpen If the asset shall be rechecked out after checkin was successful.
     */
    protected void checkinNewBookCommit(AssetRef assetRef, BookDocument document, boolean keepOpen) throws LayoutException, UserCancelledException {
        logger.info("checkinNewBookCommit [asset=" + assetRef + ", document=" + document + ", keepOpen=" + keepOpen + "] - start");
        if (keepOpen) {
            // document may be null when the book was not open; this branch expects an open book
            // whenever keepOpen is set.
            setCurrentDocumentSelection(document.createSelection());
        } else {
            setCurrentDocumentSelection(getReportedSelection());
        }
        logger.info("checkinNewBookCommit [asset=" + assetRef + ", document=" + document + "] - finished");
    }
}
