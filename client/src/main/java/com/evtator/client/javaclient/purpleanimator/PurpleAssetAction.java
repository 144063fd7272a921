package com.evtator.client.javaclient.purpleanimator;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.layout.PlacementType;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PurpleAssetAction extends DefaultAssetAction
{
    @SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger(PurpleAssetAction.class.getName());
    private static final String PREVIEW_FILE_PATTERN = "thumb-page{0}.png";
    private static final String STXML_FILE_PATTERN = "index-Page-{0}.stxml";

    /**
     * Path to the current asset in Purple open document.
     */
    private FileBase documentFile;

    /**
     * Constructor.
     *
     * @param appSession                the {@link ApplicationSession}
     * @param assetApplication          the {@link AssetApplication} of this action
     * @param assetRef                  an {@link AssetRef} which represents an asset managed by the
     *                                  DefaultAssetApplication
     * @param actionID                  an unique event ID related to the action or command
     */
    public PurpleAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef,
                             int actionID)
    {
        super(appSession, assetApplication, assetRef, actionID);
    }

    /**
     * Extended method.
     *
     * @param cmdState                  bypassed command state, the next executed part of the command
     * @throws Exception
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetAction#cmdCheckoutLocal(int)
     */
    @Override
    public void cmdCheckoutLocal(int cmdState) throws Exception
    {
        Asset asset = assetRef.getAsset();

        // only attributes - only metadata can be changed
        if (asset.isOnlyAttributes())
        {
            super.cmdCheckoutLocal(cmdState);
            return;
        }

        switch (cmdState)
        {
            case 6:
                logger.info("checkout local with Purple");

                // bring purple application to front
                boolean purpleStarted = false;
                try
                {
                    PurpleCommands.Register command = new PurpleCommands.Register();
                    command.executeSync();
                    purpleStarted = true;
                }
                catch (Exception e)
                {
                    logger.warning("Failed to register with Purple (Purple not started?): " + e.getMessage());
                }
                // If Purple does not answer the register call, the master file is opened through
                // the configured application instead of Purple commands.
                if (!purpleStarted)
                {
                    launchMasterStorages();
                    break;
                }

                StorageItem storage = asset.struct().getStorageItemEx("master");

                FileBase localFile = storage.getLocalFile();
                if (localFile != null && localFile.exists())
                {
                    PurpleCommands.OpenDocument command = new PurpleCommands.OpenDocument(localFile);
                    command.executeSync();
                }

                PurpleCommands.Activate command = new PurpleCommands.Activate();
                command.executeSync();
                break;
        }
    }

    /**
     * Extended method.
     *
     * @param cmdState                  bypassed command state, the next executed part of the command
     * @throws Exception
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetAction#cmdCheckout(int)
     */
    @Override
    public void cmdCheckout(int cmdState) throws Exception
    {
        Asset asset = assetRef.getAsset();

        // only attributes - only metadata can be changed
        if (asset.isOnlyAttributes())
        {
            super.cmdCheckout(cmdState);
            return;
        }

        switch (cmdState)
        {
            case 3:
                logger.info("checkout with Purple");
                asset.setAssetManagerCmd("checkout");
                break;

            case 5:
                assetManager.createNewLocalAssetFolder(asset);
                isLocalFolderUsed = true;
                assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                copyFilesFromServer();

                String myApplicationId = getAssetApplication().getID();
                // The checkout is recorded under this application's id whenever the asset belongs
                // to a different application.
                if (!asset.getApplication().equals(myApplicationId))
                {
                    assetRef.getAsset().setCheckedOutApplication(myApplicationId);
                }
                StorageItem storage = asset.struct().getStorageItemEx("master");
                FileBase localFile = storage.getLocalFileEx();
                if (!localFile.exists())
                {
                    throw new IllegalStateException("Purple file does not exist: " + localFile);
                }

                // check if already active
                boolean purpleStarted = false;
                try
                {
                    PurpleCommands.Register command = new PurpleCommands.Register();
                    command.executeSync();
                    purpleStarted = true;
                }
                catch (Exception e)
                {
                    logger.warning("Failed to register with Purple (Purple not started?): " + e.getMessage());
                }

                // A freshly launched Purple is only registered and not sent OpenDocument.
                // Launching through the master storage is expected to open the file.
                if (!purpleStarted)
                {
                    if (!launchPurple())
                    {
                        throw new IOException("Failed to start Purple application");
                    }

                    // register with the started application
                    PurpleCommands.Register command = new PurpleCommands.Register();
                    command.executeSync();
                }
                else
                {
                    logger.info("open document: " + localFile);
                    PurpleCommands.OpenDocument command = new PurpleCommands.OpenDocument(localFile);
                    command.executeSync();
                }
                break;

            case 6:
                assetManager.writeLocalInfoFile(assetRef);

                PurpleCommands.Activate command = new PurpleCommands.Activate();
                command.setIgnoreErrors();
                command.executeSync();
                break;

            case 7:
                if (isLocalFolderUsed)
                {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
        }
    }

    /**
     * Extended method.
     *
     * @param cmdState                  bypassed command state, the next executed part of the command
     * @throws Exception
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetAction#cmdCheckoutAbort(int)
     */
    @Override
    public void cmdCheckoutAbort(int cmdState) throws Exception
    {
        Asset asset = assetRef.getAsset();

        // only attributes - only metadata can be changed
        if (asset.isOnlyAttributes())
        {
            // For metadata-only assets only the base abort runs for this state.
            super.cmdCheckoutAbort(cmdState);
            return;
        }

        super.cmdCheckoutAbort(cmdState);
        switch (cmdState)
        {
            case 3:
                logger.info("checkout abort with Purple");
                asset.setAssetManagerCmd("checkout-abort");

                PurpleCommands.Ping ping = new PurpleCommands.Ping();
                ping.executeSync();

                // Any result other than Boolean.TRUE, including null, counts as not running.
                boolean active = Boolean.TRUE == ping.getResult();

                if (active)
                {
                    // only close document
                    StorageItem storage = asset.struct().getStorageItemEx("master");

                    FileBase localFile = storage.getLocalFile();
                    if (localFile != null && localFile.exists())
                    {
                        PurpleCommands.CloseDocument command = new PurpleCommands.CloseDocument(localFile);
                        command.executeSync();
                    }
                }
                break;

            case 6:
                assetManager.removeLocalAssetFolder(asset);
                break;
        }
    }

    /**
     * Extended method, saves and exports the document and updates previews, the static HTML export and the
     * placement relations before the files are copied to the server.
     *
     * @param cmdState                  bypassed command state, the next executed part of the command
     * @throws Exception
     * @see com.evtator.client.javaclient.assetcontrol.DefaultAssetAction#cmdCheckin(int)
     */
    @Override
    public void cmdCheckin(int cmdState) throws Exception
    {
        Asset asset = assetRef.getAsset();

        // only attributes - only metadata can be changed
        if (asset.isOnlyAttributes())
        {
            super.cmdCheckin(cmdState);
            return;
        }

        switch (cmdState)
        {
            case 0:
                logger.info("checkin with Purple");

                // notify assetmanager that the asset info has to be locked for metadata updates
                if (asset.isKeepOpen())
                {
                    assetManager.checkWriteAccessToLocalInfoFile(assetRef);
                }

                // check if all local files are the same as the files on the server
                checkLocalFiles();
                break;

            case 3:
                // check if already active
                PurpleCommands.Ping ping = new PurpleCommands.Ping();
                ping.executeSync();
                boolean active = Boolean.TRUE == ping.getResult();

                if (!active)
                {
                    active = launchPurple();
                }

                StorageItem masterStorage = asset.struct().getStorageItemEx("master");
                // documentFile is kept from this state to state 6, where it decides which document
                // to close.
                this.documentFile = masterStorage.getLocalFile();

                if (active)
                {
                    FileBase localFile = masterStorage.getLocalFileEx();

                    if (localFile == null || !localFile.exists())
                    {
                        throw new IOException("Purple document file does not exist: " + localFile);
                    }

                    // switch document
                    PurpleCommands.OpenDocument openCmd = new PurpleCommands.OpenDocument(localFile);
                    openCmd.executeSync();

                    // save document
                    PurpleCommands.SaveDocument saveCmd = new PurpleCommands.SaveDocument(localFile);
                    saveCmd.executeSync();

                    // rich-text-storytelling export
                    FileBase exportFolder1 = localFile.getParentFile().getChildFile("export1");
                    exportFolder1.makeDirs();
                    PurpleCommands.Export exportCmd = new PurpleCommands.Export(localFile, exportFolder1,
                                                                                PurpleCommands.ExportOption.stxml,
                                                                                PurpleCommands.ExportOption.posterImagesJPEG);
                    exportCmd.executeSync();

                    addPreviews(exportFolder1.getChildFile("thumbs"));

                    // static-html export
                    FileBase exportFolder2 = localFile.getParentFile().getChildFile("purple-export");
                    exportFolder2.makeDirs();
                    exportCmd = new PurpleCommands.Export(localFile, exportFolder2, PurpleCommands.ExportOption.html);
                    exportCmd.executeSync();
                    addHtmlExport(exportFolder2);

                    // sync asset db with resources used in stxml's
                    List<AXml> stXmls = getStoryTellingXmls(exportFolder1);
                    syncRelations(stXmls);
                }

                // Files are copied to the server even when Purple could not be reached, in which
                // case no save, export, previews or relation sync took place.
                copyFilesToServer();

                // remove storage items in asset record that are not used any more
                removeUnusedAssetStoragesOnCheckin();

                asset.setAssetManagerCmd("checkin");

                if (!active)
                {
                    documentFile = null;
                }
                break;

            case 6:
                // check if keep open
                boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;

                if (keepOpen)
                {
                    assetManager.writeLocalInfoFile(assetRef);
                }
                else
                {
                    if (documentFile != null)
                    {
                        PurpleCommands.CloseDocument command = new PurpleCommands.CloseDocument(documentFile);
                        command.setIgnoreErrors();
                        command.executeSync();
                    }

                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
        }
    }

    /**
     * Add ZIP file from purple export folder container as storage item: static-html
     *
     * @param folderToZip               the folder which should be added to the zip file
     */
    private void addHtmlExport(FileBase folderToZip)
    {
        AssetElementStruct assetStruct = assetRef.struct();

        AssetElement assetElement = assetStruct.createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);

        // create a storage item for the document
        StorageItem storageItem = assetStruct.createOrGetStorageItem(assetElement, StorageItem.StorageItemKey.STATIC_HTML.getDBValue(),
                                                                     "application/zip");

        // name of the zip file
        FileBase zipFile = folderToZip.getParentFile().getChildFile("purple-export.zip");

        // If zipping fails, the warning is logged and the storage item keeps no new local file,
        // but check-in continues.
        ZipOutputStream zipOutputStream = null;
        try
        {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));

            // write files of the folder into the zip file
            zipDirectory2(zipOutputStream, folderToZip, "");

            // write zip file as storage item
            storageItem.setLocalFile(zipFile);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Purple export could not be zipped and appended as storage item.", e);
        }
        finally
        {
            if (zipOutputStream != null)
            {
                try
                {
                    zipOutputStream.close();
                }
                catch (IOException e)
                {
                    ;
                }
            }
        }
    }

    /**
     * Write file or folder into the zip file.
     *
     * @param zipOutputStream           the zip file
     * @param file                      the file or folder which should be added
     * @param parentName                the current file path in the zip file
     *
     * @throws Exception
     */
    private void zipDirectory2(ZipOutputStream zipOutputStream, File file, String parentName) throws Exception
    {
        // Hidden files and folders are skipped together with everything below them.
        if (file.isHidden())
        {
            return;
        }

        // Entry names are the parent entry name plus this file's name, so the folder passed in
        // from addHtmlExport becomes the top-level directory inside the archive.
        String zipEntryName = parentName + file.getName();

        if (file.isDirectory())
        {
            // A directory entry ends in a separator so it is stored as a directory. The '/' that
            // ZIP entry names conventionally use is taken on every platform.
            zipEntryName += "/";
        }

        ZipEntry zipEntry = new ZipEntry(zipEntryName);
        zipOutputStream.putNextEntry(zipEntry);

        if (file.isDirectory())
        {
            // add directory content
            for (File subFile : file.listFiles())
            {
                zipDirectory2(zipOutputStream, subFile, zipEntryName);
            }
        }
        else
        {
            // add file
            InputStream inputStream = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            // read returns -1 at end of stream. Stopping on l > 0 also stops on a zero-length
            // read, which can only happen for a zero-length buffer, so with 1024 bytes it copies
            // the whole file.
            int l = inputStream.read(bytes);
            while (l > 0)
            {
                zipOutputStream.write(bytes, 0, l);
                l = inputStream.read(bytes);
            }
            inputStream.close();
        }
    }

    /**
     * Update preview images in asset structure.
     *
     * @param folder                    the folder contains the page previews
     */
    private void addPreviews(FileBase folder)
    {
        // All preview and thumbnail storages are cleared first, so a failed or empty export leaves
        // the asset with no previews at all.
        assetRef.struct().getStorageItemIter("preview").removeAll();
        assetRef.struct().getStorageItemIter("thumbnail").removeAll();

        // Pages are matched to preview files by position: thumb-page0.png becomes page 0, and so
        // on.
        List<FileBase> previewFiles = getPagePreviews(folder);

        int nPages = previewFiles.size();
        for (int pageIndex = 0; pageIndex < nPages; ++pageIndex)
        {
            AssetElement assetElement = assetRef.struct().createOrGetPage(pageIndex, AssetTyping.AssetRelType.ACTUAL);
            StorageItem storage = assetElement.struct().createOrGetStorageItem("preview", "image/jpeg");
            storage.setMimetype("image/jpeg");
            storage.setLocalFile(previewFiles.get(pageIndex));
        }

        // Pages beyond the number of exported previews are deleted, last first, so a document that
        // shrank from 5 to 3 pages keeps only pages 0 to 2.
        List<AssetElement> pages = assetRef.struct().getPages(AssetTyping.AssetRelType.ACTUAL);
        for (int i = pages.size() - 1; i >= nPages; --i)
        {
            pages.get(i).struct().deleteElementTree();
        }
    }

    /**
     * Return a list of page preview files.
     *
     * @param folder                    the folder with preview images
     *
     * @return a list with preview images
     */
    private List<FileBase> getPagePreviews(FileBase folder)
    {
        List<FileBase> result = new ArrayList<FileBase>();

        if (!folder.isDirectory())
        {
            return result;
        }

        // Scanning stops at the first missing index. With thumb-page0, thumb-page1 and thumb-page3
        // present, only the first two are returned, and if thumb-page0 is missing the list is
        // empty.
        for (int i = 0; true; ++i)
        {
            String fileName = PREVIEW_FILE_PATTERN.replace("{0}", String.valueOf(i));
            FileBase file = folder.getChildFile(fileName);

            if (file.exists())
            {
                result.add(file);
            }
            else
            {
                return result;
            }
        }
    }

    /**
     * Return a list of "index-Page-{0}.stxml" {@link AXml}s.
     *
     * @param folder                    the folder contains the stxml files
     *
     * @return a list of the stxml file contents
     */
    private List<AXml> getStoryTellingXmls(FileBase folder)
    {
        List<FileBase> files = getStoryTellingFiles(folder);
        List<AXml> result = new ArrayList<AXml>(files.size());

        for (FileBase file : files)
        {
            try
            {
                result.add(CXmlUtil.parse(file));
            }
            catch (Throwable e)
            {
                logger.log(Level.WARNING, "Cannot read StoryTelling XML file " + file + ": " + e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Return a list of available stxml files.
     *
     * @param folder                    the folder contains the stxml files
     *
     * @return a list of {@link FileBase}s of stxml files
     */
    private List<FileBase> getStoryTellingFiles(FileBase folder)
    {
        List<FileBase> result = new ArrayList<FileBase>();

        if (!folder.isDirectory())
        {
            return result;
        }

        // The same gap rule applies as for previews: files are collected from index 0 until the
        // first index whose stxml file does not exist.
        for (int i = 0; true; ++i)
        {
            String fileName = STXML_FILE_PATTERN.replace("{0}", String.valueOf(i));
            FileBase file = folder.getChildFile(fileName);

            if (file.exists())
            {
                result.add(file);
            }
            else
            {
                return result;
            }
        }
    }

    /**
     * Create new RelChildAsset and RelChildAssetElement's for placements that are in the .stxml-page files and
     * remove relations that are no longer placed.
     *
     * @param stXmls                    a list of the stxml's exported from the document
     *
     * @throws Exception                if two different versions of one asset are placed
     */
    private void syncRelations(List<AXml> stXmls) throws Exception
    {
        Asset parentAsset = assetRef.getAsset();

        AssetElementStruct parentAssetStruct = parentAsset.struct();
        ClientAssetCache assetCache = ClientAssetCache.getInstance();
        Set<ChildAssetRel> placementAssetRels = new HashSet<ChildAssetRel>();
        Set<ChildAssetElementRel> placementAssetElementRels = new HashSet<ChildAssetElementRel>();
        // This maps a child asset id to the first version seen for it. Placing the same asset in
        // two versions fails the whole check-in.
        Map<Long, Integer> childIdToVersionMap = new HashMap<Long, Integer>();

        Set<String> resourcePaths = getResourcePaths(stXmls);

        for (String resourcePath : resourcePaths)
        {
            AssetPlacements.ServiceURLParser urlParser = null;

            if (VFileSystemUtil.isVirtualFileSystemURL(resourcePath))
            {
                String restUrl = VFileSystemUtil.fileUrlToRestUrl(resourcePath);
                if (restUrl != null)
                {
                    restUrl = ShortUrlUtil.checkAndResolveUrlWithFilename(restUrl);
                    try
                    {
                        urlParser = new AssetPlacements.ServiceURLParser(restUrl);
                    }
                    catch (AssetPlacements.ParseException e)
                    {
                        // ignore if no valid placement URL
                    }
                }
            }

            if (urlParser != null)
            {
                AssetRef childAssetRef = null;

                try
                {
                    childAssetRef = assetCache.getSync(urlParser.getAssetKey());
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, "Asset with id " + urlParser.getAssetId() + " could not be loaded.", e);
                }

                if (childAssetRef != null)
                {
                    Asset childAsset = childAssetRef.getAsset();

                    long childId = childAsset.getId();
                    int childVersion = childAsset.getVersion();

                    ChildAssetRel assetRel = parentAssetStruct.createOrGetChildAssetRel(childAsset, AssetTyping.AssetRelType.ACTUAL);
                    if (assetRel != null)
                    {
                        {
                            // check for multiple different versions of one asset
                            Integer addedVersion = childIdToVersionMap.get(childId);
                            // addedVersion is an Integer and childVersion an int, so this compares
                            // numeric values after unboxing, not references.
                            if (addedVersion != null && addedVersion != childVersion)
                            {
                                throw new Exception("Placement of two different versions (" + addedVersion + ", " +
                                                    childVersion + ") of one asset (" + childId + ") is not allowed.");
                            }
                            childIdToVersionMap.put(childId, childVersion);
                        }

                        assetRel.setChildVersion(childVersion);
                        placementAssetRels.add(assetRel);

                        // All element relations are attached to parent element 0, whatever page
                        // the placement appears on.
                        int parentElementIndex = 0;

                        AssetPlacementI placement = urlParser.toPlacement(childAsset);
                        int placedElementIndex = placement.getAssetElementIndex();

                        String placedStorageKey = placement.getStorageKey();
                        String placedMimetype = null;

                        if (placedStorageKey != null)
                        {
                            StorageItem placedStorage = childAsset.struct().getStorageItem(placedStorageKey, placedElementIndex);
                            placedMimetype = placedStorage.getMimetype();
                        }

                        String placedUrl = null;
                        if (placement.getPlacementType() == PlacementType.Transformation)
                        {
                            placedUrl = placement.toEvtatorURL(false);
                        }

                        ChildAssetElementRel assetElementRel = null;
                        Set<Integer> usedRelIndexes = new HashSet<Integer>();

                        // check if a asset rel of the specified type already exists
                        DataObjectIterable<ChildAssetElementRel> elemRelIter = parentAssetStruct.getChildAssetElementRelIter(
                            childId, childAsset.getCurrversion(), AssetTyping.AssetRelType.ACTUAL);
                        for (ChildAssetElementRel elemRel : elemRelIter)
                        {
                            if (elemRel.getParentIdx() != parentElementIndex || elemRel.getChildIdx() != placedElementIndex)
                            {
                                continue;
                            }

                            // Every relation index already taken by this child version at the same
                            // element pair is recorded, even when its storage key, mimetype or URL
                            // differ, so that a new relation gets an unused index.
                            if (elemRel.getChildVersion() == childVersion)
                            {
                                usedRelIndexes.add(elemRel.getRelIdx());
                            }

                            String storageKey = elemRel.getChildStorageKey();
                            String storageMimetype = elemRel.getChildStorageMimetype();
                            String url = elemRel.getUrl();

                            // An existing relation is reused only when the storage key, the
                            // mimetype and the URL (URL for transformations only) all match. Nulls
                            // compare as equal through TypeConversion.equals.
                            if (TypeConversion.equals(storageKey, placedStorageKey) &&
                                TypeConversion.equals(storageMimetype, placedMimetype) && TypeConversion.equals(url, placedUrl))
                            {
                                assetElementRel = elemRel;
                                assetElementRel.setChildVersion(childVersion);
                                break;
                            }
                        }

                        //create asset element relation
                        if (assetElementRel == null)
                        {
                            assetElementRel = parentAssetStruct.createChildAssetElementRel(parentElementIndex, childAsset,
                                                                                           placedElementIndex,
                                                                                           AssetTyping.AssetRelType.ACTUAL);

                            // find first free relIdx
                            int freeRelIndex;
                            // This takes the lowest free index. With used indexes {0, 1, 3} the
                            // new relation gets 2.
                            for (freeRelIndex = 0; usedRelIndexes.contains(freeRelIndex); ++freeRelIndex)
                            {
                                ;
                            }
                            assetElementRel.setRelIdx(freeRelIndex);

                            assetElementRel.setChildStorageKey(placedStorageKey);
                            assetElementRel.setChildStorageMimetype(placedMimetype);
                            assetElementRel.setUrl(placedUrl);
                        }
                        placementAssetElementRels.add(assetElementRel);
                    }
                }
            }
        }

        // remove unused relations
        for (ChildAssetRel assetRel : parentAssetStruct.getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            if (!placementAssetRels.contains(assetRel))
            {
                assetRel.delete();
            }
        }
        for (ChildAssetElementRel assetElementRel : parentAssetStruct.getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            if (!placementAssetElementRels.contains(assetElementRel))
            {
                assetElementRel.delete();
            }
        }
    }

    /**
     * Return all placement URLs contained in the given stxml's.
     *
     * @param stXmls                    a list with stxml's
     *
     * @return a set of URLs that are used in the stxml's
     */
    private Set<String> getResourcePaths(List<AXml> stXmls)
    {
        Set<String> resourcePaths = new HashSet<String>();

        for (AXml stXml : stXmls)
        {
            String elementName = "image";
            String attrNamePath = "name";

            Iterable<AXml> resources =
                stXml.findAllX("//*[local-name()='" + elementName +
                               "' and namespace-uri()='http://www.storytellingeditor.org/2013/storytelling-1.1']");

            for (AXml resource : resources)
            {
                // getAttr is assumed to return a value here. An image element without a name
                // attribute would make the replaceAll calls fail.
                String originalPath = resource.getAttr(attrNamePath);
                // The double-underscore forms are replaced before the single ones. Otherwise
                // "__key__" would first match "_key_" and leave a stray underscore on each side.
                // Every remaining underscore then becomes a path separator, so underscores that
                // belonged to the original path cannot be told apart.
                originalPath = originalPath.replaceAll("__key__", ";key=");
                originalPath = originalPath.replaceAll("_key_", ";key=");
                originalPath = originalPath.replaceAll("__format__", ";format=");
                originalPath = originalPath.replaceAll("_format_", ";format=");
                originalPath = "file:" + originalPath.replaceAll("_", "/");
                resourcePaths.add(originalPath);
            }
        }

        return resourcePaths;
    }

    /**
     * Start the purple application.
     *
     * @return true if successful, otherwise false
     * @throws UserCancelledException if the current thread was interrupted
     */
    private boolean launchPurple() throws UserCancelledException
    {
        // launch system or user configured application
        launchMasterStorages();
        try
        {
            // Polling lasts about 30.5 seconds at most: 0.5 s first, then 30 one-second pings. It
            // returns false if Purple never answers true.
            Thread.sleep(500);  // wait for purple briefly

            for (int i = 0; i < 30; ++i)
            {
                Thread.sleep(1000);   // wait one second - 30 seconds max

                // check activity of Purple
                PurpleCommands.Ping ping = new PurpleCommands.Ping();
                ping.executeSync();

                // The interrupt flag is checked after each ping, so a cancel is noticed within
                // about one poll interval.
                if (Thread.currentThread().isInterrupted())
                {
                    throw new UserCancelledException();
                }

                boolean active = Boolean.TRUE == ping.getResult();

                if (active)
                {
                    return true;
                }
            }
        }
        catch (InterruptedException e)
        {
            throw new UserCancelledException();
        }

        return false;
    }
}
