package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutDocumentRestore;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Layout side of checking in a book asset; state flows from setup (state 1) to prepare (state 3)
 * through the newDocumentAssets and childAssets fields.
 */
public class CheckinBook extends BookAssetAction {
    /**
     * Stays empty when the book is kept open or when no new document files are found, so prepare
     * adds no child relations then.
     */
    private List<AssetRef> newDocumentAssets = Collections.emptyList();
    private List<AssetRef> childAssets;

    public CheckinBook(ApplicationSession appSession, LayoutApplication layoutApplication,
            AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction function) {

        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
    }

    /**
     * Execute the layout part of the check-in for the given command state:
     * setup, prepare, commit or rollback.
     *
     * @throws Exception all kind of exceptions
     */
    @Override
    protected void executeLayoutAction(int cmdState) throws Exception {
        assert parentAssetRef == null : "book assets cannot be checkedin inside (parentAssetRef not null)";

        Asset asset = assetRef.getAsset();
        switch (cmdState) {
            case 1:
                // no layout update required for only_attributes.
                if (!asset.isOnlyAttributes()) {
                    setProgressToLayoutExecute();
                    layoutDocument = checkinBookSetup(assetRef);
                }
                break;

            case 3:
                // no layout update required for only_attributes.
                if (!asset.isOnlyAttributes()) {
                    setProgressToLayoutExecute();
                    boolean keepOpen = asset.isKeepOpen();
                    layoutDocument = checkinBookPrepare(assetRef, (BookDocument)layoutDocument, keepOpen);

                    // The files are copied before the content version is moved up to the asset
                    // version.
                    copyFilesToServer();
                    // set the current content version to the version of the asset
                    asset.setContentVersion(asset.getVersion(1));

                    if (keepOpen) {
                        asset.setState(AssetBase.AssetState.CHECKED_OUT);
                    }
                }
                asset.setAssetManagerCmd("checkin");
                break;

            case 6:
                setProgressToLayoutExecute();
                boolean keepOpen = asset.isKeepOpen();
                checkinBookCommit((BookDocument)layoutDocument, keepOpen);
                if (keepOpen) {
                    assetManager.writeLocalInfoFile(assetRef);
                    getLayoutApplication().activateApplicationAtEndOfAction();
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
     * Preparation of check-in.
     * 1) open or attach book document
     * 2) save all open documents.
     * 3) checkin all new placed document assets, if keep open is not set.
     * 4) if any new placed document assets, update all open documents in book.
     *
     * @param assetRef book asset
     * @return book document
     * @throws Exception all kind of exceptions
     */
    private BookDocument checkinBookSetup(AssetRef assetRef) throws Exception {

        logger.info("checkinBookSetup [asset="+assetRef+"] - start");
        online();

        LayoutApplication.OpenDocumentResult openResult = openDocument(null, assetRef);
        BookDocument bookDocument = BookDocument.cast(openResult.document);
        if (openResult.wasOpen) {
            saveDocument(bookDocument, null, true, true);
            // An already open book is saved first, and its restore record is flagged 1 instead of
            // 0 so that a rollback can tell the two cases apart.
            saveDocumentForRestore(bookDocument, 1);
        } else {
            saveDocumentForRestore(bookDocument, 0);
        }

        // The children are loaded before the new-file search, because that search uses them to
        // exclude files that are already linked.
        childAssets = BookUtil.loadChildAssets(getAssetTransaction(), assetRef);
        checkCancelled();

        BookUtil.saveAllOpenDocuments(layoutApplication, assetRef, bookDocument);

        // New documents are searched for and checked in only when the book is closed after
        // check-in.
        if (!assetRef.getAsset().isKeepOpen()) {

            // find document files which not part of this book
            List<FileBase> newDocumentFiles = BookUtil.findNewDocumentFilesOfBook(layoutApplication,
                    assetRef, bookDocument, childAssets);

            if (!newDocumentFiles.isEmpty()) {
                // checkin new document assets
                newDocumentAssets = BookUtil.checkinNewPlacedDocuments(newDocumentFiles, assetRef,
                        layoutApplication, getAssetTransaction());
            }
            checkCancelled();
            // change path of documents files, when linked files are in different folder the book folder.
            BookUtil.updatePathesOfBookDocuments(assetRef, bookDocument, layoutApplication, newDocumentFiles);
            checkCancelled();
        }

        logger.info("checkinBookSetup [asset="+assetRef+"] - finished");
        return bookDocument;
    }

    /**
     * Check-in BookAction phase PREPARE:
     * 1) remove all storage items of the book asset
     * 2) check the book-element structure against the document.
     * 3) add new document file assets as children of the book asset.
     * 4) save the document, closing it if it is not kept open.
     *
     * @param assetRef asset reference of book
     * @param bookDocument the document related to the book asset
     * @param keepOpen true, if the document will be kept open, otherwise it will be closed
     * @return document of book if it will be kept open, otherwise null.
     * @throws Exception all kind of exceptions
     */
    private BookDocument checkinBookPrepare(AssetRef assetRef, BookDocument bookDocument, boolean keepOpen)
            throws Exception {

        logger.info("checkinBookPrepare [asset=" + assetRef + ", keepOpen=" + keepOpen + "] - start");

        // remove all existing storage items
        assetRef.getAsset().getAll(StorageItem.class).removeAll();

        checkBookAssetElementStructure(bookDocument);

        for (AssetRef newDocumentAsset: newDocumentAssets) {
            // New document assets must already have an id at this point, since they were checked
            // in during setup.
            assert newDocumentAsset.getId() > 0L : "placed document has no assetId";
            assetRef.getAsset().struct().createOrGetChildAssetRel(newDocumentAsset.getAsset(),
                    AssetTyping.AssetRelType.ACTUAL);
        }

        updateChildRelations(assetRef, childAssets);
        FileBase file = bookDocument.getFile();
        boolean close = !keepOpen;
        saveDocument(bookDocument, getLayoutApplication().getMimetypeBook(), assetRef, file, false, close);
        if (!keepOpen) {
            LayoutDocumentRestore restoreDocument = getLayoutApplication().getRestoreDocument(bookDocument);
            if (restoreDocument != null) {
                getLayoutApplication().removeRestoreDocument(restoreDocument);
            }
        }

        logger.info("checkinBookPrepare [asset="+assetRef+"] - finished");
        // Returns null once the book is closed, so later states see no layout document.
        return close ? null : bookDocument;
    }

    /**
     * For existing current-version children whose content version differs from the version the
     * relation records, resets the relation to the new content version; new relations are skipped.
     */
    private void updateChildRelations(AssetRef assetRef, Collection<AssetRef> childAssets) {
        if (childAssets.isEmpty()) {
            return;
        }
        for (ChildAssetRel childRel: assetRef.getAsset().struct().getChildAssetRelIter(
                AssetTyping.AssetRelType.ACTUAL)) {

            if (!childRel.isNew() && childRel.getChildCurrversion() == 0) {
                // The lookup result is used without a null check, so every such child is expected
                // to be among the assets loaded in setup.
                AssetRef childAssetRef = AssetUtil.findById(childAssets, childRel.getChildAsset());
                int contentVersion = childAssetRef.getAsset().getContentVersion();

                if (contentVersion != childRel.getChildVersion()) {
                    childRel.resetHasUpdateContent(childAssetRef.getAsset().getContentVersion());
                }
            }
        }
    }

    /**
     * Check-in BookAction phase COMMIT:
     * sets the current document selection to the reported selection.
     *
     * @param document book document or null
     * @param keepOpen true if document was kept open
     */
    private void checkinBookCommit(BookDocument document, boolean keepOpen)
        throws LayoutException, UserCancelledException {
        if (document != null) {
            logger.info("checkinBookCommit [document " + document.toDialog() + "] - start");
        } else {
            logger.info("checkinBookCommit - start");
        }

        setCurrentDocumentSelection(getReportedSelection());

        if (document != null) {
            logger.info("checkinBookCommit [document " + document.toDialog() + "] - finished");
        } else {
            logger.info("checkinBookCommit - finished");
        }
    }
}
