/*
 * Checks an asset out into the layout application as a step-by-step action: executeLayoutAction is
 * called once per command state, and the readonly flag picks either the writable or the read-only
 * sequence of states. In the writable sequence, state 5 creates the local asset folder, copies
 * files and opens the document into layoutDocument, and state 6 saves that same document; state 7
 * rolls the work back using the isLocalFolderUsed flag set in state 5. The read-only sequence does
 * all its work in state 6: it copies master files into a temp folder and opens the document, with
 * no local folder and no commit. prepareAssetCheckout sends text assets and other assets down
 * separate paths, and each path branches again on whether a parent asset is given (checkout inside
 * a parent document) or not (standalone checkout). A standalone text checkout picks a text
 * formular from the asset's parent relations and uses it as the document into which the asset's
 * texts are imported.
 */
package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.actions.ConvertLayoutDocumentAction;
import com.evtator.client.javaclient.layout.book.CheckoutInsideOfBook;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.data.ClientAsset;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Checkout Asset.
 *
 */
public class CheckoutAsset extends LayoutAssetAction {
    /** determine if the open is readonly or not. */
    protected boolean readonly;

    /**
     * Constructor.
     * @param appSession the appSession
     * @param layoutApplication the layout application
     * @param assetApplication the assetApplication
     * @param assetRef the asset
     * @param actionID the action id
     * @param function the history
     * @param readonly true for a read-only checkout
     */
    public CheckoutAsset(final ApplicationSession appSession, final LayoutApplication layoutApplication, final AssetApplication assetApplication,
            final AssetRef assetRef, final int actionID, final HistoryLogFunction function, final boolean readonly) {
        // The base constructor takes everything except readonly, which is stored afterwards and
        // read again on every state call.
        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
        this.readonly = readonly;
    }

    /**
     * @return the readonly
     */
    public final boolean isReadonly() {
        return readonly;
    }

    /*
     * @see com.evtator.client.javaclient.layout.LayoutAssetAction#executeLayoutAction(int)
     */
    @Override
    protected void executeLayoutAction(final int cmdState) throws Exception {
        // The flag is read on each call, so it has to stay the same for all states of one run;
        // changing it partway would mix steps from the two state sequences.
        if (!readonly) {
            executeCheckout(cmdState);
        } else {
            executeCheckoutReadonly(cmdState);
        }
    }

    private void executeCheckout(final int cmdState) throws Exception {
        // The asset is read once per state call; the branches below share it, although some still
        // go through assetRef again.
        Asset asset = this.assetRef.getAsset();
        // States with no case here, and every state other than 0, 3, 5, 6 and 7, do nothing.
        switch (cmdState) {
            case 0:
                // The swap to a book checkout happens only in state 0, before any server command
                // is set. It needs a parent, an asset with more than attributes, and a parent the
                // layout application reports as a book asset. The transaction then puts a
                // CheckoutInsideOfBook, built from this action, in this action's place.
                if ((this.parentAssetRef != null) && !asset.isOnlyAttributes() && getLayoutApplication().isBookAsset(this.parentAssetRef)) {     // inside checkout in book
                    CheckoutInsideOfBook action = new CheckoutInsideOfBook(this);
                    this.assetTransaction.replaceAssetAction(this, action, true);
                }
                break;

            case 3:
                // This command name goes to the asset manager for the server step; the read-only
                // sequence sets "read" instead.
                this.assetRef.getAsset().setAssetManagerCmd("checkout");
                break;

            case 5:
                //
                // create local folder and copy files from server
                //
                assetManager.createNewLocalAssetFolder(asset);
                // The flag is set as soon as the folder exists, so state 7 still removes it if a
                // later step in this state throws.
                this.isLocalFolderUsed = true;
                // Write access is checked before any server file is copied, so a permission
                // failure stops the checkout before files land in the new folder.
                assetManager.checkWriteAccessToLocalInfoFile(this.assetRef);
                // For an attribute-only asset this state ends after the folder work: no files are
                // copied and no document is opened, so state 6 only writes the info file.
                if (asset.isOnlyAttributes()) {
                    //
                    // document resource or DTP placement
                    //
                    // changes to the asset, no document
                    break;
                }
                // Option 2 controls both bringing the application online before the copy and
                // opening and preparing the document after it; when the option is off,
                // layoutDocument is not assigned in this state.
                if (getOptionBoolean(2)) {
                    online();
                }
                copyFilesFromServer();
                if (getOptionBoolean(2)) {
                    setProgressToLayoutExecute();
                    // The writable preparation result is kept in layoutDocument, because state 6
                    // commits and registers that same document.
                    this.layoutDocument = prepareAssetCheckout(this.parentAssetRef, this.assetRef, false, this.templateAssetRef);
                }
                // When the asset's application id differs from this asset application's id, this
                // application is recorded as the one holding the checkout. For example, with an
                // asset application "A" and our id "B", the checked-out application becomes "B";
                // if both are "B", nothing is set.
                String myApplicationId = getAssetApplication().getID();
                if (!asset.getApplication().equals(myApplicationId)) {
                    this.assetRef.getAsset().setCheckedOutApplication(myApplicationId);
                }

                break;

            case 6:
                //
                // write local info and commit the document
                //
                assetManager.writeLocalInfoFile(this.assetRef);
                if (asset.isOnlyAttributes()) {
                    //
                    // document resource or DTP placement
                    //
                } else {
                    setProgressToLayoutExecute();
                    // assetCheckoutCommit returns at once for a null document, which covers the
                    // case where option 2 left layoutDocument unset.
                    assetCheckoutCommit(this.layoutDocument);
                    //
                    // register document with the asset
                    //
                    if ((this.layoutDocument != null) && (this.layoutDocument.getAssetID() == this.assetRef.getId())) {
                        this.layoutApplication.getInteractiveApp().registerDocumentAsset(this.layoutDocument.getUid(), this.assetRef);
                    }
                    // Activation at the end of the action is requested only for document assets,
                    // after the commit.
                    getLayoutApplication().activateApplicationAtEndOfAction();
                }
                break;

            case 7:
                // undo: roll back documents and delete local folder
                if (!asset.isOnlyAttributes()) {
                    // Only document assets opened a document in state 5, so attribute-only assets
                    // skip the document rollback.
                    getLayoutApplication().rollbackDocuments();
                }
                // The folder is removed only if state 5 got as far as creating it.
                if (this.isLocalFolderUsed) {
                    assetManager.removeLocalAssetFolder(asset);
                }
                break;
        }
    }

