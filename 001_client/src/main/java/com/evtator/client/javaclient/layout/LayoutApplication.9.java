package com.evtator.client.javaclient.layout;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMediaContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementFile;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.layout.AssetPlacementBox;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.Check;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences {
  private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

  protected final ApplicationSession appSession;

  public static final class StoryLinkRemoveHandler extends StoryLinkHandler {
    public StoryLinkRemoveHandler(boolean appendChangedElements) {
      super(appendChangedElements);
    }

    @Override
    protected void executeInternal(LayoutElementBox box) {
      box.changeToNonStoryLinkBox();
    }
  }

  /**
   * Moves all placements of an asset box from a parent asset to a child asset
   * @param subFrame LayoutElementBox to be adjusted
   * @param parentAssetRef AssetRef parent asset
   * @param assetRef AssetRef child asset
   * @param actualElementIndex int the new element index of the box in the child asset, or a
   * negative value if the relation index should be left unchanged
   */
  public void moveSubFrameToChildAsset(
      LayoutElementBox subFrame,
      AssetRef parentAssetRef,
      AssetRef assetRef,
      int actualElementIndex)
  {
    // Boxes without a placed asset have no relations to move.
    if (!subFrame.hasPlacedAsset()) {
      return;
    }

    logger.info("move asset box " + subFrame.toDialog() + " from parent asset " + parentAssetRef.getDisplayName() + " to child asset " + assetRef.getDisplayName());

    // If the box has no relations in the parent asset, only its frame attributes are cleared.
    Collection<ChildAssetElementRel> elementRels = LayoutUtil.getActualChildElementRelsByBox(parentAssetRef, subFrame, 0);

    if (elementRels.isEmpty()) {
      subFrame.removeFrameAttributes();
    }
    else {
      for (ChildAssetElementRel oldElementRel : elementRels) {
        ChildAssetRel oldRel = oldElementRel.getAssetRelEx();
        AssetUtil.deleteWithAssetRel(oldElementRel);
        // An existing actual child relation of the target asset for the same child and version is
        // reused, so moving several element relations does not duplicate the asset relation.
        ChildAssetRel newRel = assetRef.struct().getChildAssetRel(
            oldRel.getChildAsset(),
            oldRel.getChildCurrversion(),
            AssetTyping.AssetRelType.ACTUAL);
        if (newRel == null) {
          newRel = (ChildAssetRel)assetRef.struct().createNewChildFromTemplate((DataObject)oldRel);
        }
        ChildAssetElementRel newElementRel = (ChildAssetElementRel)assetRef.struct().createNewChildFromTemplate((DataObject)oldElementRel);
        // A negative index leaves the relation index and parent index copied from the template
        // unchanged.
        if (actualElementIndex >= 0) {
          int index = assetRef.struct().getChildElementRelNextIndex(
              actualElementIndex,
              oldElementRel.getChildAsset(),
              oldElementRel.getChildIdx(),
              oldElementRel.getKey());
          newElementRel.setRelIdx(index);
          int parentIdx = actualElementIndex;
          // Multi-state objects are attached to the root element of the target asset instead of
          // the given element index.
          if (subFrame.isMultiStateObject()) {
            parentIdx = assetRef.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL).getIdx();
          }
          newElementRel.setParentIdx(parentIdx);
        }

        // The source id is cleared on the copy, and for text assets the external id too, so the
        // new relation is not taken for the old one.
        newElementRel.setSourceSid(null);
        if (LayoutSupport.isTextAsset(assetRef)) {
          newElementRel.setIdExtern(null);
        }
        // Slug attributes are written back only for ordinary boxes with a slug, keeping the box
        // pointing at the new relation.
        if (subFrame.getSlug().isNull() == false && !subFrame.isMultiStateObject()) {
          subFrame.getSlug().setActualAssetElementRelAttributes(newElementRel);
        }
      }
    }
  }

  public void executeRemoveElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document, boolean showDialog) throws LayoutException, UserCancelledException {
    try {
      _executeRemoveElements(documentAssetRef, assetRef, document, showDialog);
    }
    catch (UserCancelledException e) {
      // Every failure path, including a user cancel, rolls back the documents before rethrowing,
      // so the layout is never left half-modified; any checked exception other than these is
      // wrapped in a LayoutException.
      rollbackDocuments();
      throw e;

    }
    catch (LayoutException e) {
      rollbackDocuments();
      throw e;
    }
    catch (RuntimeException e) {
      rollbackDocuments();
      throw e;
    }
    catch (Throwable e) {
      rollbackDocuments();
      throw new LayoutException(e);
    }
  }

  public void _executeRemoveElements(
      AssetRef documentAssetRef,
      AssetRef assetRef,
      LayoutDocument document,
      boolean showDialog)
      throws Throwable, UserCancelledException
  {
    logger.info("removeElements [asset=" + assetRef + ", documentAsset=" + documentAssetRef + ", document=" + document + "] - start");

    // load checked-out versions of the assets
    AssetCacheKey[] keys = new AssetCacheKey[] {
        new AssetCacheKey(documentAssetRef.getId(), 0, -2),
        new AssetCacheKey(assetRef.getId(), 0, -2)
    };
    AssetRef[] assetRefs = LoadAssetsAction.loadAssets(getCurrentActionEx(), keys);
    // The loaded refs replace the parameters so that every later step, including the transaction,
    // works on the freshly loaded checked-out versions in the same order as the keys.
    documentAssetRef = assetRefs[0];
    assetRef = assetRefs[1];
    Check.isTrue(documentAssetRef.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION, "checkedout version of asset {0} not found", documentAssetRef);
    Check.isTrue(assetRef.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION, "checkedout version of asset {0} not found", assetRef);
    // Both assets must be checked out and the placed asset must be checked out inside the document
    // asset; otherwise the relations removed below would belong to the wrong copies.
    Check.isTrue(documentAssetRef.getAsset().getId() == assetRef.getAsset().getCheckedOutInsideId(), "asset {0} is not checkedout inside of asset {1}", assetRef, documentAssetRef);

    // ask the user to confirm the removal
    if (showDialog) {
      // The progress display is hidden while the modal confirmation is shown and restored
      // afterwards; a refusal throws UserCancelledException, which the caller turns into a
      // rollback.
      getProgress().hide();
      String title = appSession.getLocalizedString("layout-remove-element-confirm-dialog-title", new Object[0]);
      String message = appSession.getLocalizedString("layout-remove-element-confirm-dialog-message",
          assetRef.getDisplayName());
      if (!DialogFactory.showConfirmDialog(title, message, getOwnerWindowComponent())) {
        throw new UserCancelledException();
      }
      getProgress().show(0);
    }

    // remove element
    ArrayList<LayoutElementBox> removedBoxes = removeElements(documentAssetRef, assetRef, document);

    // Both assets are marked for update before the transaction so the commit writes their changed
    // relations and elements.
    documentAssetRef.getAsset().setAssetManagerCmd("update");
    assetRef.setAssetManagerCmd("update");

    // commit asset changes
    AssetTransaction transaction = new AssetTransaction(getCurrentActionEx(), assetRefs);
    // Local info files are written only after the commit succeeds, so they reflect the committed
    // state.
    getCurrentActionEx().executeNextEx(transaction);

    // write local info files
    AssetManager assetManager = getAssetManager();
    assetManager.writeLocalInfoFile(documentAssetRef);
    assetManager.writeLocalInfoFile(assetRef);

    // report selection
    reportSelection();

    logger.info("removeElements [asset=" + assetRef + ", documentAsset=" + documentAssetRef + ", document=" + document + "] - finished --> removed frames: " + LayoutElement.toUidStringList(removedBoxes));
  }

  private ArrayList<LayoutElementBox> removeElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document) throws Exception, UserCancelledException {
    LayoutMessage message = createMessage();

    // save latest document modifications
    message.appendCmdSave(document, null, false);

    // report document state before removing
    LayoutMessage.ReportCommand command1 = message.appendCmdReportDocument(document.getUid(), new LayoutMessage.ReportOptions());
    executeMessage(message);
    document.updateDocument(message.getOutputXml(), command1.getDocumentKey());
    checkCancelled();

    // save document for restore
    saveDocumentForRestore(document, 1);

    // get selected boxes
    ArrayList<LayoutElementBox> selectedBoxes = new ArrayList<LayoutElementBox>();
    getCurrentSelectedBoxes(document, selectedBoxes);

    boolean isVFS = isVFSMode();

    // remove boxes
    message = createMessage();
    List<FileBase> localFileDeleteList = new LinkedList<FileBase>();
    for (LayoutElementBox box : selectedBoxes) {
      // Multi-state boxes are rejected outright; any boxes processed before such a box have
      // already been changed in memory and depend on the caller's rollback.
      if (box.isMultiStateObject()) {
        throw new LayoutException("Selected box " + box.getUid() + " is a multi state box");
      }
      ChildAssetElementRel elementRel;
      if (box.isFrame()) {
        LayoutSlug slug = box.getSlug();
        Check.isFalse(slug.isNull(), "internal error: selected box {0} has no slug", box);

        // remove frame attributes
        LayoutUtil.dissolveAssetBox(getCurrentAction(), box, documentAssetRef, assetRef);

        // remove assetElementRel
        elementRel = AssetUtil.getChildAssetElementRel(documentAssetRef.getAsset(), slug.getActualAssetElementRelParentIndex(), slug.getAssetID(), 0, slug.getActualAssetElementRelChildIndex(), AssetTyping.AssetRelType.ACTUAL, slug.getActualAssetElementRelIndex());
        // The 0 variant may be absent and is skipped, but the -2 variant must exist or the removal
        // stops with an internal error.
        if (elementRel != null) {
          AssetUtil.deleteWithAssetRel(elementRel);
        }

        // remove original
        elementRel = AssetUtil.getChildAssetElementRel(documentAssetRef.getAsset(),
            slug.getActualAssetElementRelParentIndex(),
            slug.getAssetID(),
            -2,
            slug.getActualAssetElementRelChildIndex(),
            AssetTyping.AssetRelType.ACTUAL,
            slug.getActualAssetElementRelIndex());
        Check.notNull(elementRel, "internal error: corresponding elementRel not found for box {0}, slug {1}", box, slug);
        AssetUtil.deleteWithAssetRel(elementRel);
      }
      else {
        // A box without a slug can only be resolved through its file link, which requires the
        // virtual file system and must point into the local folder of the asset being removed.
        if (!isVFS) {
          throw new IllegalStateException("Selected box " + box.getUid() + " has no slug and no virtual file system is available");
        }
        FileLink fileLink = box.getFileLink();
        Check.notNull(fileLink, "Selected box {0} has no file link", box.getUid());
        Check.isTrue(fileLink.isLocalFolderPath(assetRef.getId()), "Selected box {0} has wrong file link: {1}", box.getUid(), fileLink.getUri());

        // remove placed element
        elementRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(documentAssetRef, box, 0));
        if (elementRel != null) {
          AssetUtil.deleteWithAssetRel(elementRel);
        }

        // remove original
        elementRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(documentAssetRef, box, -2));
        Check.notNull(elementRel, "internal error: corresponding elementRel not found for box {0}, asset {1}", box, assetRef);
        AssetUtil.deleteWithAssetRel(elementRel);

        // remove text in frame
        StorageItem storage = assetRef.struct().getStorageItemEx(elementRel.getChildStorageKey(), elementRel.getChildIdx());
        // The frame's text is re-imported from the stored file without a file link, and the
        // handler turns the box into a non-story-link box so it no longer refers to the removed
        // asset.
        importTextWithoutFileLink(box, storage.getLocalFileEx(), getTextFilterName(storage.getMimetype()), message, new StoryLinkRemoveHandler(false));
      }

      // delete element
      AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, elementRel.getChildIdx());
      // Nested element relations are deleted with their asset relations first, then the iterator
      // is cleared, before the element tree itself is deleted.
      for (ChildAssetElementRel childElementRel : assetElement.struct().getChildAssetElementRelIter()) {
        AssetUtil.deleteWithAssetRel(childElementRel);
      }
      assetElement.struct().getChildAssetElementRelIter().removeAll();

      for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class)) {
        if (storage.getElementIdx() == elementRel.getChildIdx()) {
          // remember existing local files, they are deleted after the document update
          FileBase localFile = storage.getLocalFile();
          if (localFile != null && localFile.exists()) {
            localFileDeleteList.add(localFile);
          }
          storage.delete();
        }
      }

      assetElement.struct().deleteElementTree();
      logger.info("removeElement[" + assetRef + "]: removed element: " + assetElement);
      logger.info("removeElement[" + assetRef + "]: removed elementRel: " + elementRel);
      logger.info("removeElement[" + assetRef + "]: removed frame attributes from box: " + box.getUid());
    }

    // save changes
    message.appendCmdExecute(document);
    // All queued text imports run in one message together with the final report, and the document
    // model is refreshed from its output.
    String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
    executeMessage(message);
    document.updateDocument(message.getOutputXml(), documentKey);

    checkCancelled();

    // delete the collected local files
    for (FileBase localFile : localFileDeleteList) {
      try {
        // A file that cannot be deleted is only logged; the removal itself is already committed to
        // the document.
        localFile.deleteAllEx();
      }
      catch (IOException e) {
        logger.log(Level.WARNING, "Can't delete file: " + localFile, e);
      }
    }

    return selectedBoxes;
  }

  public List<AssetPlacementBox> getAllOwnPicturePlacements(
      PageBasedDocument document,
      AssetRef parentAssetRef,
      boolean allowDifferentMimetype)
      throws UserCancelledException, Exception
  {
    List<LayoutElementMediaContent> images = new ArrayList<LayoutElementMediaContent>();
    document.getElementsByClass(LayoutElementMediaContent.class, images);
    List<AssetPlacementBox> result = new ArrayList<AssetPlacementBox>(images.size());
    List<LayoutElementBox> pictureBoxes = new ArrayList<LayoutElementBox>(images.size());

    // collect relevant asset keys
    Set<AssetCacheKey> childKeys = new HashSet<AssetCacheKey>(images.size());
    for (LayoutElementMediaContent image : images) {
      // Embedded images and boxes without a placed asset, with asset id -1, or not belonging to
      // the parent asset are skipped; the asset keys are deduplicated by the set but each matching
      // box is kept.
      if (!image.isEmbedded()) {
        LayoutElementBox box = (LayoutElementBox)image.getParentElement();
        if (box != null && box.hasPlacedAsset() && box.getAssetID() != -1 && box.belongsTo(parentAssetRef.getAsset())) {
          ChildAssetRel childRel = LayoutUtil.getActualChildRelForAssetBox(box, parentAssetRef);
          if (childRel != null) {
            AssetCacheKey key = new AssetCacheKey(childRel.getChildAsset(), childRel.getChildVersion(), 0);
            childKeys.add(key);
            pictureBoxes.add(box);
          }
        }
      }
    }

    // With no keys nothing is loaded and an empty list is returned.
    if (childKeys.isEmpty()) {
      return result;
    }

    AssetRef[] childAssets = LoadAssetsAction.loadAssetsByKeys(getCurrentActionEx(), childKeys);
    getPicturePlacements(document, parentAssetRef, allowDifferentMimetype, pictureBoxes, childAssets, result);

    return result;
  }

  // Returns a list of all placed picture assets, that have a box.
  public List<AssetPlacementBox> getAllPicturePlacements(PageBasedDocument document,
      Collection<LayoutElementBox> parentFrames,
      AssetRef parentAssetRef,
      boolean allowDifferentMimetype)
      throws UserCancelledException, Exception
  {
    // collect all subordinate picture boxes
    List<LayoutElementBox> pictureBoxes = new LinkedList<LayoutElementBox>();
    for (LayoutElementBox rootFrame : parentFrames) {
      rootFrame.getSubAssetBoxes(pictureBoxes);
    }
    List<AssetPlacementBox> result = new ArrayList<AssetPlacementBox>(pictureBoxes.size());

    // get assets
    Set<AssetCacheKey> childKeys = new HashSet<AssetCacheKey>(pictureBoxes.size());
    for (Iterator<LayoutElementBox> iter = pictureBoxes.iterator(); iter.hasNext(); ) {
      LayoutElementBox box = iter.next();
      boolean isPictureFrame = false;
      if (box.isPictureBox()) {
        LayoutElementMediaContent image = (LayoutElementMediaContent)box.getContentElement();
        if (image != null && !image.isEmbedded()) {
          ChildAssetRel childRel = LayoutUtil.getActualChildRelForAssetBox(box, parentAssetRef);
          if (childRel != null) {
            AssetCacheKey key = new AssetCacheKey(childRel.getChildAsset(), childRel.getChildVersion(), 0);
            childKeys.add(key);
            isPictureFrame = true;
          }
        }
      }
      // Boxes that are not picture boxes with a non-embedded image and an actual child relation
      // are dropped from the list, so only boxes with a loaded asset reach getPicturePlacements.
      if (!isPictureFrame) {
        iter.remove();
      }
    }

    if (childKeys.isEmpty()) {
      return result;
    }

    AssetRef[] childAssets = LoadAssetsAction.loadAssetsByKeys(getCurrentActionEx(), childKeys);
    getPicturePlacements(document, parentAssetRef, allowDifferentMimetype, pictureBoxes, childAssets, result);

    return result;
  }

  private void getPicturePlacements(
      PageBasedDocument document,
      AssetRef parentAssetRef,
      boolean allowDifferentMimetype,
      List<LayoutElementBox> pictureBoxes,
      AssetRef[] childAssets,
      List<AssetPlacementBox> result)
  {
    for (LayoutElementBox box : pictureBoxes) {
      for (ChildAssetElementRel childElementRel : LayoutUtil.getActualChildElementRelsByBox(parentAssetRef, box, 0)) {
        AssetRef childAsset = AssetUtil.findByIdAndVersion(childAssets, childElementRel.getChildAsset(), childElementRel.getChildVersion());
        // A placed child asset missing from the loaded set is logged and skipped instead of
        // failing the whole collection.
        if (childAsset == null) {
          logger.warning("placed child asset " + childElementRel.getChildAsset() + " (version " + childElementRel.getChildVersion() + ") " + "not found for frame " + box + ",\nchild assets: " + AssetUtil.toDialog(childAssets));
          continue;
        }

        StorageItem storage = LayoutSupport.getAssetStorage(childAsset, childElementRel, document.getMimetype(), allowDifferentMimetype);
        // Placements are added only when a matching storage item and its element exist; with
        // allowDifferentMimetype the storage may differ from the document mimetype.
        if (storage != null) {
          AssetElement element = storage.getElement();
          if (element != null) {
            result.add(new AssetPlacementBox(box, childAsset, element, storage));
          }
        }
      }
    }
  }

  public Map<PlaceTarget, AssetPlacement> getNotCheckedinPictureBoxes(
      PageBasedDocument document,
      AssetRef parentAssetRef,
      Iterable<LayoutElementBox> parentBoxes,
      ImportPreferences importParam, boolean addNewPictures, boolean mustSyncRelations) throws UserCancelledException, LayoutException
  {
    Check.notNull(importParam, "importParam is null");
    try {
      // collect assigned file locators
      Map<FileLink, AssetPlacementFile> myAssetPlacementMap = new HashMap<FileLink, AssetPlacementFile>();
      Map<PlaceTarget, AssetPlacement> result = new HashMap<PlaceTarget, AssetPlacement>();

      // if neither adding new pictures nor preventing duplicates, return an empty map
      if (!addNewPictures && !importParam.isPreventDuplicates()) {
        return result;
      }
      // In virtual file system mode the element relations are first synced from the document
      // placements, so the unused place targets below are computed from current data.
      if (mustSyncRelations && isVFSMode()) {
        assert !parentAssetRef.isRegistered() : "getNotCheckedinPictureBoxes called with registered asset: " + parentAssetRef;
        // sync element relations from the placements in the document
        getDocumentValidator().syncElementRelsFromPlacements(document, parentAssetRef);
      }
      List<PlaceTarget> unusedPlacedTargets = document.getUnusedPlaceTargetsWithFilePath(parentAssetRef, parentBoxes);
      boolean nameWithoutExtension = AssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
      AssetManager assetManager = getAssetManager();
      for (PlaceTarget placeTarget : unusedPlacedTargets) {
        FileLink fileLocator = placeTarget.getFileLink();
        if (fileLocator != null) {
          // check for duplicate
          AssetPlacementFile placement = myAssetPlacementMap.get(fileLocator);
          if (placement == null && importParam.isPreventDuplicates()) {
            // search for duplicate on server
            DefaultAssetManager.ClientFileLocator cfl = imageLocatorToFileLocator(fileLocator, document);
            if (cfl != null) {
              placement = assetManager.findAssetViaFile(getCurrentActionEx(), cfl, importParam.getMatchBitmap());
              if (placement != null) {
                if (logger.isLoggable(Level.INFO)) {
                  logger.info("found matching picture asset on server for file " + fileLocator + " [" + placeTarget + "] --> " + placement);
                }
              }
            }
          }

          if (placement == null && addNewPictures) {
            // check if it really exists
            if (fileLocator.isFile() && fileLocator.exists() && !fileLocator.getFile().isDirectory()) {
              // create pending asset
              AssetRef imageAssetRef = AssetFactory.createTempAsset(appSession, fileLocator.getFile(), parentAssetRef, nameWithoutExtension);
              StorageItem storage = imageAssetRef.getAsset().struct().getStorageItemEx("master");
              AssetElement assetElement = storage.getElementEx();

              placement = new AssetPlacementFile(imageAssetRef, assetElement, storage, -1);
            }
          }

          if (placement != null) {
            myAssetPlacementMap.put(fileLocator, placement);
            result.put(placeTarget, placement);
          }
        }
      }

      return result;
    }
    catch (UserCancelledException e) {
      throw e;
    }
    catch (Exception e) {
      throw new LayoutException(e);
    }
  }

  private DefaultAssetManager.ClientFileLocator imageLocatorToFileLocator(FileLink fileLocator, PageBasedDocument document) {
    // Local files and data links need different locators for the duplicate search on the server.
    if (fileLocator.isFile()) {
      return DefaultAssetManager.ClientFileLocator.forLocalFile(fileLocator.getFile());
    }
    else {
      return DefaultAssetManager.ClientFileLocator.forEvtatorDataLink(fileLocator.getUri());
    }
  }

  /**
   * <p>Gets the file links to external files which are placed in a layout document, before importing it.</p>
   *
   * @param file the file of the document
   * @return a set of file links to external files
   * @throws UserCancelledException if the operation is cancelled
   * @throws LayoutException if the document can't be processed
   */
  public final Set<FileLink> getPlacedFilesOnImport(FileBase file) throws UserCancelledException, LayoutException {
    online();
    // The document is opened only to read its placed files and is always closed in the finally
    // block without saving.
    @SuppressWarnings("resource") LayoutDocument document = openDocument(file, true, isHiddenDocumentAllowed()).document;
    try {
      Set<FileLink> result = document.getPlacedFilesOnImport();
      checkCancelled();
      if (!result.isEmpty() && logger.isLoggable(Level.INFO)) {
        logger.info("placed files of " + file.getName() + ": " + toFileNameList(result));
      }
      return result;
    }
    finally {
      closeDocument(document, false, null);
    }
  }

  private String toFileNameList(Collection<FileLink> files) {
    StringBuilder buf = new StringBuilder();
    buf.append("[");
    for (FileLink file : files) {
      // A length above 1 means an entry follows the opening bracket, so a separator is needed; an
      // empty collection yields "[]".
      if (buf.length() > 1) {
        buf.append(", ");
      }
      buf.append(file.getUri());
    }
    buf.append("]");
    return buf.toString();
  }
}
