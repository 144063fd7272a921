package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.applet.util.Pair;
import com.evtator.support.util.dialogdef.SortOrder;

/**
 * Interface for asset viewers that do not support any sorting by GUI actions.
 */
public interface NonSortableAssetViewer extends AssetViewer
{
    /**
     * Returns a pair of saved sort orders.
     * @return the pair
     */
    Pair<SortOrder, SortOrder> getSavedSortOrders( );
}
