/*
 * Groups a tree node's children by their directed relation type, giving one titled group per
 * relation type in first-seen order plus a trailing catch-all group. Children without an asset
 * reference are skipped. Children lacking relation info go to the catch-all group, and so do all
 * children when the parent itself has no asset reference. Typed group titles come from the cached
 * relation typedef table, which supplies the parent-side or child-side name depending on
 * direction.
 */
package com.evtator.client.support.assetquery.columnview;

import com.evtator.client.support.applet.misc.DefaultListModel;
import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.misc.ListModelUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.misc.Group;
import com.evtator.model.corpus.impl.AssetRelTypedef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelationTypeGrouper2 implements Grouper {
    
    /**
     * Identifier of the catch-all group, distinct from the relation-type keys used as ids of the
     * typed groups.
     */
    private static final Object ID_OTHER_REL = "other";
    
    @Override
    public List<Group<Item>> createGroups(AssetTreeNode parentNode) {
        // The LinkedHashMap keeps the typed groups in the order their relation types first appear
        // among the children.
        Map<DirectedAssetRelType, ListModel<Item>> map = new LinkedHashMap<DirectedAssetRelType, ListModel<Item>>();
        ListModel<Item> otherRelItems = new DefaultListModel<Item>();
        ApplicationSession appSession = ApplicationSession.getSession();
        
        AssetRef parentAssetRef = parentNode.getAssetRef();
        for (int i=0; i<parentNode.getChildCount(); i++) {
            AssetTreeNode child = (AssetTreeNode)parentNode.getChild(i);
            if (child.getAssetRef() != null) {
                if (parentAssetRef != null) {
                    DirectedAssetRelType assetRelInfo = child.getAssetRelInfo();
                    if (assetRelInfo != null && assetRelInfo.relType != null) {
                        Item item = new Item(child); 
                        ListModel<Item> listModel = getOrCreateListModel(map, assetRelInfo);
                        listModel.insert(-1, item);
                    }  else { 
                        Item item = new Item(child); 
                        // Only this branch checks whether the item is already collected before
                        // inserting it; the typed groups and the no-parent-asset branch below keep
                        // duplicates.
                        if (!ListModelUtil.contains(otherRelItems, item))
                            otherRelItems.insert(-1, item);
                    }
                } else {
                    otherRelItems.insert(-1, new Item(child)); 
                }
            }
        }
        
        CachedTable<AssetRelTypedef> assetRelTypedefTable = appSession.getCachedTables().getTable(AssetRelTypedef.class);
        List<Group<Item>> result = new ArrayList<Group<Item>>();
        for (Map.Entry<DirectedAssetRelType, ListModel<Item>> entry : map.entrySet()) {
            AssetRelTypedef assetRelTypeDef = assetRelTypedefTable.getEntry(AssetRelTypedef.newPk(entry.getKey().relType.getDBValue()));
            // A reverse relation is titled with the typedef's parent-side name, a forward one with
            // its child-side name.
            String title = entry.getKey().isReverse ? assetRelTypeDef.getParentName() : assetRelTypeDef.getChildName();
            Group<Item> userRelGroup = new Group<Item>(entry.getKey(), title, entry.getValue(), entry.getKey());
            result.add(userRelGroup);
        }
        
        if (otherRelItems.size() > 0) {
            // The catch-all group gets a localized title only when typed groups come before it,
            // and a null title when it is the only group. For example, three children with no
            // relation info yield a single group titled null.
            String otherRelTitle = result.size() > 0 ? appSession.getLocalizedString("assetquery-grouping-reltype-other") : null;
            Group<Item> otherRelGroup = new Group<Item>(ID_OTHER_REL, otherRelTitle, otherRelItems, null);
            result.add(otherRelGroup);
        }
        
        return result;
    }
    
    private ListModel<Item> getOrCreateListModel(Map<DirectedAssetRelType, ListModel<Item>> map, DirectedAssetRelType info) {
        ListModel<Item> listModel = map.get(info);
        if (listModel == null) {
            listModel = new DefaultListModel<Item>();
            map.put(info, listModel);
        }
        return listModel;
    }
    
}
