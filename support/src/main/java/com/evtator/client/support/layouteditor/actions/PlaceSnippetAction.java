/*
 * Places an InDesign snippet asset on a page, commits the document, and then records which boxes
 * the snippet created. It does this by comparing the document's box UIDs before placement with
 * those after the commit. Placement happens on a cloned document under the model lock. The lock is
 * released before CommitChangesAction runs, because the commit locks the model itself. If the
 * commit or the UID comparison fails, the snippet is removed from the model under a short lock and
 * the exception is rethrown.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentHelper;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.Snippet;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaceSnippetAction extends LayoutEditorAction {

    private final long snippetAssetId;
    private Page targetPage;
    private final Point2D.Double targetOffset;
    private AssetRef snippetAssetRef;

    // save some state for execute()/executeInternal()
    private Document document;

    /**
     * Stays null until execute has placed the snippet; getSnippet exposes it afterwards.
     */
    private Snippet snippet;

    /**
     * Unlike pagearea placement, the target is always a page, so the drop point is snapped to the
     * grid in page coordinates without any offset conversion.
     */
    public PlaceSnippetAction(ApplicationSession appSession, LayoutEditorModel model, long pageareaAssetId, Page targetPage, Point2D.Double targetOffset) {
        super(appSession, model);

        // align topleft corner of the placed snippet with the grid
        Point2D.Double dropLocation = new Point2D.Double(targetOffset.x, targetOffset.y);
        Point2D.Double newDropLocation = LayoutEditorSupport.getTopLeftGridPosition(targetPage.getAssetFormat(), targetPage.isRightSide(), dropLocation, 2.8346457F);

        this.snippetAssetId = pageareaAssetId;
        this.targetPage = targetPage;
        this.targetOffset = newDropLocation;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("layout-editor-action-place-snippet");
    }

    public Snippet getSnippet() {
        return snippet;
    }

    @Override
    protected void execute() throws Exception {
        if (model.isReadonly()) {
            throw new IllegalStateException(getClass().getName() + " called on readonly model");
        }

        // load the snippet asset and check that it can be placed
        snippetAssetRef = ClientAssetCache.getInstance().getSync(this, new AssetCacheKey(this.snippetAssetId));
        // An asset that is missing or not readable by the current user fails here, before the
        // model is locked.
        Check.notNull(snippetAssetRef, "Snippet asset with id {0} does not exist or is not accessable for the current user", new Object[]{this.snippetAssetId});

        if (!LayoutSupport.isInDesignSnippet(snippetAssetRef)) {
            throw new IllegalArgumentException("Placed asset is not an InDesign Snippet asset");
        }

        model.lockModel(this, 60000L);
        // Declared outside the try so the post-commit block can compare against it.
        Set<String> oldUids;
        try {
            // clone document to allow roll back
            this.document = model.cloneDocument(targetPage.getDocument());
            targetPage = this.document.findComponent(targetPage);

            // Taken from the clone before placement, so it holds only the boxes that already
            // existed.
            oldUids = getAllBoxUidsOfDocument();

            this.snippet = placeSnippet();
        } finally {
            // release the model so that the following commit can lock it again
            model.unlockModel(this, true);
        }

        // Anything thrown from here on triggers the rollback below, because the snippet is already
        // in the model.
        try {
            // commit and reconnect document and its components as the
            // layout engine could have modified boxes when committing a document
            CommitChangesAction action2 = new CommitChangesAction(appSession, model);
            executeNextEx(action2);

            // The document is re-read from the model because the commit may have changed or
            // replaced its boxes.
            this.document = model.getDocument();

            List<String> snippetBoxUids = new ArrayList<String>();
            Set<String> newUids = getAllBoxUidsOfDocument();
            // Every UID not present before placement is counted as a snippet box. For example, old
            // {a, b} and new {a, b, c, d} give [c, d]. The list order follows HashSet iteration,
            // not document order.
            for (String uid : newUids) {
                if (!oldUids.contains(uid)) {
                    snippetBoxUids.add(uid);
                }
            }
            this.snippet.setBoxUids(snippetBoxUids);

        } catch (Exception e) {
            // rollback
            Thread.interrupted(); // reset interruption
            // A shorter timeout than the main lock, and Thread.interrupted above clears the flag
            // first, so the wait is not cut short by an earlier interrupt.
            model.lockModel(this, 2000L);
            try {
                // Removes the placed snippet and marks the model changed so the removal is saved
                // later.
                DocumentHelper.removeSnippet(this.snippet);
                model.setDirty(true);
                model.setModified(true);
            } finally {
                model.unlockModel(this, true);
            }
            // The original exception is rethrown so the caller still sees the failure after the
            // rollback.
            throw e;
        }
    }

    /**
     * Reads this.document, so it reflects whichever document execute has set at the time of the
     * call.
     */
    private Set<String> getAllBoxUidsOfDocument() {
        Set<String> uids = new HashSet<String>();
        for (Box box : this.document.getBoxes()) {
            uids.add(box.getUid());
        }
        return uids;
    }

    private Snippet placeSnippet() throws Exception {
        // Only the "master" storage item is used; without it the snippet cannot be placed.
        StorageItem storage = snippetAssetRef.struct().getStorageItem("master");
        if (storage == null) {
            throw new Exception("No placeable storage item found for asset " + snippetAssetRef.getDisplayName());
        }
        AssetPlacement placement = AssetPlacementUtil.createAssetPlacement(snippetAssetRef, storage.getElementEx(), storage);
        // The manager adds the snippet to the cloned page, and its boxes get UIDs that the
        // post-commit comparison will pick up.
        Snippet snippet = manager.placeSnippet(placement, targetPage, targetOffset);

        // model has not yet been changed, so do that now:
        model.setDocument(this.document);
        // The clone becomes the model's document before the commit, so CommitChangesAction commits
        // the placed snippet.
        model.setDirty(true);
        model.setModified(true);
        model.setHasUncommittedChanges(true);

        return snippet;
    }
}
