package com.evtator.client.javaclient.collection;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;

/**
 * Interface for a collection query component.
 *
 */
public interface CollectionQueryService extends AssetQueryInterface
{
  /** Returns the collection asset ref. */
  AssetRef getCollectionAssetRef();

  /** Returns the current target asset ref of the flat query. */
  AssetRef getTargetAssetRef();
  
  /**
   * Returns whether the collection is readonly. If it is readonly, the component does its best to prevent
   * the user from accidentally modifying the collection, for instance by not allowing drag&drop into it or
   * copy&paste from it.
   * 
   * This property is independent of the readability / writability of the underlying asset.
   */
  boolean isCollectionReadOnly();
}
