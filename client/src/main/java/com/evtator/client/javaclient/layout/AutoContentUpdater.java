/*
 * Watches asset change events and, when the current user checks in a newer version of an asset
 * placed in a document open in the layout application, queues a job to put the new content into
 * that document. assetsChanged filters the changed assets and calls addJob for each placement
 * whose stored child version is older than the asset's version. addJob drops duplicates and starts
 * a background ContentUpdateAction only if none is already pending. The action locks the layout
 * application, handles every queued job for one document inside an asset transaction, then removes
 * finished jobs and schedules itself again while jobs remain. The job queue and the pending-action
 * field are shared between event callbacks and the background action, and both are guarded by the
 * queue's monitor.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Listen to AssetEvents. If our layout application has documents open and our user corrects images (checkin new
 * versions), the application will update the contents of affected frames automatically.
 */
final class AutoContentUpdater implements AssetEventListener {

    private final LayoutApplication layoutApplication;
    private final DocumentRegistry registry;
    /**
     * Shared between the listener callbacks and the background action; every read or write happens
     * inside synchronized (jobQueue).
     */
    private final List<Job> jobQueue = new LinkedList<Job>();
    /**
     * Non-null while an action is scheduled or running, which keeps at most one update action
     * alive; it is only changed under the jobQueue lock.
     */
    private ContentUpdateAction updateAction;

    AutoContentUpdater(LayoutApplicationInteractive layoutAppInteractive) {
        this.layoutApplication = layoutAppInteractive.getLayoutApplication();
        this.registry = layoutAppInteractive.getDocumentRegistry();

        // Registration lasts until dispose() is called, so each instance must be disposed to stop
        // receiving events.
        AbstractApplication.getInstance().getAssetManager().addListener(this);
    }

    /**
     * One pending update of a single child asset inside a single document; the document is kept
     * only by id so it can be looked up again in the registry when the job runs.
     */
    private static final class Job {
        final long documentAssetId;
        final AssetRef childAssetRef;
        /**
         * Set when the action starts processing the job, so the finally block of executeI removes
         * it even if processing threw.
         */
        boolean done;

        Job(AssetRef documentAsset, AssetRef childAsset) {
            this.documentAssetId = documentAsset.getId();
            this.childAssetRef = childAsset;
        }
    }

    void dispose() {
        AbstractApplication.getInstance().getAssetManager().removeListener(this);
    }

    private void addJob(AssetRef documentAsset, AssetRef childAsset) {
        if (childAsset.getCurrversion() != 0) {
            // only handle checkin of new versions here
            return;
        }
        // Jobs are deduplicated by the pair of document id and child id, so repeated change events
        // for the same placement queue one job.
        synchronized (jobQueue) {
            for (Job job : jobQueue) {
                if (job.documentAssetId == documentAsset.getId()
                        && job.childAssetRef.getId() == childAsset.getId()) {
                    // job was already added
                    return;
                }
            }
            jobQueue.add(new Job(documentAsset, childAsset));
            // A running action picks the new job up later, either through nextJob for the same
            // document or by rescheduling itself in its finally block.
            if (this.updateAction != null) {
                return;
            }
            this.updateAction = new ContentUpdateAction();
            ActionManager.execute(this.updateAction);
        }
    }

    @SuppressWarnings("synthetic-access")
    private final class ContentUpdateAction extends Action {

        private LayoutDocumentRestore restoreDocument;
        private PageBasedDocument document;
        private AssetRef documentAssetRef;

        ContentUpdateAction() {
            // Runs off the event thread; when the layout query window exists, the window becomes
            // the owner and supplies the progress display.
            setBackgroundAction(true);
            AbstractWindow window = AutoContentUpdater.this.layoutApplication.getLayoutWindowController().getLayoutQueryWindow();
            if (window != null) {
                setOwner(window);
                setProgressListener(window.getProgressListener(this, true));
            }
        }

