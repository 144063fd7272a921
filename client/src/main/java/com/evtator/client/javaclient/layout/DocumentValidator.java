package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.assetelements.AssetPlacementDialog;
import com.evtator.client.javaclient.layout.actions.ConvertLayoutDocumentAction;
import com.evtator.client.javaclient.layout.actions.FixPicturePathsAction;
import com.evtator.client.javaclient.layout.actions.FixPicturePathsImplVFS;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBoxContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.javaclient.layout.incopy.InCopyDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.AssetPlacementBox;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.misc.IdentitySet;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.util.Check;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Checks and fixes layout documents of the layout application: document slugs, frames and their asset element
 * relations, locking of boxes, groups and pageareas. In VFS mode it also syncs the asset element relations from the
 * placements of the document. It uses the controller class {@link LayoutApplication}.
 */
public class DocumentValidator {

    Logger logger = Logger.getLogger(DocumentValidator.class.getName());

    /** the application session */
    private ApplicationSession appSession;

    /** used by the server to remove frames without valid placements */
    private boolean forceCorrectionInServerMode;

    /** passed to the document conversion as force flag */
    private boolean forceConversion;

	/**
	 * Source of every mode flag (server, VFS, import context), of progress, preferences and layout
	 * messages; every check routes its document changes through this object.
	 */
	private LayoutApplication layoutApplication;

	/**
	 * Captured once in the constructor and never refreshed; it is used to load placed assets, to
	 * own dialogs in the text-document path, and it must be non-null for
	 * syncElementRelsFromPlacements and syncContentUpdateFlags, which check it with Check.notNull.
	 */
	private Action currentAction;

    /**
     * Tri-state option: null is forwarded unchanged to
     * ConvertLayoutDocumentAction.setForceInlineVfsTextPlacements, and only the server-mode path
     * of checkDocument forwards it at all.
     */
    private Boolean forceInlineVfsTextPlacementsOpt;

	/**
	 * creates the validator for the given layout application
	 */
	DocumentValidator(LayoutApplication layoutApplication) {
	    // Session and current action are read here, once, so an instance keeps working with the
	    // action that was active at construction even if the application later switches to another
	    // action.
	    this.appSession = layoutApplication.getSession();
		this.layoutApplication = layoutApplication;
		this.currentAction = layoutApplication.getCurrentAction();
	}

	/**
	 * When true, server-mode checks in checkFrames and checkActualElementRels repair the document
	 * (strip frame attributes, delete element relations) instead of throwing a LayoutRTException
	 * on the first inconsistency.
	 */
	public void setForceCorrectionInServerMode(boolean force) {
        forceCorrectionInServerMode = force;
    }

    /**
     * Forwarded to ConvertLayoutDocumentAction.setForce by the client, server and master-variant
     * checks; the text-document checks run the conversion without setting it.
     */
    public void setForceConversion(boolean force) {
        forceConversion = force;
    }

    /**
     * Read only by checkDocumentInServerMode, which hands it to the conversion action; setting it
     * has no effect on client-mode or text-document checks.
     */
    public void setForceInlineVfsTextPlacements(Boolean forceInlineVfsTextPlacementsOpt) {
        this.forceInlineVfsTextPlacementsOpt = forceInlineVfsTextPlacementsOpt;
    }

    /**
     * Looked up on every call rather than cached, so progress messages always go to whatever
     * progress object the layout application currently exposes.
     */
    private Progress getProgress() {
        return layoutApplication.getProgress();
    }

    /**
	 * checks and fixes a layout document after opening it (in client or in server mode)
	 * @param document the layout document
	 * @param assetRef the asset of the document
	 * @param templateAssetRef the template asset or null
     * @throws Exception
     * @throws UserCancelledException
	 */
    public void checkDocument(PageBasedDocument document, AssetRef assetRef, AssetRef templateAssetRef)
            throws UserCancelledException, Exception
    {
        // Any Throwable from either mode, including errors, is passed to Action.throwThrowable;
        // the "finished" log line is written only when the check completes without an exception.
        try {
            logger.info("checkDocument [" + document.toDialog() + ", asset=" + assetRef + ", templateAsset=" +
                    templateAssetRef + "] - start");
            // Server mode and client mode run different step sequences: the server path has no
            // dialogs, no ad-template adaptation and no check for text boxes with deleted
            // placements.
            if(layoutApplication.isServerMode()) {
                checkDocumentInServerMode(document, assetRef, templateAssetRef);
            } else {
                checkDocumentInClientMode(document, assetRef, templateAssetRef);
            }
            logger.info("checkDocument [" + document.toDialog() + ", asset=" + assetRef + " - finished");
        } catch(Throwable e) {
            Action.throwThrowable(e);
        }
    }

    private void checkDocumentInClientMode(PageBasedDocument document, AssetRef assetRef, AssetRef templateAssetRef)
            throws UserCancelledException, Throwable
    {
        // The active action of the current action runs the conversion and picture-path sub-actions
        // and owns the error dialogs shown when they fail.
        Action action = layoutApplication.getCurrentActionEx().getActiveAction();
        boolean isVFS = layoutApplication.isVFSMode();
        getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        // The clone is made only when FINEST logging is on; the later asserts and before/after XML
        // logging sit behind the same condition, so the clone is never dereferenced when it is
        // null.
        LayoutDocument originalDocument = null;
        if(logger.isLoggable(Level.FINEST)) {
            originalDocument = document.cloneDocument();
        }
        // Runs before the slug check so that variant content locks are set based on the document's
        // asset id as loaded, before checkDocumentSlug rewrites that id.
        fixContentLocksOfVariant(document, assetRef); //do it in each case (not only in VFS mode)
        // quietMode false allows the warning dialog about a document whose asset id belongs to
        // another asset.
        checkDocumentSlug(document, assetRef, templateAssetRef, false);
        document.checkUniqueIDs();
        // fixInvalidFrames always executes its layout message and reports the document, even when
        // it found no invalid box.
        fixInvalidFrames(document);
        // Frame correction runs only when the document actually contains placed-asset frames; it
        // fixes stale slugs from the asset's element relations and strips frames that have none.
        if(isVFS && document.containsPlacedAssetFrames()) {
            // every frame must have an correct placement
            checkAndCorrectFramesNoWarnings(document, assetRef);
        }
        if(isVFS) {
            // Conversion errors other than cancellation are logged, the action's exception state
            // is cleared and an exception dialog is shown, after which the remaining checks still
            // run; a UserCancelledException is rethrown and ends the whole check.
            try {
                ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(document, assetRef);
                convertAction.setForce(forceConversion);
                action.executeNextEx(convertAction);
            } catch(UserCancelledException e) {
                throw e;
            } catch(Exception e) {
                logger.log(Level.INFO, "Error converting document: " + e.getMessage(), e);
                action.clearExceptionState();
                LayoutException ex = new LayoutException(
                        e, "DocumentValidator.error.convert.document",
                        "error converting document");
                ExceptionDialog.showDialog((AppWindow)action.getOwner(), ex, null, logger);
            }
            getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        }
        // The ad-template adaptation (resize and placeholder replacement) runs only when a
        // template was given and the asset's main type is AD; for any other asset type the
        // template only influences the slug check.
        if(templateAssetRef != null && Asset.AssetType.AD.hasMainType(assetRef.getAsset().getType())) {
            checkAdTemplate(document, assetRef, templateAssetRef);
        }
        // Outside VFS mode the element relations are compared against every frame nested below the
        // document's root elements, then checkFrames removes placements that still have no slug or
        // relation.
        if(!isVFS) {
            List<LayoutElement> rootElements = new ArrayList<>();
            document.getRootElementsOfDocument(rootElements, assetRef);
            List<LayoutElementBox> childFrames = new ArrayList<>();
            LayoutDocument.findSubFrames(rootElements, childFrames);
            checkActualElementRels(document, assetRef, childFrames, false);
            checkFrames(assetRef, childFrames);
        }
        // First flush: the structural fixes above are handed to the layout application before
        // picture paths are checked, so that step sees the corrected document.
        if(document.isChanged()) {
            logger.info("checkDocument: document must be fixed [" + document.toDialog() + "]");
            layoutApplication.executeDocumentChanges(document);
            if(logger.isLoggable(Level.FINEST)) {
                assert originalDocument != null;
                logger.log(Level.FINEST, "document before adjustment", originalDocument.toXml());
                logger.log(Level.FINEST, "document after adjustment", document.toXml());
            }
        }
        // Picture-path fixing is optional by configuration; a cancel here does not abort the
        // document check, it only shows an error dialog, while other failures show an exception
        // dialog and are swallowed.
        if(layoutApplication.getCheckPictureFilePaths()) {
            try {
                FixPicturePathsAction fixAction = new FixPicturePathsAction(document, assetRef);
                action.executeNextEx(fixAction);
            } catch(UserCancelledException e) {
                logger.warning("Checking picture file paths was aborted");
                action.clearExceptionState();
                DialogFactory.showErrorDialog(
                        null, appSession.getLocalizedString("fix-picture-paths-canceled"),
                        action.getOwnerWindowComponent());
            } catch(Exception e) {
                logger.log(Level.INFO, "error checking picture file paths: " + e.getMessage(), e);
                action.clearExceptionState();
                LayoutException ex = new LayoutException(
                        e, "DocumentValidator.error.check.pictures",
                        "error checking picture file paths");
                ExceptionDialog.showDialog((AppWindow)action.getOwner(), ex, null, logger);
            }
            getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        }
        // In VFS mode the relation sync runs after conversion and picture-path fixing, so the
        // element relations are derived from the links as those steps left them.
        if(isVFS) {
            syncElementRelsFromPlacements(document, assetRef);
        }
        // Locking is applied after relations are in place because several lock rules depend on
        // whether a box has a placed asset or story-link content.
        checkDocumentLocking(document, assetRef);
        // update tags to include attributes of embedded objects (images)
        layoutApplication.updateXmlStructure(document, assetRef, /*updateAssetFromTags*/false);
        // Adds or removes the auto_variant tag and may mark all boxes as master boxes; see
        // checkAndSetDocumentTags.
        checkAndSetDocumentTags(document, assetRef);
        // Second flush, needed because locking, XML structure update and tag changes happen after
        // the first one.
        if(document.isChanged()) {
            logger.info("checkDocument: document must be fixed [" + document.toDialog() + "]");
            layoutApplication.executeDocumentChanges(document);
            if(logger.isLoggable(Level.FINEST)) {
                assert originalDocument != null;
                logger.log(Level.FINEST, "document before adjustment", originalDocument.toXml());
                logger.log(Level.FINEST, "document after adjustment", document.toXml());
            }
        }
        // Original-id cleanup on the actual child relations: a parent original id other than -1 is
        // always cleared, and the loop notes whether any child original id other than -1 remains.
        boolean haveChildOrgIDs = false;
        for(ChildAssetRel childRel: assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            if(childRel.getParentAssetOrg() != -1) {
                childRel.setParentAssetOrg(null);
            }
            if(childRel.getChildAssetOrg() != -1) {
                haveChildOrgIDs = true;
            }
        }
        // Child original ids are cleared only when REST URIs in the document do not still need
        // them for fixing, and per relation only if it has no pending or forced content update and
        // at least one element relation references it.
        if(haveChildOrgIDs && !FixPicturePathsAction.mustFixOrgIdsInRestURIs(document, assetRef)) {
            for(ChildAssetRel childRel: assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                if(childRel.getChildAssetOrg() != -1 && !childRel.isHasUpdateContent() &&
                        !childRel.isForceUpdateContent() && childRel.getAssetElementRelIter().exists())
                {
                    // clear the original asset id only if there are asset element relations referencing the asset
                    childRel.setChildAssetOrg(null);
                }
            }
        }

        // Text boxes whose story link points to an asset that no longer has an element relation
        // and can no longer be loaded are reported once and then turned into ordinary text boxes.
        if(!layoutApplication.isServerMode() && !document.isTextDocument()) {
            // handling text boxes without content placement
            List<LayoutElementBox> textBoxesWithDeletedPlacement = findTextBoxesWithDeletedPlacement(document,
                    assetRef);
            if(!textBoxesWithDeletedPlacement.isEmpty()) {
                showDeletedTextPlacementsWarningDialog(textBoxesWithDeletedPlacement);
                // Each affected box loses its story link and its delete lock so the user can
                // remove it; all changes are flushed together by the single executeDocumentChanges
                // call below.
                textBoxesWithDeletedPlacement.forEach(box -> {
                    logger.info("Found text box with deleted placement: " + box);
                    box.changeToNonStoryLinkBox();
                    box.setDeleteLock(false);
                });
                layoutApplication.executeDocumentChanges(document);
            }
        }
    }

    /**
     * Message detail scales with the count: one box names its page and asset id, fewer than 100
     * boxes list distinct sorted asset ids and page numbers, 100 or more report only the count.
     */
    private void showDeletedTextPlacementsWarningDialog(List<LayoutElementBox> textBoxesWithDeletedPlacement) {
        if(textBoxesWithDeletedPlacement.size() == 1) {
            LayoutElementBox box = textBoxesWithDeletedPlacement.get(0);
            LayoutUtil.showWarningDialog(layoutApplication,
                    "layout-application-found-text-box-with-deleted-placement-on-page", getPageNo(box),
                    String.valueOf(box.getAssetID()));
        } else if(textBoxesWithDeletedPlacement.size() < 100) {
            // Sorting before distinct keeps the output ordered; for boxes with asset ids 7, 3, 7
            // the placeholder becomes "3, 7".
            String placedAssetsString = textBoxesWithDeletedPlacement.stream()
                    .map(LayoutElementBox::getAssetID)
                    .sorted()
                    .distinct()
                    .map(Object::toString)
                    .collect(Collectors.joining(", "));
            // Page numbers are de-duplicated the same way, and any page number of -1 is dropped
            // from the list.
            String pagesString = textBoxesWithDeletedPlacement.stream()
                    .map(DocumentValidator::getPageNo)
                    .sorted()
                    .distinct()
                    .filter(pageNo -> pageNo != -1)
                    .map(Object::toString)
                    .collect(Collectors.joining(", "));
            LayoutUtil.showWarningDialog(layoutApplication,
                    "layout-application-found-text-boxes-with-deleted-placements-on-pages", textBoxesWithDeletedPlacement.size(),
                    pagesString, placedAssetsString);
        } else {
            LayoutUtil.showWarningDialog(layoutApplication,
                    "layout-application-found-text-boxes-with-deleted-placements", textBoxesWithDeletedPlacement.size());
        }
    }

    /**
     * Falls back to page 1 when the box is not on a page element.
     */
    private static int getPageNo(LayoutElementBox box) {
        LayoutElementPage page = box.getPageElement();
        return page != null ? page.getPaging() : 1;
    }

    /**
     * The auto_variant tag is added when the asset is an auto variant and removed otherwise, so
     * calling this on a non-variant clears a stale tag.
     */
    public static void checkAndSetDocumentTags(PageBasedDocument document, AssetRef assetRef) {
        // set auto_variant tag if document is a auto variant document
        boolean setAutoVariantTag = false;
        if(AssetUtil.isAutoVariant(assetRef.getAsset())) {
            setAutoVariantTag = true;
            boolean haveMasterBoxes = false;
            // Any single master box is enough to keep existing master-box marking untouched.
            for(LayoutElementBox box: document.getAllBoxes()) { // must also check all pagearea boxes
                if(box.isMasterBox()) {
                    haveMasterBoxes = true;
                    break;
                }
            }
            // add master box attributes only if there are no master boxes yet
            if(!haveMasterBoxes && !document.getSlug().isTaggedWith("auto_variant")) {
                // First-time marking: for an auto variant with no master box and no auto_variant
                // tag yet, every box, pagearea boxes included, gets masterbox=true; on later calls
                // the tag is already set and nothing is marked.
                for(LayoutElementBox box: document.getAllBoxes()) {
                    box.setKeyValue("masterbox", "true");
                }
            }
        }
        if(setAutoVariantTag) {
            document.getSlug().addTag("auto_variant");
        } else {
            document.getSlug().removeTag("auto_variant");
        }
    }

    /**
     * Same server/client split as checkDocument, but without the Throwable wrapping and logging
     * done there.
     */
    public void checkMasterDocumentOfLayoutGeometryVariant(PageBasedDocument document, AssetRef assetRef)
            throws UserCancelledException, Throwable
    {
        if(layoutApplication.isServerMode()) {
            checkMasterDocumentOfLayoutGeometryVariantInServerMode(document, assetRef);
        } else {
            checkMasterDocumentOfLayoutGeometryVariantInClientMode(document, assetRef);
        }
    }

