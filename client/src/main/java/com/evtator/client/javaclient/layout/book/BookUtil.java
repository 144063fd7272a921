/*
 * Static helpers for checking in a book asset. They save the book's entry documents, find document
 * files that are not yet child assets of the book, and queue check-in actions for them in an asset
 * transaction. They also point book entries at the book's local asset folder. In one path,
 * loadChildAssets supplies the children that findNewDocumentFilesOfBook matches against. The file
 * list it returns goes to checkinNewPlacedDocuments, which queues CHECKIN_NEW actions and pauses
 * for a metadata dialog, and then to updatePathesOfBookDocuments. In another path,
 * getNotCheckedinDocumentsOfBook builds placements, showNotCheckedinDocumentsDialog lets the user
 * pick among them, and importPlacedDocuments queues the picked ones.
 */
package com.evtator.client.javaclient.layout.book;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.PluginException;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.dialogs.SelectAssetPlacementDialog;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.MiscUtilities;

import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Holds no state apart from the logger, so every method depends only on its arguments and the
 * application singletons it looks up.
 */
public final class BookUtil {
    private static final Logger logger = Logger.getLogger(BookUtil.class.getName());

    /**
     * Batches one save command per entry document that has both a file and a uid into a single
     * message. The message is executed only when at least one command was appended, so a book with
     * no saveable entries sends nothing.
     */
    public static void saveAllOpenDocuments(final LayoutApplication layoutApplication,
            AssetRef bookAssetRef, BookDocument bookDocument) throws UserCancelledException, PluginException {

        LayoutMessage message = layoutApplication.createMessage();
        boolean foundDocuments = false;
        for (BookEntryDocument document: bookDocument.getDocuments()) {
            FileBase file = document.getFile();
            String uid = document.getUid();
            if (file != null && uid != null) {
                message.appendCmdSave(document, file, false);
                foundDocuments = true;
            }
        }
        if (foundDocuments) {
            layoutApplication.executeMessage(message);
        }
    }

