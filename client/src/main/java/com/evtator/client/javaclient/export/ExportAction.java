package com.evtator.client.javaclient.export;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.FileUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * export action, exports a tree of assets into a folder structure.
 * The method execute() could be run asynchron in a background thread.
 * put information to the action progressMonitor not in the awt event dispatch thread
 */
public class ExportAction extends Action {

    private final String EXPORT_FOLDER_SUFFIX;

    private TreeNode<AssetRef> root;
    private ExportGroup[] exportGroups;
    private FileBase targetFolder;
    private ExportPreferences exportParam;

    private Map<FileBase, Asset> exportedFiles = new HashMap<FileBase, Asset>();
    private List<FileBase> firstLevelFiles = new LinkedList<FileBase>();

    /** the statistics xml, a statistics element */
    private AXml statisticsXml;

    /**
     * C'tor.
     * 
     * @param appSession the application session
     * @param root the TreeNode of AssetRef which should be exported
     * @param exportGroups configured export groups
     * @param targetFolder the folder were to export to
     * @param exportParam export preferences
     */
    public ExportAction(ApplicationSession appSession, TreeNode<AssetRef> root, ExportGroup[] exportGroups,
            FileBase targetFolder, ExportPreferences exportParam) {
        super(appSession);
        Check.notNull(root, "assetTree is null");
        Check.notNull(exportGroups, "exportGroups is null");
        Check.notNull(targetFolder, "targetFolder is null");
        Check.notNull(exportParam, "exportParam is null");
        this.root = root;
        this.exportGroups = exportGroups;
        this.targetFolder = targetFolder;
        this.exportParam = exportParam;
        this.EXPORT_FOLDER_SUFFIX = appSession.getLocalizedString("export-folder-suffix");
    }

    public ExportPreferences getExportPreferences() {
        return this.exportParam;
    }

    /**
     * Overrides Action.execute.
     * This is can be a long running action and thus, should be run asynchron.
     * 
     * @see com.evtator.client.support.action.Action#execute()
     */
    public void execute() throws Exception {
        // Offline sessions do nothing: no files, no statistics, no cleanup.
        if (!appSession.isOnline()) {
            return;
        }
        setIndeterminateProgress(true);
        boolean ok = false;

        // Created fresh per run so statistics from an earlier execute are not resent.
        statisticsXml = AXml.createElement("statistics");
        try {
            // The root node itself is not exported; only its children go directly into
            // targetFolder at level 1.
            for (TreeNode<AssetRef> childNode : root.getChildren()) {
                exportAssetTreeNode(1, childNode, targetFolder);
            }
            ok = true;
        } finally {
            if (ok) {
                trackExportStatistics();
            } else {
                cleanupFiles();
            }
        }
    }

    /**
     * Deletes all first-level files an folders.
     */
    private void cleanupFiles() {
        for (Iterator<FileBase> iter = firstLevelFiles.iterator(); iter.hasNext();) {
            FileBase file = iter.next();
            if (file.exists()) {
                file.deleteAll();
            }
        }
    }

    /**
     * Gets the first ExportGroup from the group array that applies to the given storage item.
     * 
     * @param storage the storage item
     * @return the ExportGroup or null
     */
    private ExportGroup getExportGroup(StorageItem storage) {
        for (int i = 0; i < exportGroups.length; i++) {
            ExportGroup exportGroup = exportGroups[i];
            if (exportGroup.isForStorage(storage)) {
                return exportGroup;
            }
        }
        return null;
    }