    /**
     * Master-document check for a layout geometry variant: only the slug, unique ids, conversion
     * (VFS) and picture paths are handled, with no variant locks, invalid-frame fixing, relation
     * sync or locking.
     */
    private void checkMasterDocumentOfLayoutGeometryVariantInClientMode(PageBasedDocument document, AssetRef assetRef)
            throws UserCancelledException, Throwable
    {
        Action action = layoutApplication.getCurrentActionEx().getActiveAction();
        boolean isVFS = layoutApplication.isVFSMode();
        getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        LayoutDocument originalDocument = null;
        if(logger.isLoggable(Level.FINEST)) {
            originalDocument = document.cloneDocument();
        }
        // quietMode true and no template: a mismatching document asset id is corrected without any
        // warning dialog.
        checkDocumentSlug(document, assetRef, null, true);
        document.checkUniqueIDs();
        if(isVFS) {
            try {
                ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(document, assetRef);
                convertAction.setForce(forceConversion);
                action.executeNextEx(convertAction);
            } catch(UserCancelledException e) {
                throw e;
            } catch(Exception e) {
                logger.log(Level.INFO, "Error converting document: " + e.getMessage(), e);
                action.clearExceptionState();
                LayoutException ex = new LayoutException(
                        e, "DocumentValidator.error.convert.document",
                        "error converting document");
                ExceptionDialog.showDialog((AppWindow)action.getOwner(), ex, null, logger);
            }
            getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        }
        // Flushed before picture paths so the picture fix works on the converted document.
        if(document.isChanged()) {
            layoutApplication.executeDocumentChanges(document);
        }
        if(layoutApplication.getCheckPictureFilePaths()) {
            try {
                FixPicturePathsAction fixAction = new FixPicturePathsAction(document, assetRef);
                action.executeNextEx(fixAction);
            } catch(UserCancelledException e) {
                logger.warning("Checking picture file paths was aborted");
                action.clearExceptionState();
                DialogFactory.showErrorDialog(
                        null, appSession.getLocalizedString("fix-picture-paths-canceled"),
                        action.getOwnerWindowComponent());
            } catch(Exception e) {
                logger.log(Level.INFO, "error checking picture file paths: " + e.getMessage(), e);
                action.clearExceptionState();
                LayoutException ex = new LayoutException(
                        e, "DocumentValidator.error.check.pictures",
                        "error checking picture file paths");
                ExceptionDialog.showDialog((AppWindow)action.getOwner(), ex, null, logger);
            }
            getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        }
        if(document.isChanged()) {
            layoutApplication.executeDocumentChanges(document);
        }
    }

    /**
     * Server variant of the master-document check: the conversion runs regardless of VFS mode and
     * its failures propagate instead of being shown in a dialog.
     */
    private void checkMasterDocumentOfLayoutGeometryVariantInServerMode(PageBasedDocument document, AssetRef assetRef)
            throws UserCancelledException, Throwable
    {
        boolean isVFS = layoutApplication.isVFSMode();
        LayoutDocument originalDocument = null;
        if(logger.isLoggable(Level.FINEST)) {
            originalDocument = document.cloneDocument();
        }
        checkDocumentSlug(document, assetRef, null, true);
        document.checkUniqueIDs();
        // Uses the current action directly rather than its active action, as the server paths do
        // elsewhere in this class.
        Action action = layoutApplication.getCurrentActionEx();
        try {
            ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(document, assetRef);
            convertAction.setForce(forceConversion);
            action.executeNextEx(convertAction);
        } catch(UserCancelledException e) {
            throw e;
        } catch(Exception e) {
            logger.log(Level.INFO, "Error converting document: " + e.getMessage(), e);
            throw e;
        }
        if(document.isChanged()) {
            layoutApplication.executeDocumentChanges(document);
        }

        // Picture paths are fixed on the server only in VFS mode and only when
        // FixPicturePathsImplVFS.mustFix reports that something needs fixing; any failure
        // propagates.
        if(isVFS && layoutApplication.getCheckPictureFilePaths()) {
            if(FixPicturePathsImplVFS.mustFix(document, assetRef)) {
                FixPicturePathsAction fixAction = new FixPicturePathsAction(document, assetRef);
                action.executeNextEx(fixAction);
                getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
            }
        }
        if(document.isChanged()) {
            logger.info("checkDocument: document must be fixed [" + document.toDialog() + "]");
            layoutApplication.executeDocumentChanges(document);
            if(logger.isLoggable(Level.FINEST)) {
                assert originalDocument != null;
                logger.log(Level.FINEST, "document before adjustment", originalDocument.toXml());
                logger.log(Level.FINEST, "document after adjustment", document.toXml());
            }
        }
    }

    /**
     * checks and fixes a layout document after opening it on the server
     * @param document the layout document
     * @param assetRef the asset of the document
     * @param templateAssetRef the template asset or null
     * @throws UserCancelledException
     * @throws Throwable
     */
    private void checkDocumentInServerMode(PageBasedDocument document, AssetRef assetRef, AssetRef templateAssetRef)
            throws UserCancelledException, Throwable
    {
        // Server check: like the client check but quiet, without the ad-template step, tag update,
        // XML structure update and deleted-text-box handling, and with conversion and picture-fix
        // errors propagated.
        boolean isVFS = layoutApplication.isVFSMode();
        LayoutDocument originalDocument = null;
        if(logger.isLoggable(Level.FINEST)) {
            originalDocument = document.cloneDocument();
        }
        fixContentLocksOfVariant(document, assetRef); //do it in each case (not only in VFS mode)
        // quietMode true, so a document belonging to another asset id is silently rebound to this
        // asset.
        checkDocumentSlug(document, assetRef, templateAssetRef, true);
        document.checkUniqueIDs();
        fixInvalidFrames(document);
        if(isVFS && document.containsPlacedAssetFrames()) {
            // every frame must have an correct placement
            checkAndCorrectFramesNoWarnings(document, assetRef);
        }
        // The conversion runs here even outside VFS mode and receives both the force flag and the
        // inline-text-placement option.
        Action action = layoutApplication.getCurrentActionEx();
        try {
            ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(document, assetRef);
            convertAction.setForce(forceConversion);
            convertAction.setForceInlineVfsTextPlacements(forceInlineVfsTextPlacementsOpt);
            action.executeNextEx(convertAction);
        } catch(UserCancelledException e) {
            throw e;
        } catch(Exception e) {
            logger.log(Level.INFO, "Error converting document: " + e.getMessage(), e);
            throw e;
        }
        if(document.isChanged()) {
            layoutApplication.executeDocumentChanges(document);
        }

        // Picture-path fixing is gated twice: by configuration and by
        // FixPicturePathsImplVFS.mustFix, so it only runs when there is something to fix.
        if(isVFS && layoutApplication.getCheckPictureFilePaths()) {
            if(FixPicturePathsImplVFS.mustFix(document, assetRef)) {
                FixPicturePathsAction fixAction = new FixPicturePathsAction(document, assetRef);
                action.executeNextEx(fixAction);
                getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
            }
        }
        // VFS mode: update element rels for new or deleted placements
        if(isVFS) {
            syncElementRelsFromPlacements(document, assetRef);
        } else {
            // Non-VFS server check: relations are checked against frames nested under the
            // document's root elements, and with forceCorrectionInServerMode false the first
            // inconsistency throws.
            List<LayoutElement> rootElements = new ArrayList<>();
            document.getRootElementsOfDocument(rootElements, assetRef);
            List<LayoutElementBox> childFrames = new ArrayList<>();
            LayoutDocument.findSubFrames(rootElements, childFrames);
            checkActualElementRels(document, assetRef, childFrames);
            checkFrames(assetRef, childFrames);
        }

        // Locking follows the relation step because lock rules depend on placed assets and story
        // links.
        checkDocumentLocking(document, assetRef);
        if(document.isChanged()) {
            logger.info("checkDocument: document must be fixed [" + document.toDialog() + "]");
            layoutApplication.executeDocumentChanges(document);
            if(logger.isLoggable(Level.FINEST)) {
                assert originalDocument != null;
                logger.log(Level.FINEST, "document before adjustment", originalDocument.toXml());
                logger.log(Level.FINEST, "document after adjustment", document.toXml());
            }
        }
        // Same original-id cleanup as the client path: parent original ids are always cleared,
        // child original ids only under the conditions checked below.
        boolean haveChildOrgIDs = false;
        for(ChildAssetRel childRel: assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            if(childRel.getParentAssetOrg() != -1) {
                childRel.setParentAssetOrg(null);
            }
            if(childRel.getChildAssetOrg() != -1) {
                haveChildOrgIDs = true;
            }
        }
        if(haveChildOrgIDs && !FixPicturePathsAction.mustFixOrgIdsInRestURIs(document, assetRef)) {
            for(ChildAssetRel childRel: assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                if(childRel.getChildAssetOrg() != -1 && !childRel.isHasUpdateContent() &&
                        !childRel.isForceUpdateContent() && childRel.getAssetElementRelIter().exists())
                {
                    // clear the original asset id only if there are asset element relations referencing the asset
                    childRel.setChildAssetOrg(null);
                }
            }
        }
    }

    /**
     * Slug-only check for callers that need just the asset id binding and unique ids, with the
     * caller choosing whether a mismatch produces a dialog.
     */
    public void checkDocumentSlugs(PageBasedDocument document, AssetRef assetRef, AssetRef templateAssetRef, boolean quietMode)
            throws UserCancelledException, Throwable
    {
        LayoutDocument originalDocument = null;
        if(logger.isLoggable(Level.FINEST)) {
            originalDocument = document.cloneDocument();
        }
        checkDocumentSlug(document, assetRef, templateAssetRef, quietMode);
        document.checkUniqueIDs();
        if(document.isChanged()) {
            logger.info("checkDocument: document must be fixed [" + document.toDialog() + "]");
            layoutApplication.executeDocumentChanges(document);
            if(logger.isLoggable(Level.FINEST)) {
                assert originalDocument != null;
                logger.log(Level.FINEST, "document before adjustment", originalDocument.toXml());
                logger.log(Level.FINEST, "document after adjustment", document.toXml());
            }
        }
    }

    public void checkInsideCheckedoutText(PageBasedDocument document, AssetRef documentAssetRef, AssetRef textAssetRef)
            throws UserCancelledException, Throwable
    {
        // Checks only the boxes belonging to a text asset placed in the document, so relations are
        // compared against the text asset, not the document asset.
        logger.info("checkInsideCheckedoutText [" + document.toDialog() + ", text asset=" + textAssetRef + "] - start");
        if(!layoutApplication.isVFSMode()) {
            getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
            List<LayoutElementBox> rootElements = new ArrayList<>();
            // Collects the boxes of the placed text inside the document asset; their nested frames
            // are the placements owned by the text.
            document.getBoxesOfPlacedChild(rootElements, documentAssetRef, textAssetRef);
            List<LayoutElementBox> childFrames = new ArrayList<>();
            LayoutDocument.findSubFrames(rootElements, childFrames);
            checkActualElementRels(document, textAssetRef, childFrames);
            checkFrames(textAssetRef, childFrames);
            if(document.isChanged()) {
                logger.info("checkDocument: document must be fixed [" + document.toDialog() + "]");
                layoutApplication.executeDocumentChanges(document);
            }
        }
        // Picture paths are fixed in every mode here and failures are not caught; the sub-action
        // runs on the current thread's action, not on the action captured at construction.
        if(layoutApplication.getCheckPictureFilePaths()) {
            FixPicturePathsAction fixAction = new FixPicturePathsAction(document, textAssetRef);
            Action.getCurrentThreadActionEx().executeNextEx(fixAction);
        }
        logger.info("checkInsideCheckedoutText [" + document.toDialog() + ", text asset=" + textAssetRef + "] - finished");
    }

    /**
     * checks the document of a text asset containing placements and text articles
     * @param document the text document
     * @param textAssetRef the text asset
     * @throws UserCancelledException
     * @throws Exception
     */
    public void checkTextDocumentOnCheckout(PageBasedDocument document, AssetRef textAssetRef)
            throws UserCancelledException, Exception
    {
        // Checkout variant: runs conversion (VFS), picture-path fixing and locking, which the
        // checkin variant skips.
        checkTextDocument(document, textAssetRef, true);
    }

    /**
     * checks the document of a text asset containing placements and text articles on checkin
     * @param document the text document
     * @param textAssetRef the text asset
     * @throws UserCancelledException
     * @throws Exception
     */
    public void checkTextDocumentOnCheckin(PageBasedDocument document, AssetRef textAssetRef)
            throws UserCancelledException, Exception
    {
        // The minimal DPI check may show a warning dialog and throw UserCancelledException before
        // any structural check runs.
        if(layoutApplication.isCheckMinimalDPIOnCheckin()) {
            new MinDPIChecker().check(document, textAssetRef);
        }
        checkTextDocument(document, textAssetRef, false);
    }

    /**
     * Check for a text placed inside a parent document on checkin: only the boxes of that text are
     * examined, for DPI and for forbidden nested text placements, without relation sync or
     * locking.
     */
    public void checkTextDocumentOnCheckinInside(PageBasedDocument document, AssetRef parentAssetRef,
                                                 AssetRef textAssetRef)
            throws UserCancelledException, Exception
    {
        ArrayList<LayoutElementBox> textBoxes= new ArrayList<>();
        document.getBoxesOfPlacedChild(textBoxes, parentAssetRef, textAssetRef);
        if(layoutApplication.isCheckMinimalDPIOnCheckin()) {
            new MinDPIChecker().check(document, textBoxes, textAssetRef);
        }
        checkTextBoxesForInvalidSubAssetBoxes(textBoxes, textAssetRef);
    }

    /**
     * checks the document of a text asset containing placements and text articles on checkout and on checkin
     * @param document the text document
     * @param textAssetRef the text asset
     * @param isCheckout true on checkout, false on checkin
     * @throws UserCancelledException
     * @throws Exception
     */
    private void checkTextDocument(PageBasedDocument document, AssetRef textAssetRef, boolean isCheckout)
            throws UserCancelledException, Exception
    {
        // Shared checkout/checkin logic for text documents; isCheckout switches conversion,
        // picture-path fixing and locking on, while the overset and nested-placement checks run
        // only on checkin.
        Action action = layoutApplication.getCurrentActionEx();
        boolean isVFS = layoutApplication.isVFSMode();
        logger.info("checkTextDocument [" + document.toDialog() + ", text asset=" + textAssetRef + "] - start");
        getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        List<LayoutElement> rootElements = new ArrayList<>();
        // Root elements are collected before frame correction and reused below for the box list
        // and the non-VFS relation check.
        document.getRootElementsOfDocument(rootElements, textAssetRef);
        if(isVFS && document.containsPlacedAssetFrames()) {
            // every frame must have an correct placement
            checkAndCorrectFramesNoWarnings(document, textAssetRef);
        }
        // Conversion of a text document runs only on checkout in VFS mode, and without the force
        // flag.
        if(isVFS && isCheckout) {
            try {
                ConvertLayoutDocumentAction convertAction = new ConvertLayoutDocumentAction(document, textAssetRef);
                action.executeNextEx(convertAction);
            } catch(UserCancelledException e) {
                throw e;
            } catch(Exception e) {
                logger.log(Level.INFO, "Error converting document: " + e.getMessage(), e);
                action.clearExceptionState();
                LayoutException ex = new LayoutException(
                        e, "DocumentValidator.error.convert.document",
                        "error converting document");
                ExceptionDialog.showDialog((AppWindow)action.getOwner(), ex, null, logger);
            }
            getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        }
        // On checkin the boxes to check are either the root elements themselves, when the first
        // root is a box, or the child boxes of every root; the decision is made from the first
        // root element only.
        if(!isCheckout && !rootElements.isEmpty()) {
            List<LayoutElementBox> boxes = new ArrayList<>();
            if(rootElements.get(0).getType() == LayoutElementBox.TYPE) {
                for(LayoutElement rootElement: rootElements) {
                    boxes.add((LayoutElementBox)rootElement);
                }
            } else {
                for(LayoutElement rootElement: rootElements) {
                    rootElement.getChildBoxes(boxes);
                }
            }
            // The overset warning needs an incopy preference element whose
            // check-overset-on-checkin attribute is not false (default true) and a non-standalone
            // InCopyDocument.
            AXml prefXml = appSession.getUserPreferences().getXml().find("incopy");
            if(prefXml != null && prefXml.getBoolean("@check-overset-on-checkin", true) &&
                    document instanceof InCopyDocument &&
                    !((InCopyDocument)document).isStandaloneDoc())
            {
                // warning on checkin when overset
                for(LayoutElementBox box : boxes) {
                    // A box counts as overset when any of its overset character, line or word
                    // counts is positive; only the first such box triggers the dialog, because the
                    // loop breaks after confirmation.
                    if(box.getContentElement() instanceof LayoutElementText) {
                        LayoutElementText let = (LayoutElementText)box.getContentElement();
                        if(let.getOversetCharCount() > 0 || let.getOversetLineCount() > 0 || let.getOversetWordCount() > 0) {
                            // The thread waits 1.5 seconds, hides the progress listener and asks
                            // for confirmation; declining throws UserCancelledException and aborts
                            // the checkin, accepting shows progress again with 250 and continues.
                            Thread.sleep(1500);
                            action.getProgressListener().hide();
                            String title = appSession.getLocalizedString("confirm");
                            String message = appSession.getLocalizedString("incopy-editor-warning-checkin-overset");
                            boolean confirmResult = DialogFactory.showConfirmDialog(title, message, null, true);
                            if(!confirmResult) {
                                throw new UserCancelledException();
                            }
                            action.getProgressListener().show(250);
                            break;
                        }
                    }
                }
            }
            // Rejects checkin when a text box contains a placed non-transformed text asset.
            checkTextBoxesForInvalidSubAssetBoxes(boxes, textAssetRef);
        }
        // VFS sync runs on both checkout and checkin; outside VFS the relations are checked
        // against the nested frames of the roots collected above.
        if(isVFS) {
            syncElementRelsFromPlacements(document, textAssetRef);
        } else {
            List<LayoutElementBox> childFrames = new ArrayList<>();
            LayoutDocument.findSubFrames(rootElements, childFrames);
            checkActualElementRels(document, textAssetRef, childFrames, false);
            checkFrames(textAssetRef, childFrames);
        }
        // On checkout picture paths are fixed; failures are logged and swallowed, and dialogs are
        // suppressed in server mode and parented to the action captured at construction.
        if(isCheckout && layoutApplication.getCheckPictureFilePaths()) {
            try {
                FixPicturePathsAction fixAction = new FixPicturePathsAction(document, textAssetRef);
                action.executeNextEx(fixAction);
            } catch(UserCancelledException e) {
                logger.warning("Checking picture file paths was aborted");
                action.clearExceptionState();
                if(!layoutApplication.isServerMode()) {
                    DialogFactory.showErrorDialog(
                            null, appSession.getLocalizedString("fix-picture-paths-canceled"),
                            currentAction.getOwnerWindowComponent());
                }
            } catch(Exception e) {
                logger.log(Level.INFO, "error checking picture file paths: " + e.getMessage(), e);
                action.clearExceptionState();
                if(!layoutApplication.isServerMode()) {
                    LayoutException ex = new LayoutException(
                            e, "DocumentValidator.error.check.pictures",
                            "error checking picture file paths");
                    ExceptionDialog.showDialog((AppWindow)currentAction.getOwner(), ex, null, logger);
                }
            }
            getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        }
        // Box locks are recalculated on checkout only; a checkin leaves locks as they are.
        if(isCheckout) {
            checkDocumentLocking(document, textAssetRef);
        }
        if(document.isChanged()) {
            logger.info("checkDocument: document must be fixed [" + document.toDialog() + "]");
            layoutApplication.executeDocumentChanges(document);
        }
        // Same original-id cleanup as in the document checks, applied to the text asset's actual
        // child relations.
        boolean haveChildOrgIDs = false;
        for(ChildAssetRel childRel: textAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            if(childRel.getParentAssetOrg() != -1) {
                childRel.setParentAssetOrg(null);
            }
            if(childRel.getChildAssetOrg() != -1) {
                haveChildOrgIDs = true;
            }
        }
        if(haveChildOrgIDs && !FixPicturePathsAction.mustFixOrgIdsInRestURIs(document, textAssetRef)) {
            for(ChildAssetRel childRel: textAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                if(childRel.getChildAssetOrg() != -1 && !childRel.isHasUpdateContent() &&
                        !childRel.isForceUpdateContent() && childRel.getAssetElementRelIter().exists())
                {
                    // clear the original asset id only if there are asset element relations referencing the asset
                    childRel.setChildAssetOrg(null);
                }
            }
        }
        logger.info("checkTextDocument [" + document.toDialog() + ", text asset=" + textAssetRef + "] - finished");
    }