    /**
     * Combines two sources of candidates. The first is the .fm files in the book's local folder
     * whose names match no child's master original name. The second is existing entry files that
     * live outside that folder. For example, if the folder holds a.fm, a.backup.fm and b.fm, and
     * one child has master original name a.fm, the result is [b.fm] plus any entry files stored
     * elsewhere.
     */
    public static List<FileBase> findNewDocumentFilesOfBook(LayoutApplication layoutApplication,
            AssetRef bookAssetRef, BookDocument bookDocument, Collection<AssetRef> childAssets)
            throws UserCancelledException, IOException {

        List<FileBase> result = new ArrayList<>();
        DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
        FileBase bookFolder = assetManager.getLocalAssetFolder(bookAssetRef.getAsset(), true);

        // find files in the book folder which not linked by the book asset
        // we assume that all new placed document assets are moved in the book folder.
        FileBase[] fileBases = bookFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The name is lowercased only for this test, so A.FM is accepted while any
                // .backup.fm copy is excluded; the later name match uses the unchanged name.
                name = name.toLowerCase();
                return name.endsWith(".fm") && !name.endsWith(".backup.fm");
            }
        });
        // A null listing adds no folder candidates, and the open-document scan below still runs.
        if (fileBases != null) {
            for (FileBase file : fileBases) {
                String filename = file.getName();
                AssetRef childAsset = findAssetByOriginalName(filename, childAssets);
                if (childAsset == null) {
                    result.add(file);
                }
            }
        }

        // find open documents in different folder, which not already in result list.
        final File cBookFolder = canonical(bookFolder);
        for (BookEntryDocument document: bookDocument.getDocuments()) {
            FileBase file = document.getFile();
            // The contains check keeps a file that was already found in the folder listing from
            // being added twice.
            if (file != null && file.exists() && !result.contains(file)) {
                File cFolder = canonical(file.getParentFile());
                if (!cBookFolder.equals(cFolder)) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Falls back to the file as given when canonicalization fails, so the folder comparisons then
     * use the uncanonicalized path.
     */
    private static File canonical(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            logger.warning("getCanonicalFile failed: "+e);
            return f;
        }
    }

    /**
     * Builds a cache key only for ACTUAL child relations whose current version is 0, then loads
     * all of them in one call. Entries the loader returns as null are dropped, so the list can be
     * shorter than the number of keys. With no such relations, it returns an empty list without
     * calling the loader.
     */
    public static List<AssetRef> loadChildAssets(Action action, AssetRef bookAssetRef) throws Exception {
        List<AssetCacheKey> keys = new ArrayList<>();
        for (ChildAssetRel childRel: bookAssetRef.getAsset().struct().getChildAssetRelIter(
                AssetTyping.AssetRelType.ACTUAL)) {

            if (childRel.getChildCurrversion() == 0) {
                keys.add(new AssetCacheKey(childRel.getChildAsset(), 0, 0));
            }
        }
        if (keys.isEmpty()) {
            return Collections.emptyList();
        }
        AssetRef[] resultArr = LoadAssetsAction.loadAssetsByKeys(action, keys);
        List<AssetRef> result = new ArrayList<>(resultArr.length);
        for (AssetRef assetRef: resultArr) {
            if (assetRef != null) {
                result.add(assetRef);
            }
        }
        return result;
    }

    /**
     * Linear search that returns the first child whose master storage item has exactly this
     * original name, compared case-sensitively. Children without a master item are skipped, and
     * null means no match.
     */
    private static AssetRef findAssetByOriginalName(String filename, Collection<AssetRef> assets) {
        for (AssetRef assetRef: assets) {
            StorageItem master = assetRef.getAsset().struct().getStorageItem(
                    StorageItem.StorageItemKey.MASTER.getDBValue());
            if (master != null && filename.equals(master.getOriginalName())) {
                return assetRef;
            }
        }
        return null;
    }

    /**
     * Treats an entry whose slug asset ID is -1 as not checked in and makes a temp asset with a
     * master-storage placement for it. An open entry's slug is read directly. A closed entry with
     * an existing file is opened, hidden when allowed, checked, and closed again. Closed entries
     * whose file is missing or null are skipped.
     */
    public static List<AssetPlacement> getNotCheckedinDocumentsOfBook(LayoutApplication layoutApplication,
            AssetRef bookAssetRef, BookDocument bookDocument) throws LayoutException, UserCancelledException {

        final ApplicationSession appSession = layoutApplication.getSession();

        List<AssetPlacement> result = new ArrayList<>();

        // check the new document assets if they are already checked-in
        final boolean nameWithoutExtension = AssetManager.isCreateNewAssetsWithoutFileExtension(appSession);

        for (BookEntryDocument document: bookDocument.getDocuments()) {

            AssetPlacement placement = null;

            // a document without asset-ID in its slug is not checked in yet
            if (document.isOpen()) {
                // document was open in book, use the asset-ID of the in-document slug.
                if (document.getSlug().getAssetID() == -1) {
                    AssetRef documentAssetRef = AssetFactory.createTempAsset(appSession, document.getFile(),
                            bookAssetRef, nameWithoutExtension);
                    placement = AssetPlacementUtil.createAssetPlacementForMasterStorage(documentAssetRef);
                }
            } else {
                FileBase file = document.getFile();
                if (file != null && file.exists()) {
                    // document was closed in book, open it
                    LayoutDocument openDocument = layoutApplication.openDocument(file, true,
                            layoutApplication.isHiddenDocumentAllowed()).document;
                    if (openDocument.getSlug().getAssetID() == -1) {
                        AssetRef documentAssetRef = AssetFactory.createTempAsset(appSession, file, bookAssetRef,
                                nameWithoutExtension);
                        placement = AssetPlacementUtil.createAssetPlacementForMasterStorage(documentAssetRef);
                    }
                    // Closes the document opened only for this check, whether or not a placement
                    // was created for it.
                    layoutApplication.closeDocument(openDocument, false, null);
                }
            }
            if (placement != null) {
                result.add(placement);
            }
        }
        return result;
    }

    /**
     * Picks the single or plural message by list size. For three placements, the plural key gets
     * the book name and 3. Progress is hidden while the dialog is shown and restarted at 0
     * afterwards. A null dialog result means the user cancelled.
     */
    public static List<AssetPlacement> showNotCheckedinDocumentsDialog(
            AssetRef bookAssetRef, List<AssetPlacement> placements,
            LayoutApplication layoutApplication, Window parent)
            throws UserCancelledException, XMLEditorException {

        ApplicationSession appSession = layoutApplication.getSession();
        String title = appSession.getLocalizedString("import-book-select-document-dialog-title", new Object[0]);
        String message;
        if (placements.size() == 1) {
            message = appSession.getLocalizedString("import-book-select-document-dialog-message-single",
                    new Object[]{bookAssetRef.getAsset().getName()});
        } else {
            message = appSession.getLocalizedString("import-book-select-document-dialog-message-multiple",
                    new Object[]{bookAssetRef.getAsset().getName(), placements.size()});
        }

        layoutApplication.getProgress().hide();
        List<AssetPlacement> result = SelectAssetPlacementDialog.showDialog(appSession, parent, title, message,
                placements, false);
        if (result == null) {
            throw new UserCancelledException();
        }
        layoutApplication.getProgress().show(0);
        return result;
    }

    /**
     * For each file, creates a temp asset and asks the asset application registered for that
     * asset's actual application for a CHECKIN_NEW action, which is added to the transaction. The
     * returned list follows the input order. A non-empty result then pauses the transaction for
     * the metadata dialog, which can throw UserCancelledException.
     */
    public static List<AssetRef> checkinNewPlacedDocuments(List<FileBase> documentFiles, AssetRef bookAssetRef,
            LayoutApplication layoutApplication, AssetTransaction assetTransaction) throws UserCancelledException {

        List<AssetRef> result = new ArrayList<>(documentFiles.size());
        ApplicationSession appSession = ApplicationSession.getSession();

        // import the new placed document files
        for (FileBase documentFile: documentFiles) {
            logger.info("import new document \""+documentFile.getName()+"\" into book "+bookAssetRef.getDisplayName());

            AssetRef tempAssetRef = AssetFactory.createTempAsset(appSession, documentFile, bookAssetRef,
                    AssetManager.isCreateNewAssetsWithoutFileExtension(appSession));
            AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(
                    tempAssetRef.getAsset().getActualApplication());

            AssetAction assetAction = assetApp.createAssetAction(appSession, tempAssetRef,
                    1, Asset.HistoryFunction.CHECKIN_NEW);
            assetTransaction.add(assetAction);

            result.add(tempAssetRef);
        }

        // show dialog to edit metadata of the new assets
        if (!result.isEmpty()) {
            showCheckinNewDialog(result, assetTransaction);
        }
        return result;
    }

    /**
     * Queues a CHECKIN_NEW action for each placement's existing asset, like
     * checkinNewPlacedDocuments, but without showing the metadata dialog or returning anything.
     */
    public static void importPlacedDocuments(List<AssetPlacement> placements, AssetRef bookAssetRef,
            LayoutApplication layoutApplication, AssetTransaction assetTransaction) {

        // import the new placed document files
        for (AssetPlacement placement : placements) {
            AssetRef assetRef = placement.getAssetRef();
            logger.info("import new document \""+assetRef.getName() + "\" into book "
                    + bookAssetRef.getDisplayName());

            AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(
                    assetRef.getAsset().getActualApplication());

            AssetAction assetAction = assetApp.createAssetAction(layoutApplication.getSession(), assetRef,
                    1, Asset.HistoryFunction.CHECKIN_NEW);
            assetTransaction.add(assetAction);
        }
    }

    /**
     * Describes the check-in-new editor dialog for all assets at once. It enables validation,
     * takes modality from a user preference that defaults to false, sets the permission key, and
     * uses a singular or plural title.
     */
    private static void showCheckinNewDialog(List<AssetRef> assetRefs, AssetTransaction assetTransaction)
            throws UserCancelledException {

        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs.toArray(new AssetRef[assetRefs.size()]));
        data.setXmlEditorDialog("dialog-asset-check-in-new");
        data.setXmlEditorValidating(true);
        boolean modal = ApplicationSession.getSession().getUserPreferencesXml().getBoolean(
                "application@check-in-new-dialog-modal", false);
        data.setModalDialog(modal);
        data.setPermissionKey("asset_checkin_new");
        data.setProperty("dialogTitle",
                ApplicationSession.getSession().getLocalizedString(
                        assetRefs.size() == 1 ? "checkin-new-document-title" : "checkin-new-documents-title",
                        new Object[0]));

        // The transaction returns the data after the dialog, and its cancel flag is what decides
        // whether the check-in continues.
        data = assetTransaction.pauseAction(data);
        if (data.isCanceled()) {
            throw new UserCancelledException();
        }
    }

    /**
     * For each given file that belongs to a book entry and lies outside the book folder, points
     * the entry at a file with the same name in the book folder. Only the entry's path changes; no
     * file is moved. For example, an entry at /tmp/x/c.fm becomes bookFolder/c.fm. Document
     * changes are executed only if at least one entry changed.
     */
    public static void updatePathesOfBookDocuments(AssetRef bookAssetRef, BookDocument bookDocument,
            LayoutApplication layoutApplication, List<FileBase> documentFiles) throws Exception {

        // Returns at once when no files were passed, so the asset manager is not queried.
        if (documentFiles.isEmpty()) {
            // nothing to do.
            return;
        }
        boolean isChanged = false;

        DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
        FileBase bookFolder = assetManager.getLocalAssetFolder(bookAssetRef.getAsset(), true);

        // the content files of new placed documents are in the book folder, when the new document assets
        // are checked in we change the path of all open document if they not already in the book folder.
        final File cBookFolder = canonical(bookFolder);
        for (FileBase documentFile: documentFiles) {
            // Files with no matching entry, such as files found only in the folder listing, are
            // left untouched.
            BookEntryDocument document = bookDocument.getDocumentByFile(documentFile);
            if (document != null) {
                File cParentFolder = canonical(documentFile.getParentFile());
                if (!cBookFolder.equals(cParentFolder)) {
                    // create a path to the file in the book folder
                    documentFile = bookFolder.getChildFile(documentFile.getName());
                    document.setFile(documentFile);
                    isChanged = true;
                }
            }
        }
        if (isChanged) {
            layoutApplication.executeDocumentChanges(bookDocument);
        }
    }

    /**
     * Any failure while resolving the folder or building the name is rethrown as an unchecked
     * IllegalStateException.
     */
    public static FileBase createLocalDocumentFile(AssetRef bookAssetRef, AssetRef documentAssetRef) {

        try {
            DefaultAssetManager assetManager = AbstractApplication.getInstance()
                    .getAssetManager();
            FileBase bookFolder = assetManager.getLocalAssetFolder(bookAssetRef.getAsset(), true);

            String filename = createLocalDocumentFilename(documentAssetRef);
            return bookFolder.getChildFile(filename);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the master storage item's original name, or a generated local name capped at the
     * maximum length when that name is null or empty. Characters forbidden in file names are
     * replaced using the Windows rule set when running on Windows. The name is then truncated to
     * the maximum length.
     */
    public static String createLocalDocumentFilename(AssetRef documentAssetRef) {

        // get filename of master storage item of the document
        StorageItem master = documentAssetRef.getAsset().struct().getStorageItemEx(
                StorageItem.StorageItemKey.MASTER.getDBValue());
        String filename = master.getOriginalName();
        if (filename == null || filename.length() == 0) {
            filename = StorageItemUtil.createNewLocalFileName(master, FileUtil.getMaxFilenameLength());
        }

        // clean filename
        filename = MiscUtilities.replaceCharsForbiddenInFileNames(filename, AppEnvironment.isWindows());
        String ext = FileBase.getFileExtension(filename);
        // The base name and extension are passed separately, so only the base is shortened and the
        // extension is preserved.
        filename = FileUtil.truncateFileName(filename.substring(0, filename.length()-ext.length()),
                ext, FileUtil.getMaxFilenameLength());
        return filename;
    }
}
