/*
 * Builds the data for a network view centred on one asset: an item for the asset itself plus its
 * related assets sorted into parent, child and unidirected groups. loadData collects a key for
 * every parent and child relation, loads all those assets in one batch call, then walks the
 * relations a second time to drop each loaded asset into a map keyed by relation key. The relation
 * type's definition decides whether the unidirected map is used. Each map entry then becomes one
 * RelationItem whose assets are sorted by locale-aware description. createAssetInfo turns each
 * AssetRef into an AssetItem with an image path, and the remaining helpers support grouping and
 * labelling.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.util.FileCacheResource;
import com.evtator.model.corpus.generated.AssetRelTypedefBase;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.networkview.AssetItem;
import com.evtator.support.networkview.NetworkViewData;
import com.evtator.support.networkview.RelationItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and no fields; each call reads what it needs from the current
 * ApplicationSession.
 */
public class AssetNetworkViewUtil {

    /**
     * Load relation data for the given {@link AssetRef}
     * 
     * @param assetRef
     * @param executeAs
     * @return {@link NetworkViewData}
     * @throws Exception
     */
    public static NetworkViewData loadData(final AssetRef assetRef, Action executeAs) throws Exception {
        // Builds the network view for one asset: its parents, children and unidirected relations,
        // grouped by relation key.
        ApplicationSession appSession = ApplicationSession.getSession();
        // Relation type definitions come from the session's cached table and are fetched by
        // primary key. A null entry is treated as an unknown type rather than as an error.
        CachedTable<AssetRelTypedef> assetRelTypeDefTable = appSession.getCachedTablesEx().getTable(AssetRelTypedef.class);
        
        // The selected asset goes through the same image rules as its related assets.
        AssetItem selectedAssetItem = createAssetInfo(assetRef);
        
        List<RelationItem> parentRelationItems = MiscUtil.newArrayList();
        List<RelationItem> childRelationItems = MiscUtil.newArrayList();
        List<RelationItem> undirectedRelationItems = MiscUtil.newArrayList();

        // Collator.getInstance() uses the default locale, so assets within a group sort by that
        // locale's collation rules rather than by plain String.compareTo.
        final Collator collator = Collator.getInstance();
        Comparator<AssetItem> assetItemComparator = new Comparator<AssetItem>() {
            public int compare(AssetItem o1, AssetItem o2) {
                return collator.compare(o1.description, o2.description);
            }
        };

        // Parent and child keys share one list so that every related asset is fetched in a single
        // load call.
        List<AssetCacheKey> keys = MiscUtil.newArrayList();
        for (ParentAssetRel parentRel : assetRef.struct().getParentAssetRelIter()) {
            // Keys use only the asset id with zero version fields, so lookups below must build
            // keys the same way.
            keys.add(new AssetCacheKey(parentRel.getParentAsset(), 0, 0));
        }
        for (ChildAssetRel childRel : assetRef.struct().getChildAssetRelIter()) {
            keys.add(new AssetCacheKey(childRel.getChildAsset(), 0, 0));
        }

        // executeAs is passed through to this load and is not used anywhere else in the method.
        AssetRef[] assetRefs = LoadAssetsAction.loadAssetsByKeys(executeAs, keys);

        // If one asset is both a parent and a child, its key appears twice in the list but only
        // once in the map, so both relations find it there.
        Map<AssetCacheKey, AssetRef> assetRefByKey = MiscUtil.newHashMap();
        for (int i = 0; i < keys.size(); i++) {
            // Relies on loadAssetsByKeys returning one result per key in the same order; a null
            // entry means that asset was not loaded and its relation is skipped.
            assetRefByKey.put(keys.get(i), assetRefs[i]);
        }

        Map<String, List<AssetItem>> undirectedInfoMap = MiscUtil.newHashMap();
        Map<String, List<AssetItem>> parentInfoMap = MiscUtil.newHashMap();
        // Classification reads the type definition by the relation type's DB value, while grouping
        // uses the relation's own key.
        for (ParentAssetRel parentRel : assetRef.struct().getParentAssetRelIter()) {
            AssetRef parentAssetRef = assetRefByKey.get(new AssetCacheKey(parentRel.getParentAsset(), 0, 0));
            if (parentAssetRef != null) {
                AssetRelTypedef relTypeDef = assetRelTypeDefTable.getEntry(AssetRelTypedef.newPk(parentRel.getType().getDBValue()));
                // A missing type definition falls back to the directed parent or child group.
                if (relTypeDef != null && AssetRelTypedefBase.AssetTypeDefKinds.UNIDIRECTED == relTypeDef.getKind()) {
                    addAssetItem(undirectedInfoMap, parentRel.getKey(), parentAssetRef);
                } else {
                    addAssetItem(parentInfoMap, parentRel.getKey(), parentAssetRef);
                }
            }
        }

        // Unidirected relations from both sides land in the shared undirectedInfoMap, so one group
        // can mix parents and children that have the same key.
        Map<String, List<AssetItem>> childInfoMap = MiscUtil.newHashMap();
        for (ChildAssetRel childRel : assetRef.struct().getChildAssetRelIter()) {
            AssetRef childAssetRef = assetRefByKey.get(new AssetCacheKey(childRel.getChildAsset(), 0, 0));
            
            if (childAssetRef != null) {
                AssetRelTypedef relTypeDef = assetRelTypeDefTable.getEntry(AssetRelTypedef.newPk(childRel.getType().getDBValue()));
                if (relTypeDef != null && AssetRelTypedefBase.AssetTypeDefKinds.UNIDIRECTED == relTypeDef.getKind()) {
                    addAssetItem(undirectedInfoMap, childRel.getKey(), childAssetRef);
                } else {
                    addAssetItem(childInfoMap, childRel.getKey(), childAssetRef);
                }
            }
        }
        
        // Map order is a HashMap's, so the order of relation groups in the result is not stable.
        for (String parentRelKey : parentInfoMap.keySet()) {
            // Here the definition is looked up by the group key itself. When none is found, the
            // raw key serves as the relation's label.
            AssetRelTypedef relTypeDef = assetRelTypeDefTable.getEntry(AssetRelTypedef.newPk(parentRelKey));
            
            List<AssetItem> assetInfos = parentInfoMap.get(parentRelKey);
            Collections.sort(assetInfos, assetItemComparator);
            // Every list here holds at least one item, because addAssetItem creates a list only in
            // the same call that adds to it, so get(0) cannot fail. With three assets, the text is
            // the localized string given "3"; with one asset, it is that asset's own description.
            final String description = assetInfos.size() > 1 ? appSession.getLocalizedString(
                "assetquery-networkview-relation-descr", String.valueOf(assetInfos.size())) : assetInfos.get(0).description;
            parentRelationItems.add(new RelationItem(
                    assetRef.getId(),
                    parentRelKey,
                    RelationItem.Direction.PARENT,
                    relTypeDef != null ? getParentRelDescr(relTypeDef) : parentRelKey,
                    assetInfos, 
                    description));
        }
        
        // Child groups are built the same way as parent groups, but they are labelled with the
        // child-side name.
        for (String childRelKey : childInfoMap.keySet()) {
            AssetRelTypedef relTypeDef = assetRelTypeDefTable.getEntry(AssetRelTypedef.newPk(childRelKey));
            
            List<AssetItem> assetInfos = childInfoMap.get(childRelKey);
            Collections.sort(assetInfos, assetItemComparator);
            final String description = assetInfos.size() > 1 ? appSession.getLocalizedString(
                "assetquery-networkview-relation-descr", String.valueOf(assetInfos.size())) : assetInfos.get(0).description;
            childRelationItems.add(new RelationItem(
                    assetRef.getId(),
                    childRelKey,
                    RelationItem.Direction.CHILD,
                    relTypeDef != null ? getChildRelDescr(relTypeDef) : childRelKey,
                    assetInfos,
                    description));
        }
        
        // Undirected groups take the type's display name directly, since they have no parent or
        // child side.
        for (String undirectedRelKey : undirectedInfoMap.keySet()) {
            AssetRelTypedef relTypeDef = assetRelTypeDefTable.getEntry(AssetRelTypedef.newPk(undirectedRelKey));
            
            List<AssetItem> assetInfos = undirectedInfoMap.get(undirectedRelKey);
            Collections.sort(assetInfos, assetItemComparator);
            final String description = assetInfos.size() > 1 ? appSession.getLocalizedString(
                "assetquery-networkview-relation-descr", String.valueOf(assetInfos.size())) : assetInfos.get(0).description;
            undirectedRelationItems.add(new RelationItem(
                    assetRef.getId(), 
                    undirectedRelKey,
                    RelationItem.Direction.UNDIRECTED, 
                    relTypeDef.getDisplayName(),
                    assetInfos,
                    description));
        }

        // Any of the three lists may be empty when the asset has no loaded relations in that
        // direction.
        return new NetworkViewData(
                selectedAssetItem,
                parentRelationItems,
                childRelationItems,
                undirectedRelationItems);
    }

