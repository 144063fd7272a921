/*
 * Restores the placements that boxes had in the original asset this auto client variant was
 * derived from. The constructor finds that original through the variant's parent relation, and
 * execute locks the model and runs executeInternal on a cloned document. It batch-loads the child
 * assets placed in the original. For each target box with a manual placement, it either re-places
 * the original asset or detaches the current placement. Placement alternatives are then
 * revalidated for each affected group, and the clone is installed as the model's document with the
 * dirty, modified and uncommitted flags set.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.misc.ListSet;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.util.Check;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Revert manual placements on boxes in existing documents.
 * Children are children of the given original asset.
 * This action will only manipulate local data, use commit action to upload the modified document DOM
 */
public class RevertManualPlacementsAction extends LayoutEditorAction
{
    private Document document;

    private final Collection<Box> targetBoxes;
    /**
     * Id of the original asset, taken from the variant's parent relation.
     */
    private final long originalId;


    public RevertManualPlacementsAction(ApplicationSession appSession, LayoutEditorModel model,
        Collection<Box> targetBoxes) {
        super(appSession, model);

        long parentId = -1;
        // documentAssetRef is the inherited reference to the edited document; only its VARIANT
        // parent relations are scanned.
        for (ParentAssetRel parentRel : documentAssetRef.getAsset().struct().getParentAssetRelIter(
            AssetTyping.AssetRelType.VARIANT))
        {
            // The first non-deleted relation with subtype VARIANT_CLIENT_AUTO decides the
            // original; deleted relations and other subtypes are ignored.
            if (!parentRel.isDeleted() && AssetTyping.AssetRelSubType.VARIANT_CLIENT_AUTO == parentRel.getSubtype())
            {
                parentId = parentRel.getParentAsset();
                break;
            }
        }
        // -1 means no such relation was found, so the document is not an auto client variant.
        if (parentId == -1)
            throw new IllegalStateException(
                "RevertManualPlacementsAction must only be called on auto client variants");

        this.targetBoxes = targetBoxes;
        this.originalId = parentId;
    }


    @Override public String getDescription()
    {
        return appSession.getLocalizedString("layout-editor-action-revert-manual-placements");
    }

    @Override protected void execute() throws UserCancelledException, Exception
    {
        if (model.isReadonly())
            throw new IllegalStateException(getClass().getName() + " called on readonly model");

        model.lockModel(this, 60000);
        try
        {
            executeInternal();
        }
        finally
        {
            model.unlockModel(this, true);
        }
    }

    private void executeInternal() throws Exception
    {
        // work on a copy of the current document
        document = model.cloneDocument(model.getDocument());
        // Maps the caller's boxes to their counterparts in the clone. When none are found, the
        // model is left unchanged.
        List<Box> boxes = document.findComponents(targetBoxes);
        if (boxes.isEmpty())
            return;

        // get original document asset ref to read its children
        AssetRef originalAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, originalId, 0);
        Check.notNull(originalAssetRef, "original asset with id {0} not found for variant {1}", originalId, documentAssetRef);


        // All needed child assets are loaded in one batch before the loop, so revertBox only has
        // to look them up.
        AssetRef[] originalChildAsssets = loadOriginalChildAssets(originalAssetRef, boxes);

        // A set, so each group is revalidated once even when several of its boxes are reverted.
        Set<Integer> groupIds = new ListSet<>();
        for (Box box : boxes)
        {
            // Text boxes are handled through getFirstTextBox, the same substitution
            // loadOriginalChildAssets makes, so both use the same box uid.
            if (box.isTextBox())
                box = box.getFirstTextBox();

            // Boxes without a manual placement keep their content.
            if (!box.hasManualPlacement())
                continue;

            int groupId = box.getGroupId();
            // -1 is treated as no group.
            if (groupId != -1)
                groupIds.add(groupId);

            revertBox(box, originalAssetRef, originalChildAsssets);

            // mark the page with state bit 2
            box.getPage().setStateBits(new Integer[] { 2 });

        }

        // revalidate placement alternatives of affected groups
        for (Integer groupId : groupIds)
            model.validatePlacementAlternativesOfGroupLocal(document.getBoxesByGroupId(groupId));

