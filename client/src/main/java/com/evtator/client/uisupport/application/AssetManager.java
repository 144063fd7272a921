package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetException;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileURL;
import com.evtator.support.util.Check;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

/**
 * Manages all kinds of stuff related to managing assets (and local copies in file systems).
 */
public class AssetManager extends DefaultAssetManager {
	
    /** Logger for this class. */
    private static final Logger logger = Logger.getLogger(AssetManager.class.getName());
    
    /** Name of folder name for saved assets. */
    public static final String NAME_SAVED_FOLDER = "saved";
    
    /** Name of info file. */
    public static final String INFO_FILE_NAME = "info.xml";

    /**
     * Creates transient AssetManager.
     * 
     * @param appSession  the current ApplicationSession
     */
    public AssetManager(ApplicationSession appSession) {
    }

    @Override
    public boolean supportsLocalFileAccess() {
        return true;
    }

    @Override
    public boolean isCheckedoutInside(AssetRef parentAssetRef, AssetRef assetRef) {
        // The ids are compared as the asset model returns them; both assets must be loaded.
        return assetRef.getAsset().getCheckedOutInsideId() == parentAssetRef.getAsset().getId();
    }

    /**
     * Creates a file in local file system for given StorageItem.
     * This method sets the localFile field of the StorageItem.
     * 
     * @param asset
     * @param storage
     * @return the new file
     * @throws Exception
     */
    public FileBase createLocalFile(Asset asset, StorageItem storage) throws Exception {
    	return createLocalFile(asset, storage, true, FileUtil.getMaxFilenameLength());
    }

    /**
     * Creates a file in local file system for given StorageItem.
     * This method sets the localFile field of the StorageItem.
     * 
     * @param asset
     * @param storage
     * @param maxFilenameLength  maximum filename length
     * @return the new file
     * @throws Exception
     */
    public FileBase createLocalFile(Asset asset, StorageItem storage, int maxFilenameLength) throws Exception {
        return createLocalFile(asset, storage, true, maxFilenameLength);
    }

    /**
     * Creates a file under folder 'localFolder' in local file system for given StorageItem.
     * This method sets the localFile field of the StorageItem.
     *
     * @param asset
     * @param storage
     * @param maxFilenameLength  the maximum filename length
     * @param localFolder  the folder to create the file in
     * @return the new file
     * @throws Exception
     */
    public FileBase createLocalFileInFolder(Asset asset, StorageItem storage, int maxFilenameLength, FileBase localFolder) throws Exception {
        FileBase localFile = createNewLocalFile(asset, storage, maxFilenameLength, localFolder);
        storage.setLocalFile(localFile);
        return localFile;
    }

    /**
     * Creates a file in local file system for given StorageItem.
     * This method sets the localFile field of the StorageItem only if flag setLocalFile==true.
     * 
     * @param asset
     * @param storage
     * @param setLocalFile  true="set the localFile field of the StorageItem to the new file"
     * @param maxFilenameLength  maximum filename length
     * @return the new file
     * @throws Exception
     */
    public FileBase createLocalFile(Asset asset, StorageItem storage, boolean setLocalFile, int maxFilenameLength)
            throws Exception {

        // The asset folder is created if needed, which may show the choose-folder dialog and throw
        // UserCancelledException.
        FileBase localFolder = getLocalAssetFolder(asset, true);
        FileBase localFile = createNewLocalFile(asset, storage, maxFilenameLength, localFolder);
        if (setLocalFile) {
            storage.setLocalFile(localFile);
        }
        return localFile;
    }

    /** Creates a file object, but does NOT create the file in the file system or set the localFile field of the storage item. */
    private FileBase createNewLocalFile(Asset asset, StorageItem storage, int maxFilenameLength, FileBase localFolder)
            throws Exception {

        try {
            logger.finest("- localFolder=" + localFolder);
            String localFilename = StorageItemUtil.createNewLocalFileName(storage, maxFilenameLength);
            // prevent asset file from being named "info.xxx" as used for local info file
            if (localFilename.toLowerCase().startsWith("info.")) {
                localFilename = "_" + localFilename;
            }
            logger.finest("- localFilename=" + localFilename);

            FileBase localFile = localFolder.getChildFile(localFilename);
            logger.fine("created local file " + asset.toString() + " - " + storage.getKey() + " - " + localFile);
            return localFile;
        }
        catch (Exception e) {
            // A user cancellation passes through unchanged so callers can tell it apart from a
            // real failure. Every other exception is wrapped in an AssetException.
            if (e instanceof UserCancelledException) {
                throw e;
            }
            throw new AssetException("Can't create local file for asset " + asset.toString(), e);
        }
    }

    /**
     * Indicates if a local file-folder for the given Asset already exists.
     * 
     * @param  asset  the Asset
     * @return true="file-folder exists"
     */
    public boolean existsLocalAssetFolder(Asset asset) {
        FileBase localAssetFolder;
        try {
            localAssetFolder = getLocalAssetFolder(asset, false);
        }
        catch (Exception e) {
            return false;
        }
        // Any exception while resolving the folder, including a user cancellation, counts as "no
        // folder".
        return localAssetFolder != null && localAssetFolder.exists() && localAssetFolder.isDirectory();
    }

    @Override
    public boolean existsLocalInfoFile(Asset asset) {
        try {
            FileBase localAssetFolder = getLocalAssetFolder(asset, false);
            return existsLocalInfoFileInFolder(localAssetFolder);
        }
        catch (Exception e) {
            // folder does not exist (or user cancelled) -- no info file available
            return false;
        }
    }

    private boolean existsLocalInfoFileInFolder(FileBase assetFolder) {
        if (assetFolder == null) {
            return false;
        }
        FileBase localInfoFile = assetFolder.getChildFile(INFO_FILE_NAME);
        return (localInfoFile.exists() && localInfoFile.isFile());
    }

