package com.evtator.client.support.asset.control;

import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.client.support.util.AssetRelUtil;
import com.evtator.model.corpus.generated.AssetRelTypedefBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Helper class to create asset relations from drag'n'drop
 *
 */
public abstract class AbstractAssetRelCreator {

    private static final Logger logger = MiscUtil.getLogger();
    private static final String COLLECTION_ASSET_APP_ID = "collection";

    protected final ApplicationSession appSession = ApplicationSession.getSession();

    /**
     * The options for creation of asset relations
     *
     */
    public final static class RelCreatorOptions {

        /**
         * Create relation with this specific relation type or take this constraint into account
         */
        public DirectedAssetRelType assetRelConstrOpt;
        /**
         * If true no dialogs will be shown 
         */
        public boolean suppressDialogs;
        /**
         * Specifies a relation type for nodes which should be removed by relocated ones
         */
        public DirectedAssetRelType assetRelRemoveOpt;

    }

    /**
     * Handle dropped assets, or relations to be changed.<br>
     * <br>
     * The asset referenced by dropAssetRef will be used to find all possible
     * relations which can be created from/to dragAssetRefList.<br>
     * If one or more selectedNodes will let to create a relation, this relation
     * is moveable. This means:<br>
     * Selected on of multiple relation nodes will be offered to be changed.<br>
     * One selected relation node can be created at target relations. In this
     * case old relation(s) will be deleted.<br>
     * <br>
     * If only one relation is available, a dialog will be offered for relation
     * creation with the possibility to change existing ones.<br>
     * <br>
     * A selection dialog with different options will be shown for multiple
     * available relations.
     *
     * @param dragAssetRefList All AssetRef which are dragged
     * @param selectedAssetNodes current tree selection relevant for move
     * existing relations
     * @param dropAssetRef drop target AssetRef
     * @param options a container holding all options for controlling
     * the relation creation
     */
    public void handleDroppedAssets(List<AssetRef> dragAssetRefList, TreeNode<AssetRef>[] selectedAssetNodes,
                                    AssetRef dropAssetRef, RelCreatorOptions options) {

        if (options == null) {
            options = new RelCreatorOptions();
        }

        if (dropAssetRef == null) {
            return;
        }

        // assets which have a search-xml cannot get any relations
        if (dropAssetRef.getAsset().getSearchXml() != null) {
            return;
        }

        for (int i = 0; i < dragAssetRefList.size(); i++) {
            AssetRef dragAssetRef = dragAssetRefList.get(i);
            // Identity comparison: dropping an asset onto itself (same AssetRef instance) cancels
            // the whole drop, not just that entry.
            if (dragAssetRef == dropAssetRef) {
                return;
            }
        }

        // A null result means no relation type fits all dragged assets. An empty list is never
        // returned, so the get(0) calls below always have an element.
        List<ItemInfo<DirectedAssetRelType>> optionList = getOptionList(dragAssetRefList, dropAssetRef, options);
        if (optionList == null) {
            if (!options.suppressDialogs) {
                String msg = appSession.getLocalizedString(
                    "assetquery-create-relation-not-allowed",
                    dropAssetRef.getAsset().getDisplayName()
                );
                showErrorDialog(msg);
            }
            return;
        }

        boolean move = false;
        DirectedAssetRelType assetRelInfo = null;

        HashSet<DirectedAssetRelType> moveableRelTypes = extractMoveableRelTypes(selectedAssetNodes);

        if (options.suppressDialogs) {

            // dialogs suppressed:
            // pick 1st available option
            assetRelInfo = optionList.get(0).item;

        } else if (options.assetRelConstrOpt != null && optionList.size() == 1) {

            ItemInfo<DirectedAssetRelType> result = optionList.get(0);
            assetRelInfo = result.item;

        } else if (optionList.size() != 1) {

            // ask user if dialogs are allowed
            // and if there is more than one allowed relation type available
            
            // find default (=preselection) entry:
            // a USER relation, if available
            ItemInfo<DirectedAssetRelType> defaultItem = null;
            for (ItemInfo<DirectedAssetRelType> item : optionList) {
                // Prefers the forward USER relation as preselection; if there is none, the first
                // option in sorted order is preselected.
                if (item.item.isReverse == false && item.item.relType == AssetTyping.AssetRelSubType.USER) {
                    defaultItem = item;
                    break;
                }
            }
            if (defaultItem == null) {
                defaultItem = optionList.get(0);
            }

            // show dialog
            String title = appSession.getLocalizedString(
                "assetquery-create-relation-title"
            );
            String message = appSession.getLocalizedString(
                "assetquery-create-relation",
                dropAssetRef.getAsset().getDisplayName()
            );
            Pair<ItemInfo<DirectedAssetRelType>, Boolean> result = showSelectDialog(title, message, optionList, defaultItem, moveableRelTypes);
            // A null selection means the dialog was cancelled; a null move flag counts as
            // "create".
            if (result.first == null) {
                return;
            }

            move = (result.second != null && result.second);
            assetRelInfo = result.first.item;
        } else {

            // ask for confirmation:
            // confirm only one option if available (no choice):
            // - if move supported: ask whether relation shall be moved (or
            // created)
            // - if move not supported: confirm relation creation
            ItemInfo<DirectedAssetRelType> result = optionList.get(0);
            String relName = getRelationName(result);

            // Move is offered only for a forward USER relation whose type also occurs among the
            // selected, non-deletion-locked child relations.
            if (!result.item.isReverse
                && AssetTyping.AssetRelType.USER.matches(result.item.relType)
                && moveableRelTypes.contains(result.item))
            {

                String title = appSession.getLocalizedString(
                    "assetquery-create-user-relation-title"
                );

                String displayName = dropAssetRef.getAsset().getDisplayName();
                String message = appSession.getLocalizedString(
                    "assetquery-create-user-relation",
                    displayName
                );
                if (relName != null && !relName.isEmpty()) {
                    message = appSession.getLocalizedString(
                        "assetquery-create-relation-with-type",
                        displayName, relName
                    );
                }

                String cancelStr = appSession.getLocalizedString(
                    "cancel"
                );
                String moveStr = appSession.getLocalizedString(
                    "assetquery-create-user-relation-move"
                );
                String createStr = appSession.getLocalizedString(
                    "assetquery-create-user-relation-create"
                );

                List<String> buttonsList = new ArrayList<String>();
                buttonsList.add(createStr);
                buttonsList.add(moveStr);
                buttonsList.add(cancelStr);

                int dialogResult = showButtonDialog(title, message, buttonsList);
                // A negative index counts as a closed dialog. The buttons are matched by label, so
                // the order in buttonsList only affects layout.
                if (dialogResult < 0 || cancelStr.equals(buttonsList.get(dialogResult))) {
                    return;
                }
                move = moveStr.equals(buttonsList.get(dialogResult));
            } else {

                String message = appSession.getLocalizedString(
                    "assetquery-create-relation-with-type",
                    dropAssetRef.getAsset().getDisplayName(),
                    relName
                );
                if (!showConfirmDialog( message )) {
                    return;
                }
            }
            assetRelInfo = result.item;
        }

        // do nothing, if undefined relation
        if (assetRelInfo.relType == AssetTyping.AssetRelSubType.UNDEFINED) {
            return;
        }

        // Check special case collection application
        if (assetRelInfo.relType == AssetTyping.AssetRelSubType.TARGET
            && !assetRelInfo.isReverse
            && dropAssetRef.getAsset().getActualApplication().equals(COLLECTION_ASSET_APP_ID))
        {
            handleCollectionDrop(dropAssetRef, dragAssetRefList);
            return;
        }

        // A generic VARIANT chosen by drag-and-drop is stored as the manual sub-type that does not
        // take content updates.
        if(assetRelInfo.relType == AssetTyping.AssetRelSubType.VARIANT) {
            assetRelInfo = new DirectedAssetRelType(AssetTyping.AssetRelSubType.VARIANT_MANUAL_NO_CONTENT_UPDATE, assetRelInfo.isReverse);
        }
        handleDroppedAssets(dragAssetRefList, selectedAssetNodes, dropAssetRef, options, assetRelInfo, move);

    }

