/*
 * Resolves lock violations that the layout plugin reports for one document. Offending boxes are
 * deleted or emptied and placed assets are detached, all inside one asset transaction. execute
 * takes the application lock and pulls queued events from the handler through nextEvent, resolving
 * each with handleEventNow. It then runs the server step for the changed parent assets, commits,
 * saves the document and reselects it. The document asset copy, restore point, confirmation flag,
 * deleted box UIDs and modified assets persist across all events of one run. On any failure the
 * transaction is rolled back, the document restored, the lock released and the handler told that
 * the action finished.
 */
package com.evtator.client.javaclient.layout.eventhandlers;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutDocumentRestore;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.PluginException;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMediaContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.events.LockingViolationEvent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LockingViolationAction extends Action
{
    /**
     * XML attribute names read from layout elements to detect delete-lock and content-lock
     * violations.
     */
    private final static String ATTR_DELETE_LOCK_VIOLATION = "deletelock-violation";
    private final static String ATTR_CONTENT_LOCK_VIOLATION = "contentlock-violation";

    private final ApplicationSession appSession = ApplicationSession.getSession();
    private final LockingViolationHandler handler;
    private final LayoutApplication layoutApplication;
    private final String documentUid;
    /**
     * Replaced by the document of each handled event; the final save and reselection use whichever
     * was set last.
     */
    private PageBasedDocument document;
    /**
     * Resolved on the first event and reused afterwards; its asset is later swapped for a
     * force-loaded one before the first detach.
     */
    private AssetRef documentAssetRef;
    /**
     * Child assets keyed by asset id; cleared and refilled for each event that involves child
     * assets.
     */
    private Map<Long, AssetRef> childAssetMap = new HashMap<Long, AssetRef>();
    /**
     * Created once before the first modification; the failure path uses it to put the document
     * back.
     */
    private LayoutDocumentRestore restoreDocument;
    /**
     * Keeps the confirmation dialog to at most one appearance per run, even when several events
     * need detaching.
     */
    private boolean confirmDialogShown;
    private boolean documentAssetLoaded;
    /**
     * Box UIDs already recorded; kept across events so a box reported again is not handled twice.
     */
    private Set<String> deletedUidSet = new HashSet<String>();
    /**
     * Parent assets that changed during detaching; they go through the transaction's server step
     * before the commit.
     */
    private Set<AssetRef> modifiedAssets = new HashSet<AssetRef>();

    LockingViolationAction(LockingViolationHandler handler, LockingViolationEvent event)
    {
        this.handler = handler;
        this.layoutApplication = handler.getLayoutApplication();
        this.documentUid = event.getDocumentUid();
    }

    /**
     * Bundles a violating box with the asset placed in it and the asset that holds the placement,
     * and decides whether the box is deleted or only emptied. A delete-lock flag on the box wins.
     * Otherwise a content-lock flag on the box, or either flag on its content element, makes it a
     * content-lock violation. For example, a box whose only flag is a delete-lock on its content
     * element gets isContentLockViolation true and isDeleteLockViolation false, so it keeps the
     * box and loses the content.
     */
    private final class ViolationElement
    {
        final public LayoutElementBox box; // a violation box in a document
        final public LayoutElementBox parentFrame; // the parent frame which could be a placement or a child within a placed asset
        final public AssetRef asset; // the asset which has the box as a frame
        final public AssetRef parentAsset; // the asset which holds the child asset rel
        final public boolean isDeleteLockViolation;
        final public boolean isContentLockViolation;

        public ViolationElement(LayoutElementBox box, LayoutElementBox parentFrame, AssetRef asset, AssetRef parentAsset)
        {
            this.box = box;
            this.parentFrame = parentFrame;
            this.asset = asset;
            this.parentAsset = parentAsset;

            boolean cLock = false;
            boolean dLock = box.getAttributeBoolean(ATTR_DELETE_LOCK_VIOLATION, false);
            if(!dLock)
            {
                cLock = box.getAttributeBoolean(ATTR_CONTENT_LOCK_VIOLATION, false);
            }

            // a violation on the content element counts as a content lock violation of the box
            if(!cLock && !dLock)
            {
                LayoutElement contentElement = box.getContentElement();
                if(contentElement != null &&
                    (contentElement.getAttributeBoolean(ATTR_CONTENT_LOCK_VIOLATION, false)
                    || contentElement.getAttributeBoolean(ATTR_DELETE_LOCK_VIOLATION, false)))
                {
                    cLock = true;
                }
            }

            isContentLockViolation = cLock;
            isDeleteLockViolation = dLock;
        }

        /**
         * When an asset is placed in the box, its placement rel is first removed from the parent
         * asset, and a missing rel is only logged. A content-lock violation then removes the
         * content element and the frame attributes, leaving an empty box. A delete-lock violation
         * deletes the box itself, and boxes with a non-null slug get the recursive attribute on
         * the deletion.
         */
        public void delete()
        {
            if (asset != null)
            {
                assert !parentAsset.isRegistered(); // asset should be a copy
                // The parent asset is given the update command before its child rel is deleted.
                parentAsset.getAsset().setAssetManagerCmd("update");

                ChildAssetElementRel childElemRel = LayoutUtil.getActualChildElementRel(parentAsset, box.getSlug(), 0);
                if(childElemRel == null)
                {
                    logger.warning("Child elementRel not found for asset " + asset + " placed in frame " + box);
                }
                else
                {
                    AssetUtil.deleteWithAssetRel(childElemRel);
                }
            }

            if (isContentLockViolation)
            {
                LayoutElement contentElement = box.getContentElement();
                if (contentElement != null)
                {
                    contentElement.delete();
                }
                // else it is an empty box anyway

                box.removeFrameAttributes();
            }
            else if(isDeleteLockViolation)
            {
                box.delete();
                if(!box.getSlug().isNull())
                {
                    // mark the deletion as recursive
                    box.xml().setAttr("recursive", true);
                }
            }
        }
    }

    public String getDocumentUid()
    {
        return documentUid;
    }

    /**
     * If the lock cannot be obtained within the given wait, an error dialog is shown and the
     * handler is released without anything being changed.
     */
    protected void execute() throws UserCancelledException, Exception
    {
        progressMessage(getDescription());
        if (!layoutApplication.lockApplication(this, 2000))
        {
            String message = appSession.getLocalizedString(
                    "cannot-handle-locking-violation-application-locked",
                    new Object[0]);
            hide();
            DialogFactory.showErrorDialog(null, message, getOwnerWindowComponent());
            handler.finished(this);
            return;
        }

        AssetTransaction ta = new AssetTransaction();
        try
        {
            LockingViolationEvent event;
            // nextEvent returns null once the queue is empty, and it clears the handler's current
            // action at that point. A false result for any event aborts the run: the plugin shows
            // the event's message, and the UserCancelledException leads into the rollback path
            // below.
            while ((event = handler.nextEvent(this)) != null)
            {
                if (!handleEventNow(ta, event))
                {
                    showDialogInPlugin(event.getDeleteNotAllowedMessage());
                    throw new UserCancelledException();
                }
            }
            // The server step is skipped when no parent asset was changed.
            if(!modifiedAssets.isEmpty())
            {
                ta.executeServerStep(modifiedAssets);
            }
            ta.commit();

            // save the document and reselect it
            LayoutMessage message = layoutApplication.createMessage();
            // Saving and reporting the selection go out in one message, so the stored selection
            // reflects the saved document.
            message.appendCmdSave(document, null, false);
            String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
            layoutApplication.executeMessage(message);
            layoutApplication.setCurrentDocumentSelection(message.getOutputXml(), documentKey);

            // The handler is not notified here because nextEvent already did that when the queue
            // ran empty.
            layoutApplication.unlockApplication(this);
        }
        catch (Throwable t)
        {
            // Cancellations are not logged as failures, but they are still rolled back and
            // restored like any other error.
            if (!(t instanceof UserCancelledException))
            {
                logger.severe("Failed to handle locking violation event: " + t.getMessage());
            }

            ta.rollback();

            if (restoreDocument != null)
            {
                restoreDocument.restoreNoEx();
            }

            layoutApplication.unlockApplication(this);
            handler.finished(this);

            // After cleanup the original throwable is rethrown, so callers see the real cause.
            AssetTransaction.throwThrowable(t);
        }
    }


    @Override
    public String getDescription()
    {
        return appSession.getLocalizedString("locking-violation-description", new Object[0]);
    }

    /**
     * The progress UI is hidden while the plugin shows its dialog and shown again afterwards.
     */
    private void showDialogInPlugin(String message) throws PluginException, UserCancelledException
    {
        hide();
        LayoutMessage layoutMessage = layoutApplication.createMessage();
        layoutMessage.appendCmdDialog(message);
        layoutApplication.executeMessage(layoutMessage);
        show(500);
    }

    /**
     * Returns false for anything it cannot resolve: a document that is not page based or has no
     * asset id, a missing document asset, an auto variant, placements nested too deeply, or an
     * element whose deletion is refused. Returns true after the event's commands were executed or
     * the detach was done.
     */
    private boolean handleEventNow(AssetTransaction ta, LockingViolationEvent event) throws Exception
    {
        // The confirmation is skipped when the event demands it or when the preference
        // confirm-detaching-placements is false; the preference defaults to true.
        boolean force = event.isForce() || !layoutApplication.getPreferencesXml().getAttrBoolean("confirm-detaching-placements", true);

        if (!(event.getDocument() instanceof PageBasedDocument))
        {
            return false;
        }

        document = (PageBasedDocument)event.getDocument();

        long documentAssetId = document.getAssetID();
        if(documentAssetId <= 0)
        {
            return false;
        }

        // A checked-out version is wrapped in a temporary copy so the edits do not touch the
        // registered asset; otherwise the current version is loaded.
        if(documentAssetRef == null)
        {
            // load the asset or version associated with this document
            documentAssetRef = appSession.getAssetRegistry().getCheckedoutVersion(documentAssetId);
            if (documentAssetRef != null)
            {
                // create temporary copy
                documentAssetRef = documentAssetRef.createTempAssetRef();
            }
            else
            {
                documentAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, documentAssetId, -2);
            }

            if(documentAssetRef == null)
            {
                logger.warning("Document asset with id " + documentAssetId + " not found");
                return false;
            }
        }

        if(AssetUtil.isAutoVariant(documentAssetRef.getAsset()))
        {
            return false;
        }

        // the violations on the document itself and its boxes
        Set<LayoutElementBox> violationLayoutElements = new ListSet<LayoutElementBox>();
        Set<AssetCacheKey> childAssetKeys = new ListSet<AssetCacheKey>();
        if (!collectViolationElements(violationLayoutElements, childAssetKeys))
        {
            return false;
        }
        // With no child assets, the commands element from the event is executed as sent, without a
        // restore point or a confirmation.
        if (childAssetKeys.isEmpty())
        {
            // no child assets involved, just execute the commands sent with the event
            LayoutMessage layoutMessage = layoutApplication.createMessage();
            AXml commandsXml = event.getContent().findEx("commands").cloneMutableDeep();
            layoutMessage.getInputXml().appendChild(commandsXml);
            layoutApplication.executeMessage(layoutMessage);
            return true;
        }

        // load the child assets
        {
        // Cleared so that it holds only the assets of this event. Null results are skipped, and
        // the later lookups then find them absent and log a warning.
        childAssetMap.clear();
        for (AssetRef loadedAsset : LoadAssetsAction.loadAssetsByKeys(this, childAssetKeys))
        {
            if (loadedAsset != null)
            {
                childAssetMap.put(loadedAsset.getId(), loadedAsset);
            }
        }
        }

        // now collect all violation boxes which should get deleted
        Collection<ViolationElement> violationElements = createViolationElementSet(violationLayoutElements);

        // verify that all violation elements may get deleted
        for(ViolationElement violationElement : violationElements)
        {
            // All or nothing: one refused element rejects the whole event before anything is
            // changed.
            if(!isDeletionAllowed(violationElement))
            {
                logger.info("locking violation: deletion not allowed for element " + violationElement.box);
                return false;
            }
        }

        // force only suppresses the dialog; the detach below still runs.
        if(!force && !this.confirmDialogShown)
        {
            showConfirmDialog(violationElements);
            this.confirmDialogShown = true;
        }

        // Replaces the temporary copy's asset with a force-loaded, detached asset once per run;
        // the check throws if the load returns null.
        if(!documentAssetLoaded)
        {
            // load the asset or version associated with this document
            AssetRef assetRef = LoadAssetsAction.forceLoadAsset(this, documentAssetRef.getAsset().getCacheKey());
            Check.notNull(assetRef, "Document asset with id " + documentAssetId + " not found", new Object[0]);

            documentAssetRef.setAsset(assetRef.detachAsset());

            documentAssetLoaded = true;
        }

        // The document is saved and a restore point taken before the first change, so the failure
        // path in execute can return to this state.
        if (restoreDocument == null)
        {
            layoutApplication.saveDocument(document, null, true, false);
            restoreDocument = layoutApplication.createRestoreDocument(document, 1);
        }

        doDetach(ta, event, violationElements);
        
        // Only parents that report new, deleted or modified content, including changes further
        // down, are collected; the set removes duplicates.
        for(ViolationElement violationElement : violationElements)
        {
            if(violationElement.parentAsset.getAsset().isNewDeletedOrModifiedRecursive())
            {
                modifiedAssets.add(violationElement.parentAsset);
            }
        }

        return true;
    }

    /**
     * Only elements with a placed asset matter. If any placed asset has more than one placement in
     * its parent, the stronger asset-elements question is asked; otherwise any placed asset leads
     * to the assets question. For example, the same asset placed in two frames of its parent
     * counts 2, so the elements question is used. With no placed asset, no dialog appears.
     * Cancelling throws UserCancelledException and leaves the progress UI hidden.
     */
    private void showConfirmDialog(Collection<ViolationElement> violationElements) throws UserCancelledException
    {
        boolean isDetachAsset = false;
        boolean isDetachAssetElement = false;
        for (ViolationElement violationElement : violationElements)
        {
            if(violationElement.asset == null)
            {
                continue;
            }

            isDetachAsset = true;

            int placementCount = violationElement.parentAsset
                    .struct()
                    .getChildAssetElementRelIter(violationElement.asset.getId(), 0, AssetTyping.AssetRelType.ACTUAL)
                    .count();

            if (placementCount > 1)
            {
                isDetachAssetElement = true;
                break;
            }
        }

        if(isDetachAsset || isDetachAssetElement)
        {
            String title = appSession.getLocalizedString("action-asset-disconnect-assets", new Object[0]);
            String message = appSession.getLocalizedString(
                isDetachAssetElement ?
                    "action-disconnect-asset-elements-question-user" :
                    "action-disconnect-assets-question-user",
                new Object[0]);

            hide();
            if (!DialogFactory.showConfirmDialog(title, message, getOwnerWindowComponent()))
            {
                throw new UserCancelledException();
            }
            show(500);
        }
    }

    /**
     * For each box, the asset is taken from the child map when the box is a frame whose asset id
     * is not -1. A parent frame belonging to the document asset counts as no parent, and the
     * document asset then acts as parent asset. For a box inside the frame of placed asset 42, the
     * parent asset becomes childAssetMap entry 42. If that entry is missing, it falls back to the
     * document with a warning.
     */
    private Collection<ViolationElement> createViolationElementSet(Set<LayoutElementBox> violationLayoutElements)
    {
        List<ViolationElement> result = new ArrayList<ViolationElement>();
        for (LayoutElementBox box : violationLayoutElements)
        {
            AssetRef asset = null;

            if(box.isFrame())
            {
                if (box.getAssetID() != -1L)
                {
                    asset = childAssetMap.get(box.getAssetID());
                    if (asset == null)
                    {
                        logger.warning("asset for frame " + box + " does not exist");
                    }
                }
            }

            LayoutElementBox parentFrame = box.getParentFrame();
            if(parentFrame != null && parentFrame.getAssetID() == document.getAssetID())
            {
                parentFrame = null; // on the document itself, no parent
            }

            AssetRef parentAsset = documentAssetRef;
            if(parentFrame != null)
            {
                parentAsset = childAssetMap.get(parentFrame.getAssetID());
                if(parentAsset == null)
                {
                    logger.warning("asset for frame " + parentFrame + " does not exist");
                    parentAsset = documentAssetRef;
                    parentFrame = null;
                }
            }

            result.add(new ViolationElement(box, parentFrame, asset, parentAsset));
        }
        return result;
    }

    /**
     * Keeps only the topmost violating elements and maps media content and text to their
     * containing box. Boxes are deduplicated by UID across events, and cache keys are collected
     * for the assets placed in frames and for the asset of a parent frame inside which a box sits.
     * Returns false when that parent frame is itself inside another placed asset, which is two
     * levels deep.
     */
    private boolean collectViolationElements(Set<LayoutElementBox> violationElements, Set<AssetCacheKey> childAssetKeys)
    {
        long documentAssetId = documentAssetRef.getId();

        for (LayoutElement element : document.getAllElements())
        {
            // collect all topmost elements with locking violations
            if (isLockingViolation(element) && !isLockingViolationOnAnyParent(element))
            {
                if (LayoutElementMediaContent.isMediaContentElement(element)
                        || element.getType() == LayoutElementText.TYPE)
                {
                    // use the containing box
                    element = element.getParentElement();
                }

                if (element.getType() != LayoutElementBox.TYPE)
                {
                    logger.warning("received locking violation event on non-box element: " + element);
                    continue;
                }

                // avoid double detach in case we have multiple violations on the same element
                if (!deletedUidSet.add(((LayoutElementBox) element).getUid()))
                {
                    continue; // already recorded
                }

                violationElements.add((LayoutElementBox) element);

                LayoutElementBox box = (LayoutElementBox) element;
                if(box.isFrame())
                {
                    if (box.getAssetID() != -1L)
                    {
                        long childAssetId = box.getAssetID();
                        childAssetKeys.add(new AssetCacheKey(childAssetId, 0, 0));
                    }
                }

                // it is possible that a box in an instance is marked as a violation and in this case we need to know the
                // asset
                LayoutElementBox parentFrame = box.getParentFrame();
                if (parentFrame != null)
                {
                    if (parentFrame.getAssetID() != documentAssetId)
                    {
                        LayoutElementBox parentParentFrame = parentFrame.getParentFrame();

                        if (parentParentFrame != null && parentParentFrame.getAssetID() != documentAssetId)
                        {
                            return false;
                        }
                        else
                        {
                            int pathId = 0;

                            AssetRef docAsset = documentAssetRef;
                            // The cache key for the parent frame's asset uses path id -2 when the
                            // document asset has an actual child rel for it under -2, and 0
                            // otherwise.
                            if (docAsset.struct().getChildAssetRel(parentFrame.getAssetID(), -2, AssetTyping.AssetRelType.ACTUAL) != null)
                            {
                                pathId = -2;
                            }

                            childAssetKeys.add(new AssetCacheKey(parentFrame.getAssetID(), 0, pathId));
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean isLockingViolation(LayoutElement element)
    {
        return element.xml().getAttrBoolean(ATTR_DELETE_LOCK_VIOLATION, false)
            || element.xml().getAttrBoolean(ATTR_CONTENT_LOCK_VIOLATION, false);
    }

    /**
     * Starts at the parent, so a flag on the element itself does not count.
     */
    private static boolean isLockingViolationOnAnyParent(LayoutElement element)
    {
        element = element.getParentElement();
        while (element != null)
        {
            if (isLockingViolation(element))
            {
                return true;
            }
            element = element.getParentElement();
        }
        return false;
    }

    /**
     * With no placed asset, a box directly on the document may always be removed; inside a placed
     * asset, that asset must be checked out inside the document asset. With a placed asset,
     * delete-locked article frames, frames with story-link content and assets without detach
     * permission are refused before the same parent rule applies.
     */
    private boolean isDeletionAllowed(ViolationElement e)
    {
        if(e.asset == null)
        {
            if(e.parentFrame == null)
            {
                return true;
            }

            // the parent asset must be checked out inside the document asset
            return e.parentAsset.getAsset().getCheckedOutInsideId() == documentAssetRef.getId();
        }
        else
        {
            // deleting article frames or frames with story links is not allowed
            if(e.isDeleteLockViolation && e.box.isArticleFrame())
            {
                return false;
            }
            if(e.box.isFrame() && e.box.hasStoryLinkContent())
            {
                return false;
            }

            if(!AssetPermissionManager.getPermissionDetach(e.parentAsset, new AssetRef[]{e.asset}))
            {
                return false;
            }

            if(e.parentFrame == null)
            {
                return true;
            }

            return e.parentAsset.getAsset().getCheckedOutInsideId() == documentAssetRef.getId();
        }
    }

    /**
     * All elements are changed locally first, then one message executes the document, carrying a
     * copy of the event's command when one is present.
     */
    private void doDetach(AssetTransaction ta, LockingViolationEvent event, Collection<ViolationElement> violationElements) throws Exception
    {
        // delete the violation elements
        for(ViolationElement e : violationElements)
        {
            e.delete();
        }

        LayoutMessage message = layoutApplication.createMessage();
        message.appendCmdExecute(document);

        // pass on the command sent with the event, if any
        AXml commandXml = event.getContent().find("commands.command");
        if(commandXml != null)
        {
            AXml commandsXml = message.getInputXml().create("commands");
            commandsXml.appendChild(commandXml.cloneMutableDeep());
        }

        layoutApplication.executeMessage(message);
    }
}