    /**
     * checks that the text boxes do not contain placed texts, articles or pageareas
     * @param boxes the text boxes to check
     * @param parentAssetRef the text asset
     */
    public void checkTextBoxesForInvalidSubAssetBoxes(Iterable<LayoutElementBox> boxes, AssetRef parentAssetRef)
        throws LayoutException
    {
        // collect the child boxes of all found text boxes
        List<LayoutElementBox> childFrames = new ArrayList<>();
        // For each text box, the nested asset boxes of its whole chain are collected starting from
        // the first box of the chain, so every box of one chain yields the same list; clearing the
        // list keeps results from accumulating across boxes.
        for(LayoutElementBox textBox: boxes) {
            if(textBox.isTextBox()) {
                // get all child boxes of all text boxes (including all sub boxes)
                childFrames.clear();
                textBox.getFirstTextBox().getSubAssetBoxes(childFrames);
                for(LayoutElementBox childFrame: childFrames) {
                    // Placed pictures are allowed; only non-picture nested boxes are examined
                    // further.
                    if(childFrame.isPictureBox()) {
                        // text asset with placed image: ok
                        continue;
                    }
                    // A relation fails the check when it is a real placement (not
                    // placed-attributes-only), not an asset transformation, and its child storage
                    // mimetype is a text mimetype; the first such relation throws, so later boxes
                    // are not examined.
                    for(ChildAssetElementRel childRel: LayoutUtil.getActualChildElementRelsByBox(parentAssetRef, childFrame, 0)) {
                        if(!childRel.isPlacedAttributesOnly()) {
                            if(!AssetTransformationUtil.isTransformation((AssetElementRel)childRel)) {
                                if(layoutApplication.isTextMimetype(childRel.getChildStorageMimetype())) {
                                    throw new LayoutException("text-asset-with-placed-text-or-article",
                                            "It's not allowed to create text assets with placed sub texts, articles" +
                                                    " or pageareas");
                                }
                            } // else: is transformation: ignore in check for text-asset-with-placed-text-or-article
                        }
                    }
                }
            }
        }
    }

    /**
     * checks if there is a placement in a frame without a slug or without asset element relation
     * @param assetRef a parent asset (layout document)
     * @param frames a collection with all frames of a document or a text asset
     */
    public void checkFrames(AssetRef assetRef, Collection<LayoutElementBox> frames)
    {
        // Guard for VFS mode: an IllegalStateException is created only to log a stack trace, and
        // the method returns without checking.
        if(layoutApplication.isVFSMode()) {
            // this function must not be called in vfs mode
            logger.log(Level.SEVERE, "checkActualElementRels called in VFS mode", new IllegalStateException());
            return;
        }
        // For each frame, a missing slug or a missing element relation either throws in server
        // mode without forced correction, or strips the frame attributes recursively and calls the
        // warning dialog.
        for(LayoutElementBox frame: frames) {
            LayoutSlug slug = frame.getSlug();
            if(slug.isNull()) {
                logger.warning("found frame without slug: uid=" + frame.getUid());
                if(layoutApplication.isServerMode() && !forceCorrectionInServerMode) {
                    throw new LayoutRTException("Missing slug for frame " + frame.toDialog());
                }
                frame.removeFrameAttributesRecursive();
                LayoutUtil.showWarningDialog(layoutApplication, "layout-application-missing-slug", frame.toDialog());
            } else {
                // The relation is looked up with index argument 0 first and then with -2, the same
                // value that marks inside-checked-out child relations elsewhere in this class.
                ChildAssetElementRel childElementRel = LayoutUtil.getActualChildElementRel(assetRef,
                        slug, 0); // find layout element relation
                if(childElementRel == null) {
                    childElementRel = LayoutUtil.getActualChildElementRel(assetRef,
                            slug, -2);
                }
                if(childElementRel == null) {
                    logger.warning("missing relation for placement: frame=" + frame.getUid() +
                            ", placed asset=" + slug.getAssetID() +
                            ", parentIndex=" + slug.getActualAssetElementRelParentIndex() +
                            ", childIndex=" + slug.getActualAssetElementRelChildIndex() +
                            ", relIndex=" + slug.getActualAssetElementRelIndex());
                    if(layoutApplication.isServerMode() && !forceCorrectionInServerMode) {
                        throw new LayoutRTException(
                                "Missing asset element relation for placement in frame " + frame.toDialog());
                    }
                    // the placement is not in the child relations: remove the frame attributes
                    frame.removeFrameAttributesRecursive();
                    LayoutUtil.showWarningDialog(
                            layoutApplication, "layout-application-missing-relation", frame.toDialog());
                }
            }
        }
    }

    /**
     * Silent variant of checkFrames used in VFS mode: stale slugs are rewritten from the matching
     * element relation and frames without a relation lose their frame attributes, with no dialog
     * and no exception for inconsistencies.
     */
    public void checkAndCorrectFramesNoWarnings(PageBasedDocument document, AssetRef documentAssetRef) throws Exception {
        List<LayoutElement> rootElements = new ArrayList<>();
        document.getRootElementsOfDocument(rootElements, documentAssetRef);
        List<LayoutElementBox> frames = new ArrayList<>();
        LayoutDocument.findSubFrames(rootElements, frames);
        // Collects whether any frame changed, so the document is flushed once at the end and only
        // when needed.
        boolean haveCorrectedAnything = false;
        for(LayoutElementBox frame: frames) {
            boolean mustFixSlug = false;
            boolean mustRemoveSlug = false;
            boolean removeOnlyBasicFrameAttributes = false;
            LayoutSlug slug = frame.getSlug();
            ChildAssetElementRel childElementRel = null;
            if(slug.isNull()) {
                logger.warning("found frame without slug: uid=" + frame.getUid());
                mustRemoveSlug = true;
            } else {
                // First lookup by slug; if it fails, a second lookup by the box uid finds a
                // relation whose slug data is out of date, which marks the slug for fixing rather
                // than removal.
                childElementRel = LayoutUtil.getActualChildElementRel(documentAssetRef,
                        slug, 0); // find layout element relation
                if(childElementRel == null) {
                    childElementRel = LayoutUtil.getActualChildElementRelByUid(
                            documentAssetRef, frame.getUid(), 0); // find layout element relation by box uid
                    if(childElementRel != null) {
                        logger.warning("must fix asset slug of box " + frame);
                        mustFixSlug = true;
                    } else {
                        logger.warning("missing relation for placement: frame=" + frame.getUid() +
                                ", placed asset=" + slug.getAssetID() +
                                ", parentIndex=" + slug.getActualAssetElementRelParentIndex() +
                                ", childIndex=" + slug.getActualAssetElementRelChildIndex() +
                                ", relIndex=" + slug.getActualAssetElementRelIndex());
                        mustRemoveSlug = true;
                    }
                }
                // Even a relation found by slug leads to a slug fix when any of asset id, parent
                // index, child index or relation index differs; for example slug child index 2
                // against relation child index 3.
                if(childElementRel != null) {
                    if(slug.getAssetID() != childElementRel.getChildAsset() ||
                            slug.getActualAssetElementRelParentIndex() != childElementRel.getParentIdx() ||
                            slug.getActualAssetElementRelChildIndex() != childElementRel.getChildIdx() ||
                            slug.getActualAssetElementRelIndex() != childElementRel.getRelIdx())
                    {
                        mustFixSlug = true;
                    }
                }
                // In tags mode the link URL is taken from the slug's asset_element_rel_actual@url
                // attribute, or from the relation when the slug is being fixed; it is moved onto
                // the content element as story link URL and only the basic frame attributes are
                // removed.
                if(slug.getUpdateContentMode() == LayoutSlug.UpdateContentMode.tags) {
                    String url = slug.getXml().get("asset_element_rel_actual@url");
                    if(mustFixSlug && childElementRel != null) {
                        url = childElementRel.getUrl();
                    }
                    if(url != null) {
                        // keep the link url of the placement
                        LayoutElementBoxContent contentElement = frame.getContentElement();
                        if(contentElement != null) {
                            // the slug is removed, but the link url remains
                            contentElement.setStoryLinkUrl(url);
                            mustRemoveSlug = true;
                            removeOnlyBasicFrameAttributes = true;
                        }
                    }
                } else if(frame.hasStoryLinkContent()) {
                    mustRemoveSlug = true;
                    removeOnlyBasicFrameAttributes = true;
                }
            }
            // The placed asset version is loaded so the frame can be rebound; rebinding is skipped
            // when loading fails or in tags mode, but the frame still counts as corrected and
            // triggers the flush.
            if(mustFixSlug) {
                assert childElementRel != null;
                AssetRef childAssetRef = LoadAssetsAction.loadAssetVersion(
                        currentAction, childElementRel.getChildAsset(), childElementRel.getChildVersion());
                if(childAssetRef != null && slug.getUpdateContentMode() != LayoutSlug.UpdateContentMode.tags) {
                    frame.changeToPlacedAssetFrame(childAssetRef, childElementRel);
                }
                haveCorrectedAnything = true;
            }
            // In tags mode both flags can be set, so a frame may be rebound and then lose its
            // basic attributes in the same pass.
            if(mustRemoveSlug) {
                if(removeOnlyBasicFrameAttributes) {
                    frame.removeBasicFrameAttributesRecursive();
                } else {
                    frame.removeFrameAttributesRecursive();
                }
                haveCorrectedAnything = true;
            }
        }
        if(haveCorrectedAnything) {
            layoutApplication.executeDocumentChanges(document);
        }
    }

    private void checkDocumentSlug(PageBasedDocument document, AssetRef assetRef, AssetRef templateAssetRef, boolean quietMode)
            throws LayoutException, UserCancelledException
    {
        // fix asset_id of the document
        Asset asset = assetRef.getAsset();
        // Document asset id is taken from the document; the asset's original id, if positive, is
        // read and then cleared on the asset.
        long documentAssetID = document.getAssetID();
        long originalAssetID = asset.getIdOrg();
        if(originalAssetID > 0) {
            asset.setIdOrg(null);
        }
        if(templateAssetRef == null) {
            // With no template, a document already bound to this asset id needs no change and
            // returns before the slug is rewritten.
            if(documentAssetID == asset.getId()) {
                return;
            }
            // A positive document id that is neither this asset's id nor its original id means the
            // document came from a different asset; a warning dialog is shown unless quiet, and
            // the document is rebound anyway.
            if(documentAssetID > 0 && documentAssetID != originalAssetID) {
                if(!quietMode) {
                    // the document does not belong to this asset
                    LayoutUtil.showWarningDialog(layoutApplication, "layout-application-wrong-document-assetid", String.valueOf(documentAssetID), String.valueOf(asset.getId()));
                }
            }
        }
        // For frame assets, boxes still pointing at the previous asset id are moved to the new
        // one; the previous id is the template id when a template exists, else the original id;
        // for example a copy of asset 100 saved as 250 rewrites every box with asset id 100 to
        // 250.
        if(LayoutSupport.isFrameAsset(assetRef)) {
            // adjust the old asset id in all boxes of that asset to the new asset id
            long oldAssetId = -1;
            if(templateAssetRef != null) {
                oldAssetId = templateAssetRef.getAsset().getId();
            } else if(originalAssetID > 0) {
                oldAssetId = originalAssetID;
            }
            if(oldAssetId > 0) {
                Collection<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
                document.getBoxes(boxes);
                for(LayoutElementBox box: boxes) {
                    if(box.getSlug().getAssetID() == oldAssetId) {
                        box.setAssetID(asset.getId());
                    }
                }
            }
        }
        // Rewrites the document slug to this asset and flushes immediately; the assert then
        // requires the document asset id to match the asset.
        document.setSlug(assetRef); // update document slug (asset_id)
        layoutApplication.executeDocumentChanges(document);
        assert document.getAssetID() == asset.getId() : "documentAssetID " + document.getAssetID() + " differs from real assetID " + asset.getId();
    }

    /**
     * sets the missing content locks of the unlocked story link text boxes of a layout geometry variant that is not
     * the owner of the layout document
     * @param document the layout document
     * @param assetRef the layout geometry variant
     */
    private void fixContentLocksOfVariant(PageBasedDocument document, AssetRef assetRef)
            throws PluginException, UserCancelledException
    {
        // Applies only to non-text documents of auto variants that are not the document's own
        // asset; the master document itself is left alone.
        if(document.isTextDocument()) {
            return;
        }
        // only for layout geometry variants
        if(!AssetUtil.isAutoVariant(assetRef.getAsset())) {
            return;
        }
        // the variant must not be the owner of the layout document
        if(document.getAssetID() == assetRef.getId()) {
            return; // master document
        }
        logger.info("Fixing content locks of layout geometry variant " + assetRef);
        // Unlocked text boxes with story-link content get a content lock; the document is flushed
        // only if this changed something.
        for(LayoutElementBox box : document.getAllAssetBoxes()) {
            if(box.isTextBox() && !box.getContentLock() && box.hasStoryLinkContent()) {
                logger.info("Setting content lock of unlocked text box " + box);
                box.setContentLock(true);
            }
        }
        if(document.isChanged()) {
            layoutApplication.executeDocumentChanges(document);
        }
    }