    /**
     * Retrieves the name for the asset relation represented by the drag info
     * attribute stored in ItemInfo parameter.
     */
    private static String getRelationName(ItemInfo<DirectedAssetRelType> result){
        // Any failure, such as a missing session, table or typedef entry, yields null. Callers
        // treat null or empty as "no relation name".
        try{
            @SuppressWarnings("resource")
            CachedTable<AssetRelTypedef> assetRelTypeDefTable = Objects.requireNonNull(ApplicationSession.getSession()).getCachedTables().getTable(AssetRelTypedef.class);
            AssetRelTypedef assetRelTypeDef = assetRelTypeDefTable.getEntry(AssetRelTypedef.newPk(result.item.relType.getDBValue()));
            // The name is taken from the side the dropped assets end up on: the parent name for
            // reverse relations, the child name otherwise.
            return result.item.isReverse ? assetRelTypeDef.getParentName() : assetRelTypeDef.getChildName();
        }catch(Exception ignore){
        }
        return null;
    }

    /*
     * Handles drop to an "collection" asset.
     */
    private void handleCollectionDrop(AssetRef dropAssetRef, List<AssetRef> dragAssetRefList) {

        int maxSort = -1;
        AssetTransaction assetTransaction = new AssetTransaction(appSession);
        AssetRef tempAssetRef = null;
        Set<AssetRef> tempAssetRefs = new HashSet<AssetRef>();
        List<Long> existingChildAssets = new ArrayList<Long>();

        // find existing children and max sort
        for (AssetRel<?> childRel : dropAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.TARGET)) {
            existingChildAssets.add(childRel.getChildAsset());
        }