        @Override
        protected void execute() throws UserCancelledException, Throwable {

            // A cancellation is passed on without a dialog; any other failure is shown to the user
            // in an exception dialog on the Swing event thread and then rethrown.
            try {
                executeI();
            } catch (final UserCancelledException e) {
                throw e;
            } catch (final Throwable e) {    // show exception dialog
                final String message = appSession.getLocalizedString("auto-content-update-failed");
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ExceptionDialog.showDialog(null, new DetailedException(message, e), null, null);
                    }
                });
                throw e;
            }
        }

        private void executeI() throws UserCancelledException, Throwable {
            // If the lock cannot be taken, every queued job is dropped and updateAction is cleared
            // so the next change event can start a fresh action.
            if (! lockLayoutApplication()) {
                logger.warning("Cannot do automatic content update: layout application is locked");
                synchronized (jobQueue) {
                    jobQueue.clear();
                    updateAction = null;
                }
                return;
            }

            AssetTransaction ta = new AssetTransaction();
            try {
                try {
                    registry.validate(this);
                    // firstJob also sets document and documentAssetRef; null means no queued job
                    // belongs to a usable open document, and the finally block still runs.
                    Job job = firstJob();
                    if (job == null) {
                        return;
                    }
                    // Save the document to layout repository. This is important in case our user corrects another
                    // image and the document gets saved. In that case, data from files from the layout repository is used. 
                    layoutApplication.saveDocument(document, null, true, false);
                    // Snapshot of the layout document, used in the catch block to undo layout
                    // changes if any job fails.
                    restoreDocument = layoutApplication.createRestoreDocument(document, 1);
                    while (job != null) {
                        // Marked before running so a job that throws is still removed afterwards
                        // instead of being retried on every run.
                        job.done = true;
                        executeJob(job);
                        // Each call rescans the queue, so jobs for this document that were added
                        // while the loop runs are processed in the same run.
                        job = nextJob(job);
                    }

                    // The server is only asked to update when some job actually changed the
                    // document asset or one of its children; otherwise the transaction commits
                    // with no server step.
                    boolean haveUpdatedAnything = documentAssetRef.getAsset().isNewDeletedOrModifiedRecursive();

                    if (haveUpdatedAnything) {
                        documentAssetRef.getAsset().setAssetManagerCmd("update");
                        ta.executeServerStep(documentAssetRef);
                    }
                    ta.commit();

                    // Only after a successful commit is the save message sent, so the layout
                    // repository does not get data the database rejected.
                    if (haveUpdatedAnything) {
                        LayoutMessage message = layoutApplication.createMessage();
                        message.appendCmdSave(document, null, false);
                        // sync the layout repository with the data in the database
                        layoutApplication.executeMessage(message);
                    }
                } catch (Throwable e) {
                    if (! (e instanceof UserCancelledException)) {
                        logger.severe("Failed to do automatic content update of document " + documentAssetRef + ": " +
                                e.getMessage());
                    }
                    // Server-side changes are rolled back and the layout document restored before
                    // the original throwable is rethrown.
                    ta.rollback();
                    if (restoreDocument != null) {
                        restoreDocument.restoreNoEx();
                    }
                    AssetTransaction.throwThrowable(e);
                }
            } finally {
                // Always unlocks; then removes the jobs marked done and, if jobs for other
                // documents or new jobs remain, schedules a new action, otherwise clears
                // updateAction.
                layoutApplication.unlockApplication(this);
                synchronized (jobQueue) {
                    for (Iterator<Job> iter = jobQueue.iterator(); iter.hasNext(); ) {
                        Job job = iter.next();
                        if (job.done) {
                            iter.remove();
                        }
                    }
                    if (! jobQueue.isEmpty()) {
                        // there are more jobs to do -> run action again
                        updateAction = new ContentUpdateAction();
                        ActionManager.execute(updateAction);
                    } else {
                        updateAction = null;
                    }
                }
            }
        }

        /**
         * Tries up to 10 times with a 1000 ms timeout each, so it waits about 10 seconds at most,
         * and stops early if the action is cancelled or the application shuts down.
         */
        private boolean lockLayoutApplication() {
            try {
                for (int i = 0; i < 10; i++) {
                    if (layoutApplication.lockApplication(this, 1000L)) {
                        return true;
                    }
                    if (isCanceled() || AppEnvironment.isShutdown()) {
                        return false;
                    }
                }
                return false;
            } catch (UserCancelledException e) {
                return false;
            }
        }

        /**
         * Returns the first job and sets {@link #documentAssetRef} and {@link #document}.
         */
        private Job firstJob() throws UserCancelledException {
            // -1 matches no document id, so the first job always gets a registry lookup.
            long lastDocumentAssetId = -1;
            for (int i = 0; ; i++) {
                Job job;
                synchronized (jobQueue) {
                    // The first pass only peeks at the head; each later pass discards the rejected
                    // head job for good and peeks at the next one.
                    if (i > 0) {
                        jobQueue.remove(0);
                        if (jobQueue.isEmpty()) {
                            return null;
                        }
                        job = jobQueue.get(0);
                    } else {
                        job = jobQueue.get(0);
                    }
                }
                // Jobs whose document was just rejected are skipped without another lookup; for
                // example with [A1, A2, B1] and document A not usable, A1 and A2 are removed and
                // B1 is looked up.
                if (lastDocumentAssetId != job.documentAssetId) {
                    lastDocumentAssetId = job.documentAssetId;
                    DocumentRegistry.RegistryEntry entry = registry.getEntryByAssetId(job.documentAssetId);
                    if (entry != null) {
                        // Book assets and documents missing from the layout repository are not
                        // updated; their jobs are discarded.
                        if (! layoutApplication.isBookAsset(entry.assetRef)) {
                            try {
                                document = PageBasedDocument.cast(layoutApplication.reportDocument(entry.documentUid,
                                        new LayoutMessage.ReportOptions()));
                                if (document != null) {
                                    documentAssetRef = entry.assetRef.createTempAssetRef();
                                    // The returned job stays at the head of the queue and is
                                    // removed in the finally block of executeI once marked done.
                                    return job;
                                }
                            } catch (PluginException e) {
                                // document is not in layout repository
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns the next job for the current document or null.
         */
        private Job nextJob(Job job) {
            // Returns the first job that is not done for the same document, in queue order, or
            // null when that document has no more work.
            synchronized (jobQueue) {
                for (Job j : jobQueue) {
                    if (j.done) {
                        continue;
                    }
                    if (j.documentAssetId == job.documentAssetId) {
                        return j;
                    }
                }
                return null;
            }
        }

        private void executeJob(Job job) throws Exception {
            logger.info("AutoContentUpdater got job: " + documentAssetRef + " <-- " + job.childAssetRef);
            AssetRef childAssetRef = job.childAssetRef;
            // A registered ref is copied into a temporary ref; otherwise the child asset is loaded
            // through LoadAssetsAction.
            if (childAssetRef.isRegistered()) {
                childAssetRef = childAssetRef.createTempAssetRef();
            } else {
                childAssetRef = LoadAssetsAction.loadAsset(this,
                        new AssetCacheKey(childAssetRef.getId(), 0, 0, childAssetRef.getCcn()));
            }
            // No update while the current user has the child checked out or while its
            // checked-out-inside id is set.
            if (childAssetRef.getAsset().getCheckedOutBy() == ApplicationSession.getSession().getUserID()
                    || childAssetRef.getAsset().getCheckedOutInsideId() != -1) {
                return;
            }
            ChildAssetRel childRel = documentAssetRef.struct().getChildAssetRel(childAssetRef.getId(),
                    0, AssetTyping.AssetRelType.ACTUAL);
            if (childRel == null) {
                // documentAssetRef does not have a relation to childAssetRef
                return;
            }
            if (documentAssetRef.getAsset().struct().getChildAssetRel(childAssetRef.getId(),
                    -2, AssetTyping.AssetRelType.ACTUAL) != null) {
                // childAssetRef has already been updated
                return;
            }
            // Without the update-content flag, an update is needed only if some placement stores
            // an older child version: the asset version for attributes-only placements, else the
            // content version; for example stored 3 against content version 4 means an update.
            if (! childRel.isHasUpdateContent()) {
                boolean hasContentUpdate = false;
                for (ChildAssetElementRel childElemRel : documentAssetRef.struct().getChildAssetElementRelIter(
                        childAssetRef.getId(), 0, AssetTyping.AssetRelType.ACTUAL)) {
                    int version = (childElemRel.isPlacedAttributesOnly()
                            ? childAssetRef.getAsset().getVersion() : childAssetRef.getAsset().getContentVersion());
                    if (childElemRel.getChildVersion() < version) {
                        hasContentUpdate = true;
                        break;
                    }
                }
                if (! hasContentUpdate) {
                    // documentAssetRef does not have an update for childAssetRef
                    return;
                }
            }
            // If any placed box is a transformed story link that carries evtator tags, the whole
            // job is skipped and the document keeps its old content.
            for (ChildAssetElementRel childElemRel : documentAssetRef.struct().getChildAssetElementRelIter(
                    childAssetRef.getId(), 0, AssetTyping.AssetRelType.ACTUAL)) {
                Collection<LayoutElementBox> boxes = document.getBoxesByElementRel(childElemRel);
                for (LayoutElementBox box : boxes) {
                    // no automatic update if a transformed story link box carries evtator tags
                    if (! box.hasStoryLinkContent()
                            || ! AssetTransformationUtil.isTransformation((AssetElementRel) childElemRel)) {
                        continue;
                    }

                    EvtatorTagUpdater tagUpdater = new EvtatorTagUpdater(layoutApplication, true);
                    AssetPlacement placement = AssetPlacementUtil.createFromElementRel(childAssetRef,
                            (AssetElementRel) childElemRel);
                    EvtatorTagUpdater.LayoutEvtatorTags evtatorTags = tagUpdater.getEvtatorTags(box, placement,
                            documentAssetRef, childElemRel);
                    if (evtatorTags.exists()) {
                        return;
                    }
                }
            }

            logger.info("auto content update: " + documentAssetRef + " <-- " + childAssetRef);
            // Geometry is locked for auto variants of the document asset; the child lock is always
            // requested.
            boolean geometryLock = AssetUtil.isAutoVariant(documentAssetRef.getAsset());
            boolean childLock = true;
            LayoutUtil.updateAssetContent(this, document, documentAssetRef, documentAssetRef, childAssetRef,
                    geometryLock, childLock);
        }

        @Override
        public String getDescription() {
            return appSession.getLocalizedString("auto-content-update-action");
        }
    };

    @Override
    public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
    }

    @Override
    public void assetsNew(AssetRef[] assets) {
    }

    @Override
    public void assetsRemoved(AssetRef[] assets) {
    }

    @Override
    public void assetsChanged(AssetRef[] updatedAssets) {
        // Nothing to update while no document is registered.
        if (registry.size() == 0) {
            return;
        }
        // The preference defaults to true, so updates happen unless the user turned them off.
        if (! layoutApplication.getPreferencesXml().getAttrBoolean("auto-content-update-own-assets", true)) {
            return;
        }

        int userId = ApplicationSession.getSession().getUserID();
        // update candidates
        Map<Long, AssetRef> assetMap = null;
        // oldest check-out time of all active documents
        long oldestCheckedOutTime = Long.MAX_VALUE;
        // Documents without a check-out date are ignored; if none has one, the value stays
        // Long.MAX_VALUE and every candidate is skipped by the check below.
        for (DocumentRegistry.RegistryEntry entry : registry.getEntries()) {
            Date checkedOutDate = entry.assetRef.getAsset().getCheckedOutDate();
            if (checkedOutDate != null) {
                oldestCheckedOutTime = Math.min(oldestCheckedOutTime, checkedOutDate.getTime());
            }
        }
        long now = System.currentTimeMillis();

        for (AssetRef assetRef : updatedAssets) {
            Asset asset = assetRef.getAsset();
            if (asset.getCurrversion() != 0) {
                continue;
            }
            // A candidate must be modified by this user, not checked out by this user, not checked
            // out inside another asset, and have a modification date.
            if ((asset.getModifiedBy() == userId) && (asset.getCheckedOutBy() != userId)
                    && (asset.getCheckedOutInsideId() == -1)
                    && (asset.getModifiedDate() != null)) {
                long modifiedTime = asset.getModifiedDate().toMilliseconds();
                if (modifiedTime < oldestCheckedOutTime) {
                    // modified before the oldest check-out -> obviously no document has to be updated
                    continue;
                }
                // 15*60*1000 is 900000 ms, so a change made 16 minutes ago is ignored.
                if (modifiedTime <= now - 15*60*1000L) {
                    // only consider modifications of the last 15 minutes
                    continue;
                }
                // Only assets with an actual parent relation can be placed in a document; the map
                // is created lazily and stays null when there are no candidates.
                if (asset.struct().getParentAssetRelIter(AssetTyping.AssetRelType.ACTUAL).exists()) {
                    if (assetMap == null) {
                        assetMap = new HashMap<Long, AssetRef>(updatedAssets.length);
                    }
                    assetMap.put(Long.valueOf(assetRef.getId()), assetRef);
                }
            }
        }
        if (assetMap == null) {
            return;
        }

        // search for used assets
        for (DocumentRegistry.RegistryEntry entry : registry.getEntries()) {
            AssetRef documentAssetRef = entry.assetRef;
            Date checkedOutDate = documentAssetRef.getAsset().getCheckedOutDate();
            // Documents that are not checked out are never updated.
            if (checkedOutDate == null) {
                continue;
            }
            long checkedOutTime = checkedOutDate.getTime();
            // search references to updated assets in document's relation
            for (ChildAssetElementRel childElemRel : documentAssetRef.struct().getChildAssetElementRelIter(
              AssetTyping.AssetRelType.ACTUAL)) {
                AssetRef childAsset = assetMap.get(Long.valueOf(childElemRel.getChildAsset()));
                if (childAsset == null) {
                    continue;
                }
                // Every asset in the map passed the non-null modified-date check, so this call has
                // a date; changes made before this document's check-out are skipped.
                if (childAsset.getAsset().getModifiedDate().toMilliseconds() <= checkedOutTime) {
                    continue;
                }
                // Same version rule as in executeJob: asset version for attributes-only
                // placements, content version otherwise.
                int version = (childElemRel.isPlacedAttributesOnly() ? childAsset.getAsset()
                        .getVersion() : childAsset.getAsset().getContentVersion());
                if (childElemRel.getChildVersion() < version) {
                    addJob(documentAssetRef, childAsset);
                }
            }
        }
    }

}