    /**
     * Gets the asset folder in the file system that is used for the specified asset.
     * This method generally does not trigger an "choose local folder" dialog if no
     * file system location is defined yet.
     * 
     * @param asset  the asset
     * @param create true="create folder if it does not exist"
     * @return the folder
     * @throws IOException  if error occurs
     * @throws UserCancelledException  if create==true && a choose local folder dialog occurred and was cancelled
     */
    @Override
    public FileBase getLocalAssetFolder(Asset asset, boolean create) throws IOException, UserCancelledException {
        logger.finest("Asset.getLocalAssetFolder create=" + create);
        // With create false and no local root configured, this returns null without creating
        // anything or showing a dialog.
        FileBase parentFolder = getLocalDBFolder(asset.getDBName(), create);
        if (parentFolder == null) {
            return null;
        }
        FileBase localAssetFolder = parentFolder.getChildFile(String.valueOf(asset.getId()));
        if (localAssetFolder.exists()) {
            if (localAssetFolder.isDirectory()) {
                return localAssetFolder;
            }
            else {
                // A plain file with the asset id's name blocks the folder, and this is reported
                // instead of being replaced.
                throw new IOException("File instead of folder found: " + localAssetFolder);
            }
        }
        else if (create) {
            if (!localAssetFolder.mkdir()) {
                throw new IOException("Can't create folder " + localAssetFolder);
            }
        }
        else {
            return null;
        }
        logger.finest("- localAssetFolder=" + localAssetFolder);
        return localAssetFolder;
    }

    /**
     * Gets a folder for the asset inside a newly created temporary folder.
     * The returned asset folder itself is not created.
     * 
     * @param asset
     * @return the folder
     * @throws IOException
     */
    public FileBase createLocalTempAssetFolder(Asset asset) throws IOException {
        // Each call creates a new temporary parent folder, so the returned asset folder path never
        // collides with an earlier one.
        FileBase parentFolder = getTempAssetFolder();
        FileBase localAssetFolder = parentFolder.getChildFile(String.valueOf(asset.getId()));
        return localAssetFolder;
    }

    public FileBase createNewLocalAssetFolder(Asset asset) throws DetailedException, IOException, UserCancelledException {
        logger.info("createNewLocalAssetFolder for asset " + asset);
        FileBase parentFolder = getLocalDBFolder(asset.getDBName(), true);
        FileBase localAssetFolder = parentFolder.getChildFile(String.valueOf(asset.getId()));
        if (localAssetFolder.exists()) {
            logger.info("old asset folder already exists: " + localAssetFolder.getAbsolutePath());
            // try to move asset from old folder to saved folder, if asset has not been saved to the database
            // this is the case if an info file exists in that folder
            if (existsLocalInfoFileInFolder(localAssetFolder)) {
                moveToLocalSavedFolder(asset, localAssetFolder);
            }
            else {
                // otherwise, try to delete files in asset folder
                try {
                    logger.info("deleting old asset folder: " + localAssetFolder.getAbsolutePath());
                    // Only the folder's contents are deleted here. The folder itself is reused, so
                    // the mkdir below is skipped when it still exists.
                    File[] files = localAssetFolder.listFiles();
                    for (int i=0; i<files.length; i++) {
                        FileBase tmpFile = (FileBase) files[i];
                        try {
                            tmpFile.deleteAllEx();
                        }
                        catch (IOException e) {
                            IOException ex = new IOException("Can't delete file " + tmpFile.getAbsolutePath());
                            ex.initCause(e);
                            throw ex;
                        }
                        // deleteAllEx returning normally is not taken as proof of deletion. A file
                        // that still exists afterwards is reported as a failure too.
                        if (tmpFile.exists()) {
                            throw new IOException("Can't delete file " + tmpFile.getAbsolutePath());
                        }
                    }
                }
                catch (IOException e) {
                    // The IOException is converted into a localized DetailedException that names
                    // the asset.
                    getSession().throwDetailedException(e, "error-delete-old-asset-folder",
                            new Object[] { asset });
                }
            }
        }
        // create local folder if not exists yet
        if (!localAssetFolder.exists()) {
            // The folder must exist after mkdir as well; a true result alone is not accepted.
            if (!localAssetFolder.mkdir() || !localAssetFolder.exists()) {
                throw new IOException("Can't create asset folder " + localAssetFolder);
            }
        }
        logger.finest("- localAssetFolder=" + localAssetFolder.getAbsolutePath());
        return localAssetFolder;
    }

    /**
     * Removes a local asset folder for the specified asset. This method does NOT throw exceptions but logs
     * occuring problems. Contents and the asset folder itself are deleted.
     */
    public void removeLocalAssetFolder(Asset asset) {
        FileBase localAssetFolder;
        try {
            // Try to get asset folder, if any.
            localAssetFolder = getLocalAssetFolder(asset, false);
            if (localAssetFolder == null) {
                return;
            }
        }
        catch (Exception e) {
            return;
        }
        
        // invalidate any references into the directory to be removed
        try {
            // StorageItems whose local file sits directly in this folder lose that reference
            // before the folder is removed. Comparing canonical paths makes links and different
            // spellings of the same path match.
            String folderPath = localAssetFolder.getCanonicalPath();
            for (StorageItem storage : asset.getAll(StorageItem.class)) {
                FileBase file = storage.getLocalFile();
                if (file != null && file.getParentFile().getCanonicalPath().equals(folderPath)) {
                    storage.setLocalFile(null);
                }
            }
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "can't detect canonical path", e);
        }
        
