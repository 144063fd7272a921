/*
 * Extracts embedded metadata from the master files of assets and has a server command map it onto
 * those assets, then fills in PDF page sizes. The static doAssetMetadataMapping methods keep only
 * the assets whose mapping is enabled in the user preferences, then run this action. It either
 * chains the action after the one on the current thread or starts it on its own. execute builds
 * one "data" XML holding a copy of each asset, may attach output from a local exiftool, calls the
 * server mapper and copies the returned assets back by position. setMetaDataAndCopyFromServer does
 * the reverse: the server writes metadata into one storage item, and the resulting file is copied
 * locally, falling back to the unmodified file on error.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.image.Sizes;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.Check;
import com.evtator.support.util.ExecHelper;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class AssetMetadataMappingAction extends Action {

    /**
     * Per-asset flag attribute. The first asset's value decides whether the local exiftool runs,
     * whether the server mapper is called and whether PDF sizes are filled in.
     */
    private static final String CORPUS_METADONE = "corpus:meta-data-extracted";
    private static final String CMD_METADATA_MAPPER = "asset.metadata-mapper";

    private AssetRef[] assetRefs;


    /**
     * A null array is rejected at once, but an empty array is allowed; execute then returns
     * without doing anything.
     */
    public AssetMetadataMappingAction(final AssetRef[] assetRefs) {
        if (assetRefs == null) {
            throw new NullPointerException("assetrefs == null");
        }
        this.assetRefs = assetRefs;
    }


    /**
     * Passes a null preferences suffix, so the enabled check runs with no suffix.
     */
    public static void doAssetMetadataMapping(final Collection<AssetRef> assetRefs) throws UserCancelledException, Exception {
        doAssetMetadataMapping(assetRefs.toArray(new AssetRef[assetRefs.size()]), null);
    }


    public static void doAssetMetadataMapping(final Collection<AssetRef> assetRefs, final String preferencesSuffix)
    throws UserCancelledException, Exception {
        doAssetMetadataMapping(assetRefs.toArray(new AssetRef[assetRefs.size()]), preferencesSuffix);
    }


    public static void doAssetMetadataMapping(final AssetRef[] assetRefs, final String preferencesSuffix)
    throws UserCancelledException, Exception {
        // metadata mapping
        final UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
        final ArrayList<AssetRef> assetRefsToMap = new ArrayList<AssetRef>(assetRefs.length);
        for (final AssetRef assetRef : assetRefs) {
            // Assets whose mapping is disabled under this suffix are dropped; if none remain, no
            // action is created at all.
            if (AbstractAssetAction.isMetaDataMappingEnabledForAsset(assetRef.getAsset(), preferencesSuffix, prefs)) {
                assetRefsToMap.add(assetRef);
            }
        }
        if (!assetRefsToMap.isEmpty()) {
            final AssetMetadataMappingAction mappingAction = new AssetMetadataMappingAction(assetRefsToMap.toArray(new AssetRef[0]));
            // If an action is already running on this thread, the mapping is queued as its next
            // step with executeNextEx; otherwise it is started as a standalone action.
            final Action currentAction = Action.getCurrentThreadAction();
            if (currentAction != null) {
                currentAction.executeNextEx(mappingAction);
            } else {
                mappingAction.startExecution();
            }
        }
    }



    @Override
    public void execute()
    throws Exception
    {
        if (assetRefs.length == 0) {
            // empty
            return;
        }

        if (logger.isLoggable(Level.INFO)) {
            // Lists the assets in full only when there are at most 10 of them, so large batches
            // log just a count.
            if (assetRefs.length <= 10) {
                logger.info("Extracting and mapping metadata of:" + Arrays.toString(assetRefs));
            } else {
                logger.info("Extracting and mapping metadata of " + assetRefs.length + " assets");
            }
        }

        // store asset manager cmds, they might get nulled on update from server
        String[] assetManagerCommands = new String[assetRefs.length];
        // Commands are saved by index so the restore loops can put each one back on the asset at
        // the same position in assetRefs.
        for (int i = 0; i < assetRefs.length; i++) {
            assetManagerCommands[i] = assetRefs[i].getAsset().getAssetManagerCmd();
            assetRefs[i].getAsset().setAssetManagerCmd(null);
        }

        AXml dataXml = AXml.createElement("data");
        AXml assetsXml = dataXml.create("assets");
        // add a copy of every asset xml
        // and check if there is at least one master storage item
        int masterStorageCnt = 0;

        for (AssetRef assetRef : assetRefs) {
            // check if createRef is needed
            if (assetRef.getId() == -1 && (assetRef.getAsset().getRefId()) == null) {
                assetRef.getAsset().setRefId(DataObject.nextRefID());
            }
            // just add a copy of the asset xml
            assetsXml.appendChild(assetRef.xml().cloneMutableDeep());
            // Only assets with a master storage item count, because both the local exiftool and
            // the mapper work on the master file.
            if (assetRef.getAsset().struct().getStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue()) != null) {
                masterStorageCnt++;
            }
        }
        // Returns only when no asset has a master storage item; the commands cleared above are
        // restored first.
        if (masterStorageCnt == 0) {
            // nothing to do
            for (int i = 0; i < assetRefs.length; i++) {
                assetRefs[i].getAsset().setAssetManagerCmd(assetManagerCommands[i]);
            }
            return;
        }

        // A null property means no local exiftool, which leads straight to the warning below.
        String exiftoolPath = (String) appSession.getApplication().getAppProperty("evtator.exiftool.path");
        // try to run exiftool locally
        int exiftoolResultCnt = 0;
        // Only the first asset's flag is read; if it is missing it counts as true, so assets never
        // processed before get a local exiftool run.
        if (exiftoolPath != null && assetRefs[0].getAsset().xml().getAttrBoolean(CORPUS_METADONE, true)) {
            logger.info("using local exiftool in path: " + exiftoolPath);
            ExecHelper executor = new ExecHelper();
            for (AssetRef assetRef : assetRefs) {
                StorageItem masterSi = assetRef.getAsset().struct().getStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue());
                if (masterSi != null) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // Standard output and standard error go into one buffer, so a failure log
                    // shows both streams and a successful run is parsed from whatever was written.
                    executor.setOutputStreams(outputStream, outputStream);
                    int exit = 0;
                    // The arguments are the exiftool path, -X for XML output and the canonical
                    // path of the master file.
                    List<String> execArgs = new ArrayList<String>(3);
                    execArgs.add(exiftoolPath);
                    execArgs.add("-X");
                    if (masterSi.getLocalFile() != null) {
                        execArgs.add(masterSi.getLocalFile().getCanonicalPath());
                        AXml exifXml = null;
                        try {
                            // Each exiftool call is limited to 15000 ms. A timeout or any other
                            // exception is only logged, and that asset adds nothing to
                            // exiftoolResultCnt.
                            executor.setTimeout(15000L);
                            exit = executor.execute(execArgs);
                            if (exit == 0) {
                                // The whole trimmed output is parsed as one XML document; a parse
                                // failure lands in the catch below like any other error.
                                exifXml = CXmlUtil.parse(outputStream.toString("utf-8").trim());
                            } else {
                                logger.warning("exiftool call failed with exit " + exit + "\n" + outputStream);
                            }
                        } catch (Exception e) {
                            logger.warning("command " + execArgs.toString() + " failed with exit code " + exit + "\n" + outputStream + e
                                + "\ncontinuing with exiftool on the server");
                        } finally {
                            outputStream.close();                            
                        }
                        if (exifXml != null) {
                            AXml localExiftoolXml = dataXml.create("local-exiftool");
                            AXml assetExifXml = localExiftoolXml.appendNewChild("asset");
                            // Stored assets are identified by id, and others by the ref id set
                            // earlier, so the server can match the exiftool block to the asset
                            // copy in "assets".
                            if (assetRef.getId() > 0) {
                                assetExifXml.setAttr("id", assetRef.getId());
                            } else {
                                assetExifXml.setAttr("corpus:refid", assetRef.getAsset().getRefId());
                            }
                            assetExifXml.appendChild(exifXml);
                            exiftoolResultCnt++;
                        }
                    } else {
                        logger.warning("Internal error: cannot access local file for " + masterSi.getDisplayName() + ", skipping local exiftool call");
                    }
                }
            }
        } else {
            logger.warning("no local exiftool available, continuing with exiftool on the server");
        }

        // The server mapper runs when every asset produced a local result, or when the first
        // asset's flag is explicitly false. Assets without a master file never produce a result,
        // so with 3 assets and 2 master files the count is at most 2, which is not 3. In that case
        // the mapper is skipped unless the flag is false.
        if (exiftoolResultCnt == assetRefs.length
                || !assetRefs[0].getAsset().xml().getAttrBoolean(CORPUS_METADONE, true)) {
            // call server-side metadata mapper
            RMIRequest request = new RMIRequest();
            request.setSlot("data", dataXml);
            request.expectResultSlots(new String[] {"data"});
            // The returned request replaces the local one, and its "data" slot holds the mapped
            // assets.
            request = appSession.executeSyncRmiCommand(CMD_METADATA_MAPPER, request, new CancelerImpl(this)).getRequest();
            dataXml = request.getXmlSlot("data");

            // copy results back to local assets
            int index = 0;
            // Results are matched to assetRefs by position, so the reply is taken to list the
            // assets in the order they were sent. Each element is detached before updateFromXml
            // and is marked as extracted.
            for (AXml assetXml : dataXml.findAll("assets.asset")) {
                assetXml.remove();
                assetRefs[index].updateFromXml(assetXml);
                assetRefs[index++].getAsset().setAttributeNonTransactional(CORPUS_METADONE, true);
            }
        }

        for (int i = 0; i < assetRefs.length; i++) {
            Asset asset = assetRefs[i].getAsset();
            // restore asset manager cmd, might get nulled on update from server
            asset.setAssetManagerCmd(assetManagerCommands[i]);
            
            // The first asset's flag, defaulting to false here, decides for every asset whether
            // PDF sizes are filled in or the flag is set from the exiftool count.
            if (assetRefs[0].getAsset().xml().getAttrBoolean(CORPUS_METADONE, false)) {
                AXml ae = asset.xml().find("asset_element@key", AssetTyping.AssetRelType.ACTUAL.getDBValue());
                AXml si = asset.xml().find("storage_item@key", StorageItem.StorageItemKey.MASTER.getDBValue());
                // get media-box/size using PDFBox:
                if (si != null && "application/pdf".equals(si.get("@mimetype")) && ae != null && !(ae.getDouble("@width_mm") > 0)) {
                    FileBase file = asset.struct().getStorageItem(StorageItem.StorageItemKey.MASTER.getDBValue()).getLocalFile();
                    
                    // If the file cannot be read, the element is left as the server returned it.
                    if (file != null && file.canRead()) {                        
                        // ok we can read the file and the @width_mm value is not set
                        List<Sizes> sizes = getSizesFromMediaBox( file );
                        
                        // a single media box updates the existing element, several rebuild the element tree
                       if(sizes.size() == 1){
                            // ok rewrite the size of ae accordingly
                            if(sizes.get( 0 ).getWidthmm() > 0){
                                // A non-positive page dimension leaves the existing value in
                                // place.
                                ae.put( "@width_mm", sizes.get( 0 ).getWidthmm() );
                            }
                            if(sizes.get( 0 ).getHeightmm() > 0){
                                ae.put( "@height_mm", sizes.get( 0 ).getHeightmm() );
                            }
                       }else if(!sizes.isEmpty()){
                           // get the asset element model wrapper
                           AssetElementStruct aes = new AssetElementStruct(asset);
                           // delete old ae tree
                           for(AssetElement aeOld : aes.getAssetElementIter( AssetTyping.AssetRelType.ACTUAL )){
                               // Every existing actual element is deleted, so the rebuilt tree has
                               // one root plus one child per page.
                               aeOld.delete();
                           }
                           // the create the root
                           AssetElement rootAe = aes.createAssetElement( AssetTyping.AssetRelType.ACTUAL );
                           // the children
                           List<AssetElement> childs = new ArrayList<AssetElement>();
                           for(Sizes size : sizes){
                               AssetElement child = aes.createChildElement( rootAe );
                               childs.add(child);
                               if(size.getWidthmm() > 0){
                                   child.setWidthMm( size.getWidthmm() );
                               }
                               if(size.getHeightmm() > 0){
                                   child.setHeightMm( size.getHeightmm() );
                               }
                           }
                           
                           // Links each child to the one after it. With 3 pages, child 0 points to
                           // child 1 and child 1 to child 2, while child 2 gets no next index.
                           for(int j = 0; j < childs.size(); j++){
                               if(childs.size() > (j+1)){
                                   // set every child as pre of the next one
                                   childs.get( j ).setNextIdx( childs.get( (j+1) ).getIdx() );
                               }
                           }
                       }
                    }
                }
            } else {
                // Reached when the flag is not true. With the server skipped, this stores false
                // unless every asset got a local exiftool result.
                asset.setAttributeNonTransactional(CORPUS_METADONE, assetRefs.length == exiftoolResultCnt);
            }
        }
    }


    @Override
    public String getDescription() {
        return appSession.getLocalizedString("action-asset-meta-mapping-description");
    }



    /**
     * Sets metadata to specified target file and copies it from the server.<br>
     * Calling this method also stores changes of metadata attributes in database.
     * @param action context action
     * @param storage local or server storage item representing source file
     * @param targetFile file to write into
     * @throws DetailedException if the file cannot be copied from the server
     * @throws UserCancelledException if the user cancels
     */
    public static void setMetaDataAndCopyFromServer(Action action, StorageItem storage, FileBase targetFile)
            throws UserCancelledException, DetailedException {

        ApplicationSession appSession = ApplicationSession.getSession();

        // A storage item with no asset fails the Check here, before any request is built.
        Asset asset = storage.getAsset();
        Check.notNull(asset, "Storage item has not asset attached: {0}", new Object[] {storage});

        // Held outside the try so the finally block can release the command if copying or the
        // request fails partway.
        RMIClientCommand rmiCommand = null;
        try {
            // prepare request
            AXml assetXml = asset.xml().cloneMutableDeep();
            // remove all but the one storage item from asset xml
            for (AXml s : assetXml.findAll("storage_item")) {
                // Storage items without a sid attribute read as -1 and are removed along with
                // every item whose sid differs, so only the target item is sent.
                if (storage.getSid() != s.getAttrLong("sid", -1)) {
                    s.remove();
                }
            }
            AXml dataXml = AXml.createElement("data");
            dataXml.create("assets").appendChild(assetXml);
            RMIRequest request = new RMIRequest();
            request.expectResultSlots(new String[] {"data"});
            request.setSlot("data", dataXml);

            StorageItem resultStorage = storage;
            // try to  process file by metadata setter
            try {
                // The server is asked to write the asset's metadata into a copy of the file; the
                // reply tells where that copy is.
                rmiCommand = appSession.executeSyncRmiCommand("asset.metadata-setter", request, new CancelerImpl(action));

                // update with new file info (if any)
                dataXml = rmiCommand.getRequest().getXmlSlot("data");
                AXml storageItemXml = dataXml.findEx("assets.asset.storage_item");
                String fileSystem = storageItemXml.getAttr("corpus:result-filesystem");
                String relPath = storageItemXml.getAttr("corpus:result-filepath");
                // With no result filesystem in the reply, resultStorage stays the original item
                // and the unmodified file is copied.
                if (fileSystem != null) {
                    // create new storage item with modified metadata
                    resultStorage = (StorageItem) asset.getPersistenceManager().createDataObjectForNode(storageItemXml);
                    // set path
                    resultStorage.setFilesysName(fileSystem);
                    resultStorage.setRelpath(relPath);
                }

            } catch (Exception ex) {
                // an error happened, just copy original file
                action.getLogger().log(Level.WARNING, "error setting metadata", ex);
                // Unless dialogs are suppressed, the user confirms continuing with the original
                // file; cancelling there throws UserCancelledException, which the outer catch
                // rethrows unchanged.
                if (!action.isSuppressDialogs()) {
                    showErrorConfirmDialog(action, targetFile, appSession);
                }
                // Errors in the setter never abort the export: the original storage item is used
                // for the copy.
                resultStorage = storage;
            }

            // copy file from server
            AbstractAssetApplication.copyFromServerIntoFile(action, resultStorage, targetFile);

            // Result state 3 skips the NOP request.
            if (rmiCommand != null && rmiCommand.getRequest().getResultState() != 3) {
              // execute a NOP request instead of releasing the command
              rmiCommand.executeNextSync(new RMIRequest());
            }
            // Clearing the reference keeps the finally block from releasing a command that was
            // already finished here.
            rmiCommand = null;

        } catch (UserCancelledException ex) {
            // Cancellation passes through unwrapped, so callers can tell it apart from the
            // DetailedException raised for every other failure.
            throw ex;
        } catch (Exception ex) {
            action.getLogger().log(Level.SEVERE, "Couldn't copy file from server", ex);
            String message = appSession.getLocalizedString(
                    "failed-to-copy-file-from-server"
                    ,StorageItemUtil.getKeyDescription(storage)
                    ,asset.getDisplayName()
                    ,storage.getFilesysName()
                    ,storage.getRelpath());
            // The message names the original storage item, not a server-modified one.
            throw new DetailedException(message, ex);

        } finally {
            if (rmiCommand != null) {
                rmiCommand.release();
            }
        }
    }


    private static void showErrorConfirmDialog(Action action, FileBase targetFile, ApplicationSession appSession)
    throws UserCancelledException
    {
        String title = appSession.getLocalizedString("error");
        String message = appSession.getLocalizedString("export-metadata-setter-error-confirm", targetFile.getName());
        ActionData data = new ActionData();
        data.setConfirmDialog(title, message);
        // The action pauses until the dialog is answered; resuming after the pause is cancelled
        // only through the result data or checkCanceled.
        action.pauseAction(data);
        if (action.getResultData().isCanceled()) {
            throw new UserCancelledException();
        }
        action.checkCanceled();
    }

    /**
     * Get all pages and ducuments sizes from all media boxes of a pdf file
     * @param file The Pdf file
     * @return A list of sizes for each contained media box within that pdf
     */
    private List<Sizes> getSizesFromMediaBox(File file ){       
        // One entry is added per page, even when that page's media box is missing, so list
        // positions match page order.
        List<Sizes> sizes = new ArrayList<Sizes>();
        
        PDDocument doc = null;
        
        try {
              // Any failure while loading or reading pages is logged, and the pages collected so
              // far are returned, which may be an empty list.
              doc = PDDocument.load( file );
              PDPageTree allPages = doc.getDocumentCatalog().getPages();
              for (int i = 0; i < allPages.getCount(); i++) {
                Sizes size = new Sizes();
                PDPage page = allPages.get( i );
                PDRectangle mediaBox = page.getMediaBox();
                if (mediaBox == null) {
                    logger.warning("Cannot find a media box in PDF file "+file.toString()+", page: "+i);
                } else {
                    // Determine proper dimensions if there's a page rotation
                    Integer rotation = page.getRotation();
                    // A rotation of 90 or 270 degrees swaps the box's width and height, so the
                    // sizes match the page as displayed.
                    if (rotation != null && rotation % 180 != 0) {
                        size.widthmm = Math.round( ((mediaBox.getHeight()/72)*25.4  * 100 )) / 100.0; 
                        size.heightmm = Math.round( ((mediaBox.getWidth()/72)*25.4  * 100 )) / 100.0;
                    } else {
                        // Points are converted to millimetres at 72 points per inch and 25.4 mm
                        // per inch, then rounded to two decimals: a 612 pt width gives 612/72*25.4
                        // = 215.9 mm.
                        size.widthmm = Math.round( ((mediaBox.getWidth()/72)*25.4  * 100 )) / 100.0; 
                        size.heightmm = Math.round( ((mediaBox.getHeight()/72)*25.4  * 100 )) / 100.0;
                    }
                }
                sizes.add( size );
              }
            } catch (Exception e) {
              logger.log(Level.WARNING, "Cannot interpret media box of PDF document " + file.toString() + "!", e);
            } finally {
      
        // The document is closed on every path, and a close failure is only logged so the sizes
        // are still returned.
        if (doc != null) {
            try {
                doc.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot close opened PDF document!", e);
            }
        }
      }
        
        return sizes;
    }}
