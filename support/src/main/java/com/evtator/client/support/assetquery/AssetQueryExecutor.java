/*
 * Defines how asset queries and the expansion of single tree nodes are run: each call takes an
 * Action, the query and a QueryParameter, and returns the result as AXml. dispose releases the
 * executor.
 */
package com.evtator.client.support.assetquery;

import com.evtator.client.support.action.Action;
import com.evtator.support.xml.AXml;

public interface AssetQueryExecutor {

    void dispose();

    AXml executeAssetQuery(Action executeAs, AssetQuery assetQuery, QueryParameter params) throws Exception;

    AXml executeExpandQuery(Action executeAs, AssetTreeNode node, AssetQuery assetQuery, QueryParameter params) throws Exception;

    boolean updateRegistryWithQueryResult();

    boolean isLeafNode(AssetTreeNode node);
}