        if (!localAssetFolder.isDirectory()) {
            // Don't try to rename a file in place of a folder.
            return;
        }
        logger.info("delete local asset folder: " + localAssetFolder.getAbsolutePath());
        try {
            // The folder is renamed to "<folder>.tmp" first, so a folder with files in exclusive
            // use fails before anything is deleted. If the rename or the delete fails, a direct
            // recursive delete is attempted and only logged; this method never throws.
            FileBase tmpFolder = ClientFileFactory.getInstance().toFileBase(
                    new File(localAssetFolder.getAbsolutePath() + ".tmp"));
            tmpFolder.renameFrom(localAssetFolder);
            tmpFolder.deleteAll();
        }
        catch (IOException e) {
            logger.warning("can't remove local asset folder: " + localAssetFolder.getAbsolutePath()
                    + " - " + e.getMessage());
            localAssetFolder.deleteAll();
            if (localAssetFolder.exists()) {
                FileBase localInfoFile = localAssetFolder.getChildFile(INFO_FILE_NAME);
                if (localInfoFile.exists()) {
                    logger.warning("can't delete local info file " + localInfoFile.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * Tells you if a local asset folder for the specified asset can be removed, that is,
     * if it doesn't have files open in any application. This method does NOT throw exceptions
     */
    public boolean canRemoveLocalAssetFolder(Asset asset) {
        FileBase localAssetFolder = null;
        try {
            // Try to get local asset folder
            localAssetFolder = getLocalAssetFolder(asset, false);
        }
        catch (Exception e) {}
        // If no folder to remove, it is OK.
        if (localAssetFolder == null) {
            return true;
        }
        if (!localAssetFolder.isDirectory()) {
            // Don't try to rename a file in place of a folder.
            return true;
        }
        FileBase tmp_file = ClientFileFactory.getInstance().toFileBase(
                new File(localAssetFolder.getPath() + ".tmp"));
        try {
            // Try to rename to test if files are in exclusive use
            tmp_file.renameFrom(localAssetFolder);
            // Rename back under original name
            localAssetFolder.renameFrom(tmp_file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads an existing local info file of an asset.
     * This method does NOT check if a local info file exists -- it just tries to read it.
     * 
     * @param assetRef  the AssetRef of the asset
     * @throws UserCancelledException  if the local folder selector dialog must be shown but user cancelled it
     * @throws DetailedException  if info file is empty or corrupt
     * @return the infoFileXml or null if no local info file exists
     */
    public AXml getContentOfLocalInfoFile(AssetRef assetRef) throws UserCancelledException, DetailedException {
        
        try {
            FileBase localAssetFolder = getLocalAssetFolder(assetRef.getAsset(), false);
            if (localAssetFolder == null) {
                return null;
            }
            FileBase localInfoFile = localAssetFolder.getChildFile(INFO_FILE_NAME);
            // A missing folder or a missing info file yields null. Any other failure, including a
            // parse error, becomes a DetailedException.
            if (!localInfoFile.exists()) {
                return null;
            }
            logger.info("read local info file of asset " + assetRef + ": " + localInfoFile);
            return CXmlUtil.parse(localInfoFile); 
        }
        catch (UserCancelledException e) {
            throw e;
        }
        catch (Exception e) {
        	throw new DetailedException("Can't read info file of asset (" + assetRef + ")", e.getMessage(), e);
        }
    }

    /**
     * Reads an existing local info file of an asset.
     * 
     * @param assetRef  the AssetRef of the asset
     * @throws UserCancelledException  if the local folder selector dialog must be shown but user cancelled it
     * @throws DetailedException if the info file is corrupt
     * @return true if an info file exists and was read, false if no info file was found
     */
    public boolean readLocalInfoFile(AssetRef assetRef) throws DetailedException, UserCancelledException {
        logger.fine("readLocalInfoFile: " + assetRef);
        
        AXml infoFileXml = getContentOfLocalInfoFile(assetRef);
        if (infoFileXml == null) {
            return false;
        }

        // remember the current ref_id, as updating from the info file replaces it
        int refID = assetRef.getAsset().getRefId(-1);
        // Detaching the parsed root before passing it to updateFromXml; the asset is rebuilt from
        // this element, and its previous ref_id was saved just above because the update replaces
        // it.
        infoFileXml.remove();

        assetRef.updateFromXml(infoFileXml);
        
        // and set back the ref_id, if there was one
        Asset asset = assetRef.getAsset();
        // A ref_id of -1 means the asset had none before the update, so the value read from the
        // info file is kept in that case.
        if (refID != -1) {
            asset.setRefId(refID);
        }
        return true;
    }
    
    /**
     * Checks if write access to local info file is possible.
     * 
     * @param assetRef  the asset
     * @throws Exception  if error occurs
     */
    public void checkWriteAccessToLocalInfoFile(AssetRef assetRef) throws Exception {
        FileBase localAssetFolder = getLocalAssetFolder(assetRef.getAsset(), true);
        FileBase localInfoFile = localAssetFolder.getChildFile(INFO_FILE_NAME);
        try {
            // An existing, non-empty info file is parsed and written back onto itself, which
            // proves write access without changing its content.
            if (localInfoFile.exists() && localInfoFile.length() > 0) {
                // Check for write access only
                // -> copy exiting info file to itself
                if (!localInfoFile.canWrite()) {
                    throw new IOException("no write access");
                }
                AXml infoXml = CXmlUtil.parse(localInfoFile);
                infoXml.exportXmlPretty(localInfoFile, "UTF-8");
            }
            else {
                // Check for write access only
                // -> create temporary file
                AXml dummy = AXml.createElement("dummy");
                dummy.exportXml(localInfoFile, "UTF-8");
                localInfoFile.deleteAll();
            }
        }
        catch (Exception e) {
            throw new AssetException("Cannot write to local info file of asset " + assetRef.getDisplayName() + ": " + localInfoFile.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Creates a local info file for the specified asset.
     * 
     * @param assetRef
     * @throws UserCancelledException  if the local folder selector dialog must be shown but user cancelled it
     * @throws IOException if the info file can't be written
     */
    public void writeLocalInfoFile(AssetRef assetRef) throws Exception {
        logger.fine("writeLocalInfoFile " + assetRef);
        Asset asset = assetRef.getAsset();
        // A registered asset is deep-cloned so that clearing ref_ids and adding namespace
        // declarations below only touch the copy written to disk. An unregistered asset is changed
        // in place.
        if (assetRef.isRegistered()) {
            // never alter a live record - thus create a copy for single temporary use
            asset = asset.cloneDeep();
        }
        DXml.addNamespaceDecl(asset.xml());
        
        // ref_ids are cleared on the asset element and on its direct child elements before export,
        // so the info file never carries them. readLocalInfoFile restores the ref_id held in
        // memory after reading the file back.
        asset.setRefId(null);
        removeRefIDsRecursive(asset.xml());

        FileBase localAssetFolder = getLocalAssetFolder(asset, true);
        FileBase localInfoFile = localAssetFolder.getChildFile(INFO_FILE_NAME);
        logger.info("write local info file of asset " + assetRef + ": " + localInfoFile);
        try {
            asset.xml().exportXmlPretty(localInfoFile, "UTF-8");
            // A zero length also covers a file that does not exist, so an export that silently
            // produced nothing is treated like an I/O failure and goes to the fallback path.
            if (localInfoFile.length() == 0) {
                // the exported file may be missing or empty without an exception
                throw new IOException("file does not exist or is empty");
            }
        } catch (IOException e) {
            // Try to write to a temporary file, delete the info file and rename
            logger.log(Level.SEVERE, "Cannot write local info file for asset " + assetRef.getId() + " (will try delete and rename): " + localInfoFile.getAbsolutePath(), e);
            try {
                // The fallback writes to a unique "info.tmp*" sibling, deletes the old info file
                // and renames the temporary file into its place. The retry never overwrites the
                // original file directly. The name starts with "info.", which createNewLocalFile
                // keeps asset files from using.
                FileBase tempFile = FileUtil.getUniqueFile(localAssetFolder.getChildFile("info.tmp"), Integer.MAX_VALUE);
                asset.xml().exportXml(tempFile, "UTF-8");
                localInfoFile.deleteAll();
                localInfoFile.renameFrom(tempFile);
                if (localInfoFile.length() == 0) {
                    throw new IOException("file does not exist or is empty");
                }
            } catch (IOException e2) {
                logger.log(Level.SEVERE, "Cannot write local info file for asset " + assetRef.getId() + ": " + localInfoFile.getAbsolutePath(), e2);
                // Both write attempts have failed here, so the asset folder may hold no info file,
                // or a stale one. The message therefore tells the user to abort the checkout.
                throw new AssetException("Critical error: Cannot write local info file for asset " + assetRef.getDisplayName() + ". A checkout abort of the asset is recommended. File path: " + localInfoFile.getAbsolutePath(), e2);
            }
        }
    }

    /** Removes ref_id from the given element and its direct child elements. */
    private static void removeRefIDsRecursive(AXml xml) {
        DXml.setRefId(xml, null);
        // Only one level of child elements is visited; grandchildren keep their ref_id.
        for (AXml element = xml.getFirstChildElement(); element != null; element = element.getNextSiblingElement()) {
            DXml.setRefId(element, null);
        }
    }

    /**
     * Gets the default folder for local assets.
     * 
     * @param create  true="create folder if it does not exist"
     * @throws UserCancelledException  if user cancelled a dialog to select a local file folder (then this exception is raised)
     */
    @Override
    public FileBase getLocalFolder(boolean create) throws UserCancelledException {
        logger.finest("AssetManager.getLocalFolder create=" + create);
        UserPreferences prefs = getSession().getUserPreferences();
        // check if user or system has already defined a folder
        FileBase localFolder = readLocalFolderPathFromPrefs(prefs);
        // A folder from the preferences is only used if it is already a directory. With create
        // false, a missing folder yields null and no dialog is shown.
        if (localFolder != null && localFolder.isDirectory()) {
            // yes, use this folder
            return localFolder;
        }
        if (!create) {             // do not create anything -- just tell if folder is available
            return null;
        }

        // so create a new folder

        if (localFolder != null && localFolder.exists()) {
            // can't create already existing folder
            localFolder = null;
        }
        
        // read option on creating local folder automatically
        boolean autoCreate = prefs.getXml().getBoolean("asset@create-local-folder", false);
        // A folder that is configured but does not exist is created only when
        // "asset@create-local-folder" is true. If that is off, or the path names an existing
        // non-folder, or mkdirs fails, the user is asked to choose a folder.
        if (autoCreate && localFolder != null) {
            logger.info("create new local folder: " + localFolder);
            if (!mkdirs(localFolder)) {
                // folder can't be created: ask user for alternative folder
                localFolder = null;
            }
        }
        if (localFolder == null || !autoCreate) {
            // user cancellation will lead to UserCancelledException here...
            logger.info("user must select local folder...");
            // defineLocalFolder either returns a folder or throws UserCancelledException, so
            // localFolder is not null after this point.
            localFolder = defineLocalFolder();
        }

        Check.isTrue(localFolder.isDirectory(), "internal error: local folder does not exist: {0}",
                new Object[] { localFolder });
        
        // remember the current selection as the new prefs value
        prefs.getXml().put("asset@local-folder", localFolder.toString());
        prefs.notifyChange();
        logger.info("----> new local folder: " + localFolder);
        return localFolder;
    }

    private boolean mkdirs(FileBase dir) {
        try {
            if (dir.mkdirs()) {
                return true;
            }
        }
        catch (RuntimeException e) {
            logger.log(Level.WARNING, "Can't create local folder: " + dir, e);
            return false;
        }
        logger.warning("Can't create local folder: " + dir);
        return false;
    }
    
    private FileBase readLocalFolderPathFromPrefs(UserPreferences prefs) {
        String localFolderPath = prefs.getXml().get("asset@local-folder");
        logger.finest("- localFolderPath=" + localFolderPath);
        if (localFolderPath != null && !localFolderPath.equals("")) {
            // Both "${user.home}" and "%{user.home}" are accepted, and "${...}" is checked first.
            // Only the first form found is replaced. A missing "user.home" property makes the
            // whole path unusable, so null is returned.
            String token = "${user.home}";
            int tokenIndex = localFolderPath.indexOf(token);
            if (tokenIndex == -1) {
                token = "%{user.home}";
                tokenIndex = localFolderPath.indexOf(token);
            }
            if (tokenIndex != -1) {
                String homeDir = System.getProperty("user.home");
                if (homeDir == null) {
                    return null;
                }
                // For a "file:" URL on a platform whose separator is not "/", the home directory's
                // separators are turned into "/". For example, C:\Users\x becomes C:/Users/x
                // before substitution.
                if (localFolderPath.startsWith("file:") && !"/".equals(File.separator)) {
                    // URL components always separates with "/"
                    homeDir = homeDir.replace(File.separatorChar, '/');
                }
                localFolderPath = localFolderPath.replace(token, homeDir);
            }
            // A "file:" URL is converted into an absolute file-system path. A malformed URL is
            // logged and treated as no folder configured.
            if (localFolderPath.startsWith("file:")) {
                try {
                    FileURL fileURL = new FileURL((String) null, localFolderPath);
                    localFolderPath = fileURL.getAbsolutePath();
                }
                catch (MalformedURLException e) {
                    logger.warning("illegal file URL specified for local folder: " + localFolderPath);
                    return null;
                }
            }
            return ClientFileFactory.getInstance().toFileBase(new File(localFolderPath));
        }
        return null;
    }

    @Override
    public boolean existsLocalFolder() {
        try {
            // This passes create true, so it may create the folder or show the choose-folder
            // dialog. A cancel yields false.
            return getLocalFolder(true) != null;
        }
        catch (UserCancelledException e) {
            return false;
        }
    }
    
    /**
     * Gets the local folder used for a specific database.
     * 
     * @param dbName  the database name
     * @param create  true="create folder if it does not exist"
     * @return the folder
     * @throws IOException if folder can't be created
     * @throws UserCancelledException if a modal dialog "choose default folder" has occurred and was cancelled.
     */
    public FileBase getLocalDBFolder(String dbName, boolean create) throws IOException, UserCancelledException {
        FileBase localFolder = getLocalFolder(create);
        if (localFolder == null) {
            return null;
        }
        // replace characters that are not allowed in file names
        dbName = MiscUtilities.replaceCharsForbiddenInFileNames(dbName, AppEnvironment.isWindows()); 
        FileBase localDBFolder = localFolder.getChildFile(dbName);
        // With create false, a DB folder that does not exist is still returned. Callers check
        // exists() themselves.
        if (!localDBFolder.exists()) {
            if (create) {
                if (!localDBFolder.mkdir()) {
                    throw new IOException("Can't create local DB folder: " + localDBFolder);
                }
            }
        }
        else if (!localDBFolder.isDirectory()) {
            throw new IOException("Local folder exists but is not a directory: " + localDBFolder);
        }
        return localDBFolder;
    }
    
    /**
     * Gets the local folder used for checked out assets of the online database of
     * ApplicationSession (folder level for databases).
     * 
     * @param create  if a folder should be created if it does not exist yet
     * @return the folder
     * @throws IOException if folder can't be created
     * @throws UserCancelledException  if create==true && a choose local folder dialog occurred and was cancelled
     */
    public FileBase getLocalDBFolder(boolean create) throws IOException, UserCancelledException {
        // Offline sessions have no database folder, so this returns null.
        if (!getSession().isOnline()) {
            return null;
        }
        return getLocalDBFolder(getSession().getDatabaseName(), create);
    }
    
    /**
     * Gets the local folders used for assets of specified database.
     * Only folders with a numeric name that contain an info file are returned.
     * 
     * @param dbName  the database name
     * @return array of local folders
     */
    public FileBase[] getLocalAssetFolders(String dbName) {
    	FileBase dbFolder = null;
    	try {
            dbFolder = getLocalDBFolder(dbName, false);
        }
    	catch (Exception e) {}

        if (dbFolder == null) {
            return new FileBase[0];
        }
        
        File[] files = dbFolder.listFiles();
        if (files == null) {
            return new FileBase[0];
        }
        List<FileBase> assetFolders = new ArrayList<FileBase>(files.length);
        for (int i=0; i<files.length; i++) {
            FileBase file = (FileBase) files[i];
            if (file.isDirectory()) {
                try {
                    // The folder name must parse as an int, so names that only fit in a long, such
                    // as 3000000000, are skipped here. They are accepted by
                    // getDeletedLocalAssetFolders, which parses a long.
                    Integer.parseInt(file.getName());
                    FileBase infoFile = file.getChildFile(INFO_FILE_NAME);
                    if (infoFile.exists()) {
                        assetFolders.add(file);
                    }
                }
                catch (NumberFormatException e) {
                    // no numeric folder name
                }
            }
        }
        return assetFolders.toArray(new FileBase[assetFolders.size()]);
    }
    
    /**
     * Gets the local folders used for assets that have no info file anymore and
     * contain no visible sub folders. For these folders we can't find an associated
     * asset, that is they are not required anymore.
     * 
     * @return array of local folders
     */
    public FileBase[] getDeletedLocalAssetFolders() {
        FileBase localFolder = null;
        try {
            localFolder = getLocalFolder(false);
        }
        catch (Exception e) {}

        if (localFolder == null) {
            return new FileBase[0];
        }
        
        File[] dbFolders = localFolder.listFiles();
        if (dbFolders == null || dbFolders.length == 0) {
            return new FileBase[0];
        }

        List<FileBase> deletedAssetFolders = new ArrayList<FileBase>();
        for (int i=0; i<dbFolders.length; i++) {
            // Database folders are the visible, writable folders with non-numeric names, so
            // numeric asset folders and "saved" are told apart this way.
            if (isValidDBFolder(dbFolders[i])) {
                File[] assetFolders = dbFolders[i].listFiles();
                if (assetFolders != null && assetFolders.length != 0) {
                    for (int j=0; j<assetFolders.length; j++) {
                        FileBase assetFolder = (FileBase) assetFolders[j];
                        if (assetFolder.isDirectory()) {
                            try {
                                // test if dir name is a numeric id
                                long assetId = Long.parseLong(assetFolder.getName());
                                // Only asset folders whose numeric name is at least 10000 are
                                // candidates for removal.
                                if (assetId >= 10000L) {
                                    FileBase infoFile = assetFolder.getChildFile(INFO_FILE_NAME);
                                    // An asset folder counts as deleted only when it has no info
                                    // file and no visible sub-folder. Hidden sub-folders do not
                                    // keep a folder.
                                    if (!infoFile.exists()) {
                                        // check for visible sub folders
                                        boolean haveSubDir = false;
                                        File[] bases = assetFolder.listFiles();
                                        for (File f : bases) {
                                            if (!f.isHidden() && f.isDirectory()) {
                                               haveSubDir=true;
                                               break;
                                            }
                                        }
                                        if (!haveSubDir) {
                                            deletedAssetFolders.add(assetFolder);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                // no numeric folder name
                            }
                        }
                    }
                }
            }
        }
        return deletedAssetFolders.toArray(new FileBase[deletedAssetFolders.size()]);
    }

    /**
     * Tests if a file is a visible, writable directory without a numeric name.
     * 
     * @param file  the file to test
     */
    private boolean isValidDBFolder(File file) {
        if (file.isDirectory() && !file.isHidden() && file.canWrite()) {
            try {
                Long.parseLong(file.getName());
                return false;
            }
            catch (NumberFormatException e) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Removes all local asset folders that has no checked out asset. The folders will be deleted including
     * content. If one or more files can't be deleted (e.g. open in other applications), the folder is kept
     * and silently ignored.
     */
    public void removeDeletedLocalAssetFolders() {
        FileBase[] deletedFolders = getDeletedLocalAssetFolders();
        
        // Avoid accidental deletion of a great number of invalid local asset folders for extra safety.
        if (deletedFolders.length > 100) {
            logger.warning("Too many deleteable local asset folders found - will not delete any folder");
            return;
        }

        for (int i=0; i<deletedFolders.length; i++) {
            FileBase assetFolder = deletedFolders[i];
            logger.info("deleting invalid local asset folder " + assetFolder.getAbsolutePath());
            try {
                // A folder that cannot be fully deleted is only logged, and the loop continues
                // with the next one.
                assetFolder.deleteAllEx();
            }
            catch (IOException e) {
                logger.warning("can't delete local asset folder " + assetFolder.getAbsolutePath() + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Gets the number of local checked out assets (checked out by this client).
     * 
     * @return  the count
     */
    public int getCountLocalCheckedoutAssets() {
        if (!getSession().isOnline()) {
            return 0;
        }
        
        FileBase[] assetFolders = getLocalAssetFolders(getSession().getDatabaseName());

        try {
            XMLAssetQuery xaq = new XMLAssetQuery();
            xaq.addCondition("evtator:function.my-checkedout", 1);
            xaq.setCountRows(true);
            QueryAssetsAction qaa = new QueryAssetsAction(xaq);
            qaa.setCreateResultAssets(false);
            qaa.startExecution();
    
            // compare result assets with local assets, otherwise assets checked out to other clients will be counted
            LinkedList<Integer> assetIds = new LinkedList<Integer>();
            for (AXml asset = qaa.getResultAssetsXml().getFirstChild(); asset != null; asset = asset.getNextSibling()) {
                assetIds.add(asset.getAttrInt("id", -1));
            }
            int assetCount = 0;
            for (Integer id : assetIds) {
                for (FileBase fb : assetFolders) {
                    // This is a substring match on the whole absolute path, so an id can also
                    // match a longer folder name or a parent path that contains those digits.
                    if (fb.getAbsolutePath().contains("" + id)) {
                        assetCount++;
                        break;
                    }
                }
            }
            return assetCount;
        } catch (Exception e) {
            // number of local folders as backup solution
            return assetFolders.length;
        }
    }
    
    /**
     * Gets or creates the saved_folder that receives old asset folders which still contain an info file.
     * 
     * @param create  true="create folder if it does not exist"
     * @return the saved_folder
     * @throws IOException  if folder could not be created
     * @throws UserCancelledException  if user cancelled
     */
    private FileBase getLocalSavedFolder(boolean create) throws IOException, UserCancelledException {
        FileBase localFolder = getLocalFolder(create);
        if (localFolder == null) {
            return null;
        }
        FileBase localSavedFolder = localFolder.getChildFile(NAME_SAVED_FOLDER);
        if (localSavedFolder.exists()) {
            if (localSavedFolder.isDirectory()) {
                // OK
            }
            else {
                throw new IOException("File instead of directory found: " + localSavedFolder.getAbsolutePath());
            }
        }
        else {
            // The "saved" folder is always created if missing, whatever create says; the create
            // flag only affects the local root folder.
            if (!localSavedFolder.mkdir() || !localSavedFolder.exists()) {
                throw new IOException("Can't create folder " + localSavedFolder);
            }
        }
        return localSavedFolder;
    }

    /**
     * Moves local asset folder to the "saved asset folder". I/O errors are converted to DetailedExceptions.
     * 
     * @param asset
     * @param assetFolder
     * @throws UserCancelledException  if user cancelled
     * @throws DetailedException on error
     */
    private void moveToLocalSavedFolder(Asset asset, FileBase assetFolder) throws DetailedException, UserCancelledException {
        try {
            if (assetFolder == null || !assetFolder.exists()) {
                return;
            }
            FileBase savedFolder = getLocalSavedFolder(true);
            // A unique name under "saved" keeps an earlier saved copy of the same asset id from
            // being overwritten.
            FileBase targetFolder = FileUtil.getUniqueFile(
                    savedFolder.getChildFile(assetFolder.getName()), FileUtil.getMaxDirnameLength());
            logger.info("move asset folder to saved folder: " + assetFolder.getAbsolutePath() +
                    " --> " + targetFolder.getAbsolutePath());
            targetFolder.renameFrom(assetFolder);
            // A rename that does not throw is checked as well: if the target does not exist
            // afterwards, a DetailedException is raised.
            if (!targetFolder.exists()) {
                getSession().throwDetailedException("error-move-to-saved-folder", new Object[] { asset });
            }
        }
        catch (IOException e) {
            getSession().throwDetailedException(e, "error-move-to-saved-folder", new Object[] { asset });
        }
    }
    
    /** Creates a new temporary asset folder. */
    private FileBase getTempAssetFolder() throws IOException {
        // create a file that doesn't exist yet to get a potential local folder name
        FileBase localTempFolder = ClientFileFactory.getInstance().createTempFile("asset", "", getTempFolder());
        localTempFolder.delete();
        if (!localTempFolder.mkdir()) {
            throw new IOException("Can't create folder at " + localTempFolder);
        }
        logger.finest("AssetManager.getLocalTempFolder=" + localTempFolder.getAbsolutePath());
        return localTempFolder;
    }

    /**
     * Shows dialog to define the location for local assets in the file system.
     * 
     * @return the selected folder
     * @throws UserCancelledException  if user cancelled dialog
     */
    private FileBase defineLocalFolder() throws UserCancelledException {
        FolderChooser chooser = new FolderChooser();
        File folder = chooser.show();
        return folder == null ? null : ClientFileFactory.getInstance().toFileBase(folder);
    }
    
    /**
     * Gets the asset id for local file path. The given file may point to an content item provided
     * that it is in an asset folder.
     * 
     * @param file the file
     * @return the asset id or value less than zero
     */
    public int getAssetIdOfLocalFilePath(File file) {
        try {
            FileBase localFolder = getLocalFolder(false);
            if (localFolder == null || !localFolder.exists() || !localFolder.isDirectory()) {
                return -1;
            }
            
            // test if file is in local folder
            String filePath = file.getCanonicalPath();
            // A file outside the local root gives -1. Inside it, the direct parent folder's name
            // must be numeric; otherwise parsing fails and -1 is returned.
            if (!filePath.startsWith(localFolder.getCanonicalPath())) {
                return -1;
            }
            
            // asset folder is always direct parent
            String idString = file.getParentFile().getName();
            // test, if parent folder name is a numeric id
            return Integer.parseInt(idString);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Selects a template for asset.
     * First, it is checked if related templates (of content) are available. If a related template exists, then
     * it is selected. Otherwise, the user is asked to select a template manually from the client.
     * 
     * @param action  the invoking action
     * @param assetRef  the AssetRef of the asset to create
     * @param templateFeatureKey  the assets' feature which grants access to the template for editing assets of the same base type
     * @param templateType  the type of template to look for
     * @param masterStorageNeeded  if master storage of the template asset is needed
     * @param dialogTitle  dialog message title
     * @param dialogMessage  dialog message text
     * @return the selected template asset ref
     */
    @Deprecated
    public AssetRef selectTemplateAssetRef(Action action, AssetRef assetRef, String templateFeatureKey, String templateType, boolean masterStorageNeeded, String dialogTitle, String dialogMessage) throws UserCancelledException, Throwable {
        AssetRef[] templates = getTemplateAssetRefsRelated(action, assetRef, templateFeatureKey, masterStorageNeeded);
        AssetRef template;
        // One related template is used directly. With none, the query-based templates are used,
        // and null is returned if there are none at all. Otherwise the user picks one, and a
        // cancel throws UserCancelledException.
        if (templates.length == 1) {
            // only one related template found
            template = templates[0];
        }
        else {
            if (templates.length == 0) {
                // no related template found: use the query-based approach
                templates = getTemplateAssetRefs(action, assetRef, assetRef.getType(), templateType, masterStorageNeeded, true);
                if (templates.length == 0) {
                    // no template at all: return null
                    return null;
                }
            }
            // more then one template:
            // show template selection dialog
            template = showSelectTemplateDialog(action, assetRef, templates, dialogTitle, dialogMessage);
        }
        // OK, got one template
        logger.info("selected template for asset " + assetRef + ": " + template);
        return template;
    }

    /**
     * Shows dialog to select a template of an asset.
     * 
     * @param action  the invoking action
     * @param assetRef  the related asset
     * @param templates  the available templates to select
     * @param dialogTitle  dialog message title
     * @param dialogMessage  dialog message text
     * @return the selected template
     */
    private AssetRef showSelectTemplateDialog(Action action, AssetRef assetRef, AssetRef[] templates, String dialogTitle, String dialogMessage) throws UserCancelledException {
        return showSelectAssetDialog(action, assetRef, templates, dialogTitle, dialogMessage);
    }
    

    /**
     * Shows dialog to select an asset.
     * 
     * @param action  the invoking action
     * @param assetRef  the related asset
     * @param assetRefSelectItems  the available assets to select
     * @param title  dialog title
     * @param message  dialog message text
     * @return the selected asset
     */
    @Deprecated
    public static AssetRef showSelectAssetDialog(Action action, AssetRef assetRef, AssetRef[] assetRefSelectItems, String title, String message) throws UserCancelledException {
        List<AssetRefSelectItem> itemList = new ArrayList<AssetRefSelectItem>(assetRefSelectItems.length);
        for (int i=0; i<assetRefSelectItems.length; i++) {
            itemList.add(new AssetRefSelectItem(assetRefSelectItems[i]));
        }
        return showSelectAssetDialog(action, title, message, itemList);
    }

    /**
     * Shows dialog to select an asset.
     * 
     * @param action  the invoking action
     * @param assetRef  the related asset
     * @param assetRefSelectItems  the available assets to select
     * @param title  dialog title
     * @param message  dialog message text
     * @return the selected asset
     */
    public static AssetRef showSelectAssetDialog(Action action, AssetRef assetRef, Collection<AssetRef> assetRefSelectItems, String title, String message) throws UserCancelledException {
        List<AssetRefSelectItem> itemList = new ArrayList<AssetRefSelectItem>(assetRefSelectItems.size());
        for (AssetRef item : assetRefSelectItems) {
            itemList.add(new AssetRefSelectItem(item));
        }
        return showSelectAssetDialog(action, title, message, itemList);
    }

    private static AssetRef showSelectAssetDialog(Action action, String title, String message, List<AssetRefSelectItem> itemList) throws UserCancelledException {
        // The action is hidden while the modal dialog is shown. A cancel throws before
        // action.show() runs.
        action.hide();
        // The dialog lists items by their toString, as "name (ID id)".
        AssetRefSelectItem item = (AssetRefSelectItem) DialogFactory.showSelectDialog(title, message, itemList, action.getOwnerWindowComponent());
        if (item == null) {
            throw new UserCancelledException();
        }
        action.show();
        return item.getAssetRef();
    }

    private static final class AssetRefSelectItem {
        
        private final AssetRef assetRef;
        
        public AssetRefSelectItem(AssetRef assetRef) {
            this.assetRef = assetRef;
        }
        
        @Override
        public String toString() {
            Asset asset = assetRef.getAsset();
            return asset.getName() + " (ID " + asset.getId() + ")";
        }

        public AssetRef getAssetRef() {
            return assetRef;
        }
    }

    /**
     * Small helper that shows a folder chooser dialog on the UI thread.
     */
    private final class FolderChooser implements Task<File> {
        @Override
        public File run() throws Exception {
            String title = getSession().getLocalizedString("choose-local-folder-title", new Object[0]);
            String approveText = ApplicationSession.getSession().getLocalizedString("choose-folder-select", new Object[0]);
            CSFileChooser chooser = new CSFileChooser(new File(System.getProperty("user.home")));
            chooser.setDialogTitle(title);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setApproveButtonText(approveText);
            int result = chooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                return chooser.getSelectedFile();
            }
            return null;
        }

        public File show() throws UserCancelledException {
            // The chooser runs on the UI thread through invokeAndWait. A null result, meaning the
            // dialog was not approved, becomes UserCancelledException.
            File f = UIUtilities.invokeAndWait(this);
            if (f == null) {
                throw new UserCancelledException();
            }
            return f;
        }
    }

    /**
     * Get all assets that are checked out inside the given parent asset.
     * Works even if the parent asset is checked out by another user and local info file
     * does not exist.
     * @param action
     * @param parentAssetRef
     * @return array of AssetRef
     * @throws Exception
     */
    public AssetRef[] getCheckedoutInsideAssetRefs(Action action, AssetRef parentAssetRef) throws Exception, UserCancelledException {
        if (!getSession().isOnline()) {
            return new AssetRef[0]; // offline
        }
        if (!parentAssetRef.getAsset().isCheckedout()) {
            return new AssetRef[0];
        }

        // Local info files are used only when the parent is checked out by the current user and
        // its info file exists here. In every other case the server is queried.
        boolean isLocal 
            = parentAssetRef.getAsset().getCheckedOutBy() != -1
            && parentAssetRef.getAsset().getCheckedOutBy() == action.getSession().getUserID()
            && existsLocalInfoFile(parentAssetRef.getAsset());

        if (isLocal) {
            // parent asset is checked out locally: use the local info files
            AssetRef[] localCheckedoutAssets = getLocalCheckedoutAssetRefs(action);
            
            List<AssetRef> result = new ArrayList<AssetRef>(localCheckedoutAssets.length);
            for (AssetRef assetRef : localCheckedoutAssets) {
                // Null entries from the load are skipped.
                if (assetRef != null && assetRef.getAsset().getCheckedOutInsideId() == parentAssetRef.getId()) {
                    result.add(assetRef);
                }
            }
            return result.toArray(new AssetRef[result.size()]);
        }

        // parent asset is not checked out locally: must use server query
        try {
            XMLAssetQuery query = new XMLAssetQuery();
            // query mode for checked out assets
            query.setQueryMode(XMLAssetQueryBase.QueryMode.CHECKEDOUT);
            query.addCondition("evtator:asset.checked_out_inside_id", parentAssetRef.getId());
            List<AssetRef> result = QueryAssetsAction.executeQuery(action, query);
            return result.toArray(new AssetRef[result.size()]);
        }
        catch (Exception e) {
            throw e;
        }
        catch (Error e) {
            throw e;
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the AssetRefs of all the assets which have a local info file.
     * Note that the assets are not necessarily checked out by the current user:
     * having a local info file indicates that asset have been checked out by this user.
     * 
     * @param action  this action will be passed into the AssetRef's for later use.
     * @return  AssetRef array
     * @throws UserCancelledException  if user cancelled a dialog (e.g. choose local folder)
     * @throws Exception  if error occurs
     */
    public AssetRef[] getLocalCheckedoutAssetRefs(Action action) throws UserCancelledException, Exception {
        FileBase localFolder = getLocalDBFolder(false);
        if (localFolder == null || !localFolder.exists() || !localFolder.isDirectory()) {
            return new AssetRef[0];
        }
        
        File[] localFolderItems = localFolder.listFiles();
        if (localFolderItems == null) {
            return new AssetRef[0];
        }
        
        List<AssetCacheKey> localAssetKeys = new ArrayList<AssetCacheKey>();
        for (File f : localFolderItems) {
            if (f == null || !f.exists() || f.isHidden() || !f.isDirectory()) {
                // not a valid folder
                continue;
            }
            
            long assetId = -1;
            try {
                assetId = Long.valueOf(f.getName());
            }
            catch (NumberFormatException exc) {
                // no numeric folder name
                continue;
            }
            
            // only load assets that have a local info file
            if (existsLocalInfoFileInFolder((FileBase) f)) {
                // Only folders with a numeric name and an info file are loaded. The assets
                // themselves come from the server, not from the info files.
                localAssetKeys.add(new AssetCacheKey(assetId, 0, -2));
            }
        }

        // After creating the list of asset keys, load the assets from the server
        if (localAssetKeys.isEmpty()) {
            return new AssetRef[0];
        }
        return LoadAssetsAction.loadAssetsByKeys(action, localAssetKeys);
    }

    /**
     * Gets the ids of all the assets which have a local info file
     * having a given checked_out_inside_id.
     * Note that the assets are not necessarily checked out by the current user:
     * having a local info file indicates that asset have been checked out by this user.
     * 
     * @param parentAssetId  asset id of parent asset
     * @param resultIds  Collection to add the asset ids to
     * @throws UserCancelledException  if user cancelled a dialog (e.g. choose local folder)
     * @throws Exception  if error occurs
     */
    public void getCheckedoutInsideIds(long parentAssetId,
            Collection<Long> resultIds) throws UserCancelledException, Exception {

        FileBase localFolder = getLocalDBFolder(false);
        if (localFolder == null || !localFolder.exists() || !localFolder.isDirectory()) {
            return;
        }
        
        File[] files = localFolder.listFiles();
        // Sorting makes the ids arrive in folder-name order.
        Arrays.sort(files);
        for (File f : files) {
            if (f.exists() && !f.isHidden() && f.isDirectory()) {
                FileBase localInfoFile = ((FileBase) f).getChildFile(INFO_FILE_NAME);
                if (localInfoFile.exists()) {
                    long assetId = -1;
                    try {
                        assetId = Long.valueOf(f.getName());
                    }
                    catch (NumberFormatException exc) {
                        // no numeric folder name
                        continue;
                    }
                    AXml infoFile = CXmlUtil.parse(localInfoFile);
                    // The parent id is read from the info file's root attribute, not from the
                    // server. Assets whose info file has no checked_out_inside_id fall back to -1
                    // and only match a parentAssetId of -1.
                    if (infoFile.getAttrLong("checked_out_inside_id", -1L) == parentAssetId) {
                        resultIds.add(assetId);
                    }
                }
            }
        }
    }

}
