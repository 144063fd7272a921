/*
 * Runs the client-side steps of each asset command, such as check-in, check-out, read-only open,
 * storage replace and delete, with one cmdXxx method per command. Each method is called once per
 * transaction state and acts only on the cmdState values it handles. Across states they keep files
 * in the local asset folder in step with the asset's StorageItems, run metadata mapping, and set
 * the asset manager command the server step will use. Uploads are either done at once or collected
 * per transaction in FileCopyCallback, which sends them in one parallel batch after the actions of
 * a state. Files are opened locally through the OS, and on Mac the opens are batched by
 * DelayedLauncher.
 */
package com.evtator.client.javaclient.assetcontrol;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.control.AbstractAssetAction;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.ParallelFileUpload;
import com.evtator.client.support.asset.data.AssetException;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.mac.MacPathUtil;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.rmi.FileConversionOption;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.win.WinUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.StorageItemBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default asset action.
 */
public class DefaultAssetAction extends AbstractAssetAction {

  /**
   * Boolean asset attribute read in the check-in flows: while it is false and the asset has
   * storages, the upload is scheduled and metadata mapping is run again.
   */
  private static final String CORPUS_METADONE = "corpus:meta-data-extracted";
  /**
   * Set to true on the asset just before metadata mapping during check-in; it is set
   * non-transactionally.
   */
  private static final String CORPUS_META_GEOMETRY_ONLY = "corpus:meta-geometry-only";

  private static final Logger staticLogger = Logger.getLogger(DefaultAssetAction.class.getName());

  protected AssetManager assetManager;
  /**
   * Set once this action has created or written the local asset folder; check-out state 7 removes
   * the folder only when this is true.
   */
  protected boolean isLocalFolderUsed;
  /**
   * When set, its template is applied to assetRef before any master storage is downloaded.
   */
  protected AssetRef templateAssetRef;
  /**
   * Set by both the immediate and the deferred upload; check-in states that find it false schedule
   * an upload themselves, so storages changed earlier still reach the server.
   */
  protected boolean filesCopiedToServer;