    /**
     * Chooses an image for one asset. If AssetPermissionManager returns a stored thumbnail, that
     * is used; otherwise the code takes an icon from the custom icon set the session picks for the
     * asset's XML, plus the asset's overlay icons.
     */
    private static AssetItem createAssetInfo(AssetRef assetRef) {
        String thumbnailPath = null;
        StorageItem thumbnailStorage = AssetPermissionManager.getThumbnailStorage(assetRef.getAsset());
        boolean drawShadow = false;
        List<String> overlayIconURLPaths = null;
        if (thumbnailStorage != null) {
            FileCacheResource cachedFile = FileCacheResource.createWithStorageItem(thumbnailStorage);
            thumbnailPath = cachedFile.resourceURL.getPath();
            // A real thumbnail is drawn with a shadow; icon fallbacks are not, and only the
            // fallback path collects overlay icons, otherwise the list stays null.
            drawShadow = true;
        } else {
            ApplicationSession appSession = ApplicationSession.getSession();
            String customAssetIconSetKey = appSession.getAssetIconSetKey(assetRef.xml());
            // With no custom icon set key, thumbnailPath stays null and the item carries no main
            // image path, though overlay paths are still gathered.
            if (customAssetIconSetKey != null) {
                FileCacheResource cachedFile = FileCacheResource.createWithIconRelPath(customAssetIconSetKey, "default",
                        Colors.getBackgroundStr(), 128);
                thumbnailPath = cachedFile.resourceURL.getPath();
            }
            // Each overlay key becomes one URL path, in the order the session returns the keys,
            // and each is built with the same background colour as the main icon.
            List<String> overlayIconKeys = appSession.getOverlayIconKeys(assetRef.getAsset());
            overlayIconURLPaths = MiscUtil.newArrayList();
            for (String k : overlayIconKeys) {
                FileCacheResource cachedFile = FileCacheResource.createWithIconRelPath(k, "default", Colors.getBackgroundStr(), 128);
                overlayIconURLPaths.add(cachedFile.resourceURL.getPath());
            }
        }
        // The AssetRef itself travels with the item, alongside its id and name.
        return new AssetItem(assetRef.getId(), assetRef.getName(), thumbnailPath, overlayIconURLPaths, drawShadow, assetRef);
    }
    
    /**
     * Adds one related asset to the group for key, creating that group's list the first time the
     * key is seen. A second relation with the same key and asset adds a second item.
     */
    private static void addAssetItem(Map<String, List<AssetItem>> infoMap, String key, AssetRef assetRef) {
        List<AssetItem> items = infoMap.get(key);
        if (items == null) {
            items = new ArrayList<AssetItem>();
            infoMap.put(key, items);
        }
        // Insertion order is reversed, but the list is sorted by description afterwards anyway.
        items.add(0, createAssetInfo(assetRef)); // insert new items at the front of the list
    }

    /**
     * Called only for child groups whose type definition was found, so relTypeDef is never null
     * here.
     */
    private static String getChildRelDescr(AssetRelTypedef relTypeDef) {
        // Prefers the child-side name and falls back to the display name.
        return MiscUtil.dflt(relTypeDef.getChildName(), relTypeDef.getDisplayName());
    }

    /**
     * Called only for parent groups whose type definition was found, so relTypeDef is never null
     * here.
     */
    private static String getParentRelDescr(AssetRelTypedef relTypeDef) {
        // Prefers the parent-side name and falls back to the display name.
        return MiscUtil.dflt(relTypeDef.getParentName(), relTypeDef.getDisplayName());
    }

}