    private void executeCheckoutReadonly(final int cmdState) throws Exception {
        // The start and finish log lines surround every state, including states this branch
        // ignores.
        logger.info("cmdCheckoutReadonly " + this.assetRef + ", cmdState=" + getStateAsString(cmdState) + " - start");
        switch (cmdState) {
            // The read-only sequence uses the "read" command where the writable one uses
            // "checkout".
            case 3:
                this.assetRef.getAsset().setAssetManagerCmd("read");
                break;

            case 6:
                // Master files go to a temp folder rather than a local asset folder, so the
                // read-only path has nothing to remove later.
                online();
                copyMasterFilesFromServerIntoTempFolder();
                setProgressToLayoutExecute();
                // This sequence has no undo state, so a failed preparation rolls back the open
                // documents here and then rethrows the original exception.
                try {
                    prepareAssetCheckout(this.parentAssetRef, this.assetRef, true, this.templateAssetRef);
                } catch (Exception e) {
                    getLayoutApplication().rollbackDocuments();
                    throw e;
                }
                // Activation is reached only when preparation succeeded.
                getLayoutApplication().activateApplicationAtEndOfAction();
                break;
        }
        logger.info("cmdCheckoutReadonly " + this.assetRef + ", cmdState=" + getStateAsString(cmdState) + " - finished");
    }

    /**
     * PrepareAssetCheckout.
     *
     * @param parentAssetRef the parent asset, null if outside of document
     * @param childAssetRef the asset to place/update
     * @return the opened document
     * @throws LayoutException
     * @throws UserCancelledException
     * @throws DetailedException
     */
    protected LayoutDocument prepareAssetCheckout(final AssetRef parentAssetRef, final AssetRef childAssetRef, final boolean readOnly, final AssetRef templateAssetRef)
        throws LayoutException, UserCancelledException, DetailedException {

        // Brings the application online again, whatever the caller has already done, because both
        // preparation paths talk to it.
        online();

        // Application version confirmation applies only to standalone checkouts; an inside
        // checkout works in the parent's document.
        if (parentAssetRef == null) {
            // checkout outside of document: check and confirm application version
            getLayoutApplication().checkAndConfirmApplicationVersion(childAssetRef);
        }
        // LayoutSupport decides the path: text assets go through the text formular logic, all
        // other assets open their own document or their parent's.
        if (LayoutSupport.isTextAsset(childAssetRef)) {
            return assetCheckoutTextPrepare(parentAssetRef, childAssetRef, readOnly);
        } else {
            return assetCheckoutPrepare(parentAssetRef, childAssetRef, readOnly, templateAssetRef);
        }
    }

    /**
     * AssetCheckoutPrepare.
     *
     * @param parentAssetRef the parent assetRef, null if outside of document
     * @param childAssetRef the child assetRef
     * @return the opened document
     * @throws LayoutException
     * @throws UserCancelledException
     */
    private LayoutDocument assetCheckoutPrepare(final AssetRef parentAssetRef, final AssetRef childAssetRef, final boolean readOnly, final AssetRef templateAssetRef)
        throws LayoutException, UserCancelledException {

        try {
            // Entry and exit are logged together with all inputs, so a failed checkout can be
            // placed in the log.
            logger.info("assetCheckoutPrepare [asset=" + childAssetRef + ", parentAsset=" + parentAssetRef + ", templateAsset=" + templateAssetRef + ", readOnly=" + readOnly + "] - start");

            //
            // open document with this asset
            //
            LayoutApplication.OpenDocumentResult openResult = openDocument(parentAssetRef, childAssetRef);
            // openDocument returns the document along with wasOpen, which the inside branch uses
            // to decide how the restore point is saved.
            LayoutDocument document = openResult.document;

            // A null parent means standalone checkout: the asset's own document is the one opened.
            if (parentAssetRef == null) {
                //
                // checkout outside of document
                //
                saveDocumentForRestore(document, 0);
                // The confirmation check and the OPEN_DONE scripts run only for writable
                // checkouts, in that order, so scripts run only after the open has been confirmed.
                if (!readOnly) {
                    // check and confirm open document asset
                    this.layoutApplication.checkAndConfirmOpenDocument(childAssetRef, document);
                }

                if (!readOnly) {
                    // execute scripts for event
                    this.layoutApplication.executeScriptsOnEvent(document, childAssetRef, ScriptResourceAsset.Event.OPEN_DONE, true);
                }

                // check and show missing fonts
                LayoutApplication layoutApplication = getLayoutApplication();
                // The font check runs only when the preference is on and the application can check
                // fonts for the current process.
                if (layoutApplication.isCheckMissingFontsOnCheckout() && layoutApplication.canCheckMissingFonts(layoutApplication.getCurrentProcessIdEx())) {
                    getLayoutApplication().checkAndShowMissingFonts(childAssetRef, document);
                }

                // A read-only checkout clears the document's slugs through one executed message
                // and skips the document check and the content update.
                if (readOnly) {
                    LayoutMessage message = this.createMessage();
                    // clear slugs on readonly checkout
                    message.appendCmdClearSlugs(document);
                    this.executeMessage(message);
                } else {
                    // Writable checkouts check the document against the asset and the template
                    // asset, which may be null.
                    getLayoutApplication().checkDocument(document, childAssetRef, templateAssetRef);

                    // The automatic content update runs only for page-based documents and only
                    // when the "auto-content-update-on-checkout" preference is true; it is off
                    // when the preference is missing.
                    if ((document instanceof PageBasedDocument) && layoutApplication.getPreferencesXml().getAttrBoolean("auto-content-update-on-checkout", false)) {
                        autoContentUpdate(childAssetRef, PageBasedDocument.cast(document));
                    }
                }
            } else {
                //
                // prepare inside of document (placed child, template)
                //
                logger.info("checkout inside [asset=" + childAssetRef + ", parentAsset=" + parentAssetRef + "]");
                // In an inside checkout, a document that was already open is saved first and
                // registered for restore with mode 1; a document opened just now is registered
                // with mode 0.
                if (openResult.wasOpen) {
                    saveDocument(document, null, true, false);
                    saveDocumentForRestore(document, 1);
                } else {
                    saveDocumentForRestore(document, 0);
                }
                // Inside checkouts of anything other than a page-based document only get the open
                // and the restore registration.
                if (document instanceof PageBasedDocument) {
                    // Geometry locking follows whether the parent is an auto variant, and child
                    // content locking follows whether the child is an auto variant.
                    boolean geometryLock = AssetUtil.isAutoVariant(parentAssetRef.getAsset());
                    boolean childLock = AssetUtil.isAutoVariant(childAssetRef.getAsset());

                    ArrayList<LayoutElementBox> articleFrames = new ArrayList<>();
                    // Collects the parent document's frames showing the child; the same list is
                    // used for locking, the sub-frame check and the placeholder update.
                    PageBasedDocument.cast(document).getBoxesOfPlacedChild(articleFrames, parentAssetRef, childAssetRef);
                    // check for content update change
                    ChildAssetRel assetRel = parentAssetRef.getAsset().struct().getChildAssetRelEx(childAssetRef.getAsset().getId(), 0, AssetTyping.AssetRelType.ACTUAL);
                    // The child's current version is loaded so that the version recorded in the
                    // parent relation can be compared with it.
                    AssetRef currentAssetRef = LoadAssetsAction.loadAssetCurrVersion(getAssetTransaction(), childAssetRef.getAsset().getId(), 0);
                    Check.notNull(currentAssetRef, "internal error: current version of asset {0} not found", childAssetRef);
                    int actualContentVersion = currentAssetRef.getAsset().getContentVersion();
                    // Content is updated when the relation forces it or when the recorded child
                    // version differs in either direction from the current content version. For
                    // example, recorded 3 and current 5 updates, and so does recorded 5 and
                    // current 3, but 5 and 5 does not.
                    if (assetRel.isForceUpdateContent() || (assetRel.getChildVersion() != actualContentVersion)) {
                        LayoutUtil.updateAssetContent(getAssetTransaction(), PageBasedDocument.cast(document), parentAssetRef, parentAssetRef, childAssetRef, geometryLock, childLock);
                    }

                    // Pending document changes are applied before conversion, so the converter
                    // sees the updated content.
                    executeDocumentChanges(document);

                    ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(PageBasedDocument.cast(document), parentAssetRef, childAssetRef);
                    // Conversion runs as the next step of the current action, not inline in this
                    // method.
                    this.layoutApplication.getCurrentActionEx().executeNextEx(convertAction);

                    // set FrameLocking of all frames showing the asset
                    if (this.layoutApplication.isVFSMode()) {
                        this.layoutApplication.getDocumentValidator().checkDocumentLockingOnCheckoutInside(PageBasedDocument.cast(document), parentAssetRef, childAssetRef);
                    } else {
                        LayoutUtil.setFrameLocking(articleFrames, geometryLock, childLock);
                    }

                    // Runs after conversion and locking, so slug repairs on sub frames are not
                    // overwritten by those steps.
                    checkSubFramesOfInsideCheckedoutAsset((PageBasedDocument) document, childAssetRef, articleFrames);

                    ArrayList<LayoutElementBox> boxes = new ArrayList<>(100);
                    // Collects the child boxes below the article frames, leaving out frames, as
                    // the targets for the XML placeholder update; the second execute applies those
                    // tag changes.
                    LayoutUtil.getChildBoxesRecursiveWithoutFrames(articleFrames, boxes);
                    LayoutUtil.updateXmlPlaceholderTags(boxes, document, childAssetRef, false);
                    executeDocumentChanges(document);
                }
            }
            logger.info("assetCheckoutPrepare [asset=" + childAssetRef + ", document " + document.toDialog() + "] - finished");
            return document;
        } catch (Exception e) {
            LayoutException.throwLayoutException(e);
            return null;
        }
    }