        // The model receives the clone only after every box has been processed.
        model.setDocument(document);
        model.setDirty(true);
        model.setModified(true);
        model.setHasUncommittedChanges(true);
    }

    /**
     * Builds one key for each manual-placement box that has a child element relation in the
     * original, using the related child asset id and version. As a Set, it holds equal keys once.
     * With no keys, no load call is made and an empty array is returned.
     */
    private AssetRef[] loadOriginalChildAssets(AssetRef originalAssetRef, Collection<Box> boxes)
        throws UserCancelledException, Exception
    {
        Set<AssetCacheKey> keys = new ListSet<>();
        for (Box box : boxes)
        {
            if (box.isTextBox())
                box = box.getFirstTextBox();

            if (!box.hasManualPlacement())
                continue;

            String uid = box.getUid();
            ChildAssetElementRel originalElementRel = getChildElementRelViaExternalId(originalAssetRef.getAsset(), uid);
            if (originalElementRel != null)
            {
                keys.add(new AssetCacheKey(originalElementRel.getChildAsset(), originalElementRel.getChildVersion(), -1));
            }
        }

        if (keys.isEmpty())
            return new AssetRef[0];
        else
            return LoadAssetsAction.loadAssetsByKeys(this, keys);
    }

    /**
     * Has three outcomes. The box is left alone when the original document has no element with its
     * uid. Its placement is detached when the original element had nothing placed or the placed
     * asset was not loaded. Otherwise the original asset is placed again.
     */
    private void revertBox(Box box, AssetRef originalAssetRef, AssetRef[] originalChildAsssets)
    {
        String uid = box.getUid();

        // there must be a corresponding element in the original document:
        if (getElementViaExternalId(originalAssetRef.getAsset(), uid) == null)
        {
            logger.info("cannot revert manual placement in box " + uid
                + ": box does not exist in original document");
            return;
        }

        ChildAssetElementRel originalElementRel = getChildElementRelViaExternalId(originalAssetRef.getAsset(), uid);
        if (originalElementRel == null)
        {
            detachPlacement(box);
            return;
        }

        long id = originalElementRel.getChildAsset();
        int version = originalElementRel.getChildVersion();
        AssetRef originalPlacedAsset = AssetUtil.findByIdAndVersion(originalChildAsssets, id, version);
        if (originalPlacedAsset == null)
        {
            detachPlacement(box);
            return;
        }

        logger.info("revert manual placement in box " + uid + ": " + originalPlacedAsset.getDisplayName());

        // The loaded asset goes through model.addChildAsset, and the returned reference, not the
        // loaded one, is used for the new placement.
        originalPlacedAsset = model.addChildAsset(originalPlacedAsset);
        Placement newPlacement = Placement.createPlacement(originalPlacedAsset, originalElementRel, true);
        box.setNewPlacement(newPlacement, false);

        // force bitmap preview re-rendering
        box.setPreview(null);
    }

    /**
     * A box without a placement is left as it is, including its preview.
     */
    private void detachPlacement(Box box)
    {
        Placement placement = box.getPlacement();
        if (placement != null)
        {
            box.detachPlacement();

            // force bitmap preview re-rendering
            box.setPreview(null);
        }

    }

    /**
     * Get corresponding old element via external ID
     */
    private ChildAssetElementRel getChildElementRelViaExternalId(Asset asset, String externalId)
    {
        // Scans the ACTUAL child element relations in order; the first relation whose external id
        // equals the box uid is returned, or null when none matches.
        for (ChildAssetElementRel elemRel
            : asset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL))
        {
            if (externalId.equals(elemRel.getIdExtern()))
            {
                return elemRel;
            }
        }
        return null;
    }

    /**
     * Get corresponding old element via external ID
     */
    private AssetElement getElementViaExternalId(Asset asset, String externalId)
    {
        // Runs the same scan over the ACTUAL asset elements; revertBox uses it to check that the
        // box existed in the original at all.
        for (AssetElement element
            : asset.struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL))
        {
            if (externalId.equals(element.getIdExtern()))
            {
                return element;
            }
        }
        return null;
    }
}