    /**
     * Exports an assetRef tree node into targetFolder. For each level a folder is created.
     * 
     * @param level the tree level, 1 for object in the targetFolder
     * @param assetTreeNode the assetRef tree node
     * @param targetFolder the target folder
     * @throws UserCancelledException progress was canceled by user
     * @throws Exception any other error
     */
    private void exportAssetTreeNode(int level, TreeNode<AssetRef> assetTreeNode, FileBase targetFolder)
            throws UserCancelledException, Exception {

        AssetRef assetRef = assetTreeNode.getInfo();

        int maxFilenameLength = FileUtil.getMaxFilenameLength();

        boolean exportAllAllowed = AssetPermissionManager.getPermissionExportAll(assetRef);
        // Export-all implies preview rights; without either the asset and its whole subtree are
        // skipped, children included.
        boolean exportPreviewAllowed = exportAllAllowed
                || AssetPermissionManager.getPermissionExportPreview(assetRef);

        if (!exportAllAllowed && !exportPreviewAllowed) {
            return; // export not allowed
        }

        // export all storageItems for asset
        for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class)) {
            // The first matching group wins, so the order of exportGroups decides which group's
            // selection applies.
            ExportGroup exportGroup = getExportGroup(storage);
            // Storage items are exported when some group matches and is selected; with only
            // preview rights just the preview, thumbnail and text-preview keys pass.
            if (exportGroup != null && exportGroup.isSelected() &&
                    (exportAllAllowed || "preview".equals(storage.getKey()) || "thumbnail".equals(storage.getKey()) || "text-preview".equals(storage.getKey()))) {

                FileBase targetFile = targetFolder.getChildFile(
                        StorageItemUtil.createExportFileName(storage, maxFilenameLength, exportParam.isExportStorageID()));

                // With replace off, or when this run already wrote the same path (two storages
                // mapping to one name), a unique name is chosen so earlier output of this export
                // is never overwritten.
                if (!exportParam.isReplaceFiles() || exportedFiles.containsKey(targetFile)) {
                    targetFile = FileUtil.getUniqueFile(targetFile, maxFilenameLength);
                }
                // Maps every written path to its asset so a later storage item resolving to the
                // same name is detected within this run.
                exportedFiles.put(targetFile, assetRef.getAsset());
                // Only level-one entries are recorded for cleanup; deeper files live inside a
                // level-one folder or below the target folder and vanish with it.
                if (level == 1) {
                    firstLevelFiles.add(targetFile);
                }
                exportFile(assetRef, storage, targetFile);
                // One statistic element is added per exported file, so an asset with several
                // exported storage items appears several times.
                addStatisticNode(assetRef.getId());
            }
        }

        // export child asset's
        if (assetTreeNode.getChildCount() == 0) {
            return; // node has no children
        }

        // having children is strong indicator that it is a real folder

        int maxDirnameLength = FileUtil.getMaxDirnameLength();
        // The folder name comes from the asset name with characters forbidden on this platform
        // replaced, then truncated to the directory name limit.
        String childFolderName = MiscUtilities.replaceCharsForbiddenInFileNames(assetRef.getAsset().getName(), AppEnvironment.isWindows());
        childFolderName = FileUtil.truncateFileName(childFolderName, "", maxDirnameLength);
        FileBase childFolder = targetFolder.getChildFile(childFolderName);
       
        if (childFolder.exists()) {
            // A plain file already holds the name, so the localized suffix is tried first before
            // falling back to a unique name.
            if (!childFolder.isDirectory()) {
                childFolderName = FileUtil.truncateFileName(childFolderName, EXPORT_FOLDER_SUFFIX, maxDirnameLength);
                childFolder = targetFolder.getChildFile(childFolderName);
            }
            // An existing directory is reused only when replacing files is allowed; otherwise, or
            // if the suffixed name is also taken by a file, a fresh unique folder is used.
            if (childFolder.exists() && (!exportParam.isReplaceFiles() || !childFolder.isDirectory())) {
                childFolder = FileUtil.getUniqueFile(childFolder, maxDirnameLength);
            }
        }
        if (!childFolder.exists()) {
            childFolder.mkdirs();
            // A folder is recorded for cleanup only if this run created it; an existing directory
            // reused under replace mode is left alone on failure.
            if (level == 1) {
                firstLevelFiles.add(childFolder);
            }
        }

        for (TreeNode<AssetRef> childNode : assetTreeNode.getChildren()) {
            exportAssetTreeNode(level + 1, childNode, childFolder);
        }
    }

    /**
     * Add a new "statistic" element to the statistics data_group="asset-export".
     * @param assetId the asset id
     */
    private void addStatisticNode(long assetId) {
        AXml statsXml = AXml.createElement("statistic");
        statsXml.setAttr("login", this.appSession.getRMIConnection().getLoginName());
        statsXml.setAttr("data_group", "asset-export");
        statsXml.setAttr("asset_id", assetId);
        statsXml.setAttr("tstamp", new Date());

        this.statisticsXml.appendChild(statsXml);
    }

    /**
     * Sends the statisticsXml to the server with the statistics.add-data RMI command; errors are only logged.
     */
    private void trackExportStatistics() {

        // Statistics are sent even when empty, for example when nothing was allowed or selected.
        logger.log(Level.INFO, "sending statistics to server: ", statisticsXml);

        final RMIClientConnection rmiConnection = this.appSession.getRMIConnection();
        RMIClientCommand rmiCommand = null;
        try {
            rmiCommand = rmiConnection.createRmiCommand("statistics.add-data", new RMIRequest(), null);
            rmiCommand.setDataSlotXml("data", this.statisticsXml);
            rmiCommand.executeSync();
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error sending statistics data to server: ", e);
        }
        finally {
            // The command may be null if creation itself threw; release only what was created.
            if (rmiCommand != null) {
                rmiCommand.release();
            }
        }
    }

    /**
     * Exports a given StorageItem into a targetFile.
     * 
     * @param assetRef the assetRef of the storage to export
     * @param storage the storage Item to export
     * @param targetFile the target asset will be written to
     * @throws UserCancelledException progress was canceled by user
     * @throws Exception any other error
     */
    private void exportFile(AssetRef assetRef, StorageItem storage, FileBase targetFile)
            throws UserCancelledException, Exception {

        // Cancellation is checked before and after each file so a cancel stops between files and
        // triggers cleanup in execute.
        checkCanceled();
        logger.info("export: asset=" + assetRef + " - file=" + targetFile);
        progressLog("export-file", new Object[] {targetFile.getName()});

        // The asset's application performs the actual write and receives this action for progress
        // and cancel handling.
        AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(storage.getAsset());
        assetApplication.export(super.appSession, assetRef, storage, targetFile, exportParam, this);

        checkCanceled();
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("export-description");
    }
}