    /**
     * AutoContentUpdate.
     *
     * @param documentAssetRef the documentAssetRef
     * @param document the current document
     * @throws Exception
     */
    protected void autoContentUpdate(final AssetRef documentAssetRef, final PageBasedDocument document) throws Exception {
        try {
            Collection<AssetRef> childAssetRefs = new ArrayList<>();
            // Only actual child relations flagged as having updated content are candidates.
            for (ChildAssetRel childRel : documentAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                if (childRel.isHasUpdateContent()) {
                    // check first whether it is not already updated
                    if (documentAssetRef.getAsset().struct().getChildAssetRel(childRel.getChildAsset(), -2, AssetTyping.AssetRelType.ACTUAL) == null) {
                        // Candidates are temporary references in the document asset's database,
                        // with version -1 and current version 0, filled in by the bulk load below.
                        childAssetRefs.add(
                            AssetFactory.createTempAsset(documentAssetRef.getAsset().getDBName(),
                            childRel.getChildAsset(), -1, 0)
                        );
                    }
                }
            }
            // With no candidates nothing is loaded and nothing is logged.
            if (!childAssetRefs.isEmpty()) {
                logger.info("must do auto-content-update on checkout");

                // bulk read of all to update assets
                LoadAssetsAction.loadAssetsByAssetRefs(getAssetTransaction(), childAssetRefs);

                // find out if there is a candidate where update causes different size
                if (getLayoutApplication().isAskContentUpdateDifferentSize()) {
                    // When the preference is on, the candidate collection is replaced by the one
                    // LayoutUtil returns after its size check, so it may shrink.
                    childAssetRefs = LayoutUtil.checkUpdateContentSizes(document, documentAssetRef,
                        documentAssetRef, childAssetRefs);
                }

                boolean geometryLock = AssetUtil.isAutoVariant(documentAssetRef.getAsset());
                // Child content is always locked for auto updates; only geometry locking depends
                // on whether the document asset is an auto variant.
                boolean childLock = true;
                List<LayoutUtil.UpdateContentChild> children = new ArrayList<>(childAssetRefs.size());
                for (AssetRef childAssetRef : childAssetRefs) {
                    LayoutUtil.UpdateContentChild child = new LayoutUtil.UpdateContentChild(childAssetRef, documentAssetRef);
                    child.geometryLock = geometryLock;
                    child.childLock = childLock;
                    children.add(child);
                }

                // All children are updated in one call, with the document asset as both the parent
                // and the second asset argument.
                LayoutUtil.updateAssetContents(getAssetTransaction(), document, documentAssetRef, children);
            }
        } catch (UserCancelledException e) {
            // A cancellation goes up to the caller so the checkout stops.
            throw e;
        } catch (Exception e) {
            // Any other failure is shown in a dialog on the transaction's owner window and then
            // swallowed, so the checkout goes on without the update.
            String message = appSession.getLocalizedString("layout-application-auto-content-update-failed");
            DetailedException ex = new DetailedException(message, e);
            ExceptionDialog.showDialogOnWindow(getAssetTransaction().getOwnerWindowComponent(), ex, null, logger) ;
        }
    }

    private void checkSubFramesOfInsideCheckedoutAsset(final PageBasedDocument document, final AssetRef inAssetRef,
        final ArrayList<LayoutElementBox> frames) throws LayoutException, UserCancelledException {

        try {
            // find sub frames of article frames
            ArrayList<LayoutElementBox> childFrames = new ArrayList<>();
            // Sub frames of all article frames are gathered into one list before any is checked,
            // so repairs on one frame cannot change what is collected from the next.
            for (LayoutElementBox frame : frames) {
                frame.getSubFrames(childFrames);
            }

            // check sub frames
            for (LayoutElementBox childFrame : childFrames) {
                checkSubFrameOfInsideCheckedoutAsset(inAssetRef, childFrame);
            }
        } catch (Exception e) {
            // Any failure is rethrown through throwLayoutException, wrapping checked exceptions as
            // needed.
            LayoutException.throwLayoutException(e);
        }
    }

