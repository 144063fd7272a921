/*
 * Sorts asset tree nodes by descending collection sorting value, so sorting 3 comes before 1;
 * equal values return 0 and keep their input order in a stable sort.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.assetquery.AssetTreeNode;

import java.util.Comparator;

class CollectionNodeCompareDesc implements Comparator<AssetTreeNode>
{
    public int compare(AssetTreeNode o1, AssetTreeNode o2)
    {
        if (o1.getCollectionSorting() < o2.getCollectionSorting())
        {
            return 1;
        }
        else if (o1.getCollectionSorting() > o2.getCollectionSorting())
        {
            return -1;
        }
        return 0;
    }
}
