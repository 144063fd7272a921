/*
 * Splits a parent tree node's children into titled groups of items for a column view.
 */
package com.evtator.client.support.assetquery.columnview;

import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.misc.Group;

import java.util.List;

public interface Grouper {
    
    List<Group<Item>> createGroups(AssetTreeNode parentNode);

}