    private void checkSubFrameOfInsideCheckedoutAsset(final AssetRef inAssetRef, final LayoutElementBox childFrame)
            throws UserCancelledException, Exception {
        AssetRef childAssetRef = null;
        LayoutSlug slug = childFrame.getSlug();
        // A slug asset id of -1 means the slug names no asset, so the frame is logged and left as
        // it is.
        if (slug.getAssetID() == -1L) {
            logger.warning("found broken slug for frame " + childFrame.getUid() + " (no asset id set)");
            return;     // broken slug, cannot check
        }
        // get actual child relation
        ChildAssetRel childAssetRel = LayoutUtil.getActualChildRelForAssetBox(childFrame, inAssetRef);
        if (childAssetRel == null) {            // should never happen
            logger.warning("actual child relation from parent asset " + inAssetRef.getId() + " to asset " + slug.getAssetID() + " not found for box " + childFrame.getUid());
        } else if (childAssetRel.getChildAsset() != childFrame.getAssetID()) {      // asset has been replaced
            logger.info("must fix slug for frame " + childFrame.getUid() + ", original asset=" + slug.getAssetID() + ", new asset=" + childAssetRel.getChildAsset());
            Action action = getLayoutApplication().getCurrentActionEx().getActiveAction();
            // The new child is loaded at the exact version the relation records, within the
            // current active action.
            childAssetRef = LoadAssetsAction.loadAssetVersion(action, childAssetRel.getChildAsset(), childAssetRel.getChildVersion());
            if (childAssetRef == null) {        // should never happen
                logger.warning("placed child asset " + childAssetRel.getChildAsset() + " (version " + childAssetRel.getChildVersion() + ") not found for box " + childFrame.getUid());
            } else {
                // The element relation is looked up by the old slug with version argument 0,
                // before the slug is overwritten.
                ChildAssetElementRel childElementRel = LayoutUtil.getActualChildElementRel(inAssetRef, slug, 0);
                if (childElementRel == null) {      // should never happen
                    logger.warning("actual child element relation not found for frame " + childFrame.getUid() + " (parent asset " + inAssetRef.getId() + ", child asset " + childAssetRef.getId() + ")");
                } else {
                    // fix the slug
                    slug.setAssetRefAttributes(childAssetRef);
                    slug.setActualAssetElementRelAttributes(childElementRel);
                    childFrame.setContentLock(true);
                    childFrame.setDeleteLock(true);
                    childFrame.setGeometryLock(false);
                    childFrame.setLabel(String.valueOf(childAssetRef.getId()));
                }
            }
        }
    }

    /**
     * Text AssetCheckoutPrepare.
     *
     * @param parentAssetRef the parent asset ref. If null than checkout as parent
     * @param childAssetRef the asset
     * @return the opened document
     * @throws LayoutException
     * @throws UserCancelledException
     * @throws DetailedException
     */
    private LayoutDocument assetCheckoutTextPrepare(final AssetRef parentAssetRef, final AssetRef childAssetRef, final boolean readOnly)
        throws LayoutException, UserCancelledException, DetailedException {
        // Both the standalone and the inside branch return a document that is logged; a null
        // result would fail at toDialog.
        logger.info("assetCheckoutTextPrepare [asset=" + childAssetRef + ", parentAsset=" + parentAssetRef + ", readOnly=" + readOnly + "] - start");
        LayoutDocument document;
        if (parentAssetRef == null) {
            //
            // checkout outside of document
            //
            document = assetCheckoutTextPrepareStandalone(childAssetRef, readOnly);
        } else {
            //
            // prepare inside of document (placed child, template)
            //
            document = assetCheckoutTextPrepareInside(parentAssetRef, childAssetRef, readOnly);
        }
        logger.info("assetCheckoutTextPrepare [asset=" + childAssetRef + ", document " + document.toDialog() + "] - finished");
        return document;
    }

      /**
      * Create the local text formular input file for the asset.
      *
      * @param assetRef the asset
      * @return true if the internal standard template is used
      * @throws LayoutException
      */
     private boolean createTextFormularInputFile(final AssetRef assetRef) throws LayoutException {
        try {
            logger.finer("createTextFormularInputFile [asset=" + assetRef + "] - start");
            // Throws when no formular exists, so the storage lookups below always have a formular
            // asset.
            TextFormular textFormular = getTextFormularAssetRefEx(assetRef);
            StorageItem assetStorageFormular = textFormular.assetRef.getAsset().struct().getStorageItemEx("master", 0);

            StorageItem assetStorageLocal = StorageItemUtil.createTempStorage(assetRef.getAsset(), "master", 0, getLayoutApplication().getMimetypeID());
            DefaultAssetAction.copyTemplateFromServer(getAssetTransaction(), assetStorageFormular, assetStorageLocal, getLayoutApplication().getMaxFilenameLength(getLayoutApplication().getCurrentProcessIdEx()));

            // set formular input file and backreference to the formular for the asset
            ClientAsset ca = ClientAsset.wrap(assetRef);
            // The standalone text checkout reads this file path back from the client wrapper to
            // open the document.
            ca.setLocalFormularInputFile(assetStorageLocal.getLocalFileEx());
            ca.setLocalFormularInputAssetRef(textFormular.assetRef);

            logger.finer("createTextFormularInputFile [asset=" + assetRef + ", textFormular=" + textFormular.assetRef + ", localFile=" + assetStorageLocal.getLocalFile() + "] - finished");
            return textFormular.internalStandardTemplateUsed;
        } catch (Exception e) {
            throw new LayoutException(e);
        }
    }

    /**
     * Get text formular for given placed asset, throws if none is found.
     * @param assetRef the placed asset
     * @return the text formular
     * @throws LayoutException
     * @throws UserCancelledException
     */
    protected TextFormular getTextFormularAssetRefEx(final AssetRef assetRef) throws LayoutException, UserCancelledException {
        // A null result covers both no parent relations and all candidates filtered out.
        TextFormular result = getTextFormularAssetRef(assetRef);
        if (result == null) {
            throw new LayoutException("CheckoutAsset.no-text-formular", "No text formular found for asset {0}", assetRef);
        }
        return result;
    }

    /**
     * Find the text formular to be used for the asset. User choice if more than one is found.
     *
     * @param assetRef the asset to find text formular for
     * @return TextFormular or null if no text formular was found
     * @throws LayoutException
     * @throws UserCancelledException
     */
    protected TextFormular getTextFormularAssetRef(final AssetRef assetRef) throws LayoutException, UserCancelledException {
        try {
            return getTextFormularAssetRefInternal(assetRef);
        } catch (UserCancelledException e) {
            throw e;
        } catch (LayoutException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new LayoutException(e);
        }
    }

