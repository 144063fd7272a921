package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.RenderingApplication;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBoxContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutXmlStructure;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.control.Transaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.httpserver.EvtatorClientHttpServer;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base class for layout applications.
 *
 * <p>This class contains functionality shared by all {@link LayoutApplication}
 * implementations.</p>
 *
 */
public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences {
    private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    protected final ApplicationSession appSession;

    protected AXml prefXml = AXml.createElement("dummy");

    private final ArrayList<FileBase> tempFiles = new ArrayList<FileBase>();

    public static class BoxLocking {
        public boolean geometryLock;
        public boolean contentLock;
        public boolean deleteLock;
        public boolean childLock;

        @Override
        public String toString() {
            return "geometryLock=" + geometryLock + ", contentLock=" + contentLock + ", deleteLock=" + deleteLock + ", childLock=" + childLock;
        }
    }


    public FileLink appendCmdImportPicture(AssetRef asset, StorageItem storage, LayoutElementBox box, LayoutMessage message,
            boolean deleteContent, boolean isNewAsset) throws UserCancelledException, LayoutException {
        try {
            // Create the importable link to the picture
            LayoutProcessId processId = getCurrentProcessIdEx();

            // When no file link is used, the picture is placed from a temporary local copy that is
            // kept in tempFiles; the other branches all produce a link to the server file instead.
            boolean useFileLink = !isPlacePictureWithoutFileLink(storage);
            FileLink imageLocator;
            if (!useFileLink) {
                // use a temporary copy of the server file, remembered in tempFiles
                FileBase sourceFile = AbstractAssetApplication.copyFromServerIntoTempFile(getCurrentActionEx(), storage);
                tempFiles.add(sourceFile);
                imageLocator = FileLink.createFromFile(box.getDocument(), sourceFile);
            }
            else {
                if (isVFSMode()) {
                    imageLocator = FileLink.createVirtualFileSystemPath(box.getDocument(), storage, !isNewAsset);
                    // The URL mapping is only registered for new assets, whose files the file
                    // cache does not yet know.
                    if (isNewAsset) {
                        String restUrl = VFileSystemUtil.fileUrlToRestUrl(imageLocator.getUri());
                        // remove the file name from the URL path
                        restUrl = restUrl.substring(0, restUrl.lastIndexOf('/'));
                        AbstractApplication.getInstance().getFileCache3().addUrlMapping(Action.ActionContext.currentTransaction(), restUrl, storage);
                    }
                }
                else if (checkPlacePictureViaDataLink(processId, storage)) {
                    boolean useRestDataLinks = useRestDataLinks(processId);
                    imageLocator = FileLink.createEvtatorDataLink(box.getDocument(), storage, String.valueOf(asset.getId()), useRestDataLinks);
                    if (useRestDataLinks && isNewAsset) {
                        Transaction ta = Action.ActionContext.currentTransaction();
                        EvtatorClientHttpServer httpServer = ((RenderingApplication) RenderingApplication.getInstance()).getHttpServer();
                        // Without a running HTTP server nothing is registered and a missing
                        // transaction is not an error; with one, the data link URI must be bound
                        // to the current transaction.
                        if (httpServer != null) {
                            if (ta == null) {
                                throw new IllegalStateException("No current transaction found");
                            }
                            httpServer.registerTransactionForURI(imageLocator.getUri(), ta);
                        }
                    }
                }
                else {
                    FileBase sourceFile = getAssetManager().getServerFileEx(storage);
                    imageLocator = FileLink.createFromFile(box.getDocument(), sourceFile);
                }
            }

            logger.info("import picture into box " + box.getUid() + ": locator=" + imageLocator + ", deleteContent=" + deleteContent + ", fileLink=" + useFileLink);

            // Add a message to place the picture into the box
            String contentType = "pict";
            message.appendCmdImportPicture(box, imageLocator, contentType, "", deleteContent, useFileLink);
            return imageLocator;
        }
        catch (Exception e) {
            // throwLayoutException always throws, so the return below only satisfies the compiler.
            LayoutException.throwLayoutException(e);
            return null;
        }
    }

    /**
     * Appends a command to import text into the given LayoutElementBox.
     *
     * @param box the LayoutElementBox to import the text into.
     * @param file the FileBase denoting the file containing the text to import.
     * @param textFilterName the filter name to use
     * @param message append document changes to this message
     * @param storyLinkHandler the StoryLinkHandler to apply to the box, may be null
     *
     */
    public void importTextWithFileLink(LayoutElementBox box, FileBase file, String textFilterName, LayoutMessage message, StoryLinkHandler storyLinkHandler) {
        message.appendCmdImportText(box, file, textFilterName, true);
        if (storyLinkHandler != null) {
            storyLinkHandler.execute(box, message);
        }
    }

    /**
     * Appends a command to import text into the given LayoutElementBox without a file link.
     *
     * @param box the LayoutElementBox to import the text into.
     * @param file the FileBase denoting the file containing the text to import.
     * @param textFilterName the filter name to use
     * @param message append document changes to this message
     * @param storyLinkHandler the StoryLinkHandler to apply to the box, may be null
     *
     */
    public void importTextWithoutFileLink(LayoutElementBox box, FileBase file, String textFilterName, LayoutMessage message,
            StoryLinkHandler storyLinkHandler) {
        message.appendCmdImportText(box, file, textFilterName, false);
        if (storyLinkHandler != null) {
            storyLinkHandler.execute(box, message);
        }
    }

    public static abstract class StoryLinkHandler {
        private final boolean appendChangedElements;

        public StoryLinkHandler(boolean executeChangedElements) {
            this.appendChangedElements = executeChangedElements;
        }

        protected abstract void executeInternal(LayoutElementBox box);

        /**
         * The subclass change runs first; the changed box and its content element are then sent
         * only if requested and if they really changed, and nothing is appended when neither
         * changed.
         */
        public void execute(LayoutElementBox box, LayoutMessage message) {
            executeInternal(box);

            if (appendChangedElements) {
                List<LayoutElement> changedElements = new ArrayList<LayoutElement>();
                if (box.isChanged()) {
                    changedElements.add(box);
                }

                LayoutElementBoxContent contentElement = box.getContentElement();
                if ((contentElement != null) && contentElement.isChanged()) {
                    changedElements.add(contentElement);
                }

                if (!changedElements.isEmpty()) {
                    message.appendCmdExecute(changedElements);
                }
            }
        }
    }

    /**
     * StoryLinkHandler that turns the box into a story-link box
     *
     */
    public static final class StoryLinkUpdateHandler extends StoryLinkHandler {
        private final long assetId;
        private final String url;

        public StoryLinkUpdateHandler(boolean appendChangedElements, long assetId, String url) {
            super(appendChangedElements);
            this.assetId = assetId;
            this.url = url;
        }

        public StoryLinkUpdateHandler(boolean appendChangedElements, ChildAssetElementRel elemRel) {
            this(appendChangedElements, elemRel.getChildAsset(), getUrl(elemRel));
        }

        @Override
        protected void executeInternal(LayoutElementBox box) {
            // Content is reset only when the box does not already hold story-link content, so
            // existing story text survives the conversion.
            box.changeToStoryLinkBox(assetId, url, !box.hasStoryLinkContent());
        }

        private static String getUrl(ChildAssetElementRel elemRel) {
            String url = elemRel.getUrl();
            // Only element URLs that already point at a transform are kept; any other or missing
            // URL is rebuilt from the placement of the relation.
            if (url == null || !url.contains("/transform")) {
                AssetPlacementI placement = AssetPlacements.createPlacementFromElementRel(elemRel, false);
                url = placement.toEvtatorURL(false);
            }

            return url;
        }
    }

    /**
     * StoryLinkHandler that turns the box into a non story-link box
     *
     */
    public static final class StoryLinkRemoveHandler extends StoryLinkHandler {
        public StoryLinkRemoveHandler(boolean appendChangedElements) {
            super(appendChangedElements);
        }

        @Override
        protected void executeInternal(LayoutElementBox box) {
            box.changeToNonStoryLinkBox();
        }
    }

    private void placeMetaData(LayoutMessage message, LayoutElementBox targetFrame, AssetRef targetAssetRef, AssetRef sourceAssetRef,
            ChildAssetElementRel actualAssetElementRel, BoxLocking locking) throws LayoutException {
        try {
            LayoutXmlStructure xmlStructure = targetFrame.getXmlStructure();
            if (xmlStructure == null) {
                // no XML structure at this layout box - place attributes into layout box cannot be done
                logger.warning("Cannot place asset attributes: frame " + targetFrame.getUid() + " has no XML structure attached");
            }
            else {
                // Boxes placed by configuration assets take their values from server-resolved task
                // items; all other boxes evaluate XPath expressions against the placed asset.
                if (PlacementMethod.configurationAssets == targetFrame.getPlacementMethod()) {
                    // we have to resolve TaskItems
                    logger.info("place meta data of asset " + sourceAssetRef.getDisplayName() + " (task items) into target box " + targetFrame.getUid());
                    updateXMLStructureFromLayoutBoxTags(xmlStructure, targetAssetRef, sourceAssetRef);

                }
                else {
                    logger.info("place meta data of asset " + sourceAssetRef.getDisplayName() + " (XPath expressions) into target box " + targetFrame.getUid());
                    updateXMLStructureFromPlacedAsset(xmlStructure, targetAssetRef, sourceAssetRef, null, AXml.createElement("content"));
                }

            }
            // The frame is converted even when it has no XML structure, so placement still happens
            // with only a warning about the missing attributes.
            targetFrame.changeToPlacedAssetFrame(sourceAssetRef, actualAssetElementRel, locking.geometryLock, true);
            message.appendCmdExecute(targetFrame);
        }
        catch (Exception e) {
            throw new LayoutException(e);
        }
    }

    /**
     * Query new values from the server by resolving all current layoutbox tags and replace them
     * in the layout documents xmp meta data
     * @param xmlStructure the XML structure whose layoutbox tags are updated
     * @param targetAsset the document
     * @param placedAsset the asset
     * @throws IOException
     */
    public void updateXMLStructureFromLayoutBoxTags(LayoutXmlStructure xmlStructure, AssetRef targetAsset, AssetRef placedAsset)
        throws IOException {

        Set<String> tagKeys = xmlStructure.getAllLayoutBoxTagKeys();
        // With no tag keys no server request is made and the structure stays unchanged.
        if (tagKeys.isEmpty()) {
            return;
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("evtator:///service/assets/asset/id/").append(placedAsset.getId());
        urlBuilder.append("/transform;key=evtator%3Aresolve-layout-task-item-values");
        urlBuilder.append(";target-asset-id=").append(targetAsset.getId());
        urlBuilder.append(";task-items=");

        boolean first = true;
        // Keys are joined with commas in set order, e.g. keys a and b give "task-items=a,b"; the
        // keys are appended unescaped.
        for (String key : tagKeys) {
           if (!first) {
              urlBuilder.append(',');
           }
           urlBuilder.append(key);
           first = false;
        }
        AXml resultXml = (AXml) ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, urlBuilder.toString()).getResult();

        Map<String, String> tagValuesMap = new HashMap<String, String>();
        for (AXml taskItemXml: resultXml.findAll("task-item")) {
           // A key returned more than once keeps the value of its last task-item.
           tagValuesMap.put(taskItemXml.getAttr("key"), taskItemXml.getAttr("value"));
        }
        LayoutXmlStructure.LayoutTagsUpdateParameters params = new LayoutXmlStructure.LayoutTagsUpdateParameters(this, tagValuesMap);

        xmlStructure.updateLayoutBoxTags(params);
    }

    /** Update the values of the XML structure from the placed asset, its storage item and the target asset */
    public void updateXMLStructureFromPlacedAsset(LayoutXmlStructure xmlStructure, AssetRef targetAsset,
            AssetRef placedAsset, StorageItem placedStorage, AXml contentXml) {
        // The content XML also serves as the default slot, so unprefixed expressions read from the
        // content.
        Map<String, AXml[]> slots = createEvaluatorSlots(contentXml, contentXml);
        slots.put("asset", new AXml[] { placedAsset.getAsset().xml() });

        if (placedStorage != null) {
            slots.put("storage", new AXml[] { placedStorage.xml() });
        }
        else {
            // An empty storage_item element stands in for a missing storage, so expressions using
            // the "storage" slot always find an element.
            slots.put("storage", new AXml[] { AXml.createElement("storage_item") });
        }

        slots.put("targetasset", new AXml[] { targetAsset.getAsset().xml() });
        LayoutXmlStructure.UpdateParameters params = new LayoutXmlStructure.UpdateParameters(this, slots);
        params.onlyExpressions = false;
        xmlStructure.updateValues(params);
    }

    /**
     * Create the slots that will be used by the expression evaluator.
     *
     * <p>This creates at least the default slot name "" returning defaultXml, the slot name "system" returning a info
     * about the evtator system, and the slot name "content" returning contentXml.</p>
     *
     */
    public Map<String, AXml[]> createEvaluatorSlots(AXml defaultXml, AXml contentXml) {
        Map<String, AXml[]> slots = new HashMap<String, AXml[]>();

        AXml systemXml = AbstractApplication.getInstance().getSystemInfoXML("system");
        slots.put("system", new AXml[] { systemXml });

        // Null inputs are replaced by empty elements, so every slot always holds exactly one
        // non-null element.
        if (contentXml == null) {
            contentXml = AXml.createElement("content");
        }
        slots.put("content", new AXml[] { contentXml });
        if (defaultXml == null) {
            defaultXml = AXml.createElement("default");
        }
        slots.put("", new AXml[] { defaultXml });
        return slots;
    }

    /**
     * Returns the mimetype identifier associated with this application.
     *
     * @return the mimetype ID.
     */
    public String getDocumentMimetype() {
        return getMimetypeID();
    }

    /**
     * Returns true if Excel files should be converted when imported.
     *
     * @return true if Excel files should be converted when imported.
     */
    public boolean isConvertExcel() {
        return prefXml.getAttrBoolean("convert-excel", true);
    }

    /**
     * Returns true if Word files should be converted when imported.
     *
     * @return true if Word files should be converted when imported.
     */
    public boolean isConvertWord() {
        return prefXml.getAttrBoolean("convert-word", true);
    }

    /**
     * Returns true if XML files should be converted when imported.
     *
     * @return true if XML files should be converted when imported.
     */
    public boolean isConvertXML() {
        return prefXml.getAttrBoolean("convert-xml", true);
    }


    /**
     * Add the assets contents as elements into the selected boxes of the given document.
     * @param documentAssetRef the document
     * @param assetRef the asset with the text that will be added as text elements
     * @param document the layout document
     * @param showDialog whether to show a confirmation dialog before performing the operation.
     * @throws LayoutException thrown in case of an layout error
     * @throws UserCancelledException thrown when user cancelled operation
     */
    public void executeAddElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document, boolean showDialog)
        throws LayoutException, UserCancelledException {

        // Every failure path, including user cancellation, restores the documents before the
        // exception leaves; unknown Throwables are wrapped so callers only see LayoutException,
        // UserCancelledException or RuntimeException.
        try {
            _executeAddElements(documentAssetRef, assetRef, document, showDialog);
        }
        catch (UserCancelledException e) {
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

    /**
     * Add the assets contents as elements into the selected boxes of the given document.
     * @param documentAssetRef the document
     * @param assetRef the asset with the text that will be added as text elements
     * @param document the layout document
     * @param showDialog whether to show a confirmation dialog before performing the operation.
     * @throws LayoutException thrown in case of an layout error
     * @throws UserCancelledException thrown when user cancelled operation
     */
    public void _executeAddElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document, boolean showDialog)
        throws Throwable, UserCancelledException {

        AssetManager assetManager = getAssetManager();

        logger.info("addElements [asset=" + assetRef + ", documentAsset=" + documentAssetRef + ", document=" + document + "] - start");

        getDocumentValidator().checkEndnotes(document, documentAssetRef, assetRef, false);

        // load the checked out versions of the document asset and the text asset
        AssetCacheKey[] keys = new AssetCacheKey[] { new AssetCacheKey(documentAssetRef.getId(), 0, -2),
                new AssetCacheKey(assetRef.getId(), 0, -2) };
        // The result array keeps the order of the keys: index 0 is the document asset, index 1 is
        // the text asset, and both local references are replaced with the loaded checked-out
        // versions.
        AssetRef[] assetRefs = LoadAssetsAction.loadAssets(getCurrentActionEx(), keys);
        documentAssetRef = assetRefs[0];
        assetRef = assetRefs[1];
        Check.isTrue(documentAssetRef.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION, "checkedout version of asset {0} not found",
                new Object[] { documentAssetRef });
        Check.isTrue(assetRef.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION, "checkedout version of asset {0} not found",
                new Object[] { assetRef });
        // The text asset must be checked out inside this very document; otherwise adding it as
        // elements of the document would link two independent checkouts.
        Check.isTrue(documentAssetRef.getAsset().getId() == assetRef.getAsset().getCheckedOutInsideId(), "asset {0} is not checkedout inside of asset {1}",
                new Object[] { assetRef, documentAssetRef });


        // report the current document state
        LayoutMessage.ReportOptions options = new LayoutMessage.ReportOptions();
        reportDocument(document, options);

        // Find selected boxes
        ArrayList<LayoutElementBox> selectedBoxes = new ArrayList<LayoutElementBox>();
        getCurrentSelectedBoxes(document, selectedBoxes);
        Check.isTrue(selectedBoxes.size() > 0, "internal error: no boxes selected", new Object[0]);

        for (LayoutElementBox box : selectedBoxes) {
            // The check applies to the first text box of each selection, not the selected box
            // itself, so a selected frame whose linked text box already holds an asset is rejected
            // too.
            box = box.getFirstTextBox();
            // Check that none of the currently selected boxes has an asset placed already
            if (box.hasPlacedAsset()) {
                throw new LayoutException("Layout.text-already-used", "text asset {0} is already used for asset {1}", assetRef, box.getAssetID());
            }
        }

        if (showDialog) {
            // The progress display is hidden while the modal confirmation is shown and restarted
            // at 0 afterwards; cancelling leaves it hidden and relies on the caller's rollback
            // path.
            getProgress().hide();

            String title = appSession.getLocalizedString("layout-add-element-confirm-dialog-title", new Object[0]);
            String message = appSession.getLocalizedString("layout-add-element-confirm-dialog-message", new Object[] { assetRef.getDisplayName() });

            if (!DialogFactory.showConfirmDialog(title, message, getOwnerWindowComponent())) {
                throw new UserCancelledException();
            }
            getProgress().show(0);
        }

        addElements(documentAssetRef, assetRef, document);

        // mark document and asset for update
        documentAssetRef.getAsset().setAssetManagerCmd("update");
        assetRef.setAssetManagerCmd("update");
        AssetTransaction transaction = new AssetTransaction(getCurrentActionEx(), assetRefs);
        // Only storage items with an existing local file are uploaded; items with no local file or
        // a missing file are skipped without error.
        for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class)) {
            FileBase file = storage.getLocalFile();
            if (file != null && file.exists()) {
                AssetManager.copyToServer(getCurrentActionEx(), transaction, storage);
            }
        }
        // The transaction runs before the local info files are written and the assets marked
        // dirty, so those steps reflect the state after the server update.
        getCurrentActionEx().executeNextEx(transaction);

        assetManager.writeLocalInfoFile(documentAssetRef);
        assetManager.writeLocalInfoFile(assetRef);

        // mark the document asset as dirty
        documentAssetRef.getAsset().setDirty(true);
        // The registered asset ref may be a separate object from the loaded checked-out one, so
        // both are marked dirty; it can be null, in which case only the loaded ref is marked.
        AssetRef registeredDocAssetRef = documentAssetRef.getRegisteredAssetRef();
        if (registeredDocAssetRef != null) {
            registeredDocAssetRef.getAsset().setDirty(true);
        }

        // report the current selection
        reportSelection();

        logger.info("addElements [asset=" + assetRef + ", documentAsset=" + documentAssetRef + ", document=" + document + "] - finished --> new frames: "
                + LayoutElement.toUidStringList(selectedBoxes));

    }


    private void addElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document) throws Exception {
        boolean isVFS = isVFSMode();
        // add the text of the given asset as additional elements to the boxes
        saveDocument(document, null, true, false);
        saveDocumentForRestore(document, 1);
        checkCancelled();

        ArrayList<LayoutElementBox> selectedBoxes = new ArrayList<LayoutElementBox>();
        getCurrentSelectedBoxes(document, selectedBoxes);

        // get storage mimetype
        StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
        String mimetypeId;
        if (storage != null) {
            mimetypeId = storage.getMimetype();
        }
        else {
            mimetypeId = getMimetypeText();
        }
        String textFilterName = getTextFilterName(mimetypeId);

        LayoutMessage message = createMessage();
        for (LayoutElementBox box : selectedBoxes) {
            // always create a new element
            Asset asset = assetRef.getAsset();
            // A fresh element is created on every pass, so each selected box gets its own child
            // asset element, even when several boxes are selected for the same text asset.
            AssetElement rootElement = asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            AssetElement assetElement = asset.struct().createChildElement(rootElement);
            asset.struct().addToSequence(assetElement);
            storage = assetElement.struct().createOrGetStorageItem("master", mimetypeId);

            LayoutUtil.setAssetStorageAttributes(storage, box);


            // Every new relation hangs off the first element in the document's ACTUAL child
            // sequence; that element must exist or this line fails.
            int parentElementIndex = documentAssetRef.getAsset().struct().getFirstInChildSequence(AssetTyping.AssetRelType.ACTUAL).getIdx();
            ChildAssetElementRel elementRel = documentAssetRef.getAsset().struct()
                    .createChildAssetElementRel(parentElementIndex, assetRef.getAsset(), assetElement.getIdx(), AssetTyping.AssetRelType.ACTUAL);
            // -2 is the same current-version value used for the checked-out cache keys above.
            elementRel.setChildCurrversion(-2);
            elementRel.setStorageAttributes(storage, box.canPlaceAttributes());

            // box attributes (xpath)
            LayoutUtil.setActualAssetElementRelAttributes(elementRel, box);

            FileBase localFile = createLocalFile(assetRef.getAsset(), storage, true);
            message.appendCmdExport(box, localFile, textFilterName);
            // In VFS mode the exported file is re-imported as a file link and the box stays a non
            // story-link box; outside VFS the box instead becomes an unlocked placed-asset frame
            // further down.
            if (isVFS) {
                importTextWithFileLink(box, localFile, textFilterName, message, new StoryLinkRemoveHandler(false));
            }


            logger.fine("export text: sourceBox=" + box.getUid() + ", file=" + localFile);


            // Sub frames are moved for each box after its export command is appended, using the
            // index of the element created for that box.
            ArrayList<LayoutElementBox> childFrames = new ArrayList<LayoutElementBox>();
            box.getSubFrames(childFrames);
            for (LayoutElementBox childFrame : childFrames) {
                // move the sub frames into the child asset
                moveSubFrameToChildAsset(childFrame, documentAssetRef, assetRef, assetElement.getIdx());
            }

            if (!isVFS) {
                box.changeToPlacedAssetFrame(assetRef, elementRel, false, false);
                LayoutUtil.setFrameLocking(box, false, false);
            }
            logger.info("addElement[" + assetRef + "]: created new element: " + assetElement);
            logger.info("addElement[" + assetRef + "]: created new elementRel: " + elementRel);
            logger.info("addElement[" + assetRef + "]: created new frame: " + box.getUid());
            logger.info("addElement[" + assetRef + "]: created new local file: " + localFile);

        }
        // Commands collected for all boxes are sent in one message, so a failure leaves none of
        // the boxes partly applied on the layout side before rollback.
        executeDocumentChanges(document, message, true);
        checkCancelled();

    }

}