        for (AssetRel<?> childAssetRel : dropAssetRef.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.TARGET)) {
            maxSort = Math.max(maxSort, childAssetRel.getSorting());
        }

        for (int i = 0; i < dragAssetRefList.size(); i++) {

            AssetRef dragAssetRef = dragAssetRefList.get(i);

            // avoid multi relations
            if (existingChildAssets.contains(dragAssetRef.getId())) {
                continue;
            }

            tempAssetRef = getTempAssetRef(tempAssetRefs, dragAssetRef);

            AssetRel<?> rel
                = (AssetRel<?>)tempAssetRef.getAsset()
                    .struct()
                        .createOrGetParentAssetRel(
                            dropAssetRef.getAsset(),
                            AssetTyping.AssetRelType.TARGET
                        );

            // The increment happens before the set, so each dropped asset gets a distinct,
            // strictly increasing sorting after all existing children, in drag-list order.
            maxSort += 1;
            rel.setSorting( maxSort );
            addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
        }

        // The transaction is executed even if every dragged asset was skipped as an existing
        // child; in that case it carries no actions.
        executeAssetAction(assetTransaction);
    }

    /*
     * Handles specified drop move including a change of relations.
     */
    private void handleDroppedAssets(List<AssetRef> dragAssetRefList, TreeNode<AssetRef>[] selectedAssetNodes, AssetRef dropAssetRef, RelCreatorOptions options, DirectedAssetRelType assetRelInfo, boolean move) {

        AssetTransaction assetTransaction = new AssetTransaction(appSession);

        // very important to make sure to keep modified data:
        assetTransaction.setRetryOnOutDatedAssetData(true);

        AssetRef tempAssetRef = null;
        Set<AssetRef> tempAssetRefs = new HashSet<AssetRef>();

        // relations to be possibly removed:
        // between each dragged element and original parent
        // - determine selected resp. dragged nodes/assetRefs
        // - determine related parent assets
        TreeNode<AssetRef>[] movableNodes = movableAssetRefs(selectedAssetNodes,
            assetRelInfo.relType);
        // movableAssetRefs never returns null (at worst an empty array), so the move flag alone
        // decides whether old relations are removed.
        if (move && movableNodes != null) {
            for (TreeNode<AssetRef> moveNode : movableNodes) {

                TreeNode<AssetRef> parent = moveNode.getParent();
                AssetRef parentAssetRef = parent != null ? parent.getInfo() : null;

                AssetRef childAssetRef = assetRelInfo.isReverse ? parentAssetRef : moveNode.getInfo();
                if(assetRelInfo.isReverse) {
                    parentAssetRef = moveNode.getInfo();
                }

                // Temp refs are reused through tempAssetRefs, so a deletion here and a creation
                // below on the same asset land in one temp copy and one action.
                tempAssetRef = getTempAssetRef(tempAssetRefs, childAssetRef);
                // Only USER relations are removed on move, whatever relation type is being
                // created. Without a parent tree node, parentAssetRef is null in the forward
                // direction and this dereference throws.
                AssetRel<?> parentRel = (AssetRel<?>)tempAssetRef.getAsset().struct().getParentAssetRel(parentAssetRef.getAsset(), AssetTyping.AssetRelType.USER);

                if (parentRel == null) {
                    continue;
                }

                parentRel.delete();
                addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
            }
        }

        // create relation(s)
        for (int i = 0; i < dragAssetRefList.size(); i++) {

            // In reverse direction the drop target becomes the child of each dragged asset;
            // otherwise each dragged asset becomes a child of the drop target. The relation is
            // always created on the child's temp ref.
            AssetRef childAssetRef = assetRelInfo.isReverse ? dropAssetRef : dragAssetRefList.get(i);
            AssetRef parentAssetRef = assetRelInfo.isReverse ? dragAssetRefList.get(i) : dropAssetRef;

            tempAssetRef = getTempAssetRef(tempAssetRefs, childAssetRef);

            ParentAssetRel assetRel = tempAssetRef.struct().createOrGetParentAssetRel(
                    parentAssetRef.getAsset(),
                    assetRelInfo.relType);

            // in case we create a variant relation, we need to make sure that
            // the relation type is exactly the expected one
            if (assetRelInfo.relType.getMainType() == AssetTyping.AssetRelType.VARIANT) {
                // createOrGetParentAssetRel may return an existing variant relation of another
                // sub-type, so the sub-type is forced to the requested one.
                assetRel.changeVariantSubType(assetRelInfo.relType);

                // Only VARIANT_MANUAL records the parent's current content version. Plain VARIANT
                // was already turned into VARIANT_MANUAL_NO_CONTENT_UPDATE by the caller, so it
                // never reaches this branch.
                if(assetRelInfo.relType == AssetTyping.AssetRelSubType.VARIANT_MANUAL) {
                    int contentVersion = parentAssetRef.getAsset().getContentVersion();
                    assetRel.setParentContentVersion(contentVersion);
                }
            }

            addTempAssetRef(assetTransaction, tempAssetRefs, tempAssetRef);
        }

        executeAssetAction(assetTransaction);
    }

    /*
     * Checks whether specified relation type filter is OK for usage.
     */
    private boolean isAllowed(
        AssetRelTypedef assetRelTypeDef,
        List<AssetRef> dragAssetRefList,
        AssetRef dropAssetRef,
        boolean isParentRel,
        boolean priorityMatchCriterium
    ) {

        // check all possible relations between dragged assets and drop target asset:
        // if one is not allowed, the whole query has to fail
        for (AssetRef dragAssetRef : dragAssetRefList) {

            // isParentRel true means the dragged assets become parents of the drop target.
            Asset parentAsset = !isParentRel ? dropAssetRef.getAsset() : dragAssetRef.getAsset();
            Asset childAsset  = !isParentRel ? dragAssetRef.getAsset() : dropAssetRef.getAsset();

            // check the filters:
            // first logical filters priority / sub-type
            if(AssetRelUtil.checkFilters(
                assetRelTypeDef,
                parentAsset.xml(),
                childAsset.xml(),
                priorityMatchCriterium
            ) == false) {
                return false;
            }

            // then check the cardinality
            if(   checkCardinality(assetRelTypeDef, parentAsset, childAsset) == false) {
                return false;
            }
        }

        return true;
    }

    /*
     * Checks if adding new relation is not conflicting with cardinality.
     */
    private boolean checkCardinality(AssetRelTypedef assetRelTypeDef, Asset parentAsset, Asset childAsset) {

        // Check cardinality
        AssetRelTypedefBase.AssetTypeDefCardinalities cardinality = assetRelTypeDef.getCardinality();
        boolean multipleParentsAllowed = true;
        boolean multipleChildrenAllowed = true;
        // Cardinalities other than the three restricted ones impose no limit. A null cardinality
        // would throw here.
        switch (cardinality) {
            case ONE_TO_MANY:
                multipleParentsAllowed = false;
                break;
            case MANY_TO_ONE:
                multipleChildrenAllowed = false;
                break;
            case ONE_TO_ONE:
                multipleParentsAllowed = false;
                multipleChildrenAllowed = false;
                break;
            default:
                return true;
        }

        // we have at least one restriction:
        AssetTyping.AssetRelSubType relType = AssetTyping.AssetRelSubType.dbValueOf(assetRelTypeDef.getKey());

        if (multipleParentsAllowed == false) {
            for (ParentAssetRel rel : childAsset.struct().getParentAssetRelIter(relType)) {
                // A one-sided relation is rejected only when it already exists to a different
                // asset. An existing relation between the same pair still passes, so an existing
                // relation does not block its own type.
                if (rel.getParentAsset() != parentAsset.getId()) {
                    return false;
                }
            }
        }
        if (multipleChildrenAllowed == false) {
            for (ChildAssetRel rel : parentAsset.struct().getChildAssetRelIter(relType)) {
                if (rel.getChildAsset() != childAsset.getId()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Retrieves all possible relation types which can be applied to given assets: -
     * asset to drag (an asset to move) - drop asset (on which a move/drop
     * happened)
     *
     * @param dragAssetRefList assets to drag
     * @param dropAssetRef asset to drop to
     * @return the calculated options as list of relation types and a
     * representative string
     */
    public List<ItemInfo<DirectedAssetRelType>> getOptionList(List<AssetRef> dragAssetRefList,
        AssetRef dropAssetRef,
        RelCreatorOptions options)
    {

        if (options == null) {
            options = new RelCreatorOptions();
        }

        // Check if variant relation is allowed (check for all)
        boolean variantRelAllowed = true;
        // Any dragged asset that already has a variant parent disables plain VARIANT for the whole
        // drop. Only the exact VARIANT key is filtered; other variant sub-types are not.
        for (AssetRef dragAssetRef : dragAssetRefList) {
            if (dragAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).exists()) {
                variantRelAllowed = false;
                break;
            }
        }

        // check again for VARIANT_RESOURCE_REPLACE - this has multiple constraints:
        // - type must not be existing at dropAsset
        // - type must not be existing at dragAssets
        boolean isResourceReplaceVarAllowed = true;
        if (dropAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelSubType.VARIANT_RESOURCE_REPLACE).exists()) {
            // we already have a VARIANT_RESOURCE_REPLACE at the dropAsset
            isResourceReplaceVarAllowed = false;
        }

        if(isResourceReplaceVarAllowed) {
            for(AssetRef dragAssetRef : dragAssetRefList) {
                if(dragAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelSubType.VARIANT_RESOURCE_REPLACE).exists()){
                    // we already have a VARIANT_RESOURCE_REPLACE to some dragAsset
                    isResourceReplaceVarAllowed = false;
                    break;
                }
            }
        }

        // This value is never read; the inner getOptionList computes its own copy from the
        // options.
        boolean addParentRelations = (options.assetRelConstrOpt != null && options.assetRelConstrOpt.isReverse);

        //
        // create assetrel options
        //
        Iterable<AssetRelTypedef> assetRelTypeDefs = Collections.emptyList();
        // Without dialogs and without a constraint, only the USER typedef is considered. If it is
        // missing, the list stays empty and the caller gets null.
        if(options.suppressDialogs && options.assetRelConstrOpt == null) {
            addParentRelations = false;
            AssetRelTypedef typeDef = appSession.getCachedTables().getEntry( AssetRelTypedef.newPk(AssetTyping.AssetRelSubType.USER.getDBValue()) );
            if(typeDef!=null) {
                assetRelTypeDefs = Collections.singletonList(typeDef);
            }
        } else {
            @SuppressWarnings("resource")
            CachedTable<AssetRelTypedef> table = ApplicationSession.getSession().getCachedTables().getTable(AssetRelTypedef.class);
            assetRelTypeDefs = table.getRecords();
        }

        //
        // apply pre-constraints on table
        //

        List<AssetRelTypedef> applicableAssetRelTypeDefs = new ArrayList<AssetRelTypedef>();
        for(AssetRelTypedef assetRelTypeDef : assetRelTypeDefs) {

            // options filter is set: only check those ones
            if(options.assetRelConstrOpt != null
                && !assetRelTypeDef.getKey().startsWith( options.assetRelConstrOpt.relType.getDBValue() ))
            {
                continue;
            }

            // do not use not-editable relation types
            if(!assetRelTypeDef.isUserEditable()) {
                continue;
            }

            // variants not allowed
            if(!variantRelAllowed && assetRelTypeDef.getKey().equals(AssetTyping.AssetRelSubType.VARIANT.getDBValue())) {
                continue;
            }

            // user has no permission
            if(!AssetPermissionManager.getPermissionAssetRel(dropAssetRef, AssetTyping.AssetRelType.dbValueOf(assetRelTypeDef.getKey()))) {
                continue;
            }

            // VARIANT_RESOURCE_REPLACE is only allowed for specific situations
            if(assetRelTypeDef.getKey().equals(AssetTyping.AssetRelSubType.VARIANT_RESOURCE_REPLACE.getDBValue())
                && !isResourceReplaceVarAllowed)
            {
                continue;
            }

            applicableAssetRelTypeDefs.add(assetRelTypeDef);
        }

        // first try with priority matching, then without
        List<ItemInfo<DirectedAssetRelType>> optionList = getOptionList(applicableAssetRelTypeDefs, dragAssetRefList, dropAssetRef, options, true);
        if(optionList == null) {
            optionList = getOptionList(applicableAssetRelTypeDefs, dragAssetRefList, dropAssetRef, options, false);
        }

        return optionList;
    }

    /*
     * Does actual check of relation items and creates result list.
     */
    private List<ItemInfo<DirectedAssetRelType>> getOptionList(
        List<AssetRelTypedef> applicableAssetRelTypeDefs,
        List<AssetRef> dragAssetRefList,
        AssetRef dropAssetRef,
        RelCreatorOptions options,
        boolean priorityMatchCriterium
    ) {

        // parent relation options only if the constraint asks for the reverse direction
        boolean addParentRelations = (options.assetRelConstrOpt != null && options.assetRelConstrOpt.isReverse);

        List<ItemInfo<DirectedAssetRelType>> optionList = new ArrayList<ItemInfo<DirectedAssetRelType>>();
        for (AssetRelTypedef assetRelTypeDef : applicableAssetRelTypeDefs) {

            // check if child added is allowed, but if only parent option is asked skip child
            if((options.assetRelConstrOpt == null || !options.assetRelConstrOpt.isReverse)
                && isAllowed(assetRelTypeDef, dragAssetRefList, dropAssetRef, false, priorityMatchCriterium))
            {
                // In reverse mode, child options use the typedef's child name. In that mode this
                // branch is skipped, so getName is what is actually used. The key plus " (child)"
                // is the fallback when no name is set.
                String displayName = (addParentRelations ? assetRelTypeDef.getChildName() : assetRelTypeDef.getName());
                if (displayName == null) {
                    displayName = assetRelTypeDef.getKey() + " (child)";
                }
                optionList.add(
                    new ItemInfo<DirectedAssetRelType>(
                        new DirectedAssetRelType(AssetTyping.AssetRelSubType.dbValueOf(assetRelTypeDef.getKey()), false),
                        displayName
                    )
                );
            }

            // check if parent added is allowed, if not an unidirectional relation and only if enabled by options
            if (addParentRelations && assetRelTypeDef.getKind() != AssetRelTypedefBase.AssetTypeDefKinds.UNIDIRECTED
                && isAllowed(assetRelTypeDef, dragAssetRefList, dropAssetRef, true, priorityMatchCriterium))
            {
                String displayName = assetRelTypeDef.getParentName();
                if (displayName == null) {
                    displayName = assetRelTypeDef.getKey() + " (parent)";
                }
                optionList.add(new ItemInfo<DirectedAssetRelType>(
                    new DirectedAssetRelType(AssetTyping.AssetRelSubType.dbValueOf(assetRelTypeDef.getKey()), true),
                    displayName
                ));
            }
        }

        // Returns null rather than an empty list so callers can tell "nothing allowed" apart.
        if(optionList.isEmpty()) {
            return null;
        } else if (optionList.size() > 1) {
            // resort list
            Collections.sort(optionList, new Comparator<ItemInfo<DirectedAssetRelType>>() {

                // Collator uses the default locale, so option order follows locale-sensitive
                // display-name ordering.
                Collator collator = Collator.getInstance();

                @Override
                public int compare(ItemInfo<DirectedAssetRelType> o1, ItemInfo<DirectedAssetRelType> o2) {
                    return collator.compare(o1.displayName, o2.displayName);
                }
            });
        }

        return optionList;
    }

    private AssetRef getTempAssetRef(Set<AssetRef> tempAssetRefs, AssetRef assetRef) {
        for (AssetRef tempAssetRef : tempAssetRefs) {
            // Lookup is by isEqual, not set membership, because the set holds temp copies, not the
            // refs passed in. This is a linear scan over all temp refs so far.
            if (tempAssetRef.isEqual(assetRef)) {
                return tempAssetRef;
            }
        }

        // A new temp copy is not recorded here; it only enters the set once addTempAssetRef
        // registers an action for it.
        return assetRef.createTempAssetRef();
    }

    private void addTempAssetRef(AssetTransaction assetTransaction, Set<AssetRef> tempAssetRefs, AssetRef tempAssetRef) {
        // One asset action per temp ref; repeated calls for the same temp ref add nothing.
        if (!tempAssetRefs.contains(tempAssetRef)) {
            AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
            AssetAction assetAction = assetApplication.createAssetAction(appSession, tempAssetRef, 11);
            assetTransaction.add(assetAction);
            tempAssetRefs.add(tempAssetRef);
        }
    }

    private TreeNode<AssetRef>[] movableAssetRefs(TreeNode<AssetRef>[] selectedAssetNodes, AssetTyping.AssetRelSubType assetRelSubType) {
        List<TreeNode<AssetRef>> resultList = new ArrayList<TreeNode<AssetRef>>();
        if (selectedAssetNodes != null) {
            for (TreeNode<AssetRef> node : selectedAssetNodes) {
                TreeNode<AssetRef> parent = node.getParent();
                // Only nodes whose tree parent is related to them by exactly the chosen relation
                // sub-type qualify, and only with USER relation permission on that parent.
                if (parent != null && parent.getInfo() != null && hasUserRelation(parent, node, assetRelSubType)) {
                    if (AssetPermissionManager.getPermissionAssetRelUser(parent.getInfo())) {
                        logger.fine("Found movable node: " + node.getInfo());
                        resultList.add(node);
                    }
                }
            }
        }
        // Returns an empty array rather than null when the selection is null or nothing qualifies.
        return resultList.toArray(new TreeNode[resultList.size()]);
    }

    private HashSet<DirectedAssetRelType> extractMoveableRelTypes(TreeNode<AssetRef>[] selectedAssetNodes) {
        HashSet<DirectedAssetRelType> assetRelTypes = new HashSet<DirectedAssetRelType>();
        HashSet<DirectedAssetRelType> deletionLockedRelTypes = new HashSet<DirectedAssetRelType>();
        if (selectedAssetNodes != null) {
            for (TreeNode<AssetRef> node : selectedAssetNodes) {
                TreeNode<AssetRef> parent = node.getParent();
                if (parent != null && parent.getInfo() != null) {
                    if (AssetPermissionManager.getPermissionAssetRelUser(parent.getInfo())) {
                        logger.fine("Found movable node: " + node.getInfo());
                        for (AssetRel<?> rel : extractChildAssetRels(parent, node)) {
                            // Always recorded as forward, so reverse relation types are never
                            // reported as moveable.
                            DirectedAssetRelType relType = new DirectedAssetRelType(rel.getSubtype(), false);
                            if(rel.isDeletionLocked()){
                                deletionLockedRelTypes.add(relType);
                            } else{
                                assetRelTypes.add(relType);
                            }
                        }
                    }
                }
            }
            // A type is moveable only if none of its selected relations is deletion-locked; a
            // single locked instance excludes that type everywhere.
            assetRelTypes.removeAll(deletionLockedRelTypes);
        }
        return assetRelTypes;
    }

    private List<AssetRel<?>> extractChildAssetRels(TreeNode<AssetRef> parent, TreeNode<AssetRef> child) {
        List<AssetRel<?>> assetRels = new ArrayList<AssetRel<?>>();
        Asset parentAsset = parent.getInfo().getAsset();
        AssetRef childAssetRef = child.getInfo();
        for (AssetRel<?> rel : parentAsset.struct().getChildAssetRelIter(childAssetRef.getAsset())) {
            // Matches by USER main type, so all USER sub-types between the two assets are
            // collected.
            if (rel.getType().matches(AssetTyping.AssetRelType.USER)) {
                assetRels.add(rel);
            }
        }
        return assetRels;
    }

    private boolean hasUserRelation(TreeNode<AssetRef> parent, TreeNode<AssetRef> child, AssetTyping.AssetRelTypeBase assetRelType) {
        Asset parentAsset = parent.getInfo().getAsset();
        AssetRef childAssetRef = child.getInfo();
        return parentAsset.struct().getChildAssetRel(childAssetRef.getAsset(), assetRelType) != null;
    }

    /*
     * Shows an error dialog.
     * Implement for user interface
     * 
     * @param str message to display
     */
    protected abstract void showErrorDialog(String str);

    /*
     * Shows a confirmation dialog.
     * Implement for user interface
     * 
     * @param str message to display
     */
    protected abstract boolean showConfirmDialog(String str);

    /*
     * Shows a button dialog.
     * Implement for user interface
     * 
     * @param title dialog title
     * @param str message to display
     * @param buttonLabels list of display names for buttons 
     */
    protected abstract int showButtonDialog(String title, String str, List<String> buttonLabels);

    /*
     * Shows select dialog.
     * Implement for user interface
     * 
     * @param title dialog title
     * @param str message to display
     * @param optionList list of display names for options
     * @param defaultItem default selected item
     * @param moveableRelTypes relation types which can be moved
     */
    protected abstract <T> Pair<ItemInfo<T>, Boolean> showSelectDialog(String title, String str, List<ItemInfo<T>> optionList, ItemInfo<T> defaultItem, HashSet<T> moveableRelTypes);

    /*
     * Executes the asset transaction.
     * 
     * @param assetTransaction the transaction to perform
     */
    protected abstract void executeAssetAction(AssetTransaction assetTransaction);

}
