package com.evtator.client.javaclient.layout;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.util.FileUtil;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base class of all layout applications.
 **/
@SuppressWarnings("javadoc")
public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences {

    private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    /** document handler */
    protected DocumentHandler documentHandler;

    /** Whether the layout application runs in server mode, i.e. without interactive functionality */
    protected final boolean isServerMode;

    /** Possible additional interactive functionality for the layout application */
    private LayoutApplicationInteractive interactiveApp;


    final public static class OpenDocumentResult {
        /** the opened document */
        final public LayoutDocument document;

        /** if true the document was already open when asked for the open action. If false we have explicitely opened the document. */
        final public boolean wasOpen;

        /**
         * Constructor
         * @param document the opened document
         * @param wasOpen if true the document was already open when asked for the open action. If false we have explicitely opened the document.
         */
        public OpenDocumentResult(LayoutDocument document, boolean wasOpen) {
            this.document = document;
            this.wasOpen = wasOpen;
       }
    }
    /**
     * Executes a Message with logging of the XML enabled, see
     * {@link #executeMessage(LayoutMessage, LayoutProcessId, boolean, boolean, int)}.
     * @param message The {@link LayoutMessage}
     * @param processId The {@link LayoutProcessId} to use, must not be <code>null</code>
     * @param logErrors Whether to log errors
     * @param timeoutSec The timeout in seconds
     * @throws PluginException On a plugin exception (any exception)
     * @throws UserCancelledException if user cancelled the operation
     */
    public void executeMessage(LayoutMessage message, LayoutProcessId processId, boolean logErrors, int timeoutSec) throws PluginException, UserCancelledException {
        // Convenience overload that always enables XML logging.
        executeMessage(message, processId, logErrors, true, timeoutSec);
    }

    /**
     * Executes a Message via
     * {@link LayoutMessage#execute(LayoutProcessId, boolean, boolean, int)}.
     * Exceptions other than {@link PluginException} and {@link UserCancelledException}
     * are wrapped into a {@link LayoutRTException}.
     * @param message The {@link LayoutMessage}
     * @param processId The {@link LayoutProcessId} to use, must not be <code>null</code>
     * @param logErrors Whether to log errors
     * @param logXml Whether to log the XML
     * @param timeoutSec The timeout in seconds
     * @throws PluginException On a plugin exception (any exception)
     * @throws UserCancelledException if user cancelled the operation
     */
    public void executeMessage(LayoutMessage message, LayoutProcessId processId, boolean logErrors, boolean logXml, int timeoutSec) throws PluginException, UserCancelledException {
        // UserCancelledException is rethrown unchanged, PluginException is rethrown after optional
        // logging, and every other exception is wrapped into a LayoutRTException.
        try {
            // The assertion only runs with assertions enabled; otherwise a null processId is
            // passed on to execute.
            assert(processId != null) : "cannot execute LayoutMessage: processId not set";
            message.execute(processId, logErrors, logXml, timeoutSec);
        } catch (UserCancelledException e) {
            throw e;
        } catch (Exception e) {
            if (logErrors) {
                logger.log(Level.SEVERE, "can't execute layout message", e);
            }
            if (e instanceof PluginException) {
                throw (PluginException) e;
            }
            throw new LayoutRTException("LayoutAssetApplication.40", "Can't execute layout message", e);
        }
    }



    /**
     * Whether the Activate command is supported on current platform. Currently it just means we are NOT on
     * Macintosh platform.
     */
    protected boolean isActivateCommandSupported() {
        // Activation is reported as unsupported on Macintosh only.
        return (!AppEnvironment.isMacintosh());
    }

    /**
     * Requests activation of the application at the end of the current action.
     * In server mode only an error is logged.
     */
    public void activateApplicationAtEndOfAction() {
        // interactiveApp is only used outside server mode; in server mode the call is logged as an
        // error and otherwise ignored.
        if (!isServerMode) {
            interactiveApp.activateApplicationAtEndOfAction();
        } else {
            logger.log(Level.SEVERE, "activateApplicationAtEndOfAction called in server mode");
        }
    }

    /** Activates the application, optionally starting it if not running. In server mode only an error is logged. */
    public void activateApplication(Action action, boolean startIfNotRunning) {
        // Same server mode rule as activateApplicationAtEndOfAction.
        if (!isServerMode) {
            interactiveApp.activateApplication(action, startIfNotRunning);
        } else {
            logger.log(Level.SEVERE, "activateApplication called in server mode");
        }
    }
    /**
     * Selects the layout box within the specified <code>document</code> that holds the
     * specified asset. If one of the <code>selectedBoxes</code> already holds the asset,
     * the next matching box is selected.
     * @param document The document
     * @param assetRef The asset
     * @param selectedBoxes The currently selected boxes
     * @throws Exception if selection not successful
     * @throws UserCancelledException
     */
    public void selectFrame(PageBasedDocument document, AssetRef assetRef, LayoutElementBox[] selectedBoxes) throws Exception, UserCancelledException {
        logger.info("selectFrame [asset=" + assetRef + ", document=" + document + "] - start");
        LayoutElement selectedElement = selectFrameInternal(document, assetRef, selectedBoxes);
        if (selectedElement == null) {
            logger.info("selectFrame [box not found - asset=" + assetRef + ", document=" + document + "] - finished");
        } else {
            logger.info("selectFrame [box=" + selectedElement.getUid() + " - asset=" + assetRef + ", document=" + document + "] - finished");
        }
    }

    /**
     * Select frame implementation
     * @param document Specifies the document of the frame to select.
     * @param assetRef The {@link AssetRef} of the frame to select
     * @param selectedBoxes The previous selection to cycle through possible target frames.
     * @return The first element selected afterwards, or <code>null</code> if there is no matching frame
     * or no asset for the document.
     * @throws UserCancelledException May be thrown after showing an dialog to the user.
     * @throws Exception Any error
     */
    private LayoutElement selectFrameInternal(PageBasedDocument document, AssetRef assetRef, LayoutElementBox[] selectedBoxes) throws Exception, UserCancelledException {
        getProgress().progressLog("action-layout-select-frame", new Object[]{assetRef.getDisplayName()});
        LayoutMessage.ReportOptions options = new LayoutMessage.ReportOptions();
        options.reportMode = "geometry";
        options.structureMode = "minimal";
        // The geometry report refreshes the page positions and z-order that the sort below relies
        // on.
        reportDocument(document, options);
        // collect the boxes holding the asset, ordered by page and position below
        AssetRef documentAssetRef = getDocumentAssetRef(document, -2);
        if (documentAssetRef == null) {
            return null;
        }
        List<LayoutElementBox> targetBoxes = new ArrayList<>();
        for (ChildAssetElementRel elemRel : documentAssetRef.struct().getChildAssetElementRelIter(assetRef.getId(), 0, AssetTyping.AssetRelType.ACTUAL)) {
            LayoutElementBox box = document.getBoxByElementRel(elemRel);
            if (box != null) {
                // An anchored box is replaced by its host box, so the sort uses the host's
                // position; an anchored box and its host on the same page thus count as the same
                // location.
                LayoutElementBox hostBox = box.getHostBox();
                if (hostBox != null) {
                    // we have to deal with the host box in order to fulfill the case host box and anchored box is on same page
                    box = hostBox;
                }
                targetBoxes.add(box);
            }
        }
        // Boxes are ordered by page number, then top to bottom, then left to right, then z-order,
        // and finally by uid, so that repeated calls cycle through them in a stable reading order.
        Collections.sort(targetBoxes, new Comparator<LayoutElementBox>() {
            @Override
            public int compare(LayoutElementBox box1, LayoutElementBox box2) {
                // A box without a page element is treated as lying on page 1.
                int box1PageNumber = 1;
                LayoutElementPage box1Page = box1.getPageElement();
                if (box1Page != null) {
                    box1PageNumber = box1Page.getPaging();
                }
                int box2PageNumber = 1;
                LayoutElementPage box2Page = box2.getPageElement();
                if (box2Page != null) {
                    box2PageNumber = box2Page.getPaging();
                }
                if (box1PageNumber < box2PageNumber) {
                    return -1;
                } else if (box1PageNumber > box2PageNumber) {
                    return 1;
                } else {
                    double box1YPos = box1.getPageY();
                    double box2YPos = box2.getPageY();
                    if (box1YPos < box2YPos) {
                        return -1;
                    } else if (box1YPos > box2YPos) {
                        return 1;
                    } else {
                        double box1XPos = box1.getPageX();
                        double box2XPos = box2.getPageX();
                        if (box1XPos < box2XPos) {
                            return -1;
                        } else if (box1XPos > box2XPos) {
                            return 1;
                        } else {
                            int box1ZOrder = box1.getZOrder();
                            int box2ZOrder = box2.getZOrder();
                            if (box1ZOrder < box2ZOrder) {
                                return -1;
                            } else if (box1ZOrder > box2ZOrder) {
                                return 1;
                            }
                            // A null uid compares as the empty string, which keeps the comparator
                            // total and avoids a NullPointerException.
                            String box1Uid = box1.getUid();
                            if (box1Uid == null) {
                                box1Uid = "";
                            }
                            String box2Uid = box2.getUid();
                            if (box2Uid == null) {
                                box2Uid = "";
                            }
                            return box1Uid.compareTo(box2Uid);
                        }
                    }
                }
            }
        });
        int targetBoxesSize = targetBoxes.size();
        if (targetBoxesSize == 0) {
            return null;
        }
        LayoutElementBox targetBox = targetBoxes.get(0);
        // Cycling only applies when more than one box holds the asset; with one box, or no
        // previous selection, the first box in sort order is always selected.
        if (selectedBoxes != null && selectedBoxes.length > 0 && targetBoxesSize > 1) {
            // when target boxes greater 1 then we must check if the selectedBoxes exist in targetBoxes and we have to use the following entry
            searchLoop: for (int index = 0; index < targetBoxesSize; index++) {
                LayoutElementBox box = targetBoxes.get(index);
                String boxUid = box.getUid();
                if (boxUid != null) {
                    for (LayoutElementBox selectedBox : selectedBoxes) {
                        if (boxUid.equals(selectedBox.getUid())) {
                            // The box after the first previously selected match is chosen,
                            // wrapping around: with 3 target boxes and the selection on index 2,
                            // index 0 is selected next.
                            int selectionIndex = index + 1;
                            if (selectionIndex == targetBoxesSize) {
                                selectionIndex = 0;
                            }
                            targetBox = targetBoxes.get(selectionIndex);
                            break searchLoop;
                        }
                    }
                }
            }
        }
        // select targetBox
        LayoutMessage message = createMessage();
        message.appendCmdSelect(new LayoutElement[] { targetBox });
        String documentKey = message.appendCmdReportSelection(LayoutDocument.getUidOrDf(document)).getDocumentKey();
        executeMessage(message);
        // A cancellation is checked before the selection is stored, so a cancelled action does not
        // overwrite the current selection.
        checkCancelled();
        setCurrentDocumentSelection(message.getOutputXml(), documentKey);
        LayoutElement selectedElements[] = getCurrentDocumentSelection().getSelectedElements();
        // The returned element is the first one reported as selected by the layout side, which
        // need not be the target box.
        return selectedElements.length > 0 ? selectedElements[0] : null;
    }

    /**
     * Whether we can check-out the <code>childAssetRef</code> inside <code>parentAssetRef</code> i.e. whether some of its elements
     * can be placed inside.
     * @param parentAssetRef The parent asset
     * @param childAssetRef The child asset
     * @return boolean <code>true</code> if the child asset is available, not a transformation, and at least one of its
     * placed elements supports check-out inside.
     */
    public boolean isCheckoutInsidePossible(AssetRef parentAssetRef, AssetRef childAssetRef) {
        Asset childAsset = childAssetRef.getAsset();
        Asset parentAsset = parentAssetRef.getAsset();

        // The asset state is read from childAssetRef again here; any state other than AVAILABLE
        // rules out check-out inside.
        if (childAssetRef.getAsset().getState() != AssetBase.AssetState.AVAILABLE) {
            return false;
        }
        boolean havePlacedElement = false;
        // A single actual relation to the parent that is a transformation rules out check-out
        // inside, whatever the elements allow.
        for (ParentAssetElementRel elemRel : childAssetRef.struct().getParentAssetElementRelIter(parentAsset.getId(),
                parentAsset.getCurrversion(), AssetTyping.AssetRelType.ACTUAL)) {
            if (AssetTransformationUtil.isTransformation((AssetElementRel) elemRel)) {
                return false;
            }
        }
        // not possible if asset depends on multiple place slots
        for (AssetElement childElement : childAssetRef.getAsset().struct().getActualChildSequenceIter()) {
            // Only the current version of the parent is considered, so relations to older parent
            // versions do not block or allow anything.
            List<ParentAssetElementRel> parentElementRels = AssetUtil.getParentAssetElementRelIter(childAsset,
                    parentAsset.getId(), parentAsset.getCurrversion(), childElement.getIdx(),
                    AssetTyping.AssetRelType.ACTUAL).toList();
            if (parentElementRels.size() > 0) {
                String mimetypeID = parentElementRels.get(0).getChildStorageMimetype();
                // An XML element may be related to several parent elements, but at least one of
                // them must allow placing content or attributes.
                if ("text/xml".equals(mimetypeID)) {
                    boolean havePlacedXML = false;
                    for (ParentAssetElementRel parentElementRel : parentElementRels) {
                        int parentIndex = parentElementRel.getParentIdx();
                        AssetElement parentElement = parentAsset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, parentIndex);
                        if (parentElement != null) {
                            if (parentElement.isCanPlaceContent() || parentElement.isCanPlaceAttributes()) {
                                havePlacedXML = true;
                                break;
                            }
                        }
                    }
                    if (!havePlacedXML) {
                        return false;
                    }
                } else {
                    // A non-XML element may sit in at most one place slot of the parent; two or
                    // more relations make check-out inside impossible.
                    if (parentElementRels.size() > 1) {
                        return false;
                    }
                }
                // Every child element with a parent relation still passes the checks above before
                // this flag counts; the result is true only if at least one element's mimetype
                // supports check-out inside, and any failing element returns false at once.
                if (!havePlacedElement && isCheckoutInsidePossible(mimetypeID)) {
                    havePlacedElement = true;
                }
            }
        }
        return havePlacedElement;
    }
    /**
     * Whether we can place the <code>childAssetRef</code> inside the <code>bookAssetRef</code>. <br>
     * The subclasses should override always <code>true</code> if subclass supports books.
     * @param bookAssetRef The place content parent asset i.e "book"
     * @param childAssetRef The place content child asset, i.e. "document" inside the "book"
     * @return boolean <code>false</code> per default.
     */
    public boolean isPlacementInBookPossible(AssetRef bookAssetRef, AssetRef childAssetRef) {
        return false;
    }
    /**
     * Creates a {@link LayoutDocumentRestore} object to supply methods to restore a {@link LayoutDocument}
     * @param document The document to use within the restore action
     * @param restoreAction The restore action
     * @return {@link LayoutDocumentRestore} The restore object
     * @throws LayoutException If some error occurs
     * @throws UserCancelledException On cancellation
     */
    public LayoutDocumentRestore createRestoreDocument(LayoutDocument document, int restoreAction) throws LayoutException, UserCancelledException {
        return new DefaultLayoutDocumentRestore(this, document, restoreAction);
    }
    /**
     * Open the document of an asset.
     * @param parentAssetRef The <code>parent</code> asset of <code>assetRef</code>
     * @param assetRef The asset of the document
     * @return The opened document
     * @throws LayoutException On problems during open action
     * @throws UserCancelledException When user cancelled operation
     */
    public OpenDocumentResult openDocument(AssetRef parentAssetRef, AssetRef assetRef) throws LayoutException, UserCancelledException {
        return documentHandler.openDocument(parentAssetRef, assetRef);
    }
    /**
     * Open a document with default report options.
     * @param localFile The file for the document to open.
     * @param suppressErrors If <code>true</code> the errors are suppressed
     * @param hideDoc If <code>true</code> we can try to move document to back, if we only open it
     * to get target information from it.
     *
     * @return The opened document
     * @throws LayoutException On problems during open action
     * @throws UserCancelledException When user cancelled operation
     */
    public OpenDocumentResult openDocument(FileBase localFile, boolean suppressErrors, boolean hideDoc) throws LayoutException, UserCancelledException {
        return documentHandler.openDocument(localFile, suppressErrors, hideDoc, new LayoutMessage.ReportOptions());
    }
    /**
     * Open a document
     * @param localFile The file for the document to open.
     * @param suppressErrors If <code>true</code> the errors are suppressed
     * @param hideDoc Hide flag (flag to open document in background)
     * @param reportOptions The report options
     * @return The opened document
     * @throws LayoutException On problems during open action
     * @throws UserCancelledException When user cancelled operation
     */
    public OpenDocumentResult openDocument(FileBase localFile, boolean suppressErrors, boolean hideDoc, LayoutMessage.ReportOptions reportOptions) throws LayoutException, UserCancelledException {
        return documentHandler.openDocument(localFile, suppressErrors, hideDoc, reportOptions);
    }

    /**
     * Close a {@link LayoutDocument} without saving; errors are logged as warnings.
     * @param document The document to close.
     */
    public void closeDocumentForce(LayoutDocument document) {
        // Closes without saving; any failure, including cancellation, is only logged, so this can
        // be used on error paths without hiding the original exception.
        try {
            closeDocument(document, false, null);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Can't close document " + document, e);
        }
    }
    /**
     * Close a {@link LayoutDocument}
     * @param document The {@link LayoutDocument} to be closed
     * @param doSave boolean - if true => save the document before close
     * @param file which is associated to document
     * @throws LayoutException On problems during close action
     * @throws UserCancelledException When user cancelled operation
     */
    public void closeDocument(LayoutDocument document, boolean doSave, FileBase file) throws LayoutException, UserCancelledException {
        documentHandler.closeDocument(document, doSave, file);
    }
    /**
     * Close a {@link LayoutDocument} by its uid.
     * @param documentUid The {@link LayoutDocument#getUid()}
     * @param doSave boolean - if true => save the document before close
     * @param file which is associated to document
     * @throws LayoutException On problems during close action
     * @throws UserCancelledException When user cancelled operation
     */
    protected void closeDocument(String documentUid, boolean doSave, FileBase file) throws LayoutException, UserCancelledException {
        documentHandler.closeDocument(documentUid, doSave, file);
    }
    /**
     * Get the open document whose file is the local file of <code>assetRef</code>.
     * @param parentAssetRef The asset of the parent of the child asset
     * @param assetRef The asset for which we look for an open document.
     * @return The open document or <code>null</code> when no open document found
     * @throws PluginException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    public LayoutDocument getOpenDocument(AssetRef parentAssetRef, AssetRef assetRef) throws PluginException, UserCancelledException {
        // The local file of the asset is compared to each open document's file; documents without
        // a file are skipped and the first match wins.
        FileBase localFile = getLocalFile(parentAssetRef, assetRef);
        LayoutDocument[] openDocuments = listOpenDocuments();
        for (int i = 0; i < openDocuments.length; i++) {
            FileBase file = openDocuments[i].getFile();
            if (file != null && FileUtil.isSameFile(file, localFile)) {
                logger.info("found open document for asset " + assetRef + ": " + openDocuments[i]);
                return openDocuments[i];
            }
        }
        logger.info("no open document found for asset " + assetRef);
        return null;
    }
    /**
     * Get the open document for the given file.
     *
     * @param file The document file
     * @return The open document or <code>null</code>
     * @throws PluginException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    public LayoutDocument getOpenDocument(FileBase file) throws PluginException, UserCancelledException {
        LayoutDocument[] openDocuments = listOpenDocuments();
        for (int i = 0; i < openDocuments.length; i++) {
            FileBase f = openDocuments[i].getFile();
            // Documents without a file are skipped; the first document whose file matches is
            // returned.
            if (f != null && FileUtil.isSameFile(f, file)) {
                logger.info("found open document for file " + file + ": " + openDocuments[i]);
                return openDocuments[i];
            }
        }
        logger.info("no open document found for file " + file);
        return null;
    }
    /**
     * List the documents that are currently open.
     *
     * @return The list of currently open documents.
     * @throws PluginException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    protected LayoutDocument[] listOpenDocuments() throws PluginException, UserCancelledException {
        logger.fine("listOpenDocuments - start");
        LayoutMessage message = createMessage();
        AXml cmdXml = message.appendCmdDocList().getXml();
        // The output XML lists open documents under the command's key followed by ".documents".
        String documentsKeyPath = (cmdXml.getKey() + ".documents");
        executeMessage(message);
        // The count is taken first and the array sized by it; the loop then walks sibling
        // "document" nodes, so the count and the sibling chain must agree or findNext returns too
        // few nodes.
        int nDocuments = message.getOutputXml().count(documentsKeyPath + ".document");
        AXml documentXml = message.getOutputXml().find(documentsKeyPath + ".document");
        LayoutDocument[] result = new LayoutDocument[nDocuments];
        for (int i = 0; i < nDocuments; i++) {
            result[i] = createDocument(documentXml);
            documentXml = documentXml.findNext("document");
            logger.finer("found open document: " + result[i].toDialog());
        }
        logger.fine("listOpenDocuments - finished");
        return result;
    }
    /**
     * Save Document to saveTo-File.
     * @param document The document to be saved, must not be <code>null</code>
     * @param saveTo The {@link FileBase} to save document to.
     * @param force Whether to force saving
     * @param doSaveAs Whether to save as
     * @throws LayoutException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    public void saveDocument(LayoutDocument document, FileBase saveTo, boolean force, boolean doSaveAs) throws LayoutException, UserCancelledException {
        documentHandler.saveDocument(document, saveTo, force, doSaveAs);
     }

    /**
     * Save Document to saveTo-File.
     * @param document The document to be saved, must not be <code>null</code>
     * @param mimetype The output mimetype to use
     * @param assetRef The asset of the document to save.
     * @param saveTo The {@link FileBase} to save document to.
     * @param doSaveAs Whether to save as
     * @param doClose Whether to close the document after saving
     * @throws LayoutException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     *
     */
    public void saveDocument(LayoutDocument document, String mimetype, AssetRef assetRef, FileBase saveTo, boolean doSaveAs, boolean doClose) throws LayoutException, UserCancelledException {
        documentHandler.saveDocument(document, mimetype, assetRef, saveTo, doSaveAs, doClose);
    }

    /**
     * Save Document to saveTo-File with previews for use in DB on check-in.
     * @param document Document to be saved, must not be <code>null</code>
     * @param assetRef The asset of the document to save.
     * @param saveTo File to save document to.
     * @param doSaveAs Whether to save as
     * @param doClose Whether to close the document after saving
     * @throws LayoutException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    public void saveDocumentWithPreviews(LayoutDocument document, AssetRef assetRef, FileBase saveTo, boolean doSaveAs, boolean doClose)
            throws LayoutException, UserCancelledException {
        documentHandler.saveDocumentWithPreviews(document, assetRef, saveTo, doSaveAs, doClose);
    }
    /**
     * Determines selected asset elements relevant for asset checkOut.
     * @param parentAssetRef the parent asset whose child element relations are checked
     * @param assetRefs the assets to look for
     * @return ChildAssetElementRel[] array of selected relevant asset elements
     */
    public ChildAssetElementRel[] getSelectedChildAssetElementRels(AssetRef parentAssetRef, AssetRef assetRefs[]) {
        DocumentSelection documentSelection = getCurrentDocumentSelection();
        // Without a current selection the result is an empty array, never null.
        if (documentSelection == null) {
            return new ChildAssetElementRel[0];
        }
        LayoutDocument document = documentSelection.getDocument();
        List<ChildAssetElementRel> result = new ArrayList<>();
        // Only page based documents can resolve target frames; for other documents the result is
        // empty.
        if (document instanceof PageBasedDocument) {
            PageBasedDocument pageDoc = PageBasedDocument.cast(document);
            for (int i = 0; i < assetRefs.length; ++i) {
                DataObjectIterable<ChildAssetElementRel> childAssetElementRels = parentAssetRef.getAsset().struct()
                        .getChildAssetElementRelIter(assetRefs[i].getAsset().getId(), 0, AssetTyping.AssetRelType.ACTUAL);
                for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
                    // Relations whose target frame is not found in the document are left out.
                    LayoutElementBox frame = pageDoc.getTargetFrame(childAssetElementRel);
                    if (frame != null) {
                        result.add(childAssetElementRel);
                    }
                }
            }
        }
        return result.toArray(new ChildAssetElementRel[result.size()]);
    }
    /**
     * Set geometry and other attributes of the frame to check out the given asset to.
     * @param frame the frame
     * @param assetRef the asset
     */
    public void setFrameAttributes(LayoutElementBox frame, AssetRef assetRef) {
        // fill color
        String actualAssetElementFrameColor = getActualAssetElementFrameColor();
        // A null color or the value "none" removes the fill instead of setting it.
        if ((actualAssetElementFrameColor != null) && (!actualAssetElementFrameColor.equals("none"))) {
            frame.setFillColor(actualAssetElementFrameColor);
            frame.setFillTint(getActualAssetElementFrameShade());
        } else {
            frame.removeFillColor();
        }

        // border
        String actualAssetElementFrameBorderColor = getActualAssetElementFrameBorderColor();
        // The border is set only if a color other than "none" is given and the width is non-zero;
        // otherwise the width is set to 0 to hide it.
        if ((actualAssetElementFrameBorderColor != null) && (!actualAssetElementFrameBorderColor.equals("none"))
                && (getActualAssetElementFrameBorderWidth() != 0f)) {
            frame.setBorderColor(actualAssetElementFrameBorderColor);
            frame.setBorderWidth(getActualAssetElementFrameBorderWidth());
            frame.setBorderAlignment("inside");
        } else {
            frame.setBorderWidth(0d);
        }

        // mark the box as non-printing check-out frame labeled with the asset id
        frame.setSuppressPrint(true);
        frame.setIsFrame(true);
        // The label carries the asset id so the frame can be matched to its asset.
        frame.setLabel(assetRef.getAsset().getIdO().toString());
        frame.removeRunaround();
    }
    /**
     * Executes the <b>Document structure changes</b> made to the given <code>document</code> on the layout side.
     * Document structure changes are changes such as adding, modifying, or removing page items, groups,
     * text frames, etc., as well as changing the top-level content structure of the document
     * (sections, stories, articles, textstories, etc.)
     *
     * @param document must not be <code>null</code>
     * @param message The message to use to add execution commands.
     * @param force <code>true</code> execute even when not changed.
     * @throws PluginException on communication errors
     * @throws UserCancelledException
     */
    public void executeDocumentChanges(LayoutDocument document, LayoutMessage message, boolean force)
            throws PluginException, UserCancelledException {
        // With force set, the commands are sent even when the document reports no change.
        if (force || document.isChanged()) {
            getProgress().progressLog("layout-application-fix-document-structure", new Object[] { document.toDialog() });
            message.appendCmdExecute(document);
            String documentKey = message
                    .appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
            executeMessage(message);
            // The document is updated from the report of the same message, so its state matches
            // the layout side after executing the changes.
            document.updateDocument(message.getOutputXml(), documentKey);
        }
    }
    /**
     * Executes the <b>Document structure changes</b> made to the given <code>document</code> on the layout side,
     * if the document is changed.
     *
     * @param document must not be <code>null</code>
     * @throws PluginException on communication errors
     * @throws UserCancelledException
     */
    public void executeDocumentChanges(LayoutDocument document) throws PluginException, UserCancelledException {
        // Nothing is sent when the document is unchanged.
        if (document.isChanged()) {
            LayoutMessage message = createMessage();
            executeDocumentChanges(document, message, false);
        }
    }
    /**
     * Executes the <b>Document structure changes</b> made to the given <code>elements</code> on the layout side.
     * Document structure changes are changes such as adding, modifying, or removing page items, groups,
     * text frames, etc., as well as changing the top-level content structure of the document
     * (sections, stories, articles, textstories, etc.)
     *
     * @param changedLayoutElements must not be <code>null</code>
     * @throws PluginException on communication errors
     * @throws UserCancelledException
     */
    public void executeDocumentChanges(Collection<LayoutElement> changedLayoutElements) throws PluginException, UserCancelledException {
        LayoutMessage message = createMessage();
        executeDocumentChanges(changedLayoutElements, message);
    }
    /**
     * Activates the given document and updates the current document selection.
     * @param document The document to activate
     * @throws PluginException on communication errors
     * @throws UserCancelledException if user cancelled
     */
    public void activateDocument(LayoutDocument document) throws PluginException, UserCancelledException {
        LayoutMessage message = createMessage();
        message.appendCmdSelectDocument(document.getUidEx());
        String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
        executeMessage(message);
        setCurrentDocumentSelection(message.getOutputXml(), documentKey);
    }
    /**
     * Executes the layout messages and updates the document of the changed elements.
     *
     * @param changedLayoutElements The elements to fix
     * @param message The message to use to add execution commands.
     * @throws PluginException On a plugin exception (any exception)
     * @throws UserCancelledException if user cancelled the operation
     */
    public void executeDocumentChanges(Collection<LayoutElement> changedLayoutElements, LayoutMessage message) throws PluginException, UserCancelledException {
        // An empty collection sends nothing; otherwise all elements are assumed to belong to the
        // document of the first element, which is the only one reported and updated.
        if (changedLayoutElements.isEmpty()) {
            return;
        }
        LayoutDocument document = changedLayoutElements.iterator().next().getDocument();
        getProgress().progressLog("layout-application-fix-document-structure", new Object[] { document.toDialog() });
        message.appendCmdExecute(changedLayoutElements);
        String documentKey = message
                .appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
        executeMessage(message);
        document.updateDocument(message.getOutputXml(), documentKey);
    }
    /**
     * Exports the frames of <code>assetRef</code> in <code>document</code> into a child document stored as
     * master file of <code>assetRef</code>:
     * <ul>
     * <li> the document file is copied to the asset and opened
     * <li> boxes not belonging to the asset are removed
     * <li> the asset element structure and element relations are updated
     * <li> the child document is saved with previews and closed, and the slugs of the parent document are updated
     * </ul>
     *
     * @param parentAssetRef assetRef of the parent document
     * @param assetRef assetRef of the child document
     * @param document the parent document
     * @param keepOpen whether to keep the child document open
     * @throws LayoutException any error
     * @throws UserCancelledException if user cancelled the operation
     */
    public void exportFrameChildDocument(AssetRef parentAssetRef, AssetRef assetRef, PageBasedDocument document, boolean keepOpen) throws LayoutException, UserCancelledException {
        // mustCloseDocument is true only while the child document is open and not yet closed by
        // the save, so error paths close it exactly in that window.
        boolean mustCloseDocument = false;
        PageBasedDocument childDocument = null;
        try {
            AssetElement rootAssetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            if (rootAssetElement == null) {
                // A missing root element is created so the master storage item has an owner.
                rootAssetElement = assetRef.getAsset().struct().createAssetElement(AssetTyping.AssetRelType.ACTUAL);
            }
            StorageItem storage = rootAssetElement.struct().createOrGetStorageItem("master",
                    getMimetypeID());
            // The file of the master storage item receives a copy of the whole parent document,
            // which is then reduced to the asset's boxes.
            FileBase newDocumentFile = createLocalFile(assetRef.getAsset(), storage, true);
            logger.info("copy document: asset=" + assetRef + ", document=" + document.getUid() + ", sourceFile="
                    + document.getFile() + ", targetFile=" + newDocumentFile);
            // copy document to file of child asset
            FileUtil.copy(document.getFile(), newDocumentFile);
            // The copy is opened with errors suppressed and not hidden.
            childDocument = PageBasedDocument.cast(openDocument(newDocumentFile, true, false).document);
            mustCloseDocument = true;
            // set slug, delete foreign boxes
            logger.info("prepare child document (set slug, delete foreign boxes)");
            LayoutSlug childDocumentSlug = childDocument.createSlug();
            childDocumentSlug.setAssetRefAttributes(assetRef);
            for (LayoutElement element : childDocument.getElements()) {
                // Anchored boxes are never removed here, nor are frames of this asset; they move
                // with their host or are kept.
                if (element.getType() == LayoutElementBox.TYPE &&
                        !((LayoutElementBox) element).isAnchoredBox() &&
                        !(element.isFrame() && element.getAssetID() == assetRef.getId())) {
                    LayoutElementBox parentFrame = element.getParentAssetBox();
                    // A box is kept if any box in its parent asset chain belongs to this asset; it
                    // is removed only if no ancestor does.
                    while (parentFrame != null &&
                            parentFrame.getAssetID() != assetRef.getId()) {
                        parentFrame = parentFrame.getParentAssetBox();
                    }
                    if (parentFrame == null) {
                        element.remove();
                    }
                }
            }
            // Removals are sent to the layout side before the asset structure is derived from the
            // child document.
            executeDocumentChanges(childDocument);
            // Target placeholder elements are synced when creating them is enabled, otherwise
            // deleted.
            LayoutSupport.TargetPlaceholderOption targetPlaceholderOption = isCreateTargetPlaceholderElements() ? LayoutSupport.TargetPlaceholderOption.SYNC
                    : LayoutSupport.TargetPlaceholderOption.DELETE;
            updateAssetElementStructure(assetRef, childDocument, true, true, targetPlaceholderOption);
            getDocumentValidator().syncElementRelsFromPlacements(childDocument, assetRef);
            // save and render previews for asset
            saveDocumentWithPreviews(childDocument, assetRef, newDocumentFile, true, true);
            mustCloseDocument = false;
            // The parent slugs are updated only after the child document is saved; a failure here
            // no longer closes the child.
            updateSlugsOfParentDocument(document, assetRef, childDocument);
        } catch (LayoutException e) {
            if (mustCloseDocument) {
                closeDocumentForce(childDocument);
            }
            throw e;
        } catch (UserCancelledException e) {
            if (mustCloseDocument) {
                closeDocumentForce(childDocument);
            }
            throw e;
        } catch (Exception e) {
            if (mustCloseDocument) {
                closeDocumentForce(childDocument);
            }
            // Exceptions other than LayoutException and UserCancelledException are wrapped into a
            // LayoutException after closing the child document.
            throw new LayoutException(e);
        }
    }

}