    /**
     * Candidates are the parents of the asset's current version. Archived candidates and
     * candidates with no placement of the asset's elements are removed; the user chooses only when
     * more than one remains.
     */
    private TextFormular getTextFormularAssetRefInternal(final AssetRef assetRef) throws Exception {
        AssetRef textFormularRef = null;
        List<AssetRef> formularAssetRefs = new ArrayList<>();
        getProgress().progressLog("layout-application-search-text-template", assetRef.getDisplayName());
        // Parent relations are read from the current version, not from the version the caller
        // passed in.
        AssetRef currentAssetRef = loadCurrentVersion(assetRef);
        DataObjectIterable<ParentAssetRel> parentAssetRels = currentAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.ACTUAL);
        // The filter keeps a relation when its parent version is -1 or its parent current version
        // is 0; all others are ignored.
        parentAssetRels.addFilter(new DataObjectIterable.Filter<ParentAssetRel>() {
            @Override
            public boolean filter(final ParentAssetRel rel) {
                // keep parent relations with parent version -1 or current version 0
                return (rel.getParentVersion() == -1) || (rel.getParentCurrversion() == 0);
            }
        });
        // Returns null early, before any assets are loaded, when no relation passes the filter.
        if (!parentAssetRels.exists()) {
            return null;
        }
        for (ParentAssetRel parentAssetRel : parentAssetRels) {
            // Each remaining parent becomes a temporary reference, version -1 and current version
            // 0, in the session's database, filled in by the bulk load below.
            AssetRef formularAssetRef = AssetFactory.createTempAsset(appSession.getDatabaseName(), parentAssetRel.getParentAsset(),
                -1, 0);
            formularAssetRefs.add(formularAssetRef);
        }
        logger.finer("refresh attributes of text formulars");
        // One bulk load refreshes the attributes of all candidates, which the storage state check
        // below reads.
        LoadAssetsAction.loadAssetsByAssetRefs(getAssetTransaction(), formularAssetRefs);
        getProgress().progressLog("layout-application-search-text-template", assetRef.getDisplayName());
        // The child's element sequence is read once and reused for every candidate's placement
        // check.
        List<AssetElement> childAssetElements = currentAssetRef.getAsset().struct().getActualChildSequenceIter().toList();
        Iterator<AssetRef> iter = formularAssetRefs.iterator();
        // The iterator's remove drops candidates while looping over the same list, so no second
        // list is needed.
        while (iter.hasNext()) {
            AssetRef formularAssetRef = iter.next();
            // Only candidates whose storage state is ONLINE stay; all other states count as
            // archived.
            if (formularAssetRef.getAsset().getStorageState() != AssetBase.AssetStorageState.ONLINE) {
                // skip archived candidates
                logger.info("- skipping formular asset " + formularAssetRef.getDisplayName() + " (archived)");
                iter.remove();
            } else {
                if (!existPlacements(formularAssetRef, currentAssetRef, childAssetElements)) {
                    // skip candidates without any placements for all child relations
                    logger.info("- skipping formular asset " + formularAssetRef.getDisplayName() + " (no placements)");
                    iter.remove();
                }
            }
        }