    /**
     * adapts an ad document created from a template asset to the size of the ad and replaces the placeholders in its
     * texts
     * @param document the variant document
     * @param assetRef the variant asset
     * @param templateAssetRef the master asset
     * @throws LayoutException
     * @throws UserCancelledException
     */
    private void checkAdTemplate(PageBasedDocument document, AssetRef assetRef, AssetRef templateAssetRef)
            throws LayoutException, UserCancelledException
    {
        // The new ad size comes from the first target child sequence element; without one the
        // method returns and the document is left unchanged.
        Asset asset = assetRef.getAsset();
        List<AssetElement> targetElements = asset.struct().getTargetChildSequenceIter().toList();
        if(targetElements.size() == 0) {
            return;
        }
        double newWidthMM = targetElements.get(0).getWidthMm();
        double newHeightMM = targetElements.get(0).getHeightMm();

        // The page with uid p0 provides the old page size in points, used below to decide which
        // boxes span the full page.
        LayoutElementPage page = (LayoutElementPage)document.getElementByUid("p0");
        if(page == null) {
            throw new LayoutException("DocumentValidator.20",
                    "first page not found in document {0}", document);
        }
        double oldWidthPt = page.getWidth();
        double oldHeightPt = page.getHeight();

        // collect bounding boxes of document boxes indexed by uids
        Map<String, LayoutRectangle> boxRectMap = new HashMap<>();
        // Box bounds are captured before the page is resized and written back afterwards, so the
        // resize does not move boxes on its own.
        ArrayList<LayoutElementBox> boxes = new ArrayList<>();
        document.getBoxes(boxes);
        for(int i = 0; i < boxes.size(); i++) {
            LayoutElementBox box = boxes.get(i);
            boxRectMap.put(box.getUid(), box.getBounds());
        }

        // export textboxes into temporary files
        Map<String, FileBase> storyMap = new HashMap<>();
        ArrayList<LayoutElementText> textElements = new ArrayList<LayoutElementText>();
        // Every text element's parent box gets a temporary file, and all exports go into one
        // layout message executed once; a text element without a parent box aborts with an
        // internal error.
        document.getElementsByType(LayoutElementText.TYPE, textElements);
        if(!textElements.isEmpty()) {
            LayoutMessage message = layoutApplication.createMessage();
            for(int i = 0; i < textElements.size(); i++) {
                LayoutElementText textElement = textElements.get(i);
                LayoutElementBox box = (LayoutElementBox)textElement.getParentElement();
                if(box == null) {
                    throw new LayoutException("DocumentValidator.30",
                            "internal error: text element {0} has no parent box", textElement.getUid());
                }
                FileBase tempTextFile = layoutApplication.createTempFile("text", getExtensionText());
                storyMap.put(box.getUid(), tempTextFile);
                message.appendCmdExport(box, tempTextFile, layoutApplication.getTextFilterName(layoutApplication.getMimetypeText()));
            }
            layoutApplication.executeMessage(message);
        }
        // set text content
        Iterator<FileBase> iter = storyMap.values().iterator();
        while(iter.hasNext()) {
            FileBase textFile = iter.next();
            String text = readTextFile(textFile);
            // readTextFile returns the file re-serialised as XML; an empty result skips
            // placeholder replacement for that story.
            if(text.length() > 0) {
                String origText = text;
                text = text.replaceAll("%asset_id%", String.valueOf(asset.getId()));
                text = text.replace("%asset_name%", asset.getName());
                text = text.replaceAll("%width%", format(newWidthMM));
                text = text.replaceAll("%height%", format(newHeightMM));
                if(!text.equals(origText)) writeTextFile(textFile, text);
            }
        }
        // set document size
        double newWidthPt = Units.mm2point(Math.max(newWidthMM, 5));
        double newHeightPt = Units.mm2point(Math.max(newHeightMM, 5));
        LayoutMessage message = layoutApplication.createMessage();
        // Resize and report go into one message; the report's output updates the document model,
        // and the message is then cleared and reused for the text imports below.
        message.appendCmdModify(document, newWidthPt, newHeightPt);
        String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
        layoutApplication.executeMessage(message);
        document.updateDocument(message.getOutputXml(), documentKey);
        message.clear();

        // set bounding boxes, scale box bounds if necessary
        Iterator<Map.Entry<String, LayoutRectangle>> entryIter = boxRectMap.entrySet().iterator();
        while(entryIter.hasNext()) {
            Map.Entry<String, LayoutRectangle> entry = entryIter.next();
            String uid = entry.getKey();
            LayoutRectangle rect = entry.getValue();
            // Only boxes starting at the page edge (|x| below 0.1 pt) whose rounded width equals
            // the rounded old page width are stretched; with an old width of 595.3 pt a box at x
            // 0.05 with width 595.0 rounds to 595 and gets the new width, and the same rule
            // applies vertically.
            if(Math.abs(rect.getX()) < 0.1 && Math.round(rect.getWidth()) == Math.round(oldWidthPt)) {
                // OK, box width is scalable
                rect.setWidth(newWidthPt);
            }
            if(Math.abs(rect.getY()) < 0.1 && Math.round(rect.getHeight()) == Math.round(oldHeightPt)) {
                // OK, box height is scalable
                rect.setHeight(newHeightPt);
            }
            // Every captured uid must still exist after the resize; a missing box is treated as a
            // runtime error.
            LayoutElementBox box = document.getBoxByUid(uid);
            if(box == null) {
                throw new LayoutRTException("DocumentValidator.40", "box with uid {0} not found in document", uid);
            }
            box.setPageX(rect.getX());
            box.setPageY(rect.getY());
            box.setWidth(rect.getWidth());
            box.setHeight(rect.getHeight());
        }

        // import updated textboxes from temporary files
        String filter = layoutApplication.getTextFilterName(layoutApplication.getMimetypeText());
        Iterator<Map.Entry<String, FileBase>> storyIter = storyMap.entrySet().iterator();
        while(storyIter.hasNext()) {
            Map.Entry<String, FileBase> entry = storyIter.next();
            String boxUid = entry.getKey();
            FileBase textFile = entry.getValue();
            LayoutElementBox box = document.getBoxByUid(boxUid);
            if(box == null) {
                throw new LayoutRTException("DocumentValidator.40", "box with uid {0} not found in document", boxUid);
            }
            layoutApplication.importTextWithoutFileLink(box, textFile, filter, message, new LayoutApplication.StoryLinkRemoveHandler(false));
        }

        // update layout document in layout client
        layoutApplication.executeDocumentChanges(document, message, true);
    }

    /**
     * Temporary story files get the extension of the configured text mimetype, looked up in the
     * session's cached mimetype table.
     */
    private String getExtensionText() {
        String mimetypeName = layoutApplication.getMimetypeText();
        Mimetype mimetype = appSession.getCachedTablesEx().getEntry(Mimetype.newPk(mimetypeName));
        return mimetype.getExtension();
    }

    /**
     * formats float point number
     * @param value float point number
     * @return formatted number
     */
    private String format(double value) {
        // Rounds to one decimal: 85.04 becomes 850 tenths and prints as 85.0, 85.06 becomes 851
        // and prints as 85.1; whole numbers still print with ".0".
        return String.valueOf(((float)Math.round(value*10))/10);
    }

    /**
     * get contents of a text file
     * @param file the text file
     * @return the xml structure with the contents of ths text file
     * @throws LayoutException parse error
     */
    private String readTextFile(FileBase file) throws LayoutException {
        // The exported story is parsed as XML and written back as a UTF-8 string, so a file that
        // is not well-formed XML fails with LayoutException code DocumentValidator.50.
        try {
            AXml xml = CXmlUtil.parse(file);
            String xmlStr = xml.toString("UTF-8");
            return xmlStr;
        } catch(Exception e) {
            throw new LayoutException(e, "DocumentValidator.50",
                    "Can't read text file {0}", file.getAbsolutePath());
        }
    }