  public DefaultAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef, int actionID) {
    this(appSession, assetApplication, assetRef, actionID, null);
  }

  public DefaultAssetAction(ApplicationSession appSession, AssetApplication assetApplication, AssetRef assetRef, int actionID,
      HistoryLogFunction historyLogOperation) {
    super(appSession, assetApplication, assetRef, actionID, historyLogOperation);
    this.assetManager = AbstractUIApplication.getInstance().getAssetManager();

    // Default option values come first so that the transaction options copied below can override
    // any of them.
    this.options.put(2, Boolean.TRUE);
    this.options.put(5, Boolean.FALSE);
    this.options.put(12, Boolean.FALSE);
    this.options.put(6, Boolean.FALSE);
    
    // Options stored on the asset reference win over the defaults; with no transaction options the
    // defaults stay as they are.
    Map<Integer, Object> txOptions = assetRef.getTransactionOptions();
    if (txOptions != null) {
      this.options.putAll(txOptions);
    }
  }

  // Creates a (new) instance of the same AssetAction
  public DefaultAssetAction(DefaultAssetAction assetAction) {
    super(assetAction);
    this.assetManager = assetAction.assetManager;
    this.isLocalFolderUsed = assetAction.isLocalFolderUsed;
    this.templateAssetRef = assetAction.templateAssetRef;
  }

  // Creates a (new) instance of the same AssetAction but with another CmdID
  // and in a certain transaction. Only the needed props are copied!
  public DefaultAssetAction(DefaultAssetAction assetAction, int actionID, HistoryLogFunction historyLogOperation) {
    // The delegated constructor applies the defaults and the reference's options again, so the
    // source action's options are passed to setOptions afterwards to take their place.
    this(assetAction.appSession, assetAction.assetApplication, assetAction.assetRef, actionID, historyLogOperation);
    this.setAssetTransaction( assetAction.getAssetTransaction() );
    this.setParentAssetRef(assetAction.getParentAssetRef());
    this.setTemplateAssetRef(assetAction.getTemplateAssetRef());
    this.setOptions(assetAction.getOptions());
  }

  public void cmdCheckin(int cmdState) throws Exception {
    logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();

    // Assets that carry only attributes have no files to handle and take the shorter metadata-only
    // path.
    if (asset.isOnlyAttributes()) {
      cmdCheckinMetadataOnly(cmdState);
      return;
    }

    switch (cmdState) {
    case 0:
    {
      // The write-access check runs before any file or metadata work, so a keep-open check-in that
      // could not write its info file stops early.
      if (asset.isKeepOpen()) {
        assetManager.checkWriteAccessToLocalInfoFile(assetRef);
      }

      // Must run before metadata mapping so the mapping sees the newest local master file and its
      // mimetype.
      checkLocalFiles();

      // mark the asset as geometry-only before the metadata mapping
      asset.setAttributeNonTransactional(CORPUS_META_GEOMETRY_ONLY, true);
  
      doAssetMetadataMapping(assetRef, "check-in");
      break;
    }

    case 1:
      // Runs only when extraction has not marked the asset yet; the upload is deferred to
      // FileCopyCallback so the server can extract the metadata.
      if (!assetRef.getAsset().xml().getAttrBoolean(CORPUS_METADONE, false)
          && assetRef.getAsset().getAll(StorageItem.class).exists()) {
        // flag online metadata extraction request
        copyFilesToServerLater();

        asset.setAttributeNonTransactional(CORPUS_META_GEOMETRY_ONLY, true);
        doAssetMetadataMapping(assetRef, "check-in");
      }
      break;

    case 3:
      // Schedules the upload only if neither an immediate nor a deferred upload has happened in
      // this action.
      if (!this.filesCopiedToServer && assetRef.getAsset().getAll(StorageItem.class).exists()) {
        // file storages might have been changed but file has not been copied to server yet, schedule it:
        copyFilesToServerLater();
      }

      // Deletes server-side storages that no longer have a local file, before the command is set
      // for the server step.
      removeUnusedAssetStoragesOnCheckin();
      asset.setAssetManagerCmd("checkin");
      break;

    case 6:
      // A current version of -2 also counts as keep-open, so the local folder and info file are
      // kept in that case.
      boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
      if (keepOpen) {
        assetManager.writeLocalInfoFile(assetRef);
      } else {
        assetManager.removeLocalAssetFolder(asset);
      }
      break;
    }
  }

  protected void cmdCheckinMetadataOnly(int cmdState) throws Exception {
    logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();

    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("checkin");
        break;

      case 6:
        boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
        if (keepOpen) {
          assetManager.writeLocalInfoFile(assetRef);
        } else {
          assetManager.removeLocalAssetFolder(asset);
        }
        break;
    }
  }

  /**
   * Only non-deleted storages keyed "master" whose local file exists are checked. When a newer
   * sibling file is found, the storage is pointed at it and its cached mimetype is updated.
   */
  protected void checkLocalFiles() {
    for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class)) {
      if (storage.getKey().equals("master") && !storage.isDeleted()) {
        FileBase localFile = storage.getLocalFile();
        if (localFile != null && localFile.exists()) {
          // check for newer local file in folder with the same basename
          FileBase newLocalFile = getNewestLocalFile(localFile);
          // Identity comparison works because getNewestLocalFile returns the very same object when
          // no newer file exists.
          if (newLocalFile != localFile) {
            logger.info("newer local file found in local folder: " + newLocalFile.getName());
            storage.setLocalFile(newLocalFile);
            // mimetype cache of the storage has to be updated too
            String mimetype = appSession.getCachedTables().getMimetypeUtil().getByFile(newLocalFile).getMimetype();
            // The mimetype is taken from the newly chosen file, so replacing photo.jpg with a
            // newer photo.png switches the storage to the png mimetype.
            if (!storage.getMimetype().equals(mimetype)) {
              storage.setMimetype(mimetype);
            }
          }
        }
      }
    }
  }

  /**
   * Scans the folder of localFile for other files with the same base name and returns the one
   * modified most recently. A candidate must be strictly newer to win, and localFile itself is
   * returned when nothing newer exists.
   */
  private FileBase getNewestLocalFile(FileBase localFile) {
    FileBase resultFile = localFile;
    FileBase folder = localFile.getParentFile();
    File[] files = folder.listFiles();
    String fileName = stripExtension(localFile);
    // On Mac both names are normalised to precomposed Unicode so that differently composed forms
    // of the same name still compare equal.
    if (AppEnvironment.isMacintosh()) {
      fileName = MacPathUtil.toPrecomposedUnicode(fileName);
    }

    // An unreadable or empty folder leaves the current file in place.
    if (files == null || files.length == 0)
      return localFile;

    for (int i = 0; i < files.length; i++) {
      FileBase file = (FileBase) files[i];
      // The folder's info.xml and the current file itself are never candidates.
      if (file.isFile() &&
          !file.getName().equals("info.xml") &&
          !file.getName().equals(localFile.getName())) {

        // remove fileName extensions
        String name = stripExtension(file);
        if (AppEnvironment.isMacintosh()) {
          name = MacPathUtil.toPrecomposedUnicode(name);
        }

        if (name.equals(fileName)) {
          // A strictly greater timestamp is required, so files with equal times keep the earlier
          // choice.
          if (file.lastModified() > resultFile.lastModified()) {
            resultFile = file;
          }
        }
      }
    }

    return resultFile;
  }

  /**
   * Returns the name without its last extension and without the dots directly before it. For
   * example, "photo..jpg" gives "photo", and ".profile" keeps its whole name because its only dot
   * is at index 0.
   */
  private String stripExtension(FileBase file) {
    String fileName = file.getName();
    int dotIndex = fileName.lastIndexOf('.');
    // A dot at index 0 marks a hidden file name rather than an extension, and -1 means there is no
    // dot.
    if (dotIndex <= 0)
      return fileName;

    // The dotIndex > 1 bound keeps at least one leading character; "..x" gives ".".
    while (dotIndex > 1 && fileName.charAt(dotIndex-1)=='.') {
      dotIndex--;
    }
    return fileName.substring(0, dotIndex);
  }

  public void cmdCheckinNew(int cmdState) throws Exception {
    logger.fine("cmdCheckinNew " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
    case 0:
    {
      if (asset.isKeepOpen()) {
        assetManager.checkWriteAccessToLocalInfoFile(assetRef);
      }

      doAssetMetadataMapping(assetRef, "check-in-new");  
      break;
    }

    case 1:
    {
      // Storages already marked deleted are copied into the local folder before check-out, so a
      // keep-open asset still has their files locally.
      if (assetRef.getAsset().isKeepOpen()) {
        // copy files to local folder already here, before the check-out is executed
        copyFilesToLocalFolder(assetRef, FileUtil.getMaxFilenameLength());
      }

      // Runs when local extraction did not set the flag; metadata mapping is repeated after the
      // upload is scheduled.
      if (!assetRef.getAsset().xml().getAttrBoolean(CORPUS_METADONE, false)
          && assetRef.getAsset().getAll(StorageItem.class).exists()) {
        logger.warning("local exiftool failed or skipped, retrying on server");
        // flag online metadata extraction request
        copyFilesToServerLater();
        doAssetMetadataMapping(assetRef, "check-in-new");
      }
      break;
    }
  
    case 2:
      // Same catch-up upload as in check-in state 3, but done in state 2 for new assets.
      if (!this.filesCopiedToServer && assetRef.getAsset().getAll(StorageItem.class).exists()) {
        // file storages might have been changed but file has not been copied to server yet, schedule it:
        copyFilesToServerLater();
      }
      break;
  
    case 3:
      // With option 11 set, the target elements are synchronised from the actual elements before
      // the command is set.
      if (getOptionBoolean(11)) {
        AssetUtil.syncTargetFromActualElements(assetRef.getAsset());
      }
      asset.setAssetManagerCmd("checkin-new");
      break;
  
    case 6:
      // Same keep-open rule as check-in: a current version of -2 also keeps the local folder.
      boolean keepOpen = asset.isKeepOpen() || asset.getCurrversion() == -2;
      if (keepOpen) {
        assetManager.writeLocalInfoFile(assetRef);
      } else {
        assetManager.removeLocalAssetFolder(asset);
      }
      break;
  
    // State 7 always removes the local folder of a new asset.
    case 7:
      assetManager.removeLocalAssetFolder(asset);
      break;
    } // switch (cmdState)
  }

  public void cmdCheckout(int cmdState) throws Exception {
    logger.fine("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("checkout");
        break;

      case 5:
      {
        // The folder is created and the flag is set before any download, so state 7 can clean up
        // after a failed download.
        assetManager.createNewLocalAssetFolder(asset);
        isLocalFolderUsed = true;

        assetManager.checkWriteAccessToLocalInfoFile(assetRef);

        if (!asset.isOnlyAttributes()) {
          copyFilesFromServer();
          // store the local application id if it differs from the asset's application
          String myApplicationId = getAssetApplication().getID();
          // The checked-out application is recorded only when this client's application differs
          // from the asset's own.
          if (!asset.getApplication().equals(myApplicationId)) {
            assetRef.getAsset().setCheckedOutApplication(myApplicationId);
          }
        }
      }
      break;

      case 6:
        assetManager.writeLocalInfoFile(assetRef);

        if (!asset.isOnlyAttributes()) {
          // Option 2 defaults to true in the constructor, so files are opened after check-out
          // unless the option is overridden.
          if (getOptionBoolean(2)) {
            launchMasterStorages();
          }
        }
        break;

      case 7:
        // The folder is removed only if state 5 got as far as creating it.
        if (isLocalFolderUsed) {
          assetManager.removeLocalAssetFolder(asset);
        }
        break;
    }
  }

  public void cmdCheckoutAbort(int cmdState) throws Exception {
    logger.fine("cmdCheckoutAbort " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("checkout-abort");
        break;

      case 6:
        assetManager.removeLocalAssetFolder(asset);
        break;
    }
  }

  public void cmdCheckoutLocal(int cmdState) throws Exception {
    logger.fine("cmdCheckoutLocal " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    switch(cmdState) {
    case 3:
      // The info file is read only when offline; online sessions skip it through short-circuit
      // evaluation. If offline and the read fails, an exception is thrown.
      if (!appSession.isOnline() && !assetManager.readLocalInfoFile(assetRef)) {
        throw new DetailedException("Can't read local info file of asset " + this.assetRef );
      }
      checkLocalFiles();
      break;

    case 6:
      launchMasterStorages();
      break;
    }
  }

  public void cmdCheckoutReadonly(int cmdState) throws Exception {
    logger.fine("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("read");
        break;

      case 6:
      {
        // The virtual file system is made ready before the master files are downloaded into a
        // temporary folder rather than the regular local asset folder.
        boolean launch = getOptionBoolean(2);
        VFileSystemFactory.getOrCreateVirtualFs();
        copyMasterFilesFromServerIntoTempFolder();
        if (launch) {
          launchMasterStorages();
        }
        break;
      }
    }
  }

  public void cmdDelete(int cmdState) throws Exception {
    logger.fine("cmdDelete " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("delete");
        break;
    }
  }

  public void cmdDetach(int cmdState) throws Exception {
    logger.fine("cmdDetach " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
    case 3:
      asset.setAssetManagerCmd("update");
      break;
    }
  }

  public void cmdRead(int cmdState) throws Exception {
    logger.fine("cmdRead " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("read");
        break;
    }
  }

  public void cmdRemoveStorage(int cmdState) throws Exception {
    logger.fine("cmdRemoveStorage " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
    case 3:
      asset.setAssetManagerCmd("checkout");
      break;

    case 5:
      // Clears all storages and actual elements and relations, moves the content version, and runs
      // the server step at once within this state as a check-in.
      asset.getAll(StorageItem.class).removeAll();
      asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
      asset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
      asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
      // The content version is taken from asset.getVersion(1).
      asset.setContentVersion(asset.getVersion(1));
      asset.setAssetManagerCmd("checkin");
      assetTransaction.executeServerStep(assetRef);
      break;
    }
  }

  public void cmdReplaceStorage(int cmdState) throws Exception {
    logger.fine("cmdReplaceStorage " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {

    case 3:
      asset.setAssetManagerCmd("checkout");
      break;

    case 5:
    {
      // Option 4 must hold the new file; without it the command cannot proceed and fails at once.
      FileBase f = getOptionFile(4);
      if (f == null) {
        throw new IllegalStateException("internal error: fileURL option not set");
      }

      replaceAssetStorages(f);
      // The immediate upload is used so the new file is on the server before metadata mapping and
      // the version change.
      copyFilesToServer();
      doAssetMetadataMapping(assetRef, "replace-storage");
      asset.setContentVersion(asset.getVersion(1));
      asset.setAssetManagerCmd("update");
      break;
    }
    }
  }

  /**
   * Removes all storages of assetRef and creates a StorageItem for f as new storage.
   * @param f the new content (master storage) for assetRef
   */
  public void replaceAssetStorages(FileBase f) {
    logger.fine("replaceAssetStorages " + assetRef + ", file=" + f );
    Asset asset = assetRef.getAsset();
    asset.getAll(StorageItem.class).removeAll();
    asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
    asset.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
    asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).removeAll();
    // A single new actual element replaces all removed ones and will hold the master storage.
    AssetElement element = asset.struct().createAssetElement(AssetTyping.AssetRelType.ACTUAL);
    List<AssetElement> targetElements = asset.struct().getTargetChildSequenceIter().toList();
    // The new element is linked to the first target element by index, if there is any target
    // element.
    if (targetElements.size() > 0) {
      element.setTargetIdx(targetElements.get(0).getIdx());
    }
    Mimetype mimetype = appSession.getCachedTables().getMimetypeUtil().getByFile(f);
    // The mimetype is taken from the file, for example a .pdf file gives the PDF mimetype from the
    // cached table.
    StorageItem storage = element.struct().createOrGetStorageItem("master", mimetype.getMimetype());
    storage.setLocalFile(f);
    storage.setOriginalFileAttributes(f);
  }

  public void cmdUpdate(int cmdState) throws Exception {
    logger.fine("cmdUpdate " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("update");
        break;
    }
  }

  public void cmdUpdateContent(int cmdState) throws Exception {
    logger.fine("cmdUpdateContent " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("update");
        break;
    }
  }

  public void cmdUpdateGeometry(int cmdState) throws Exception {
    logger.fine("cmdUpdateGeometry " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    Asset asset = assetRef.getAsset();
    switch (cmdState) {
      case 3:
        asset.setAssetManagerCmd("update");
        break;
    }
  }

  protected void removeUnusedAssetStoragesOnCheckin() {
    Asset asset = assetRef.getAsset();
    for(StorageItem storage : asset.getAll(StorageItem.class)) {
      // Only storages that already exist on the server, are not marked deleted, have no local file
      // and are not held at the server are deleted.
      if (!storage.isDeleted() && !storage.isNew() && storage.getLocalFile() == null && !storage.isHoldAtServer()) {
        // remove existing storages without a local file that are not held at the server
        storage.delete();
      }
    }
  }

  /**
   * @deprecated use copyFilesToServerLater() unless an immediate file upload is needed
   */
  @Deprecated
  public void copyFilesToServer() throws Exception {
    // Uploads the files of this single asset at once, reporting to the current thread action's
    // progress listener.
    ParallelFileUpload.copyFilesToServer(assetTransaction,
        Collections.singleton(assetRef),
       Action.getCurrentThreadActionEx().getProgressListener());
    this.filesCopiedToServer = true;
  }

  /**
   * Registers the asset so that its files are copied to the server after the actions
   * of the transaction have run (see FileCopyCallback).
   */
  public void copyFilesToServerLater() {
    // Only registers the asset; the upload itself runs in FileCopyCallback.afterActions for the
    // whole transaction.
    FileCopyCallback.getOrCreate(assetTransaction).addAsset(assetRef);
    this.filesCopiedToServer = true;
  }

  public void copyFilesFromServer() throws Exception {
    copyMasterFilesFromServer(FileUtil.getMaxFilenameLength());
  }

  /**
   * Standard code to copy all master storages to the client side.
   * @param maxFilenameLength maximum length of the local file names
   * @throws Exception if the copy fails or no master storage exists
   */
  public void copyMasterFilesFromServer(int maxFilenameLength) throws Exception {
    Asset asset = assetRef.getAsset();

    boolean storagesFound = false;

    // template application must be done before retrieving the local storage below
    if (templateAssetRef != null) {
      // The template application is chosen by the template asset's actual application.
      AssetApplicationManager.getInstance().
        getAssetApplication(templateAssetRef.getAsset().getActualApplication()).applyTemplateOn(getAssetTransaction(), templateAssetRef, this.assetRef);
    }

    // Every storage keyed "master" is downloaded, and the method fails only if there is none at
    // all.
    for (StorageItem storage : asset.getAll(StorageItem.class)) {
      if (storage.getKey().equals("master")) {
        copyFromServer(getAssetTransaction(), storage, maxFilenameLength);
        storagesFound = true;
      }
    }

    // Reached when the asset has no storage keyed "master"; nothing has been downloaded then.
    if (!storagesFound) {
      throw new AssetException("No master storages found");
    }
  }

  /**
   * Standard code to copy all master storages to the client side but into a temporary folder.
   * 
   * @see com.evtator.client.uisupport.application.AssetManager#createLocalTempAssetFolder
   * @throws Exception if the copy fails or no master storage exists
   */
  public void copyMasterFilesFromServerIntoTempFolder() throws Exception {
    Asset asset = assetRef.getAsset();

    // template application must be done before retrieving the local storage below
    if (templateAssetRef != null) {
      AssetApplicationManager.getInstance().
        getAssetApplication(templateAssetRef.getAsset().getActualApplication()).applyTemplateOn(getAssetTransaction(), templateAssetRef, this.assetRef);
    }

    // The presence of any "master" storage is checked first, so the temporary folder is only
    // created when there is something to copy into it.
    if (asset.struct().getStorageItem("master") != null) {
      // This local variable hides the field of the same name and fetches the asset manager again
      // from the application.
      AssetManager assetManager = AbstractUIApplication.getInstance().getAssetManager();
      FileBase tempFolder = assetManager.createLocalTempAssetFolder(asset);
      
      for (StorageItem storage : asset.struct().getStorageItemIter("master")) {
        copyFromServer(getAssetTransaction(), storage, FileUtil.getMaxFilenameLength(), tempFolder);
      }
    } else {
      throw new AssetException("No master storages found");
    }
  }

  public void launchMasterStorages() {
    logger.info("launchMasterStorages " + this.assetRef);
    Asset asset = assetRef.getAsset();

    List<StorageItem> storages = new ArrayList<StorageItem>();
    // Master storages are collected from the root actual element first and then from each element
    // of its child sequence, in that order.
    AssetElement element = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
    if (element != null) {
      for (StorageItem storage : element.struct().getStorageItemIter("master")) {
        storages.add(storage);
      }
      for (element = element.struct().getFirstInChildSequence(); element != null; element = element.struct().getNextInSequence()) {
        for (StorageItem storage : element.struct().getStorageItemIter("master")) {
          storages.add(storage);
        }
      }
    }

    // Storages without an existing local file are skipped with a finest-level log entry.
    for (StorageItem storage : storages) {
      FileBase localFile = storage.getLocalFile();
      if (localFile != null && localFile.exists()) {
        String osName = System.getProperty("os.name");
        // The OS is chosen by the prefix of the os.name property; Windows uses a shell open, Mac
        // goes through the delayed launcher, and other systems use java.awt.Desktop.
        if (osName.startsWith("Windows")) {
          WinUtil.shellExecuteOpen(localFile);
        } else if (osName.startsWith("Mac")) {
          // Option 22 can name the Mac application directly; otherwise the user preferences are
          // searched by the storage's mimetype.
          String  appBundleIdentifier = TypeConversion.toString(getOption(22));
          if (appBundleIdentifier==null) {
            String  mimeType = storage.getMimetype();
            if (mimeType != null) {
              appBundleIdentifier = getAppBundleIdentifierFor(mimeType);
            }
          }
          // Opens on Mac are batched: several files opened within 350 ms of each other are passed
          // together to one open command per application.
          delayedLauncherImpl.
            launchDelayed(appBundleIdentifier, localFile.getAbsolutePath());
        } else {
          // Desktop failures on other systems are only logged, so the other storages are still
          // opened.
          try {
            Desktop.getDesktop().open(localFile);
          } catch (Throwable e) {
            logger.log(Level.WARNING, "Unexpected error while opening file:", e);
          }
        }
      } else {
        logger.finest("- localFile of masterStorage (" + storage + ") not exists" );
      }
    }
  }

  private String getAppBundleIdentifierFor(String mimeType) {
    final UserPreferences prefs= this.appSession.getUserPreferences();
    // Finds the open-application preference entry whose mimetype attribute equals the given
    // mimetype.
    final AXml prefElement = prefs.getXml().find("asset.open-applications.open-application@mimetype", mimeType);
    if (prefElement==null) {
      logger.info("No 'open-application' entry found for '"+mimeType+"'");
      // A null result leads to a plain open command without an application bundle identifier.
      return null;
    }
    final String bundleIdentifier = prefElement.getAttr("application-bundle-identifier");
    logger.info("App bundle identifier for '"+mimeType+"': "+ bundleIdentifier);
    return bundleIdentifier;
  }
  
  private static void launchApplication(String[] args) {
    try {
      staticLogger.finer("DefaultAssetAction.launch parameter: " + Arrays.asList(args));
      // Failures are shown in a dialog and not rethrown, so a failed launch does not end the
      // launcher's timer thread.
      Runtime.getRuntime().exec(args);
    } catch (Throwable e) {
      ExceptionDialog.showDialog(null, e, "", staticLogger);
    }
  }

  public void setTemplateAssetRef(AssetRef templateAssetRef) {
    this.templateAssetRef = templateAssetRef;
  }

  public AssetRef getTemplateAssetRef() {
    return this.templateAssetRef;
  }

  public void cmdExchangeOPI(int cmdState) throws Exception {
    logger.fine("cmdExchangeOPI " + assetRef + ", cmdState=" + getStateAsString(cmdState));
    switch (cmdState) {
      case 3:
        assetRef.getAsset().setAssetManagerCmd("update");
        break;
    }
  }

  public void copyFilesToLocalFolder(AssetRef assetRef, int maxFilenameLength) {
    for (StorageItem assetStorage : assetRef.getAsset().getAll(StorageItem.class)) {
      // only copy deleted assetStorage to local folder on keep open
      if (assetStorage.isDeleted()) {
        FileBase oldFile = assetStorage.getLocalFile();
        if (oldFile != null && oldFile.exists()) {
          try {
            FileBase newFile = assetManager.createLocalFile(assetRef.getAsset(), assetStorage, true, maxFilenameLength);
            newFile.copyFrom(oldFile);
          } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to create local file for storage", e);
          }
        }
      }
    }
  }

  public void writeLocalInfoFile(AssetRef assetRef) throws Exception {
    assetManager.writeLocalInfoFile(assetRef);
    // Marks the folder as used, which check-out state 7 uses to decide on removal.
    isLocalFolderUsed = true;
  }

  public void removeLocalAssetFolder(AssetRef assetRef) {
    assetManager.removeLocalAssetFolder(assetRef.getAsset());
  }

  public boolean readLocalInfoFile(AssetRef assetRef) throws Exception {
    return assetManager.readLocalInfoFile(assetRef);
  }

  /**
   * Uses the storage's current file system and path, and downloads into the regular local asset
   * folder because no target folder is given.
   */
  public static void copyFromServer(Action action, StorageItem storage, int maxFilenameLength) throws Exception, UserCancelledException {
    copyFromServer(action, storage, maxFilenameLength, null);
  }

  public static void copyFromServer(Action action, StorageItem storage, int maxFilenameLength, FileBase targetFolder)
          throws Exception, UserCancelledException {
    String filesystem = storage.getFilesysName();
    String relpath = storage.getRelpath();
    // Archived (OFFLINE) storages are downloaded from their archive system by archive id instead,
    // and both values must be present.
    if (storage.getState() == StorageItemBase.StorageState.OFFLINE) {
      filesystem = storage.getArchivesysName();
      relpath = storage.getArchiveId();
      if (filesystem == null || relpath == null) {
        throw new IllegalStateException("Storage item is archived, but archive file system or path not available: "
            + storage.getDisplayName());
      }
    }
    copyFromServer(action, storage, filesystem, relpath, maxFilenameLength, targetFolder);
  }

  public static void copyFromServer(Action action, StorageItem storage, String fsName, String relUrl, int maxFilenameLength)
      throws Exception, UserCancelledException {
    DefaultAssetAction.copyFromServer(action, storage, fsName, relUrl, maxFilenameLength, null);
  }

  private static void copyFromServer(Action action, StorageItem storage, String fsName, String relUrl, int maxFilenameLength,
      FileBase targetFolder) throws Exception, UserCancelledException {
    Asset asset = storage.getAsset();
    FileBase localFile = storage.getLocalFile();
    // An existing local file is overwritten in place; otherwise a new file is created in the asset
    // folder, or in targetFolder when one is given.
    if (localFile == null) {
      if (targetFolder == null) {
        localFile = AbstractUIApplication.getInstance().getAssetManager().createLocalFile(asset, storage, maxFilenameLength);
      } else {
        localFile = AbstractUIApplication.getInstance().getAssetManager().createLocalFileInFolder(asset, storage, maxFilenameLength, targetFolder);
      }
    }
    staticLogger.info("copy file from server: " + asset + " - " + storage.getKey() + " - " + localFile.getAbsolutePath());

    Progress childProgress = AbstractAssetApplication.getChildCopyProgress(action, localFile);
    try {
      RMIClientConnection conn = action.getSession().getRMIConnection();
      FileLocator fileLocator = conn.createFileLocatorForDownload(fsName, relUrl);
      // set mimetype if available
      fileLocator.setMimetype(storage.getMimetype());
      // The transfer goes through the action's current RMI command when there is one, otherwise
      // directly through the session's connection.
      RMIClientCommand rmiCommand = action.getCurrentRmiCommand();
      FileConversionOption conversion = FileConversionOption.forReadFrom(storage);
      if (rmiCommand != null) {
        rmiCommand.getFileEx(fileLocator, localFile, storage.getFilelength(), childProgress, conversion);
      } else {
        conn.getFileEx(fileLocator, localFile, storage.getFilelength(), childProgress, conversion);
      }
      // The target file is checked after the transfer, so a transfer that left no file is reported
      // as an IOException.
      if (!localFile.exists()) {
        throw new IOException("copy from server failed: target file does not exist: " + localFile);
      }
    } finally {
      // The child progress is ended even when the download throws.
      if (childProgress != null) {
        childProgress.progressEnd();
      }
    }
  }

  public static void copyTemplateFromServer(Action action, StorageItem sourceTemplateStorage, StorageItem targetStorage, int maxFilenameLength)
      throws Exception, UserCancelledException {
    staticLogger.info("copy template from server: " + sourceTemplateStorage.getAsset() + " - " + sourceTemplateStorage.getRelpath());
    // create new local file for the target storage
    FileBase localFile = AbstractUIApplication.getInstance().getAssetManager().createLocalFile(targetStorage.getAsset(), targetStorage, maxFilenameLength);

    // the target storage takes over the locator values of the download
    FileLocator fileLocator;
    // The locator is assigned inside the try block, so the attributes below are only set after a
    // successful download.
    Progress childProgress = AbstractAssetApplication.getChildCopyProgress(action, localFile);
    try {
      RMIClientConnection conn = action.getSession().getRMIConnection();
      fileLocator = conn.createFileLocatorForDownload(sourceTemplateStorage);
      conn.getFileEx(fileLocator, localFile, sourceTemplateStorage.getFilelength(), childProgress);
    } finally {
      childProgress.progressEnd();
    }

    // After the download the target storage points to the path and file system of the downloaded
    // copy.
    targetStorage.xml().setAttr("relpath", fileLocator.getRelURL());
    targetStorage.xml().setAttr("filesys_name", fileLocator.getFsName());
  }


  /**
   * One launcher is shared by all actions, so opens from different assets within the delay window
   * are combined.
   */
  private static DelayedLauncher delayedLauncherImpl = new DelayedLauncher();

  private static class DelayedLauncher
  {
    /**
     * Maps a bundle identifier, or "" for no identifier, to the file paths waiting to be opened
     * with it; it is emptied after each launch.
     */
    private Map<String,Set<String>> launchMap = new HashMap<>();
    /**
     * Replaced on every call because a cancelled Timer can no longer schedule tasks.
     */
    private Timer timer = new Timer();
    
    public synchronized void launchDelayed(String bundleId, String filePath) {
      // A null identifier is stored as "", which launch treats as a plain open without -b.
      if (bundleId==null) {
        bundleId = "";
      }
      // prepare/restart delayed launch process
      timer.cancel();
      // Cancelling drops the pending launch, so the 350 ms delay restarts with each new file; the
      // files already collected stay in launchMap.
      timer.purge();
      timer = new Timer();

      // map assets by application for optimized launch
      Set<String> fileSetForBundleId = this.launchMap.get(bundleId);
      // Paths are grouped per identifier, and the set keeps insertion order and ignores a path
      // added twice.
      if (fileSetForBundleId==null) {
        // keeps the files in insertion order without duplicates
        fileSetForBundleId = new LinkedHashSet<>();
        this.launchMap.put(bundleId, fileSetForBundleId);
      }
      fileSetForBundleId.add(filePath);

      // schedule launch
      timer.schedule(new TimerTask() {@Override
        public void run() {
        // Runs on the timer thread and takes the same lock as launchDelayed, so no file can be
        // added halfway through a launch.
        launch();
      }}, 350);
    }

    /**
     * Starts one open command per identifier. For example, files a and b under identifier X and
     * file c with no identifier give "/usr/bin/open -b X a b" and "/usr/bin/open c", in HashMap
     * order.
     */
    private synchronized void launch() {
      // launch combined open with
      Set<Map.Entry<String,Set<String>>> entrySet = this.launchMap.entrySet();
      for (Map.Entry<String, Set<String>> entry : entrySet) {
        String bundleID = entry.getKey();
        List<String> args = new ArrayList<>();
        args.add("/usr/bin/open");
        // The -b switch is added only for a non-empty identifier.
        if (bundleID!=null && bundleID.length()>0) {
          args.add("-b");
          args.add(bundleID);
        }
        for (String f : entry.getValue()) {
          args.add(f);
        }
        staticLogger.info("launch process: "+args);
        launchApplication(args.toArray(new String[args.size()]));
      }
      // Clearing the map after launching keeps files from being opened again by a later batch.
      launchMap.clear();
    }
  }

  /**
   * Collects the assets of one transaction whose files must be uploaded and sends them together
   * after the actions of a state have run.
   */
  private static final class FileCopyCallback implements AssetTransaction.TransactionCallback {

    /**
     * Holds the assets registered since the last upload; it is emptied after every upload.
     */
    private final List<AssetRef> assets = new ListSet();

    public static FileCopyCallback getOrCreate(AssetTransaction transaction) {
      // The callback is looked up by class, so each transaction gets at most one, created on first
      // use and placed before the other callbacks.
      FileCopyCallback copyCallback = transaction.getTransactionCallback(FileCopyCallback.class);
      if (copyCallback == null) {
        copyCallback = new FileCopyCallback();
        // register in front of the other transaction callbacks
        transaction.addTransactionCallbackInFront(copyCallback);
      }
      return copyCallback;
    }

    public void addAsset(AssetRef assetRef) {
      assets.add(assetRef);
    }
    
    @Override
    public void beforeActions(AssetTransaction transaction, int cmdState) throws Exception {}

    @Override
    public void afterActions(AssetTransaction transaction, int cmdState) throws Exception {
      // Nothing to upload means no call to the server.
      if (assets.isEmpty()) return;
      
      // All collected assets go up in one parallel upload, with progress reported to the current
      // thread action's listener.
      ParallelFileUpload.copyFilesToServer(transaction, assets, Action.getCurrentThreadActionEx().getProgressListener());
      // release references
      assets.clear();
    }
  }
}