        logger.info("found #" + formularAssetRefs.size() + " text formulars for asset " + assetRef + ": " + formularAssetRefs);
        // Zero candidates gives null, exactly one is used without asking, and two or more are
        // sorted by name and shown in a selection dialog.
        if (formularAssetRefs.isEmpty()) {
            return null;
        } else if (formularAssetRefs.size() == 1) {
            textFormularRef = formularAssetRefs.get(0);
        } else {
            // let user select Text formular
            Collections.sort(formularAssetRefs, AssetUtil.getAssetNameComparator(true));
            String title = appSession.getLocalizedString("select-text-formular-dialog-title");
            String message = appSession.getLocalizedString("select-text-formular-dialog-message", assetRef.getDisplayName()) ;
            // The result is whatever the dialog returns for the sorted candidates.
            textFormularRef = AssetManager.showSelectAssetDialog(getAssetTransaction(), assetRef,
                formularAssetRefs, title, message) ;
        }
        // Formulars found here are always marked as not using the internal standard template.
        TextFormular result = new TextFormular(textFormularRef, false);
        logger.info("found text formular for asset " + assetRef + ": " + result);
        return result;
    }

    /**
     * Check for at least one placement for all child elements and given parent formular.
     *
     * @param parentAssetRef the parent formular
     * @param childAssetRef the asset candidate
     * @param childAssetElements the asset elements of childAssetRef
     * @return true if at least one of the child elements is placed in the parent formular
     */
    private boolean existPlacements(final AssetRef parentAssetRef,
        final AssetRef childAssetRef, final List<AssetElement> childAssetElements) {

        // Compares against the candidate child's id and current version, so only relations to that
        // exact version count.
        long childID = childAssetRef.getId();
        int childCurrVersion = childAssetRef.getCurrversion();

        // Returns at the first element with a placement; an empty element list returns false. For
        // example, with elements 0, 1 and 2 where only element 1 is placed in the formular, the
        // loop stops at 1 and returns true.
        for (AssetElement e : childAssetElements) {
            int placementCount = countActualChildElementRels(parentAssetRef, childID, childCurrVersion, e.getIdx());
            if (placementCount >= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the parent's actual element relations to the given child id and current version whose
     * child index equals childIndex; relations for other element indexes are not counted.
     */
    private static int countActualChildElementRels(AssetRef parentAssetRef, long childID, int childCurrVersion, int childIndex) {
        int count = 0;
        for (ChildAssetElementRel childElementRel :
            parentAssetRef.getAsset().struct().getChildAssetElementRelIter(childID, childCurrVersion, AssetTyping.AssetRelType.ACTUAL)) {
            if (childElementRel.getChildIdx() == childIndex) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads current version 0 of the asset by id. A cancellation passes through and anything else,
     * Errors included, becomes a LayoutException.
     */
    private AssetRef loadCurrentVersion(final AssetRef assetRef) throws UserCancelledException, LayoutException {
        try {
            return LoadAssetsAction.loadAssetCurrVersion(getAssetTransaction(), assetRef.getAsset().getId(), 0);
        } catch (UserCancelledException e) {
            throw e;
        } catch (Throwable e) {
            throw new LayoutException(e);
        }
    }

    private LayoutDocument assetCheckoutTextPrepareStandalone(final AssetRef assetRef, final boolean readOnly)
        throws LayoutException, UserCancelledException, DetailedException {

        // create local formular based input file on request
        boolean standardTemplateUsed = createTextFormularInputFile(assetRef);

        //
        // open text template specified by createTextFormularInputFile()
        //
        logger.info("open text template for asset " + assetRef + ": " + ClientAsset.wrap(assetRef).getLocalFormularInputFile());
        // The formular copy is opened as the document, cast to a page-based document since text
        // checkout needs its box and slug methods.
        PageBasedDocument document = PageBasedDocument.cast(openDocument(ClientAsset.wrap(assetRef).getLocalFormularInputFile(), true, false).document);
        logger.fine("text template opened: " + document);

        // A freshly opened standalone text document is always registered for restore with mode 0.
        saveDocumentForRestore(document, 0);
        if (!readOnly) {
            // check and confirm open document asset
            this.layoutApplication.checkAndConfirmOpenDocument(assetRef, document);
        }

        // set asset slug
        document.setSlug(assetRef);

        // The template check comes after the open and the slug, so a document is already open when
        // this exception is thrown.
        if (standardTemplateUsed) {
            // should never happen as it should be sorted out when selecting the text formular ref
            throw new LayoutException("CheckoutAsset.20", "Standard text templates not supported yet");
        }

        //
        // place asset
        //
        getProgress().progressLog("layout-application-place-text-documents", document.toDialog());

        ArrayList<LayoutElementBox> frames = new ArrayList<>();
        // Collects the document's root boxes for this asset; each becomes a target for one text
        // import.
        document.getRootBoxesOfDocument(frames, assetRef);
        // One message collects all imports and the final execute, so every change reaches the
        // layout application in a single execute.
        LayoutMessage message = createMessage();

        // set and register the layout xml placeholders
        LayoutUtil.updateXmlPlaceholderTags(frames, document, assetRef, false);

        for (LayoutElementBox box : frames) {
            LayoutSlug slug = box.getSlugEx();
            // The slug's element index chooses which of the asset's text storages goes into this
            // box.
            int childElementIndex = slug.getActualAssetElementRelChildIndexEx();
            StorageItem assetStorage = getLayoutApplication().getAssetStorageTextEx(assetRef, childElementIndex);
            FileBase textFile = assetStorage.getLocalFileEx();
            logger.finer("found text storage for asset " + assetRef + ", childElementIndex=" + childElementIndex + ": "
                + assetStorage.getKey() + " - " + textFile);
            // The import filter is taken from the storage's mimetype, so different elements can
            // use different filters.
            String filter = getLayoutApplication().getTextFilterName(assetStorage.getMimetype());

            logger.info("import text: targetFrame=" + box.getUid() + ", sourceFile=" + textFile);
            // Texts are imported without a file link, so the box content is a copy and not linked
            // to the local file.
            layoutApplication.importTextWithoutFileLink(box, textFile, filter, message,
                new LayoutApplication.StoryLinkRemoveHandler(false));
        }

        // get all boxes and set locking
        ArrayList<LayoutElementBox> boxes = new ArrayList<>();
        // Locking covers every box in the document, not only the import targets.
        document.getBoxes(boxes);
        // Every box gets geometry and delete locks. Import targets are content-unlocked, other
        // boxes without a previous text box are content-locked, and linked follow-on boxes keep
        // their current content lock. For example, a chain of three boxes outside the targets
        // locks only its first box.
        for (int i = 0; i < boxes.size(); i++) {
            LayoutElementBox box = boxes.get(i);
            box.setGeometryLock(true);
            box.setDeleteLock(true);
            // if a text frame then content lock zero else first one is content locked
            if (frames.contains(box)) {
                box.setContentLock(false);
            } else if (box.getPreviousTextBox() == null) {
                box.setContentLock(true);
            }
        }
        // The execute command goes in after the imports and locking, so everything is applied in
        // one execute.
        message.appendCmdExecute(document);
        executeMessage(message);
        return document;
    }

    private LayoutDocument assetCheckoutTextPrepareInside(final AssetRef parentAssetRef, final AssetRef assetRef, final boolean readOnly)
            throws LayoutException, UserCancelledException {
        // Inside text checkout is supported only for writable checkouts; a read-only request fails
        // at once with an IllegalStateException.
        if (readOnly) {
            throw new IllegalStateException("Inside checkout cannot be done readonly");
        }
        // VFS mode links each placed text box to a local file; the other mode updates and locks
        // the frames of the placed child.
        if (this.layoutApplication.isVFSMode()) {
            return assetCheckoutTextPrepareInsideVFS(parentAssetRef, assetRef, readOnly);
        } else {
            return assetCheckoutTextPrepareInsideNoVFS(parentAssetRef, assetRef, readOnly);
        }
    }

    /**
     * Opens the parent document, updates the placed content if it is out of date, links each
     * eligible text box to a local file or locks placed data boxes, converts the document, and
     * then checks locking and inside-checked-out text. A conversion failure is shown but does not
     * stop the checkout; all other failures go through throwLayoutException.
     */
    private LayoutDocument assetCheckoutTextPrepareInsideVFS(final AssetRef parentAssetRef, final AssetRef assetRef, final boolean readOnly)
            throws LayoutException, UserCancelledException {
        try {
            LayoutApplication.OpenDocumentResult openResult = openDocument(parentAssetRef, assetRef);
            PageBasedDocument document = PageBasedDocument.cast(openResult.document);
            // A document that was already open is saved before it is registered for restore with
            // mode 1; a newly opened one uses mode 0.
            if (openResult.wasOpen) {
                saveDocument(document, null, true, false);
                saveDocumentForRestore(document, 1);
            } else {
                saveDocumentForRestore(document, 0);
            }
            // Only geometry locking depends on the parent being an auto variant; the content
            // update below always passes true as the child lock.
            boolean geometryLock = AssetUtil.isAutoVariant(parentAssetRef.getAsset());

            // check for content update change
            ChildAssetRel assetRel = parentAssetRef.getAsset().struct().getChildAssetRelEx(assetRef.getAsset().getId(), 0, AssetTyping.AssetRelType.ACTUAL);

            boolean mustCheckForContentUpdate = false;
            boolean mustUpdateContent = false;
            // The version check is needed only when at least one element relation has placed
            // attributes, is a transformation or is stored as text/xml; the loop stops at the
            // first such relation.
            for (ChildAssetElementRel elemRel : assetRel.getAssetElementRelIter()) {
                if (LayoutUtil.hasPlacedAttributes(elemRel) || AssetTransformationUtil.isTransformation((AssetElementRel) elemRel)
                    || "text/xml".equals(elemRel.getChildStorageMimetype())) {

                    mustCheckForContentUpdate = true;
                    break;
                }
            }
            if (mustCheckForContentUpdate) {
                AssetRef currentAssetRef = LoadAssetsAction.loadAssetCurrVersion(getAssetTransaction(), assetRef.getAsset().getId(), 0);
                Check.notNull(currentAssetRef, "internal error: current version of asset {0} not found", assetRef);
                // Content is updated when the relation forces it or when the recorded child
                // version is strictly older than the current content version. For example,
                // recorded 4 and current 6 updates, while 6 and 6 does not.
                mustUpdateContent = assetRel.isForceUpdateContent()
                    || (assetRel.getChildVersion() < currentAssetRef.getAsset().getContentVersion());

                // Otherwise, if any element has placed attributes, the recorded child version is
                // compared with the asset version instead of the content version, and the first
                // such element decides.
                if (!mustUpdateContent) {
                    // check the version for all the placed attribute elements (maybe not necessary for
                    // inside checkout, as attribute change (e.g. of price) does not have effect in text anyway?
                    for (ChildAssetElementRel elemRel : assetRel.getAssetElementRelIter()) {
                        if (LayoutUtil.hasPlacedAttributes(elemRel)) {
                            mustUpdateContent = (assetRel.getChildVersion() < currentAssetRef.getVersion());
                            break;
                        }
                    }
                }
            }

            if (mustUpdateContent) {
                 // The content is updated in the open document before the parent is marked for
                 // "update" and sent in its own server step.
                 LayoutUtil.updateAssetContent(getAssetTransaction(), document, parentAssetRef, parentAssetRef, assetRef, geometryLock, true);
                    //
                    // update the parent asset on the server
                    //
                parentAssetRef.getAsset().setAssetManagerCmd("update");
                getAssetTransaction().executeServerStep(parentAssetRef);
            }

            LayoutMessage message = this.layoutApplication.createMessage();

            // set and register the layout xml placeholders
            List<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
            // Looks up the parent's actual element relations to this asset with version argument
            // -2; each one may map to a box in the document.
            List<ChildAssetElementRel> childElemRels = parentAssetRef.struct()
                    .getChildAssetElementRelIter(assetRef.getId(), -2, AssetTyping.AssetRelType.ACTUAL).toList();
            for (ChildAssetElementRel childElemRel : childElemRels) {
                LayoutElementBox box = document.getBoxByElementRel(childElemRel);
                if (box == null) {
                    // Relations with no matching box in the document are skipped.
                    continue; // placement not found
                }
                String mimetype = childElemRel.getChildStorageMimetype();
                // A box counts as placed data when it has no file link and the relation places
                // attributes only or is stored as text/xml.
                boolean isPlacedXmlOrMetaData = (box.getFileLink() == null) &&
                       (childElemRel.isPlacedAttributesOnly() || "text/xml".equals(mimetype));

                // Skips multi-state boxes and transformations. For other text, skips boxes with no
                // storage key, no file link, frame boxes, and mimetypes that are not text or
                // cannot be checked out inside. Skips placed data boxes that can place neither
                // content nor attributes.
                if (box.isMultiStateObject() || AssetTransformationUtil.isTransformation((AssetElementRel) childElemRel)
                    || (childElemRel.getChildStorageKey() == null) && !isPlacedXmlOrMetaData
                    || isPlacedXmlOrMetaData && (!box.canPlaceContent() && !box.canPlaceAttributes())
                    || (box.getFileLink() == null) && !isPlacedXmlOrMetaData
                    || (box.isFrame() && (!isPlacedXmlOrMetaData))
                     || (!isPlacedXmlOrMetaData && (!layoutApplication.isTextMimetype(mimetype)
                     || !layoutApplication.isCheckoutInsidePossible(mimetype)))) {
                    // skip boxes that cannot be checked out inside as text or placed data
                    continue;
                }

                // Placed data boxes are only locked, for deletion and for geometry when the parent
                // is an auto variant; text boxes get a local file link instead.
                if (isPlacedXmlOrMetaData) {
                    // lock meta data frame
                    LayoutApplication.BoxLocking locking = new LayoutApplication.BoxLocking();
                    locking.geometryLock = geometryLock;
                    locking.deleteLock = true;
                    LayoutUtil.setBoxLocking(box, locking);
                } else {
                    createLocalFolderFileLinkForInsideCheckedOutText(assetRef, message, childElemRel, box, mimetype);
                }
                // Only boxes that passed every check are kept for the placeholder update at the
                // end.
                boxes.add(box);
            }

            // The execute command is added only when the document changed, but the report below is
            // always added and executed.
            if (document.isChanged()) {
                message.appendCmdExecute(document);
            }

            // The report key ties the output XML back to this document, so updateDocument can
            // refresh the document from the execute result.
            String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
            executeMessage(message);
            document.updateDocument(message.getOutputXml(), documentKey);

            Action action = layoutApplication.getCurrentActionEx();
            // convert document; errors are shown but do not stop the checkout
            try {
                ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(document, parentAssetRef, assetRef);
                action.executeNextEx(convertAction);
            } catch (UserCancelledException e) {
                throw e;
            } catch (Exception e) {
                logger.log(Level.INFO, "Error converting document: " + e.getMessage(), e);
                action.clearExceptionState();
                LayoutException ex = new LayoutException(e, "DocumentValidator.error.convert.document", "error converting document");
                ExceptionDialog.showDialog((AppWindow) action.getOwner(), ex, null, logger);
            }

            // check for wrong locking
            layoutApplication.getDocumentValidator().checkDocumentLockingOnCheckoutInside(document, parentAssetRef, assetRef);

            getLayoutApplication().checkInsideCheckedoutText(document, parentAssetRef, assetRef);

            // Placeholder tags use the parent asset here, for the boxes that passed the
            // eligibility checks.
            LayoutUtil.updateXmlPlaceholderTags(boxes, document, parentAssetRef, false);
            executeDocumentChanges(document);
            return document;
        } catch(Throwable e) {
            LayoutException.throwLayoutException(e);
            return null;
        }
    }

    /**
     * Finds the asset's storage for the element's storage key and index. If its mimetype is not
     * the layout text mimetype, the file name gets the text mimetype's extension, the storage and
     * relation are switched to that mimetype, and an export of the box into the renamed file is
     * queued. Then a file-linked import of that file is queued. Both commands are only appended to
     * the message and run when the caller executes it.
     */
    private void createLocalFolderFileLinkForInsideCheckedOutText(final AssetRef assetRef, final LayoutMessage message,
            final ChildAssetElementRel childElemRel, final LayoutElementBox box, final String mimetype) throws Exception {
        StorageItem storage = assetRef.struct().getStorageItemEx(childElemRel.getChildStorageKey(), childElemRel.getChildIdx());
        String textMimetype = layoutApplication.getMimetypeText();
        FileBase file = storage.getLocalFileEx();
        if (!textMimetype.equals(mimetype)) {
            // save the target file with the extension of the text mimetype
            String ext = "";
            // The extension comes from the cached Mimetype table; no entry for the mimetype leaves
            // the extension empty.
            Mimetype mimetypeRecord = (Mimetype) (Object) appSession.getCachedTablesEx().getEntry(Mimetype.newPk(textMimetype));
            if (mimetypeRecord != null) {
                ext = mimetypeRecord.getExtension();
            }

            // An extension of just "." counts as no extension, which avoids a name ending in a
            // bare dot.
            if (".".equals(ext)) {
                ext = "";
            }
            String fileName = file.getName();
            int dotIndex = fileName.lastIndexOf('.');
            // Only the last extension is stripped, and only when the dot is not the first
            // character. For example, with ".txt", "story.xml" becomes "story.txt", "story"
            // becomes "story.txt", and ".notes" stays whole as ".notes.txt".
            if (dotIndex > 0) {
                fileName = fileName.substring(0, dotIndex);
            }
            fileName = fileName + ext;
            file = file.getParentFile().getChildFile(fileName);
            storage.setLocalFile(file);
            storage.setMimetype(textMimetype);
            // The relation takes the text mimetype as well, so the storage and the relation
            // describe the renamed file the same way.
            childElemRel.setChildStorageMimetype(textMimetype);
            logger.info("export inside checkedout text: sourceBox=" + box.getUid() + ", mimetype=" + textMimetype + ", file=" + file);
            // The export is queued before the linked import below, so the renamed file has the
            // box's text by the time the link is created.
            message.appendCmdExport(box, file, getLayoutApplication().getTextFilterName(textMimetype));
        }
        logger.info("Creating file link for box " + box.getUid() + ": " + file);
        // The import filter always comes from the text mimetype, whether or not the file was
        // renamed.
        layoutApplication.importTextWithFileLink(box, file, layoutApplication.getTextFilterName(textMimetype), message,
           new LayoutApplication.StoryLinkRemoveHandler(false));
    }

    /**
     * Opens the parent document, updates the placed content when it is out of date, locks the
     * frames of the placed child, checks inside-checked-out text and updates the placeholders.
     * Unlike the VFS variant, no file links are created and the current version is always loaded.
     */
    private LayoutDocument assetCheckoutTextPrepareInsideNoVFS(final AssetRef parentAssetRef, final AssetRef assetRef, final boolean readOnly)
            throws LayoutException, UserCancelledException {
        try {
            LayoutApplication.OpenDocumentResult openResult = openDocument(parentAssetRef, assetRef);
            PageBasedDocument document = PageBasedDocument.cast(openResult.document);
            if (openResult.wasOpen) {
                saveDocument(document, null, true, false);
                saveDocumentForRestore(document, 1);
            } else {
                saveDocumentForRestore(document, 0);
            }
            // Geometry locking follows the parent's auto variant flag, and the default content
            // lock follows the child's.
            boolean geometryLock = AssetUtil.isAutoVariant(parentAssetRef.getAsset());
            boolean childLock = AssetUtil.isAutoVariant(assetRef.getAsset());
            // check for content update change
            ChildAssetRel assetRel = parentAssetRef.getAsset().struct().getChildAssetRelEx(assetRef.getAsset().getId(), 0, AssetTyping.AssetRelType.ACTUAL);
            boolean mustUpdateContent;
            // The current version is loaded every time here, whatever the element relations hold.
            AssetRef currentAssetRef = LoadAssetsAction.loadAssetCurrVersion(getAssetTransaction(), assetRef.getAsset().getId(), 0);
            Check.notNull(currentAssetRef, "internal error: current version of asset {0} not found", assetRef);
            // The update is needed when forced or when the recorded child version is strictly
            // older than the current content version; for example, 2 against 3 updates.
            mustUpdateContent = assetRel.isForceUpdateContent()
                || (assetRel.getChildVersion() < currentAssetRef.getAsset().getContentVersion());
            // check the version for all the placed attribute elements (maybe not necessary for
            // inside checkout, as attribute change (e.g. of price) does not have effect in text anyway?
            if (!mustUpdateContent) {
                // Failing that, the first element relation with placed attributes decides by
                // comparing the recorded child version with the asset version.
                for (ChildAssetElementRel elemRel : assetRel.getAssetElementRelIter()) {
                    if (LayoutUtil.hasPlacedAttributes(elemRel)) {
                        mustUpdateContent = (assetRel.getChildVersion() < currentAssetRef.getVersion());
                        break;
                    }
                }
            }

            if (mustUpdateContent) {
                 // The content is updated in the document first, then the parent is marked for
                 // "update" and sent in its own server step.
                 LayoutUtil.updateAssetContent(getAssetTransaction(), document, parentAssetRef, parentAssetRef, assetRef, geometryLock, true);
                    //
                    // update the parent asset on the server
                    //
                parentAssetRef.getAsset().setAssetManagerCmd("update");
                getAssetTransaction().executeServerStep(parentAssetRef);
            }

            List<LayoutElementBox> frames = new ArrayList<>();
            // Collects the document's frames that show this child; they are locked and get
            // placeholder tags below.
            document.getBoxesOfPlacedChild(frames, parentAssetRef, assetRef);


            for (LayoutElementBox frame : frames) {
                // Each frame starts from the child's auto-variant lock and, when that is off, is
                // still locked if its element relation (version argument -2) is missing, or if it
                // is text/xml and the frame can place neither content nor attributes.
                boolean lock = childLock;
                // lock frames whose placed content cannot be handled
                if (!lock) {
                    ChildAssetElementRel childElemRel = LayoutUtil.getActualChildElementRel(parentAssetRef, frame.getSlug(), -2);
                    if (childElemRel == null) {
                        lock = true; // cannot place
                    } else if ("text/xml".equals(childElemRel.getChildStorageMimetype()) && (!frame.canPlaceContent() && !frame.canPlaceAttributes())) {
                        lock = true; // cannot place
                    }
                }
                // Locking is applied frame by frame, with the shared geometry flag and the lock
                // decided for that frame.
                LayoutUtil.setFrameLocking(frame, geometryLock, lock);
            }

            if (!readOnly) {
                executeDocumentChanges(document);

                getLayoutApplication().checkInsideCheckedoutText(document, parentAssetRef, assetRef);
            }
            // Placeholder tags are set after locking and the text check, and a second execute
            // applies them.
            LayoutUtil.updateXmlPlaceholderTags(frames, document, parentAssetRef, false);
            executeDocumentChanges(document);
            return document;
        } catch(Throwable e) {
            LayoutException.throwLayoutException(e);
            return null;
        }
    }


    /**
     * AssetCheckoutCommit.
     *
     */
    protected void assetCheckoutCommit(final LayoutDocument document) throws LayoutException, UserCancelledException {
        if (document == null) {
            return; // nothing to do
        }

        logger.info("assetCheckoutCommit [document " + document.toDialog() + "] - start");

        // getFileEx supplies the target file; the save goes to the document's own file, not a new
        // location.
        FileBase documentFile = document.getFileEx();
        // save document
        LayoutMessage message;
        String documentKey;
        getProgress().progressLog("layout-application-save-document", document.toDialog());
        message = this.createMessage();
        message.appendCmdSave(document, documentFile, false);
        // The selection report shares the save message, so one execute both saves and returns the
        // selection output.
        documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
        executeMessage(message);
        // The selection is taken from the output XML of the same execute, using the report's
        // document key.
        setCurrentDocumentSelection(message.getOutputXml(), documentKey);

        logger.info("assetCheckoutCommit [document " + document.toDialog() + "] - finished");
    }


    /**
     * Text formular with context information.
     *
     *
     */
    protected static final class TextFormular {
        /**
         * The chosen formular asset; its master storage becomes the asset's local input file.
         */
        public final AssetRef assetRef;
        /**
         * Set to false by every formular found in this file; the standalone text checkout throws
         * when it is true.
         */
        public final boolean internalStandardTemplateUsed;

        TextFormular(final AssetRef formularAssetRef, final boolean standardTemplateUsed) {
            assetRef = formularAssetRef;
            this.internalStandardTemplateUsed = standardTemplateUsed;
        }

        @Override
        public String toString() {
            // Used in log lines to show the formular and its flag together.
            return assetRef.toString() + ", standardTemplateUsed=" + this.internalStandardTemplateUsed;
        }
    }
}