    /**
     * writes text into a text file
     * @param file the target text file
     * @param text the text
     * @throws LayoutException IO error
     */
    private void writeTextFile(FileBase file, String text)
            throws LayoutException
    {
        // Writes with UTF-8 encoding; write or open failures become LayoutException
        // DocumentValidator.60, and close errors in finally are ignored.
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write(text);
            out.flush();
        } catch(Exception e) {
            throw new LayoutException(e, "DocumentValidator.60",
                    "Can't write into text file {0}", file.getAbsolutePath());
        } finally {
            if(out != null) try {out.close();} catch(IOException e) {}
        }
    }

    /**
     * checks if there is a placement for every layout child of the document or the text asset
     * and creates the element relations from external ids
     * @param document the layout document
     * @param assetRef a text or layout asset
     */
    private void checkActualElementRels(PageBasedDocument document, AssetRef assetRef, Collection<LayoutElementBox> frames)
            throws Exception
    {
        // Convenience overload that passes null for clearChildOrgIds.
        checkActualElementRels(document, assetRef, frames, null);
    }

    private void checkActualElementRels(PageBasedDocument document, AssetRef assetRef, Collection<LayoutElementBox> frames,
                                        Boolean clearChildOrgIds)
            throws Exception
    {
        // Same VFS guard as checkFrames: it logs a stack trace and returns without touching
        // relations.
        if(layoutApplication.isVFSMode()) {
            // this function must not be called in vfs mode
            logger.log(Level.SEVERE, "checkActualElementRels called in VFS mode", new IllegalStateException());
            return;
        }
        // Copy of the frames from which each matched frame is removed; whatever is left is offered
        // to relations that could only be matched by external id.
        List<LayoutElementBox> framesLeft = new LinkedList(frames); // frames not yet assigned to an element relation
        List<ChildAssetElementRel> troubleElemRels = new LinkedList<>();
        List<ChildAssetElementRel> troubleDataLinkElemRels = new LinkedList<>();
        // Only relations whose child current version is 0 are examined; all other relations are
        // left untouched.
        for(ChildAssetElementRel childElementRel: assetRef.getAsset().struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            if(childElementRel.getChildCurrversion() == 0) {
                // Every examined relation must have its parent asset element; a missing one is an
                // internal error.
                AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, childElementRel.getParentIdx());
                if(assetElement == null) {
                    throw new LayoutRTException("DocumentValidator.70", "internal error: no parent asset element found for childElementRel {0}", childElementRel);
                }
                // Relations on the root asset element carry no frame; their external id is
                // cleared, and they survive only if some data link for them has a
                // multi-state-object box, otherwise they are queued for deletion.
                if(assetElement.getParentIdxO() == null) { // root asset element
                    childElementRel.setIdExtern(null);
                    // check the existence of any object box linked with that asset element relation
                    boolean foundMSO = false;
                    for(DataLink dataLink : document.getDataLinksByElementRel(childElementRel)) {
                        for(LayoutElementBox box : dataLink.getBoxes()) {
                            if(box.isMultiStateObject()) {
                                foundMSO = true;
                                break;
                            }
                        }
                    }
                    if(!foundMSO) {
                        troubleDataLinkElemRels.add(childElementRel);
                    }
                } else  {
                    // Relations on non-root elements need a target frame; a found frame is taken
                    // out of framesLeft, its asset id is aligned with the relation, and its text
                    // link is checked.
                    LayoutElementBox frame = LayoutDocument.findTargetFrame(frames, childElementRel);
                    if(frame == null) {
                        troubleElemRels.add(childElementRel);
                    } else {
                        framesLeft.remove(frame);
                        // test and update frame slug
                        if(frame.getAssetID() != childElementRel.getChildAsset()) {
                            frame.setAssetID(childElementRel.getChildAsset());
                        }

                        layoutApplication.checkTextLink(frame);

                    }
                }
            }
        }
        // Second pass: a relation with a non-empty external id is matched against unclaimed frames
        // by uid; if the placed asset version loads, the frame is rebound and the relation is
        // taken off the deletion list.
        Iterator<ChildAssetElementRel> iter = troubleElemRels.iterator();
        while(iter.hasNext()) {
            ChildAssetElementRel childElementRel = iter.next();
            LayoutElementBox frame = null;
            String boxUid = childElementRel.getIdExtern();
            if(boxUid != null && boxUid.length() > 0 && !framesLeft.isEmpty()) {
                // find the target frame via the external id
                frame = (LayoutElementBox)LayoutDocument.findElementByUid(framesLeft, boxUid);
                if(frame != null) {
                    AssetRef childAssetRef = LoadAssetsAction.loadAssetVersion(
                            currentAction, childElementRel.getChildAsset(), childElementRel.getChildVersion());
                    if(childAssetRef == null) {
                        frame = null;
                        logger.warning("placed asset for box " + boxUid + " not found: assetId=" +
                                childElementRel.getChildAsset() + ", version=" + childElementRel.getChildVersion());
                    } else {
                        frame.changeToPlacedAssetFrame(childAssetRef, childElementRel);
                        framesLeft.remove(frame);
                        logger.warning("resolved target frame via external id: boxUid=" + frame + ", childAsset=" + childAssetRef);
                        // In client mode the user is told that a box slug was corrected for the
                        // placement.
                        if(!layoutApplication.isServerMode()) {
                            LayoutUtil.showWarningDialog(layoutApplication, "layout-application-corrected-box-slug-for-placement",
                                    boxUid, childElementRel.getDisplayName());
                        }
                    }
                }
            }
            if(frame != null) {
                // target frame found: do not delete the actual child relation
                iter.remove();
            }
        }
        // Relations still unmatched are deleted together with their asset relation, unless in
        // server mode without forced correction, where the first one throws.
        for(ChildAssetElementRel childElementRel: troubleElemRels) {
            // delete all element relations that don't have a placement
            if(layoutApplication.isServerMode() && !forceCorrectionInServerMode) {
                logger.warning("found asset element relation without placement: assetID=" + childElementRel.getChildAsset() + ", rel=" + childElementRel);
                throw new LayoutRTException("Found asset element relation without placement: " + childElementRel);
            }
            AssetUtil.deleteWithAssetRel(childElementRel);
            logger.warning("asset element relation without placement removed: assetID=" + childElementRel.getChildAsset() + ", rel=" + childElementRel);
            LayoutUtil.showWarningDialog(layoutApplication, "layout-application-relation-without-placement", childElementRel.getDisplayName());
        }

        // Root-element relations without a multi-state object follow the same server rule, but
        // their deletion is only logged at info level, with no dialog.
        for(ChildAssetElementRel childElementRel: troubleDataLinkElemRels) {
            // delete all element relations that don't have a placement
            if(layoutApplication.isServerMode() && !forceCorrectionInServerMode) {
                logger.warning("found asset element relation without placement: assetID=" + childElementRel.getChildAsset() + ", rel=" + childElementRel);
                throw new LayoutRTException("Found asset element relation without placement: " + childElementRel);
            }
            AssetUtil.deleteWithAssetRel(childElementRel);
            logger.info("asset element relation without placement removed: assetID=" + childElementRel.getChildAsset() + ", rel=" + childElementRel);
        }
    }

    /**
     * sets the locks of the boxes of the document depending on the asset (layout geometry variant, VFS mode or not)
     * @param document the layout document
     * @param assetRef a text or layout asset
     */
    public void checkDocumentLocking(PageBasedDocument document, AssetRef assetRef) {
        // Auto variants get a variant-specific lock scheme; other assets are locked by the VFS or
        // non-VFS rule.
        boolean isVFS = layoutApplication.isVFSMode();
        if(AssetUtil.isAutoVariant(assetRef.getAsset())) {
            List<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
            document.getBoxes(boxes);
            // A single master box, even a deleted one, switches the scheme so that only master
            // boxes are locked; with no master box every box is treated as master.
            boolean hasVariantSpecificContent = false;
            for(LayoutElementBox box: boxes) {
                if(box.isMasterBox()) {
                    hasVariantSpecificContent = true;
                    break;
                }
            }
            for(LayoutElementBox box: boxes) {
                if(box.isDeleted()) continue; // skip deleted boxes
                if(!hasVariantSpecificContent || box.isMasterBox()) {
                    // master boxes (or all boxes if there are no master boxes)
                    box.setGeometryLock(true);
                    box.setDeleteLock(true);
                    // Outside VFS, locked master boxes also get a content lock.
                    if(!isVFS) {
                        box.setContentLock(true);
                    } else if(!box.hasPlacedAsset()) {
                        // text boxes linked with a story link box keep unlocked
                        boolean isLinkedWithStoryLinkBox = false;
                        LayoutElementBox prevBox = box.getPreviousTextBox();
                        while(prevBox != null) {
                            LayoutElementBox tempBox = prevBox.getPreviousTextBox();
                            if(tempBox == null && prevBox.hasStoryLinkContent()) {
                                // prevBox is the first text box of the chain
                                isLinkedWithStoryLinkBox = true;
                                break;
                            }
                            prevBox = tempBox;
                        }
                        if(!isLinkedWithStoryLinkBox) {
                            box.setContentLock(true);
                        }
                    } else if(box.isFrame()) {
                        // frames with story link content keep their content lock
                        if(!box.hasStoryLinkContent()) {
                            box.setContentLock(true);
                        }
                    }
                } else if(isVFS) {
                    // all scalable boxes
                    if(box.belongsTo(assetRef.getAsset())) {
                        if(box.hasStoryLinkContent()) {
                            box.setGeometryLock(false);
                        } else if(box.isFrame()) {
                            LayoutUtil.setFrameLocking(box, false, true);
                        } else {
                            box.setDeleteLock(false);
                            box.setGeometryLock(false);
                            box.setContentLock(false);
                        }
                    }
                }
            }
        } else if(isVFS) {
            checkDocumentLockingVFS(document, assetRef);
        } else {
            checkDocumentLockingNoVFS(document, assetRef);
        }
    }

    /**
     * Root frames are geometry-locked; the other roots have their nested frames child-locked but
     * left movable.
     */
    private void checkDocumentLockingNoVFS(PageBasedDocument document, AssetRef assetRef) {
        List<LayoutElement> rootElements = new ArrayList<>();
        document.getRootElementsOfDocument(rootElements, assetRef);
        Iterator<LayoutElement> iter = rootElements.iterator();
        while(iter.hasNext()) {
            LayoutElement layoutElement = iter.next();
            if(layoutElement.isDeleted()) {
                continue;
            }
            if(layoutElement.getType() == LayoutElementBox.TYPE) {
                // Frames are always locked
                LayoutElementBox frame = (LayoutElementBox)layoutElement;
                boolean geometryLock = true;
                boolean childLock = false;
                // For text assets a root frame also gets a child lock when its slug's child index
                // is non-negative and that asset element is missing or a root element (parent
                // index -1).
                if (LayoutSupport.isTextAsset(assetRef)) {
                    int elementIndex = frame.getSlug().getActualAssetElementRelChildIndex();
                    if (elementIndex >= 0) {
                        // must check if it's a root asset element
                        AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementIndex);
                        childLock = assetElement == null || assetElement.getParentIdx() == -1;
                    }
                }
                LayoutUtil.setFrameLocking(frame, geometryLock, childLock);
            } else {
                // check all children boxes of that container box
                List<LayoutElementBox> childFrames = new ArrayList<LayoutElementBox>();
                layoutElement.getSubFrames(childFrames);
                if(!childFrames.isEmpty()) {
                    boolean geometryLock = false;
                    boolean childLock = true;
                    LayoutUtil.setFrameLocking(childFrames, geometryLock, childLock);
                }
            }
        }
        // Plain boxes that are not frames, not roots, not nested in a frame and not under a
        // deleted ancestor are fully unlocked.
        List<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
        document.getBoxes(boxes);
        for(LayoutElementBox box: boxes) {
            if(box.isDeleted()) continue; // skip deleted boxes
            if(box.isFrame()) continue; // skip all frames
            if(rootElements.contains(box)) continue; // skip all root elements
            LayoutElementBox parentFrame =  box.getParentFrame();
            if(parentFrame != null) continue; // skip all children of frames
            if(!isAnyParentElementDeleted(box)) {
                // not embedded into a deleted parent: must be unlocked
                box.setDeleteLock(false);
                box.setGeometryLock(false);
                box.setContentLock(false);
            }
        }
    }

    /**
     * Walks every ancestor up to the top; a single deleted ancestor makes the box count as
     * deleted.
     */
    private static boolean isAnyParentElementDeleted(LayoutElementBox box) {
        for(LayoutElement parent = box.getParentElement(); parent != null; parent = parent.getParentElement()) {
            if(parent.isDeleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Root frames are locked without touching their children; other boxes of this asset lose
     * geometry locks if they have story-link content, are child-locked only if they are frames,
     * and are fully unlocked otherwise.
     */
    private void checkDocumentLockingVFS(PageBasedDocument document, AssetRef assetRef) {
        List<LayoutElement> rootElements = new ArrayList<LayoutElement>();
        document.getRootElementsOfDocument(rootElements, assetRef);
        for(LayoutElementBox box: document.getAllBoxes()) {
            if(rootElements.contains(box)) {
                // top level frames are locked
                if(box.isFrame()) {
                    LayoutUtil.setFrameLockingNoChildren(box, true);
                }
            } else {
                // all scalable boxes
                if(box.belongsTo(assetRef.getAsset())) {
                    if(box.hasStoryLinkContent()) {
                        box.setGeometryLock(false);
                    } else if(box.isFrame()) {
                        LayoutUtil.setFrameLocking(box, false, true);
                    } else {
                        box.setDeleteLock(false);
                        box.setGeometryLock(false);
                        box.setContentLock(false);
                    }
                }
            }
        }
    }

    /**
     * clears the locks of the boxes of an inside checked out child asset
     * @param document the layout document
     * @param documentAssetRef the asset of the layout document
     * @param assetRef the inside checked out child asset
     */
    public void checkDocumentLockingOnCheckoutInside(PageBasedDocument document, AssetRef documentAssetRef, AssetRef assetRef)
    {
        // Boxes of the child asset are searched below the document's roots; finding none fails the
        // Check, as the child must be placed in the document.
        List<LayoutElement> rootElements = new ArrayList<>();
        document.getRootElementsOfDocument(rootElements, documentAssetRef);
        List<LayoutElementBox> childBoxes = new ArrayList<>();
        LayoutDocument.findSubAssetBoxes(rootElements, assetRef.getId(), childBoxes);
        Check.isTrue(!childBoxes.isEmpty(), "Boxes of child asset {0} not found",  assetRef); // must not happen
        for(LayoutElementBox box: childBoxes) {
            // A text box releases content and child locks along its whole chain, starting at the
            // first box; other boxes release only child locks.
            if(box.isTextBox()) {
                // clear the content locks of all linked text boxes of the text
                box = box.getFirstTextBox();
                while(box != null) {
                    box.setContentLock(false);
                    LayoutUtil.setAssetBoxChildLocking(box, false);
                    box = box.getNextTextBox();
                }
            } else {
                LayoutUtil.setAssetBoxChildLocking(box, false);
            }
        }
    }

	/**
	 * updates the asset element structure of a layout asset from the document structure
     * @param assetRef the current asset
     * @param document the layout document
     * @throws LayoutException
     * @throws UserCancelledException
	 */
    public void updateAssetElementStructure(AssetRef assetRef, PageBasedDocument document, boolean updateDocumentTags,
                                            boolean updateAssetFromTags)
            throws LayoutException, UserCancelledException
    {
        // Convenience overload without applied snippets.
        updateAssetElementStructure(assetRef, document, updateDocumentTags, updateAssetFromTags, null);
    }

	/**
	 * updates the asset element structure of a layout asset from the document structure
     * @param assetRef the current asset
     * @param document the layout document
     * @param appliedSnippetsOpt the applied snippets or null
     * @throws LayoutException
     * @throws UserCancelledException
	 */
    public void updateAssetElementStructure(AssetRef assetRef, PageBasedDocument document, boolean updateDocumentTags,
                                            boolean updateAssetFromTags, Collection<SnippetPlacementHandler.SnippetPlaceResult> appliedSnippetsOpt)
            throws LayoutException, UserCancelledException
    {
        // Save-time update: document fixes first, then relation sync or check, then the asset
        // element structure is rebuilt from the document, followed by version, tags and
        // original-id cleanup.
        logger.fine("updateAssetElementStructure asset=" + assetRef + ", document=" + document.toDialog() + " - start");
        getProgress().progressLog("layout-application-check-document-structure", document.toDialog());
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "start - updateAssetElementStructure", document.toXml());
            logger.log(Level.FINEST, "start - updateAssetElementStructure", assetRef.getAsset().xml());
        }

        // if not all boxes of a group are on the same pagearea, then must create a new group
        if(!layoutApplication.isImportContext()) {
            // Skipped in the import context; otherwise groups split across pageareas are regrouped
            // before relations are derived.
            fixBoxesOfGroupNotOnSameLayer(document);
        }

        fixInvalidFrames(document);

        if(updateDocumentTags) {
            layoutApplication.updateXmlStructure(document, assetRef, updateAssetFromTags);
        }
        if(layoutApplication.isVFSMode()) {
            syncElementRelsFromPlacements(document, assetRef);
        } else {
            List<LayoutElementBox> childFrames = new LinkedList<>();
            // For frame assets the candidates are frames of other assets that sit at top level or
            // directly inside a frame of this asset; a frame nested in another foreign frame is
            // left to that frame's asset.
            if(LayoutSupport.isFrameAsset(assetRef)) {
                // check the frames of other assets that are not nested in frames of other assets
                long assetId = assetRef.getId();
                for(LayoutElementBox frame: document.getAllFrames()) {
                    if(frame.getAssetID() != assetId) {
                        LayoutElementBox parentFrame = frame.getParentFrame();
                        if(parentFrame == null || parentFrame.getAssetID() == assetRef.getId()) {
                            childFrames.add(frame);
                        }
                    }
                }
            } else {
                List<LayoutElement> rootElements = new LinkedList<LayoutElement>();
                document.getRootElementsOfDocument(rootElements, assetRef);
                LayoutDocument.findSubFrames(rootElements, childFrames);
            }
            // Any exception from the relation checks is converted through
            // LayoutException.throwLayoutException so callers see only the declared exception
            // types.
            try {
                //TODO: must rename checkActualElementRels
                checkActualElementRels(document, assetRef, childFrames);
                checkFrames(assetRef, childFrames);
            } catch(Exception e) {
                LayoutException.throwLayoutException(e);
            }
        }
        // Flushed before createAssetElements so the asset element structure is built from the
        // corrected document.
        layoutApplication.executeDocumentChanges(document);
        LayoutAssetElementStructure.createAssetElements(document, assetRef, appliedSnippetsOpt);
        // set the version number of the checked in document
        document.getSlug().setVersionNumber("4.10.1");
        // In VFS mode the vfs tag is added every time; otherwise it is removed only if the
        // document no longer contains VFS links.
        if(layoutApplication.isVFSMode()) {
            document.getSlug().addTag("vfs");
        } else {
            if(document.getSlug().isTaggedWith("vfs") && !document.containsVFSLinks()) {
                document.getSlug().removeTag("vfs");
            }
        }
        // Tags and the version string are flushed together before the original-id cleanup, which
        // touches only asset relations.
        checkAndSetDocumentTags(document, assetRef);
        layoutApplication.executeDocumentChanges(document);
        boolean haveChildOrgIDs = false;
        for(ChildAssetRel childRel: assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            if(childRel.getParentAssetOrg() != -1) {
                childRel.setParentAssetOrg(null);
            }
            if(childRel.getChildAssetOrg() != -1) {
                haveChildOrgIDs = true;
            }
        }
        if(haveChildOrgIDs && !FixPicturePathsAction.mustFixOrgIdsInRestURIs(document, assetRef)) {
            for(ChildAssetRel childRel: assetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                if(childRel.getChildAssetOrg() != -1 && !childRel.isHasUpdateContent() &&
                        !childRel.isForceUpdateContent() && childRel.getAssetElementRelIter().exists())
                {
                    // clear the original asset id only if there are asset element relations referencing the asset
                    childRel.setChildAssetOrg(null);
                }
            }
        }
        logger.fine("updateAssetElementStructure asset=" + assetRef + ", document=" + document.toDialog() + " - finished");
    }

	/**
	 * A box is left alone if it is a non-frame without slug, a pagearea, or a frame with a
	 * positive asset id; any other box, such as a frame with asset id 0 or a plain box carrying a
	 * slug, loses its frame attributes.
	 */
	private void fixInvalidFrames(PageBasedDocument document) throws PluginException, UserCancelledException {
		LayoutMessage message = layoutApplication.createMessage();
		List<LayoutElementBox> changedBoxes = new LinkedList<>();
		for(LayoutElementBox box : document.getAllBoxes()) {
			if((!box.isFrame() && box.getSlug().isNull()) || box.isPageareaBox() ||
					(box.isFrame() && box.getAssetID() > 0)) {
				continue;
			}
			logger.warning("Found invalid frame " + box.getUid() + "\n" + box.xml().toStringPretty());
			box.removeFrameAttributes();
			changedBoxes.add(box);
		}
		// The message is executed and the document reported even when no box changed.
		if(!changedBoxes.isEmpty()) {
			message.appendCmdExecute(changedBoxes);
		}
		layoutApplication.executeMessage(message);
		layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
	}

	/**
	 * First pass records one layer per group and flags a group when a box's layer differs in type,
	 * or is a different non-page layer; two different pages are not flagged, and a pagearea
	 * replaces a known page as the preferred layer.
	 */
	private void fixBoxesOfGroupNotOnSameLayer(PageBasedDocument document) throws PluginException, UserCancelledException {
		// a mapping of group id to its page or pagearea (a pagearea is preferred)
		Map<Integer,LayoutElement> group2layer = new HashMap<>();

		// collect problem group IDs
		Set problemGroups = new ListSet();
		for(LayoutElement layoutElement : document.getAllElements()) {
			if(layoutElement.getType() != LayoutElementBox.TYPE || layoutElement.isDeleted()) {
				continue;
			}
			LayoutElementBox box = (LayoutElementBox)layoutElement;
			int groupId = box.getGroupId();
			if(groupId != -1) {
				LayoutElement knownLayer = group2layer.get(groupId);
				LayoutElement layerElement = box.getLayerElement();
				// Boxes whose layer is a frame are ignored when grouping.
				if(!layerElement.isFrame()) {
					if(knownLayer == null) {
						group2layer.put(groupId, layerElement);
					} else if(knownLayer.getType() != layerElement.getType() ||
							(layerElement.getType() != LayoutElementPage.TYPE && layerElement != knownLayer)) {
						// the page must always be equal
						// if pageareas differ: any (not equal) pagearea is considered to be a problem
						problemGroups.add(groupId);
						// favour pagearea:
						if(knownLayer.getType() == LayoutElementPage.TYPE) {
							group2layer.put(groupId, layerElement);
						}
					}
				}
			}
		}

		// Nothing is executed or reported when no group spans several layers.
		if(problemGroups.isEmpty()) {
			return; // usual case for correct data
		}

		List<LayoutElementBox> boxesOfGroup = new ArrayList<>(50);
		// map pagearea (container box) to list of boxes
		Map<LayoutElementBox, List<LayoutElementBox>> pagearea2boxes = new HashMap<>();
		LayoutMessage message = layoutApplication.createMessage();
		List<LayoutElementBox> changedBoxes = new LinkedList<>();
		for(Object groupIdObj : problemGroups) {
			boxesOfGroup.clear();
			pagearea2boxes.clear();
			int groupId = (Integer)groupIdObj;
			document.getBoxesByGroupId(groupId, boxesOfGroup);
			assert boxesOfGroup.size() > 1;
			LayoutElement preferredLayer = group2layer.get(groupId);
			assert preferredLayer != null;
			// The cast relies on the first pass having stored a pagearea as the preferred layer
			// for every flagged group.
			LayoutElementBox preferredPagearea = (LayoutElementBox)preferredLayer;
			groupBoxesByParentPagearea(boxesOfGroup, pagearea2boxes);
			assert !pagearea2boxes.isEmpty();
			// With two or more pageareas, the boxes on each non-preferred pagearea get their own
			// new group, while boxes on the preferred pagearea keep the original group.
			if(pagearea2boxes.size() >= 2) {
				// group boxes that are on the preferred pagearea are kept as is and a new group is created
				// for each other pagearea
				for(LayoutElementBox pagearea : pagearea2boxes.keySet()) {
					List<LayoutElementBox> boxes = pagearea2boxes.get(pagearea);
					assert !boxes.isEmpty();
					if(pagearea != preferredPagearea) {
						if(logger.isLoggable(Level.INFO)) {
							logger.info("not all boxes of group " + groupId + " are on same pagearea (" +
									preferredPagearea.getUid() + ") --> must create new group for sub set of boxes on pagearea " +
									pagearea.getUid() + ": " + LayoutElement.toUidStringList(boxes));
						}
						message.appendCmdCreateGroup(boxes);
					}
				}
			}
			// Group boxes sitting directly on a page are moved under the preferred pagearea via
			// their parent uid and collected for one execute command.
			for(LayoutElementBox box : boxesOfGroup) {
				LayoutElement layerElement = box.getLayerElement();
				if(layerElement.getType() == LayoutElementPage.TYPE) {
					// assign boxes with page as parent to the preferred pagearea
					if(logger.isLoggable(Level.INFO)) {
						logger.info("not all boxes of group " + groupId + " are on same pagearea (" +
								preferredPagearea.getUid() + ") --> must fix parent-uid of box " + box.getUid());
					}
					// collect box and then execute all changed boxes together in message
					box.setParentUidIfPossible(preferredPagearea.getUidEx());
					changedBoxes.add(box);
				}
			}
		}

		if(!changedBoxes.isEmpty()) {
			message.appendCmdExecute(changedBoxes);
		}
		// All regrouping and reparenting commands go out in one message, followed by one document
		// report.
		layoutApplication.executeMessage(message);
		layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
	}

	/**
	 * Buckets boxes by their pagearea layer; boxes on a page or inside a frame are not added to
	 * any bucket.
	 */
	private void groupBoxesByParentPagearea(Iterable<LayoutElementBox> boxes, Map<LayoutElementBox, List<LayoutElementBox>> result) {
		for(LayoutElementBox box : boxes) {
			LayoutElement layerElement = box.getLayerElement();
			if(!layerElement.isFrame() && layerElement.getType() == LayoutElementBox.TYPE) {
				LayoutElementBox pagearea = (LayoutElementBox)layerElement;
				List<LayoutElementBox> list = result.get(pagearea);
				if(list == null) {
					list = new ArrayList<>();
					result.put(pagearea, list);
				}
				list.add(box);
			}
		}
	}

    /**
	   Checks for group name consistency: all boxes of a group must have the same group name, and a group name must
	   not be assigned to different groups on the same layer (the document root or a pagearea).
   */
    private void checkGroupNames(PageBasedDocument document) throws UserCancelledException {
        // Two maps check both directions: one group id must have one name, and one name must map
        // to one group id per layer; problems go into a set so each distinct message is shown
        // once.
        Map<Integer, String> idToNameMap = new HashMap<>();
        Map<String, Integer> nameToIdMap = new HashMap<>();
        Set<ProblemEntry> problemSet = new HashSet<>();
        for(LayoutElement layoutElement : document.getAllElements()) {
            if(layoutElement.getType() != LayoutElementBox.TYPE || layoutElement.isDeleted()) {
                continue;
            }

            LayoutElementBox box = (LayoutElementBox)layoutElement;
            int groupId = box.getGroupId();
            if(groupId == -1) {
                continue;
            }
            String groupName = box.getGroupName();
            // Grouped boxes without a name are logged and excluded from both checks.
            if(groupName == null || groupName.length() == 0) {
                logger.warning("box '" + box.getUid() + "' belongs to group " + groupId + ", but has no group name set");
                continue;
            }

            // Check unique groupName for groupId
            String knownName = idToNameMap.get(groupId);
            if(knownName == null) {
                idToNameMap.put(groupId, groupName);
            } else if(!groupName.equals(knownName)) {
                problemSet.add(new ProblemEntry("error-different-group-names-in-same-group", groupId));
            }
            // Now the groupname must be unique on the same layer
            LayoutElement layerElement = layoutElement.getLayerElement();
            String key;
            // && binds tighter than ||, so page layers and layers carrying the document's own
            // positive asset id share the key root##name; other layers use their uid, so groups 4
            // and 9 both named Logo on pages clash.
            if(layerElement.getType() == LayoutElementPage.TYPE || layerElement.getAssetID() > 0 && layerElement.getAssetID() == document.getAssetID()) {
                // normal page or frame of the document asset
                key = "root##" + groupName;
            } else {
                key = layerElement.getUid() + "##" + groupName;
            }
            Integer knownId = nameToIdMap.get(key);
            if(knownId == null) {
                nameToIdMap.put(key, groupId);
            } else if(groupId != knownId) {
                if(key.startsWith("root##")) {
                    problemSet.add(new ProblemEntry("error-group-name-assigned-multiple", groupName));
                } else {
                    problemSet.add(new ProblemEntry("error-group-name-assigned-multiple-on-same-pagearea", groupName, layerElement.toDialog()));
                }
            }
        }
        // Warnings are shown with a cancel option, so the user can abort the checkin while the
        // list is being shown.
        for(ProblemEntry entry : problemSet) {
            entry.showWarningDialog(layoutApplication);
        }
    }


    /**
     * Used to collect duplicate problems (set of unique error message keys)
     */
    private static final class ProblemEntry {
        /**
         * Message key and its parameters; equality compares both, with arrays compared element by
         * element.
         */
        private String problemKey;
        private Object[] params;

        ProblemEntry(String problemKey, Object... params) {
            this.problemKey = problemKey;
            this.params = params;
        }

        /**
         * Shows the stored key and parameters in a cancellable warning dialog, so a cancel
         * propagates to the checkin.
         */
        void showWarningDialog(LayoutApplication layoutApplication) throws UserCancelledException {
            LayoutUtil.showWarningDialogWithCancel(layoutApplication, problemKey, params);
        }

        @Override
        public boolean equals(Object obj) {
            ProblemEntry e = (ProblemEntry)obj;
            return problemKey.equals(e.problemKey) && Arrays.equals(params, e.params);
        }

        @Override
        public int hashCode() {
           // Combines the key hash and the array content hash, consistent with equals, so
           // identical problems collapse in a HashSet.
           return 31 * problemKey.hashCode() + Arrays.hashCode(params);
        }
    }

    /**
     * Checks content of pageareas, especially boxes of frame documents. Such must not be flagged as "placeholder box".
     */
    private void checkPageareas(PageBasedDocument document, AssetRef documentAssetRef) {
        // Checkin fails when a pagearea, or an article frame of a frame asset (a frame bound to
        // the document asset), is marked as placeholder box.
        boolean isFrameAsset = LayoutSupport.isFrameAsset(documentAssetRef);
        for(LayoutElement layoutElement : document.getAllElements()) {
            if(layoutElement.getType() != LayoutElementBox.TYPE || layoutElement.isDeleted()) {
                continue;
            }
            LayoutElementBox box = (LayoutElementBox)layoutElement;
            if(box.isPlaceholderBox()) {
                if(box.isPageareaBox()) {
                    throw new LayoutRTException(
                            "pageareas-must-not-be-marked-as-placeholder",
                            "a pagearea must not be marked as placeholder box (box {0})",
                            box.toDialog());
                }
                if(isFrameAsset && box.isFrame() && box.getAssetID() == documentAssetRef.getId()) {
                    throw new LayoutRTException(
                            "article-frames-must-not-be-marked-as-placeholder",
                            "article frames must not be marked as placeholder box (box {0})",
                            box.toDialog());
                }

            }
        }
        checkPageareaChildren(document, documentAssetRef);
    }

    /**
     * Checks the child boxes of all pageareas.
     */
    private void checkPageareaChildren(PageBasedDocument document, AssetRef documentAssetRef) {
        // Spread consistency is skipped for frame assets and for applications without spread
        // support.
        if(LayoutSupport.isFrameAsset(documentAssetRef) || !document.getLayoutApplication().isSpreadSupported()) {
            // concept not applicable to this use case
            return;
        }

        // all boxes of a pagearea or article must be on the same spread
        for(LayoutElement layoutElement : document.getAllElements()) {
            if(layoutElement.getType() != LayoutElementBox.TYPE || layoutElement.isDeleted()) {
                continue;
            }
            LayoutElementBox box = (LayoutElementBox)layoutElement;
            // Each box with a non-anchored parent box must share that parent's spread; the first
            // violation throws.
            LayoutElementBox parentBox = getPageareaOrArticle(box);
            if(parentBox != null && !isOnSameSpread(box, parentBox)) {
                throw new LayoutRTException(
                        "all-boxes-of-pageareas-must-be-on-same-spread",
                        "all boxes of a pagearea or article must be on the same spread");
            }
        }
    }

    /**
     * Anchored boxes and boxes without a parent uid yield null, so they are exempt from the spread
     * check.
     */
    private static LayoutElementBox getPageareaOrArticle(LayoutElementBox box) {
        // anchored boxes are skipped
        return box.getParentUid() == null || box.isAnchoredBox() ?
                null : box.getDocument().getBoxByUid(box.getParentUid());
    }

    /**
     * Two missing spread uids count as equal; exactly one missing makes them differ.
     */
    private static boolean isOnSameSpread(LayoutElement e1, LayoutElement e2) {
        String spreadUid1 = e1.getSpreadUid();
        String spreadUid2 = e2.getSpreadUid();
        if(spreadUid1 == null || spreadUid2 == null) {
            return spreadUid1 == spreadUid2;
        }
        return spreadUid1.equals(spreadUid2);
    }


    /**
     * Check for missing links to inside checked out text assets in the local folder.
     */
    private void checkMissingLocalFolderTextLinks(PageBasedDocument document, AssetRef documentAssetRef) {
        // Only local-folder links of the current database are examined, and links to the document
        // asset itself are skipped.
        String dbName = ApplicationSession.getSession().getDatabaseName();
        for(DataLink dataLink: document.getDataLinks()) {
            if(dataLink.isLocalFolderPath(dbName)) {
                // skip links to the document asset itself
                if(LocalFolderFile.getAssetIdFromUrl(dataLink.getUri()) != documentAssetRef.getId()) {
                    // A missing file aborts the checkin only for text links; other missing
                    // local-folder files are ignored here.
                    if(!dataLink.getFileLink().exists()) {
                        if(dataLink.isTextLink()) {
                            // must abort document checkin
                            throw new LayoutRTException("document-contains-missing-link-to-inside-checked-out-asset",
                                    "The document contains a file link to an inside checked out text asset, which is" +
                                            " no longer checked out: " + dataLink.getUri(),
                                    dataLink.getFileLink().getFile().getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws a user error on a document with endnotes if the application is configured to cancel such documents,
     * otherwise only logs a warning.
     * @param document the layout document
     * @param parentAssetRef the parent asset of an article or <code>null</code> if it is not an article at all.
     * @param assetRef the asset of the article or of the document
     * @param isCheckinNew <code>true</code> if the document belongs to a newly created asset
     */
    public void checkEndnotes(LayoutDocument document, AssetRef parentAssetRef, AssetRef assetRef, boolean isCheckinNew) {
        // Documents using endnotes are either rejected or only logged, depending on configuration.
        if(document.usesEndnoteFeature()) {
            if(layoutApplication.isCancelDocumentWithEndnotes()) {
                // The error names the parent asset when checking a text inside an article,
                // otherwise the asset itself.
                AssetRef documentAssetRef = parentAssetRef != null ? parentAssetRef : assetRef; // for text in article, use parent asset of the article!
                String messageKey = "error-document-contains-endnotes";
                // New assets get a specific key: with a parent, creating a child asset; without
                // one, an import.
                if(isCheckinNew) {
                    messageKey = parentAssetRef != null ?
                            "error-document-contains-endnotes-on-create-child-asset" :
                            "error-document-contains-endnotes-on-import";
                }
                throw new UserErrorException(appSession.getLocalizedString(messageKey, documentAssetRef.getName()), null);
            } else {
                logger.warning("The document " + document.toDialog() + " contains endnotes which are not fully supported yet.");
            }
        }
    }

    /**
     * checks a layout document on checkin
     * @param document the layout document
     * @param parentAssetRef the parent asset if the document belongs to an article, otherwise null
     * @param assetRef the asset of the document or of the article
     * @param isCheckinNew if checkin for a new asset
     * @throws UserCancelledException
     * @throws Exception
     */
    public void checkDocumentOnCheckin(PageBasedDocument document, AssetRef parentAssetRef,  AssetRef assetRef,
                                       boolean isCheckinNew)
            throws UserCancelledException, Exception
    {
        // Checkin checks run in order: endnotes, minimal DPI, group names, pageareas, missing
        // local-folder text links; each can abort by throwing, and two are switched by preferences
        // that default to on.
        checkEndnotes(document, parentAssetRef, assetRef, isCheckinNew);
        if(layoutApplication.isCheckMinimalDPIOnCheckin()) {
            new MinDPIChecker().check(document, assetRef);
        }
        if(layoutApplication.getPreferencesXml().getAttrBoolean("check-group-names-on-check-in", true)) {
            checkGroupNames(document);
        }
        checkPageareas(document, assetRef);
        if(layoutApplication.getPreferencesXml().getAttrBoolean("check-missing-local-folder-text-links", true)) {
            checkMissingLocalFolderTextLinks(document, assetRef);
        }
    }

    /**
     * Fresh instance per check: failed placements accumulate for one dialog, and the last
     * minimal-DPI lookup is cached for repeated mimetype, colorspace and domain combinations.
     */
    private final class MinDPIChecker {
        private String lastMimetype;
        private String lastColorspace;
        private DomainAccess lastDomains;
        private int lastMinDPI;
        private final List<AssetPlacement> failedPlacements = new LinkedList<>();

        void check(PageBasedDocument document, AssetRef documentAssetRef) throws UserCancelledException, Exception {
            // Whole-document variant: all picture placements owned by the document asset.
            List<AssetPlacementBox> placements = layoutApplication.getAllOwnPicturePlacements(document, documentAssetRef, false);
            check(documentAssetRef, placements);
        }

        void check(PageBasedDocument document, Collection<LayoutElementBox> parentFrames, AssetRef documentAssetRef)
                throws UserCancelledException, Exception
        {
            // Restricted variant: only picture placements inside the given parent frames.
            List<AssetPlacementBox> placements = layoutApplication.getAllPicturePlacements(
                    document, parentFrames, documentAssetRef, false);
            check(documentAssetRef, placements);
        }

        private void check(AssetRef documentAssetRef, List<AssetPlacementBox> placements)
                throws UserCancelledException
        {
            for(AssetPlacementBox pl: placements) {
                // Multi-state objects and boxes without an image element are not checked.
                if(pl.box.isMultiStateObject()) {
                    // multistate objects are skipped
                    continue;
                }
                LayoutElementImage imageElement = LayoutElementImage.saveCast(((LayoutElementBox)pl.box).getContentElement());
                if(imageElement != null) {
                    assert imageElement != null : "no image element for picture box " + pl.box;
                    double scaleX = imageElement.getScaleX();
                    double scaleY = imageElement.getScaleY();
                    // A DPI of -1 (the default passed) means unknown and skips the placement; 0 or
                    // 1 are treated as 72 dpi.
                    int dpi = pl.getStorage().getDpi(-1);
                    if(dpi < 0) {
                        // no dpi known: this cannot be checked
                        continue;
                    } else if(dpi <= 1) {
                        dpi = 72;
                    }
                    // Placements whose storage has no color space cannot be checked and are
                    // skipped with a warning.
                    if(pl.getStorage().getColor() == null) {
                        logger.warning("No color space defined for master storage of asset " + pl.getAssetRef().getDisplayName() + " ==> cannot check minimal DPI");
                        continue;
                    }
                    int minimalDPI = getMinimalDPI(pl.getStorage().getMimetype(), pl.getStorage().getColor(), pl.getAssetRef().getAsset().getDomainAccess());
                    // A non-positive minimal DPI means no requirement for this mimetype,
                    // colorspace and domain.
                    if(minimalDPI <= 0) {
                        continue;
                    }
                    // The effective resolution divides by the larger scale factor: 300 dpi scaled
                    // 1.5 gives 200, which fails a minimum of 250 after rounding.
                    double actualDPI = dpi/Math.max(scaleX, scaleY);
                    boolean accepted = Math.round(actualDPI) >= minimalDPI;
                    if(!accepted) {
                        // Failing values are stored as __min_dpi and __actual_dpi attributes on
                        // the asset XML for display in the warning table.
                        AXml assetXml = pl.getAssetRef().getAsset().xml();
                        assetXml.setAttr("__min_dpi", minimalDPI);
                        assetXml.setAttr("__actual_dpi", Math.round(actualDPI));
                        failedPlacements.add(pl.getPlacement());
                    }
                    if(logger.isLoggable(Level.FINE)) {
                        logger.fine(pl.box.getUid() + " - " + pl.getAssetRef().getDisplayName()
                                + ": minimal-dpi=" + minimalDPI
                                + ", image-dpi=" + dpi
                                + ", scaled-dpi=" + actualDPI
                                + " --> " + (accepted ? "accepted" : "not accepted"));
                    }
                }
            }
            // No dialog appears when every checked placement meets its minimum.
            if(failedPlacements.isEmpty()) {
                return;
            }
            Action action = layoutApplication.getCurrentActionEx();
            action.hide();
            AssetPlacementDialog.Config config = new AssetPlacementDialog.Config();
            config.dialogKey = "picture-resolution-warning-dialog";
            config.tableKey = "table-picture-resolution-warning-dialog";
            config.targetAssetRef = documentAssetRef;
            config.placements= failedPlacements;
            config.dialogTitle = action.getSession().getLocalizedString("picture-resolution-warning-dialog-title");
            config.dialogCaption = action.getSession().getLocalizedString("picture-resolution-warning-dialog-message");
            config.owner = action.getOwnerWindowComponent();
            // The dialog runs on the UI thread and blocks until closed; a false result throws
            // UserCancelledException, otherwise progress is shown again with 500.
            boolean result = UIUtilities.invokeAndWait(new Task<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    return AssetPlacementDialog.showInfoDialog(config);
                }
            });
            if(!result) {
                throw new UserCancelledException();
            }
            action.show(500);
        }

        private int getMinimalDPI(String mimetype, String colorspace, DomainAccess domains) {
            // if mimetype, colorspace and domains equal the last call, the last result is reused
            if(lastMimetype != null && lastMimetype.equals(mimetype) &&
                lastColorspace.equals(colorspace) && lastDomains.equals(domains))
            {
                return lastMinDPI;
            }

            lastMimetype = mimetype;
            lastColorspace = colorspace;
            lastDomains = domains;
            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            lastMinDPI = appSession.getCachedTables().getImageResolutionUtil().getMinimalDPI(mimetype, colorspace, domains);
            return lastMinDPI;
        }
    }

    /**
     * Notified once per new placement whose asset could be loaded, before and regardless of
     * whether a relation may be created for it.
     */
    public interface PlacementSyncCallback {
        void newPlacement(AssetRef placedAsset, PlaceTarget placeTarget);
    }

    /**
     * Adjust bounding boxes of pageareas
     * @param document
     * @param assetRef
     */
    public void adjustBoundingBoxesOfPageareas(PageBasedDocument document, AssetRef assetRef) throws LayoutException, UserCancelledException
    {
        // Disabled unless the auto-adjust-pagearea-bounding-box preference is set.
        if(!layoutApplication.getPreferencesXml().getAttrBoolean("auto-adjust-pagearea-bounding-box", false)) {
            return;
        }

        // collect pageareas in any order
        List<LayoutElementBox> pageareas = new LinkedList<>();
        for(LayoutElementBox box: document.getAllBoxes()) {
            if(box.isPageareaBox()) {
                pageareas.add(box);
            }
        }
        if(pageareas.isEmpty()) {
            return;
        }

        // process child pageareas before their parent pageareas
        Set<String> donePaUids = new HashSet<>();
        List<LayoutElementBox> childBoxes = new ArrayList<>();
        // Pageareas are processed bottom-up: a pagearea waits until all its child pageareas are
        // done; with A containing B, B is adjusted in the first round and A in the second.
        while(donePaUids.size() < pageareas.size()) {
            boolean haveDoneSomething = false;
            for(LayoutElementBox pa: pageareas) {
                if(!donePaUids.contains(pa.getUid())) {
                    childBoxes.clear();
                    pa.getChildBoxes(childBoxes);
                    // Now check if there is a pending child pagearea
                    boolean havePendingChildPa = false;
                    for(LayoutElementBox childBox: childBoxes) {
                        if(childBox.isPageareaBox() && !donePaUids.contains(childBox.getUid())) {
                            havePendingChildPa = true;
                            break;
                        }
                    }

                    if(!havePendingChildPa) {
                        adjustBoundingBoxOfPagearea(document, assetRef, pa, childBoxes);
                        donePaUids.add(pa.getUid());
                        haveDoneSomething = true;
                    }
                }
            }
            // A round without progress, as with pageareas nesting in a cycle, ends the loop with a
            // warning instead of an exception.
            if(!haveDoneSomething) {
                // do not throw an exception but break
                logger.warning("Endless loop detected in adjustBoundingBoxesOfPageareas for " + assetRef);
                break;
            }
        }

        // The document is reported once at the end if anything changed.
        if(document.isChanged()) {
            layoutApplication.reportDocument(document, new LayoutMessage.ReportOptions());
        }
    }

    private void adjustBoundingBoxOfPagearea(PageBasedDocument document, AssetRef assetRef, LayoutElementBox pagearea,
                                             List<LayoutElementBox> childBoxes)
            throws PluginException, UserCancelledException
    {
        // A pagearea without children keeps its bounds.
        if(childBoxes.isEmpty()) {
            return;
        }

        // Note: Must include only boxes from same spread
        String spreadUid = pagearea.getSpreadUid();
        assert spreadUid != null;

        List<LayoutElementPage> pages = new ArrayList<>();
        document.getPages(pages);

        // clear parent-uid of ungrouped child boxes located on another spread
        List<LayoutElementBox> childBoxes2 = new ArrayList<>(childBoxes.size());
        // Children on another spread are dropped from the bounding box; ungrouped ones are also
        // detached from the pagearea.
        for(LayoutElementBox box: childBoxes) {
            String spread = box.getSpreadUid();
            if(spreadUid.equals(spread)) {
                childBoxes2.add(box);
            } else {
                if(box.getGroupId() == -1) {
                    box.setParentUidIfPossible(null);
                }
            }
        }
        if(childBoxes2.isEmpty()) {
            return; // only on another spread
        }

        // The new bounds cover only the same-spread children.
        BoundingBox bbox = LayoutElement.getBoundingBox(childBoxes2);

        LayoutRectangle oldBBox = pagearea.getBounds();
        // must check if the bounds have changed significantly or the page changed
        boolean mustChangeBBox = pagearea.getPageElement() != bbox.getReferencePage() || !oldBBox.isEqual(bbox, 100);
        if(mustChangeBBox) {
            // Children are detached before the pagearea is resized.
            for(LayoutElementBox box: childBoxes2) {
                box.setParentUidIfPossible(null);
            }

            // When the reference page differs, x is shifted by the widths of the pages between the
            // two pages.
            if(pagearea.getPageElement() != bbox.getReferencePage()) {
                bbox.x += getXOffset(pages, pagearea.getPageElement(), bbox.getReferencePage());
            }
            pagearea.setPageX(bbox.x);
            pagearea.setPageY(bbox.y);
            pagearea.setWidth(bbox.width);
            pagearea.setHeight(bbox.height);
            logger.info("Changing bounding box of pagearea " + pagearea.getUid() + ": oldBBox: " + oldBBox +
                    ", newBBox: " + bbox);

            // The pagearea change is sent first; children are moved only if x or y shifted by at
            // least 0.005, since Math.round of diff times 100 is zero below that.
            if(document.isChanged()) {
                // must move child boxes if pagearea changes x or y
                LayoutMessage message = layoutApplication.createMessage();
                message.appendCmdExecute(pagearea);
                if(Math.round((oldBBox.x - bbox.x) * 100) != 0 || Math.round((oldBBox.y - bbox.y) * 100) != 0) {
                    // Move all child boxes if pagarea moved
                    Collections.sort(childBoxes2, new Comparator<LayoutElementBox>() {
                        @Override
                        public int compare(LayoutElementBox b1, LayoutElementBox b2) {
                            return b2.getZOrder() - b1.getZOrder();
                        }
                    });
                    for(LayoutElementBox box: childBoxes2) {
                        message.appendCmdMove(box, box.getPageElement(), box.getPageX(), box.getPageY());
                    }
                }
                layoutApplication.executeMessage(message);
            }
        }
    }

    /**
     * @param pages
     * @param p1 pagearea page of child box
     * @param p2 child box reference page (with largest overlap withchild boxes)
     */
    private static double getXOffset(List<LayoutElementPage> pages, LayoutElementPage p1, LayoutElementPage p2) {
        // Sums page widths from the lower to the higher page index, exclusive, and negates if p2
        // comes first: p1 index 2, p2 index 0, widths 600 each, gives -1200; pages are looked up
        // by page index in the list.
        if(p1 == p2) {
            return 0.0;
        }
        int pIdx1 = p1.getPageIndex();
        int pIdx2 = p2.getPageIndex();
        int fromIdx = Math.min(pIdx1, pIdx2);
        int toIdx = Math.max(pIdx1, pIdx2);
        double offset = 0.0;
        for(int pageIdx = fromIdx; pageIdx < toIdx; pageIdx++) {
            offset += pages.get(pageIdx).getWidth();
        }
        if(pIdx2 < pIdx1) {
            offset = -offset;
        }
        return offset;
    }

    /**
     * Syncs the child asset relations and asset element relations from the placements of the document (VFS mode only)
     */
    public void syncElementRelsFromPlacements(PageBasedDocument document, AssetRef assetRef)
            throws UserCancelledException, LayoutException
    {
        // Default sync: not a placement change event, no callback, and relations without
        // placements are deleted.
        syncElementRelsFromPlacements(document, assetRef, false, null);
    }

    public void syncElementRelsFromPlacements(PageBasedDocument document, AssetRef assetRef,
                                               boolean isPlacementChangeEvent, PlacementSyncCallback callbackOpt)
            throws UserCancelledException, LayoutException
    {
        // No-op outside VFS mode.
        if(!layoutApplication.isVFSMode()) {
            // vfs mode only
            return;
        }

        try {
            // Mimetypes of transformation relations are filled in before syncing, so later
            // mimetype checks on those relations can see them.
            fixChildStorageMimetypeOfTransformations(assetRef);
            syncElementRelsFromPlacements(document, assetRef, null,
                    isPlacementChangeEvent, true, callbackOpt);

            // update child asset relations
            List<ChildAssetElementRel> elementRels =
                    assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL).toList();
            List<ChildAssetRel> asignElemRels =
                    assetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.USER).toList(); // asset assignments (user relations)
            boolean isCreateAsignmentRel = layoutApplication.getPreferencesXml().getAttrBoolean("create-assignment-rel-on-detach", true);
            for(ChildAssetRel childRel: assetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                // Child relations with an original id are kept; others lose the actual relation
                // when no element relation references their child asset.
                if(childRel.getChildAssetOrgO() == null) {
                    boolean foundElementRel = false;
                    for(ChildAssetElementRel elemRel: elementRels) {
                        if(elemRel.getChildAsset() == childRel.getChildAsset()) {
                            foundElementRel = true;
                            break;
                        }
                    }
                    if(!foundElementRel) {
                        // no element relation left: replace the child asset relation by an assignment
                        if(isCreateAsignmentRel) {
                            boolean foundAssignElemRel = false;
                            for(ChildAssetRel assignElemRel: asignElemRels) {
                                if(assignElemRel.getChildAsset() == childRel.getChildAsset()) {
                                    // assignment rel already exists
                                    foundAssignElemRel = true;
                                    break;
                                }
                            }
                            if(!foundAssignElemRel) {
                                AssetRef childAssetRef = ClientAssetCache.getInstance().getSync(
                                        new AssetCacheKey(childRel.getChildAsset()));
                                if(childAssetRef != null) {
                                    assetRef.struct().createChildAssetRel(
                                            childAssetRef.getAsset(), AssetTyping.AssetRelType.USER);
                                }
                            }
                        }
                        childRel.delete();
                    }
                }
            }
            // Content update flags are synced last, after relations are settled.
            syncContentUpdateFlags(document, assetRef);
        } catch(Exception e) {
            // Any exception is rethrown through LayoutException.throwLayoutException.
            LayoutException.throwLayoutException(e);
        }
    }

    private void fixChildStorageMimetypeOfTransformations(AssetRef assetRef) {
        for(ChildAssetElementRel childElemRel: assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            // Only relations with a URL but no child storage mimetype are considered, and only if
            // they are transformations.
            if(childElemRel.getChildStorageMimetype() == null && childElemRel.getUrl() != null) {
                // set the destination mimetype of the transformation
                if(AssetTransformationUtil.isTransformation((AssetElementRel)childElemRel)) {
                    String transformKey = null;
                    String format = null;
                    try {
                        // Parse errors leave the transform key null, so the mimetype stays unset.
                        AssetPlacements.ServiceURLParser parser = new AssetPlacements.ServiceURLParser(childElemRel.getUrl());
                        transformKey = parser.getTransformKey();
                        format = parser.getFormatKey();
                    } catch(Exception e) {
                        // parse exception ==> cannot set mimetype
                    }
                    if(transformKey != null) {
                        ResourceAsset ra = AssetTransformationUtil.getResourceAsset(transformKey);
                        if(ra != null) {
                            String mimetype;
                            // Without a format key the resource asset's default destination
                            // mimetype is used; otherwise the mimetype of that format.
                            if(format == null) {
                                mimetype = ra.getDefaultDestinationFormatMimetype();
                            } else {
                                mimetype = ra.getDestinationFormatMimetype(format);
                            }
                            if(mimetype != null) {
                                childElemRel.setChildStorageMimetype(mimetype);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * creates asset element relations for new placements
     * @throws Exception
     */
    public void createElementRelsOfNewPlacements(PageBasedDocument document, AssetRef assetRef,
                                                 Collection<AssetRef> placedAssetsOpt)
            throws Exception
    {
        // Creates relations for new placements only; relations without placements are kept and no
        // callback runs.
        syncElementRelsFromPlacements(document, assetRef, placedAssetsOpt, false, false,
                null);
    }

    /**
     * creates and optionally deletes asset element relations for new or deleted placements
     * @param deleteRelations if element relations without placement are deleted
     * @param callbackOpt called for each new placement or null
     * @throws Exception
     */
    private void syncElementRelsFromPlacements(PageBasedDocument document, AssetRef assetRef,
                                               Collection<AssetRef> placedAssetsOpt, boolean isPlacementChangeEvent,
                                               boolean deleteRelations, PlacementSyncCallback callbackOpt)
            throws Exception
    {
        // Requires the action captured at construction, which is used to load placed assets from
        // the server.
        Check.notNull(currentAction,
                "createElementRelsOfNewPlacements must be called from within an active action");
        long parentAssetId = assetRef.getId();
        // a) collect all asset keys of the placements without element relation
        // b) load all these assets from the server
        // c) optionally delete all element rels that don't have a placement
        // d) create all element rels of new placements
        ListSet<AssetCacheKey> childAssetKeys = new ListSet<AssetCacheKey>();
        List<PlacedAssetInfo> missingPlacements = new ArrayList<PlacedAssetInfo>();
        // collect element rels that are used by placements
        IdentitySet set = new IdentitySet();
        // element rels of inside checked out assets must not be deleted
        List<Long> insideCheckedOutIDs = new ArrayList<>();
        // Child assets whose relation has current version -2 are remembered so their element
        // relations are never deleted here.
        for(ChildAssetRel childRel: assetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            if(childRel.getChildCurrversion() == -2) {
                insideCheckedOutIDs.add(childRel.getChildAssetO());
            }
        }
        // Only VFS and story links are considered, and only the links belonging to this parent
        // asset.
        for(DataLink dataLink: document.getDataLinks()) {
            boolean haveUnsupportedElement = false;
            if(dataLink.isVirtualFileSystemPath() || dataLink.isStoryLink()) {
                for(DataLink.Link link: dataLink.getLinks()) {
                    if(!link.belongsToParentAsset(parentAssetId)) {
                        continue;
                    }
                    // Within one data link, only the first link inside a multi-state object or
                    // unsupported element is processed; the others are skipped.
                    if(link.isInMsoOrUnsupportedElement()) {
                        if(haveUnsupportedElement) {
                            continue;
                        }
                        haveUnsupportedElement = true;
                    }
                    Collection<ChildAssetElementRel> childElemRels = getActualChildElementRelsByLink(assetRef, link);
                    // An existing relation is claimed by adding it to the used set, so each
                    // relation serves at most one link and claimed relations survive deletion.
                    ChildAssetElementRel childElemRel = findUnusedElementRel(childElemRels, (Set)set);
                    if(childElemRel == null) {
                        // Links without a free relation are parsed from their REST URL; the asset
                        // key is collected and the target is the box, or the data link itself for
                        // multi-state objects.
                        String restUrl = dataLink.toRestUrl();
                        if(restUrl != null) {
                            restUrl = ShortUrlUtil.checkAndResolveUrlWithFilename(restUrl);
                            try {
                                AssetPlacements.ServiceURLParser parser = new AssetPlacements.ServiceURLParser(restUrl);
                                AssetCacheKey assetKey = parser.getAssetKey();
                                childAssetKeys.add(assetKey);
                                PlaceTarget placeTarget;
                                LayoutElementBox targetBox = link.getBox();
                                if(targetBox != null) {
                                    // picture/text
                                    placeTarget = targetBox;
                                } else {
                                    // multi state object
                                    placeTarget = dataLink;
                                }
                                missingPlacements.add(new PlacedAssetInfo(parser, placeTarget, assetKey));
                            } catch(AssetPlacements.ParseException e) {
                                logger.warning("Cannot parse REST URL " + restUrl + ": " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        // search frames without an element relation
        for(LayoutElementBox box: document.getAllBoxes()) {
            // Frames bound to this asset claim their relation, so those relations are not deleted;
            // frames without one are only logged.
            if(box.isFrame() && box.getSlug().getAssetID() > 0 && box.belongsTo(assetRef.getAsset())) {
                ChildAssetElementRel childElemRel = null;
                if(box.getSlug().getAssetID() != assetRef.getId()) {
                    // not the document itself
                    childElemRel = LayoutUtil.getActualChildElementRel(
                            assetRef, box.getSlug(), 0);
                    if(childElemRel == null) {
                        childElemRel = LayoutUtil.getActualChildElementRel(
                                assetRef, box.getSlug(), -2);
                    }
                }
                if(childElemRel != null) {
                    childElemRel = findUnusedElementRel(Collections.singleton(childElemRel), (Set)set);
                }
                if(childElemRel == null) {
                    logger.info("Found frame " + box + " without element relation");
                }
            }
        }
        // load all existing assets with the collected asset keys
        Map<AssetCacheKey, AssetRef> childAssetMap = new HashMap<>(childAssetKeys.size());
        // Loaded assets are matched to keys by list position; keys whose asset could not be loaded
        // are left out of the map.
        if(!childAssetKeys.isEmpty()) {
            List<AssetRef> childAssets = ClientAssetCache.getInstance()
                    .getSync(currentAction, childAssetKeys);
            for(int i = 0; i < childAssetKeys.size(); i++) {
                if(childAssets.get(i) != null) {
                    childAssetMap.put(childAssetKeys.get(i), childAssets.get(i));
                }
            }
            // also add all assets from placedAssetsOpt to map
            if(placedAssetsOpt != null && !placedAssetsOpt.isEmpty()) {
                Map<Long, AssetCacheKey> assetIdToKey = new HashMap<>();
                for(AssetCacheKey key : childAssetKeys) {
                    assetIdToKey.put(key.id, key);
                }
                for(AssetRef a : placedAssetsOpt) {
                    if(a != null) {
                        AssetCacheKey key = assetIdToKey.get(a.getId());
                        if(key != null) {
                            childAssetMap.put(key, a);
                        }
                    }
                }
            }
        }
        // Deletes relations with child current version 0 that no placement claimed, except those
        // of inside-checked-out children; in client mode they are remembered in the document
        // registry for reuse.
        if(deleteRelations) {
            for(ChildAssetElementRel elemRel: assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                if(elemRel.getChildCurrversion() == 0 && !set.contains(elemRel) &&
                        !insideCheckedOutIDs.contains(elemRel.getChildAssetO()))
                {
                    logger.info("Deleting element relation without placement: " + elemRel);
                    if(!layoutApplication.isServerMode()) {
                        // keep the deleted element relations to reuse them when a new relation is
                        // created for the same place target
                        DocumentRegistry.RegistryEntry docEntry = layoutApplication.getInteractiveApp()
                                .getDocumentRegistry().getEntryByUid(document.getUid());
                        if(docEntry == null) {
                            logger.warning("Open document " + assetRef + " (" + document.getUid() + ") not found in registry");
                        } else {
                            docEntry.addDeletedElementRelation(elemRel);
                        }
                    }
                    elemRel.delete();
                }
            }
        }
        // Placements whose asset could not be loaded get no relation.
        for(PlacedAssetInfo pi: missingPlacements) {
            AssetRef placedAsset = childAssetMap.get(pi.assetKey);
            if(placedAsset != null) {
                boolean allowedToCreateRelation = true;
                // During placement change events a relation is created only if
                // checkMoreActualParentRelsAllowed does not throw; the callback runs either way.
                if(isPlacementChangeEvent) {
                    try {
                        LayoutSupport.checkMoreActualParentRelsAllowed(assetRef, placedAsset);
                    } catch(Exception e) {
                        allowedToCreateRelation = false;
                    }
                }
                if(callbackOpt != null) {
                    callbackOpt.newPlacement(placedAsset, pi.placeTarget);
                }
                if(allowedToCreateRelation) {
                    AssetPlacementI placement = pi.restURLParser.toPlacement(placedAsset.getAsset());
                    logger.info("Found placement \"" + placedAsset.getDisplayName() + "\" (" + placement +
                            ") without element relation (target " + pi.placeTarget + ")");

                    ChildAssetElementRel elemRel = LayoutUtil.createChildElementRelForPlacement(
                            assetRef, pi.placeTarget, placedAsset, placement,  LayoutUtil.ALLOW_CONTENT_UPDATE);

                    // transfer values of a recently deleted element relation for the same place target
                    boolean wasDeleted = false;
                    // In client mode a change event first tries to reuse the values of a relation
                    // recently deleted for the same target.
                    if(isPlacementChangeEvent && !layoutApplication.isServerMode()) {
                        wasDeleted = reuseElementRel(document, assetRef, pi.placeTarget, elemRel);

                    }
                    // A new, non-reused relation of a client auto variant created by a change
                    // event is flagged as manual placement.
                    if(isPlacementChangeEvent && !wasDeleted && AssetUtil.isClientAutoVariant(assetRef.getAsset())) {
                        logger.info("set is_manual_placement for relation " + elemRel);
                        elemRel.setIsManualPlacement(true);
                    }
                }
            }
        }
        // On the root asset element, relations with the same child asset and child index (key like
        // 42-3) are duplicates; the first one is kept and the rest deleted.
        AssetElement root = assetRef.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if(root != null) {
            long rootElemIndex = root.getIdx();
            // delete double element relations on the root asset element
            Set<String> knownMsoRelKey = new HashSet<>();
            for(ChildAssetElementRel elemRel: assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                if(elemRel.getParentIdx() == rootElemIndex) {
                    String key = elemRel.getChildAsset() + "-" + elemRel.getChildIdx();
                    if(!knownMsoRelKey.add(key)) {
                        logger.info("Deleting double MSO element relation: " + elemRel);
                        elemRel.delete();
                    }
                }
            }
        }
    }

    /**
     * Searches for a deleted element relation for the same place target and transfers its values to the new relation.
     */
    private boolean reuseElementRel(PageBasedDocument document, AssetRef assetRef, PlaceTarget placeTarget, ChildAssetElementRel elemRel) {
        // Copies source sid, child collection id, group transformation URL, manual flag and
        // sorting from a deleted relation for the same target; returns false when there is none or
        // the registry entry is missing.
        DocumentRegistry.RegistryEntry docEntry = layoutApplication.getInteractiveApp()
                .getDocumentRegistry().getEntryByUid(document.getUid());
        if(docEntry == null) {
            logger.warning("Open document " + assetRef + " (" + document.getUid() + ") not found in registry");
        } else {
            ChildAssetElementRel reuseElemRel = docEntry.findDeletedElementRelation(placeTarget, elemRel);
            if(reuseElemRel != null) {
                logger.info("Reusing deleted element relation: " + reuseElemRel);
                // keep original child collection id
                elemRel.setSourceSid(reuseElemRel.getSourceSidO());
                elemRel.setChildCollectionId(reuseElemRel.getChildCollectionIdO());
                elemRel.setGroupTransformationUrl(reuseElemRel.getGroupTransformationUrl());
                elemRel.setIsManualPlacement(reuseElemRel.isManualPlacementO());
                elemRel.setSorting(reuseElemRel.getSortingO());
                return true;
            }
        }
        return false;
    }

    /**
     * Finds an unused asset element relation.
     * @param childElemRels collection with relations
     * @param usedElementRels set with used relations
     * @return found relation or null
     */
    private ChildAssetElementRel findUnusedElementRel(Iterable<ChildAssetElementRel> childElemRels,   Set<ChildAssetElementRel> usedElementRels) {
        // Returns the first relation the set accepts as new, claiming it at the same time; null
        // when all are already claimed.
        for(ChildAssetElementRel childElemRel: childElemRels) {
            if(usedElementRels.add(childElemRel)) {
                return childElemRel;
            }
        }
        return null;
    }

    /**
     * find the element relations for the link
     * @param parentAssetRef the checked in parent asset
     * @param link the link to find the element relations for
     * @return element relations for the link, empty if none exist
     */
    private Collection<ChildAssetElementRel> getActualChildElementRelsByLink(AssetRef parentAssetRef, DataLink.Link link)
    {
        // Picks relations by link kind: frame, multi-state object, box in a text asset, box inside
        // a frame asset, or a plain box matched by external id.
        Check.notNull(parentAssetRef, "no parentAssetRef");
        Check.notNull(link, "no dataLink");

        LayoutElementBox boxOpt = link.getBox();
        // A link in a frame resolves only through the frame's slug.
        if(boxOpt != null && boxOpt.isFrame()) {
            return singletonOrEmpty(LayoutUtil.getActualChildElementRel(parentAssetRef, boxOpt.getSlug(),
                    0));
        }

        String uri = link.getUri();
        // A link without a URI has no relations.
        if(uri == null) {
            return Collections.emptySet();
        }
        boolean isText = LayoutSupport.isTextAsset(parentAssetRef);
        // A box counts as inside a frame asset when the parent is a non-text frame asset and the
        // box's document belongs to another asset.
        boolean isInsideFrameAsset = !isText && LayoutSupport.isFrameAsset(parentAssetRef) && boxOpt != null &&
                parentAssetRef.getId() != boxOpt.getDocument().getAssetID();
        // Multi-state-object relations sit on the MSO parent element, which is created if missing,
        // and have no external id.
        if(boxOpt == null || boxOpt.isMultiStateObject()) {
            int parentIndex = LayoutUtil.getOrCreateMsoParentAssetElement(parentAssetRef.getAsset()).getIdx();
            List<ChildAssetElementRel> result = new ArrayList<>(2);
            for(ChildAssetElementRel childElemRel: LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, 0)) {
                // MSO relations have no external id and the MSO parent asset element
                if(childElemRel.getIdExtern() == null && childElemRel.getParentIdx() == parentIndex) {
                    result.add(childElemRel);
                }
            }
            return result;
        } else if(isText) {
            LayoutElementBox parentFrame = boxOpt.getParentAssetBox();
            int parentIndex = parentFrame != null ? parentFrame.getAssetElementIndex() : -1;
            if(parentIndex == -1) {
                return Collections.emptySet();
            } else {
                // relations with the asset element of the parent asset box as parent
                List<ChildAssetElementRel> result = new ArrayList<ChildAssetElementRel>(2);
                for(ChildAssetElementRel childElemRel: LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, 0)) {
                    if(childElemRel.getParentIdx() == parentIndex) {
                        result.add(childElemRel);
                    }
                }
                return result;
            }
        } else if(isInsideFrameAsset) {
            LayoutElementBox parentFrame = boxOpt.getParentAssetBox();
            int parentIndex = parentFrame != null ? parentFrame.getAssetElementIndex() : -1;
            if(parentIndex == -1) {
                return Collections.emptySet();
            } else {
                List<ChildAssetElementRel> result = new ArrayList<ChildAssetElementRel>(2);
                for(ChildAssetElementRel childElemRel: LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, 0)) {
                    // test all parent asset elements (also grand parents) whether one is the asset element of the parent asset box
                    AssetElement parentElement = parentAssetRef.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, childElemRel.getParentIdx());
                    while(parentElement != null && parentElement.getParentIdx() != -1) {
                        if(parentElement.getIdx() == parentIndex) {
                            result.add(childElemRel);
                            break;
                        }
                        parentElement = parentElement.struct().getParent();
                    }
                }
                return result;
            }
        } else {
            // relations whose external id is the box uid
            List<ChildAssetElementRel> result = new ArrayList<>(2);
            String boxUid = boxOpt.getUid();
            for(ChildAssetElementRel childElemRel: LayoutUtil.getActualChildElementRelsByUri(parentAssetRef, uri, 0)) {
                String externalId = childElemRel.getIdExtern();
                if(boxUid.equals(externalId)) {
                    result.add(childElemRel);
                }
            }
            return result;
        }
	}

    /**
     * Adapts a nullable single lookup result to the collection type returned by the relation
     * lookups.
     */
    private static <T> Collection<T> singletonOrEmpty(T o) {
        if(o != null) {
            return Collections.singleton(o);
        }
        return Collections.emptySet();
    }

    /**
     * Keeps the parsed URL so the placement can be built once the asset has been loaded.
     */
    private final class PlacedAssetInfo {
        public final AssetPlacements.ServiceURLParser restURLParser;
        public final PlaceTarget placeTarget;
        public final AssetCacheKey assetKey;
        public PlacedAssetInfo(AssetPlacements.ServiceURLParser restURLParser, PlaceTarget placeTarget, AssetCacheKey assetKey) {
            this.restURLParser = restURLParser;
            this.placeTarget = placeTarget;
            this.assetKey = assetKey;
        }
    }

    /**
     * Sets the force update content flag on child asset relations with modified links, and resets the update content
     * flag (and sets the current child version) on child asset relations whose links are all up to date.
     */
    private void syncContentUpdateFlags(PageBasedDocument document, AssetRef assetRef)
            throws Exception
    {
        Check.notNull(currentAction,
                "syncContentUpdateFlags must be called from within an active action");
        long parentAssetId = assetRef.getId();
        List<AssetCacheKey> keys = new ArrayList<>();

        List<ChildAssetRel> setContentUpdateRels = new ArrayList<>();
        List<ChildAssetRel> resetContentUpdateRels = new ArrayList<>();
        for(ChildAssetRel childRel: assetRef.struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
            // Per child relation: a pending update can be cleared only if no link is modified,
            // missing or version-bound and no element relation is absent from the document.
            boolean hasUpdateContent = childRel.isHasUpdateContent() || childRel.isForceUpdateContent();
            boolean modified = false;
            boolean missing = false;
            boolean mustNotResetContentUpdateFlag = false;
            boolean haveVersionedLink = false;
            // A force flag is never cleared here unless its stored data attribute is a
            // DXml.UpdateValue.
            if(childRel.isForceUpdateContent() &&
                    !(childRel.xml().getDataAttr("force_update_content") instanceof DXml.UpdateValue)) {
                mustNotResetContentUpdateFlag = true;
            }

            // An element relation with no data link blocks the reset; otherwise a versioned link
            // blocks it and link states of this parent are counted.
            for(ChildAssetElementRel childElemRel: childRel.getAssetElementRelIter()) {
                Collection<DataLink> links = document.getDataLinksByElementRel(childElemRel);
                if(links.isEmpty()) {
                    // element relation not found in layout document: must not reset update content flag
                    mustNotResetContentUpdateFlag = true;
                } else {
                    for(DataLink dataLink : links) {
                        haveVersionedLink |= !dataLink.isCurrentAssetVersionLink();

                        for(DataLink.Link link: dataLink.getLinks()) {
                            DataLink.LinkState state = link.getState();
                            if(state != DataLink.LinkState.ok && link.belongsToParentAsset(parentAssetId)) {
                                modified |= state == DataLink.LinkState.modified;
                                missing |= state == DataLink.LinkState.missing;
                            }
                        }
                    }
                }
            }

            // Reset candidates need the child asset's version; a relation without a pending update
            // but with modified links gets the force flag.
            if(hasUpdateContent && !modified && !missing && !mustNotResetContentUpdateFlag && !haveVersionedLink) {
                keys.add(new AssetCacheKey(childRel.getChildAsset()));
                resetContentUpdateRels.add(childRel);
            } else if(!hasUpdateContent && modified) {
                keys.add(new AssetCacheKey(childRel.getChildAsset()));
                setContentUpdateRels.add(childRel);
            }
      }

        // Nothing is loaded when no flag changes.
        if(keys.isEmpty()) {
            return;
        }

        List<AssetRef> childAssets = ClientAssetCache.getInstance().getSync(currentAction, keys);
        for(ChildAssetRel childRel: setContentUpdateRels) {
            childRel.setForceUpdateContent(true);
            if(logger.isLoggable(Level.INFO)) {
                logger.info("Set content update flag on " + childRel);
            }
        }
        // The reset sets the child asset's current version on the relation and on each of its
        // element relations; a child that cannot be loaded stays flagged.
        for(ChildAssetRel childRel: resetContentUpdateRels) {
            AssetRef childAsset = AssetUtil.findById(childAssets, childRel.getChildAsset());
            if(childAsset != null) {
                if(logger.isLoggable(Level.INFO)) {
                    logger.info("Reset content update flag on " + childRel);
                }
                childRel.resetHasUpdateContent(childAsset.getVersion());
                for(ChildAssetElementRel childElemRel: childRel.getAssetElementRelIter()) {
                    childElemRel.setChildVersion(childAsset.getVersion());
                }
            }
        }
    }

    private List<LayoutElementBox> findTextBoxesWithDeletedPlacement(PageBasedDocument document,
                                                                     AssetRef documentAssetRef) throws Exception {
        // Candidates are text boxes of placed-asset story links with an asset id in the URI that
        // belong to this document and have no element relation.
        long documentAssetId = documentAssetRef.getId();

        // collect boxes of data links without element relation
        ArrayList<LayoutElementBox> boxCandidates = new ArrayList<>();
        // collect candidates to check placed assets
        HashSet<AssetCacheKey> missigAssetsKeySet = new HashSet<>();
        for(DataLink dataLink: document.getDataLinks()) {
            if(dataLink.isStoryLink() && dataLink.isPlacedAsset() &&
                    FileLink.getAssetIdFromURL(dataLink.getUri()) != -1) {
                for(DataLink.Link link : dataLink.getLinks()) {
                    if(!link.isTextLink() || !link.belongsToParentAsset(documentAssetId)) {
                        continue;
                    }
                    if(getActualChildElementRelsByLink(documentAssetRef, link).isEmpty()) {
                        LayoutElementBox box = link.getBox();
                        if(box != null) {
                            long placedAssetId = box.getAssetID();
                            if(placedAssetId != -1) {
                                missigAssetsKeySet.add(new AssetCacheKey(placedAssetId));
                                boxCandidates.add(box);
                            }
                        }
                    }
                }
            }
        }
        if(boxCandidates.isEmpty()) {
            // The empty result is an immutable list.
            return List.of();
        }

        // Candidates whose placed asset can still be loaded are removed; for boxes of assets 7 and
        // 9 where only 7 loads, only the box of 9 remains.
        List<AssetRef> placedAssets = ClientAssetCache.getInstance().getSync(missigAssetsKeySet).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if(!placedAssets.isEmpty()) {
            // remove the candidates whose placed asset still exists
            Set<Long> idSet = placedAssets.stream()
                    .map(AssetRef::getId)
                    .collect(Collectors.toSet());
            boxCandidates.removeIf(box -> idSet.contains(box.getAssetID()));
        }

        return boxCandidates;
    }
}
