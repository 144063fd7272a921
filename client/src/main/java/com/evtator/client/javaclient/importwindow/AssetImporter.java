/*
 * Builds a FileTree of files to import, optionally marks files that already match existing assets,
 * and adds files placed inside layout documents to the tree. It then links the new temporary
 * assets to their parents and hands them to a check-in action. The setters must be called before
 * importFiles or importFileTree, because those read parentAssetRef, showDialog, canKeepOpen,
 * collectionSortingMax and the import-group flag. importFiles always builds a fresh tree, while
 * importFileTree works on whatever tree is present. A successful check-in commits the tree's
 * temporary asset refs and stores the results for the two result getters; a failed one rolls them
 * back and rethrows.
 */
package com.evtator.client.javaclient.importwindow;

import com.evtator.client.javaclient.layout.FileLink;
import com.evtator.client.javaclient.layout.LayoutAssetApplication;
import com.evtator.client.javaclient.util.ActionControllerUI;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.CheckinNewAction.ShowDialogFor;
import com.evtator.client.support.asset.control.CheckinNewWithParentUpdateAction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacementFile;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetImporter {

    private static final Logger logger = Logger.getLogger(AssetImporter.class.getName());

    private final ApplicationSession appSession;
    private final AppWindow ownerWindow;

    /**
     * Every lookup, relation and check-in step works on this tree. It stays null after the
     * three-argument getInstance until importFiles creates one, so findDuplicates, findPlacedFiles
     * and importFileTree need a tree set first.
     */
    private FileTree fileTree;
    /**
     * Optional target parent: new top-level assets get a relation to it and normally take its
     * domain access, and the check-in is told to connect to it.
     */
    private AssetRef parentAssetRef;
    /**
     * When false, the check-in uses ShowDialogFor.NONE whatever the group setting is.
     */
    private boolean showDialog = true;
    private boolean canKeepOpen = false;

    private final ImportPreferences preferences;

    private boolean dontUseImportGroup = false;

    /**
     * May stay null; getProgressListener then substitutes a dummy listener, so callers never check
     * for null.
     */
    private Progress progressListener;
    /**
     * Read from the session once at construction and passed to every FileTree that importFiles
     * creates.
     */
    private final boolean nameWithoutExtension;

    /**
     * -1 turns collection sorting off. Otherwise each new top-level TARGET relation gets the next
     * number, e.g. 4 gives 5, 6, ... The field keeps the last number used, so a later import
     * continues the count.
     */
    private int collectionSortingMax = -1;

    /**
     * Both result arrays stay null until importFileTree completes a check-in; the getters then
     * return empty lists.
     */
    private AssetRef[] resultAssetRefs;
    private AssetRef[] rootResultAssetRefs;

    /**
     * Create a new instance for importing assets.
     * @param appSession
     * @param ownerWindow
     * @param preferences   the import preferences
     * @param fileTree existing FileTree or null
     */
    private AssetImporter(
        ApplicationSession      appSession,
        AppWindow               ownerWindow,
        ImportPreferences       preferences,
        FileTree                fileTree
    ) {
        Check.notNull(appSession, "AssetImporter: appSession is null");
        Check.notNull(ownerWindow, "AssetImporter: ownerWindow is null");
        Check.notNull(preferences, "AssetImporter: preferences is null");
        this.appSession = appSession;
        this.ownerWindow = ownerWindow;
        this.preferences = preferences;
        // Only fileTree may be null here; importFiles replaces it later anyway.
        this.fileTree = fileTree;
        // Fixed for the importer's lifetime; changing the session setting afterwards does not
        // affect this instance.
        nameWithoutExtension = AssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
    }

    /**
     * Override import preferences due to import group
     * @param dontUseImportGroup true to not add imported assets to a new group asset
     */
    public void setDontUseImportGroup(boolean dontUseImportGroup) {
        this.dontUseImportGroup = dontUseImportGroup;
    }

    public void setCollectionSortingMax(int max) {
        this.collectionSortingMax = max;
    }

    /**
     * @return true to group all imported assets together in a new group asset
     */
    private boolean isImportIntoNewGroup() {
        // An explicit override always wins; only when it is false does the preference decide
        // whether a group asset is created.
        return dontUseImportGroup ? false : preferences.isCreateImportGroup();
    }

    public static AssetImporter getInstance(
        ApplicationSession      appSession,
        AppWindow               ownerWindow,
        ImportPreferences       preferences
    ) {
        return new AssetImporter(appSession, ownerWindow, preferences, null);
    }

    public static AssetImporter getInstance(
        ApplicationSession      appSession,
        AppWindow               ownerWindow,
        ImportPreferences       preferences,
        FileTree                fileTree
    ) {
        return new AssetImporter(appSession, ownerWindow, preferences, fileTree);
    }

    public void setProgressListener(Progress listener) {
        this.progressListener = listener;
    }

    /**
     * @return the progress listener
     */
    private Progress getProgressListener() {
        return progressListener != null ? progressListener : Action.DUMMY_PROGRESS_LISTENER;
    }

    /**
     * @param parentAssetRef
     */
    public void setParentAssetRef(AssetRef parentAssetRef) {
        this.parentAssetRef = parentAssetRef;
    }

    public AssetRef getParentAssetRef() {
        return this.parentAssetRef;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setCanKeepOpen(boolean canKeepOpen) {
        this.canKeepOpen = canKeepOpen;
    }

    /**
     * Find duplicates.
     *
     * For each File in this.fileTree find an existing Asset that already exists for that File
     * and set the ImportFile.assetPlacement (ImportFile.setAssetPlacement).
     *
     * @param action
     * @throws UserCancelledException
     * @throws Exception
     */
    void findDuplicates(Action action) throws UserCancelledException, Exception {
        // Runs with report false, so duplicates are only logged and stored on each ImportFile,
        // with no dialog.
        findDuplicates(action, false);
    }

    /**
     * Find duplicates.
     *
     * For each File in this.fileTree find an existing Asset that already exists for that File
     * and set the ImportFile.assetPlacement (ImportFile.setAssetPlacement).
     *
     * @param action
     * @param report whether to report any found duplicates (shows dialog)
     * @throws UserCancelledException
     * @throws Exception
     */
    private void findDuplicates(Action action, boolean report) throws Exception {
        // Replaces any listener set earlier with the action's own, so later progress messages from
        // this importer go to that action.
        setProgressListener(action.getProgressListener());

        DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();

        // Index i refers to the same file in importFiles, files, fileLocators and assetPlacements;
        // the later loops depend on this order.
        ArrayList<ImportFile> importFiles = fileTree.getAllUncheckedAndUnimportedFiles();
        int nFiles = importFiles.size();
        if (nFiles == 0) {
            // Nothing to import
            return;
        }
        FileBase files[] = new FileBase[nFiles];
        for (int i = 0; i < nFiles; i++) {
            files[i] = importFiles.get(i).getFile();
        }

        getProgressListener().progressLog("import-check-duplicates-progress");
        DefaultAssetManager.ClientFileLocator[] fileLocators = new DefaultAssetManager.ClientFileLocator[files.length];
        for (int i = 0; i < files.length; i++) {
            fileLocators[i] = DefaultAssetManager.ClientFileLocator.forLocalFile(files[i]);
        }
        // The returned array is read index by index against files, so entry i belongs to file i; a
        // null entry means no existing asset was found for that file.
        AssetPlacementFile[] assetPlacements = assetManager.findAssetsViaFiles(action, fileLocators, preferences.getMatchBitmap());
        for (int i = 0; i < assetPlacements.length; i++) {
            AssetPlacementFile assetPlacement = assetPlacements[i];
            if (assetPlacement != null) {
                logger.info("found duplicate: "
                    + assetPlacement.getAssetRef().getDisplayName() +
                    " [identifiedBy " + assetPlacement.getIdentifiedBy() + "]" +
                    " - " + files[i]
                );
                if (report) {
                    DialogFactory.showInfoDialog(
                        appSession.getLocalizedString("found-duplicate"),
                        appSession.getLocalizedString("found-duplicate") + ": "
                        + assetPlacement.getAssetRef().getDisplayName() + " ["
                        + appSession.getLocalizedString("selectassetplacementdialog-columntitle-identifiedby") + " "
                        + assetPlacement.getIdentifiedByString(appSession) + "]"
                        + " - " + files[i],
                        null
                    );
                }
            }
            // Runs for null entries too, so every checked file receives the lookup result, whether
            // a match or null.
            importFiles.get(i).setAssetPlacement(assetPlacement);
        }
    }

    /**
     * Find placed files in all unimported ImportFiles.
     *
     * If placed files are found then a new FileNode is added for each of these placed files.
     *
     * @param action
     * @throws UserCancelledException
     * @throws Exception
     */
    void findPlacedFiles(Action action) throws UserCancelledException, Exception {
        setProgressListener(action.getProgressListener());
        getProgressListener().progressLog("import-find-placed-files-progress");
        // The nodes are copied into a list because the loop below appends new nodes. The
        // index-based loop therefore also visits placed files found along the way, so files placed
        // inside placed files are found in the same pass.
        ArrayList<FileNode> allNodes = new ArrayList<>(200);
        for (Iterator<FileNode> iter = fileTree.getAllNodesIter(); iter.hasNext();) {
            allNodes.add(iter.next());
        }

        for (int i = 0; i < allNodes.size(); i++) {
            FileNode parentFileNode = allNodes.get(i);
            // The flag starts true on every FileNode. It is cleared before the lookup, and only
            // for unimported, existing, non-directory files, so a second call does not scan the
            // same file again.
            if (parentFileNode.mustCheckForPlacedFiles) {
                ImportFile parentImportFile = parentFileNode.getImportFile();
                FileBase file = parentImportFile.getFile();
                if (!parentImportFile.isImported()
                    && file.exists()
                    && !file.isDirectory()
                ) {
                    parentFileNode.mustCheckForPlacedFiles = false;
                    AssetApplication assetApplication = parentImportFile.getAssetApplication();
                    // Only layout applications can report placed files; other files just have
                    // their flag cleared.
                    if (assetApplication instanceof LayoutAssetApplication) {
                        // The application stays locked during the lookup, and the finally block
                        // unlocks it even when the lookup throws.
                        assetApplication.lockApplication(action);
                        try {
                            Set<FileLink> placedFiles = ((LayoutAssetApplication)
                                assetApplication).getLayoutApplication().getPlacedFilesOnImport(file);
                            for (FileLink placedFile : placedFiles) {
                                if (placedFile.isFile()
                                    && placedFile.exists()
                                    && !placedFile.getFile().isDirectory()
                                ) {
                                    // getOrCreateFileNode may return a node that already exists,
                                    // so allNodes can hold the same node twice. The cleared flag
                                    // makes the second visit a no-op.
                                    FileNode node = this.fileTree.getOrCreateFileNode(parentFileNode, placedFile.getFile(), true);
                                    allNodes.add(node);
                                }
                            }
                        } finally {
                            assetApplication.unlockApplication(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Import a single file into the database.
     *
     * @param action
     * @param file
     * @param useImportPrefs
     * @param relType is relation type like TARGET, CHILD, ...
     * @throws Throwable
     */
    public void importFileSpecRel(Action action, FileBase file, boolean useImportPrefs,
        AssetRelType relType) throws UserCancelledException, Throwable {
        // A single-file import with the duplicate check off.
        importFiles(action, new FileBase[] { file }, useImportPrefs, relType, false);
    }

    /**
     * Import a single file into the database.
     * Relation type of assets is set to AssetRelType.USER.
     *
     * @param action
     * @param file
     * @param useImportPrefs
     * @throws Throwable
     */
    public void importFile(Action action, FileBase file, boolean useImportPrefs) throws UserCancelledException, Throwable {
        importFileSpecRel(action, file, useImportPrefs, AssetTyping.AssetRelType.USER);
    }

    /**
     * Import an array of files, which cannot be empty, into the database.
     *
     * @param action
     * @param files which cannot be empty
     * @param useImportPrefs
     * @param relType
     * @param findDupplicates pass true to also check for duplicates
     * @throws Throwable
     */
    public void importFiles(final Action action, final FileBase[] files, boolean useImportPrefs, AssetRelType relType, boolean findDupplicates) throws UserCancelledException, Throwable {
        // files must be non-null; an empty array gives an empty tree, and importFileTree then
        // returns without a check-in.
        logger.info("importing #" + files.length + " files: " + Arrays.asList(files));
        logger.fine("importing files: " + Arrays.asList(files));
        // Discards any tree passed to getInstance. The new tree takes the current parentAssetRef,
        // so setParentAssetRef must be called before this.
        fileTree = new FileTree(appSession, parentAssetRef, FileTree.HIDDEN_FILE_FILTER, nameWithoutExtension);
        fileTree.addFiles(files, preferences.isHierarchical());
        if (findDupplicates) {
            // report true shows an info dialog for each duplicate found before the check-in
            // starts.
            findDuplicates(action, true);
        }
        importFileTree(action, useImportPrefs, relType);
    }

    /**
     * Import files in this.fileTree into the database.
     *
     * @param action
     * @param useImportPrefs
     * @throws Throwable
     */
    public void importFileTree(final Action action, boolean useImportPrefs, AssetRelType relType) throws UserCancelledException, Throwable {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("importing files:\n" + fileTree);
        }

        FileNode rootNode = fileTree.getRootNode();
        // Only direct children of the root count as top-level entries here.
        FileNode fileNodes[] = rootNode.getChildNodes();
        List<AssetRef> rootAssets = new ArrayList<AssetRef>(fileNodes.length);
        int existedAssetsToJoin = 0;
        // Existing assets can only be joined to a temporary copy of the parent, and only for USER
        // relations with a parent set. For any other case tempParentAssetRef is null and existing
        // top-level assets are skipped.
        AssetRef tempParentAssetRef = relType == AssetRelType.USER && this.parentAssetRef != null
            ? this.parentAssetRef.createTempAssetRef() : null;
        // Example: three top-level nodes, one of them already in the database, with a USER parent
        // set. This gives two entries in rootAssets, one child relation on the temporary parent,
        // and existedAssetsToJoin = 1.
        for (FileNode node : fileNodes) {
            if (!node.getImportFile().existsInDatabase()) {
                rootAssets.add(node.getImportFile().getAssetRef());
            } else if (tempParentAssetRef != null) {
                tempParentAssetRef.getAsset().struct().createOrGetChildAssetRel(node.getImportFile().getAssetRef().getAsset(), relType);
                existedAssetsToJoin++;
            }
        }

        // Also creates all parent relations. With an import group, element 0 is the group asset.
        AssetRef[] assetRefs = getAssetRefsForImport(relType);
        // Nothing new to check in: either no assets at all, or only the group asset itself. The
        // result fields keep whatever values they had before.
        if (assetRefs.length == 0
            || (assetRefs.length == 1 && isImportIntoNewGroup())
        ) {
            return;
        }

        // New assets, including a created group, take the parent's domain access unless the
        // session says to use the user's domain for new sub-assets.
        if (this.parentAssetRef != null && !AssetFactory.isUseDomainOfUserForNewSubAssets(appSession)) {
            DomainAccess parentDomainAccess = this.parentAssetRef.getAsset().getDomainAccess();
            for (AssetRef assetRef : assetRefs) {
                assetRef.getAsset().setDomainAccess(parentDomainAccess);
            }
        }

        CheckinNewAction.ShowDialogFor sdf;
        if (!showDialog) {
            sdf = ShowDialogFor.NONE;
        } else if (isImportIntoNewGroup()) {
            // The group is always first in assetRefs, so ALL_EXCEPT_FIRST skips the dialog only
            // for the group asset.
            sdf = ShowDialogFor.ALL_EXCEPT_FIRST;
        } else {
            sdf = ShowDialogFor.ALL;
        }
        CheckinNewWithParentUpdateAction checkinNewAction = CheckinNewWithParentUpdateAction.createInstance(
                appSession, assetRefs, null, canKeepOpen, sdf, existedAssetsToJoin > 0 ? tempParentAssetRef : null);
        if (this.parentAssetRef != null) {
            checkinNewAction.setConnectToParentAsset(this.parentAssetRef);
        }
        checkinNewAction.setOwner(ownerWindow);
        checkinNewAction.setActionController(new ActionControllerUI());
        checkinNewAction.setImport(true);
        // The check-in gets the preferences only when the caller asked for them.
        if (useImportPrefs) {
            checkinNewAction.setImportParam(this.preferences);
        }

        // Temporary refs are committed only after the check-in succeeded. Any throwable rolls them
        // back and is rethrown, so the result fields are not updated on failure.
        try {
            action.executeNextEx(checkinNewAction);
            fileTree.commitTempAssetRefs();
        } catch (Throwable e) {
            fileTree.rollbackTempAssetRefs();
            throw e;
        }
        // resultAssetRefs includes the group asset when one was created; rootResultAssetRefs holds
        // only the new top-level assets, without the group or existing assets.
        this.resultAssetRefs = assetRefs;
        this.rootResultAssetRefs = rootAssets.toArray(new AssetRef[rootAssets.size()]);
    }

    public List<AssetRef> getResultAssetRefs() {
        if (resultAssetRefs == null) {
            return Collections.emptyList();
        }
        // Arrays.asList gives a fixed-size list backed by the stored array.
        return Arrays.asList(resultAssetRefs);
    }

    public List<AssetRef> getRootResultAssetRefs() {
        if (rootResultAssetRefs == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(rootResultAssetRefs);
    }

    /**
     * Create parent asset rel to the passed parentAssetRef for all top level ImportFiles not yet in the database.
     *
     * @param parentAssetRef
     */
    private void createParentAssetRelsTo(AssetRef parentAssetRef, AssetRelType relType) {
        // Without a parent, no relation is created.
        if (parentAssetRef == null)
            return;

        FileNode rootNode = fileTree.getRootNode();
        FileNode fileNodes[] = rootNode.getChildNodes();
        for (int i = 0; i < fileNodes.length; i++) {
            FileNode fileNode = fileNodes[i];
            // Assets already in the database keep their relations; only new top-level assets get
            // one.
            if (!fileNode.getImportFile().existsInDatabase()) {
                fileNode.getImportFile().getAssetRef().getAsset().struct().createOrGetParentAssetRel(
                    parentAssetRef.getAsset(), relType);
            }
        }
    }

    private void createParentAssetCollectionRelsTo(AssetRef parentAssetRef, AssetRelType relType) {
        if (parentAssetRef == null) {
            return;
        }
        FileNode rootNode = fileTree.getRootNode();
        FileNode[] fileNodes = rootNode.getChildNodes();
        for (int i = 0; i < fileNodes.length; i++) {
            FileNode fileNode = fileNodes[i];
            if (!fileNode.getImportFile().existsInDatabase()) {
                ParentAssetRel assetRel = fileNode.getImportFile().getAssetRef().getAsset().struct()
                    .createOrGetParentAssetRel(parentAssetRef.getAsset(), relType);
                // Pre-increments, so numbering starts at max + 1, e.g. max 0 gives sortings 1, 2,
                // 3 for three new nodes.
                collectionSortingMax++;
                assetRel.setSorting(collectionSortingMax);
            }
        }
    }

    /**
     * Connect each new, non-placed asset below the top level to the asset of its parent node in the tree.
     */
    private void setAssetRels() {
        FileNode rootNode = fileTree.getRootNode();
        for (Iterator<FileNode> iter = fileTree.getAllNodesIter(); iter.hasNext();) {
            FileNode fileNode = iter.next();
            // Skips placed assets, which must not be linked to the node above them. It also skips
            // existing assets and top-level nodes, whose relations come from the createParent
            // methods. Relations made here are always USER.
            if (!fileNode.isPlacedAsset() && !fileNode.getImportFile().existsInDatabase() && fileNode.getParent() != rootNode) {
                AssetRef parentAsset = fileNode.getParentNode().getImportFile().getAssetRef();
                fileNode.getImportFile().getAssetRef().getAsset().struct().createOrGetParentAssetRel(
                    parentAsset.getAsset(), AssetRelType.USER);
            }
        }
    }

    public AssetRef[] getAssetRefsForImport(AssetRelType relType) {
        // Sorted collection relations are used only for TARGET imports with a sorting start set;
        // every other case uses plain parent relations.
        if (relType == AssetRelType.TARGET && this.collectionSortingMax != -1) {
            createParentAssetCollectionRelsTo(this.parentAssetRef, relType);
        } else {
            createParentAssetRelsTo(this.parentAssetRef, relType);
        }
        // Runs after the top-level relations, so each new asset in the tree has its parent
        // relation before the list is taken.
        setAssetRels();
        AssetRef[] result = this.fileTree.getAssetRefsForImport();
        // Without a group the tree's list is returned unchanged.
        if (!isImportIntoNewGroup()) {
            return result;
        }

        // if in hierarchy there are new folders (grp assets) then they will all connected to created import group
        AssetTypedef assetTypeDefOfGroup = appSession.getCachedTables().getEntry(AssetTypedef.newPk(Asset.AssetType.GROUP.getDBValue()));
        AssetRef importedGroup = AssetFactory.createTempAsset(assetTypeDefOfGroup.getDefApplication(),
            appSession.getDatabaseName(), Asset.AssetType.GROUP.getDBValue()
        );
        // The name is the localized import-group text filled with the current date.
        importedGroup.getAsset().setName(appSession.getLocalizedString(
            "import-group-name", appSession.createDateFormat().format(new Date())));
        importedGroup.getAsset().setDomainAccess(appSession.getDomainAccess());
        // The importing user is set both as workflow target and as the evtator:owner feature
        // value.
        importedGroup.getAsset().setWfTarget(appSession.getUserID());
        AssetFeature af = importedGroup.getAsset().struct().createAssetFeature("evtator:owner");
        af.setValueLong(appSession.getUserID());
        // New top-level assets also get a relation to the group, in addition to any relation to
        // parentAssetRef made above.
        createParentAssetRelsTo(importedGroup, relType);
        List<AssetRef> result2 = new ArrayList<AssetRef>(result.length + 1);
        // The group goes first, which the length == 1 check and ALL_EXCEPT_FIRST in importFileTree
        // rely on.
        result2.add(importedGroup);
        result2.addAll(Arrays.asList(result));
        return result2.toArray(new AssetRef[result2.size()]);
    }

    /**
     * @return all checked (for import) and unimported assets.
     */
    public AssetRef[] getAssetRefsForImport() {
        return fileTree.getAssetRefsForImport();
    }

    /**
     * @param file
     * @return true if file is not a directory or is a directory that is an OS X bundle
     */
    public static boolean isSingleFile(FileBase file) {
        if (!file.isDirectory()) {
            return true;
        }
        // a folder counts as a single file if its mime type is an OS X bundle
        Mimetype mimetype = ApplicationSession.getSession().getCachedTables().getMimetypeUtil().getByFile(file);
        return mimetype.isOsxBundle();
    }

}
