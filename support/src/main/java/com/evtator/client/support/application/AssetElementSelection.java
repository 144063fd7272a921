package com.evtator.client.support.application;

import com.evtator.model.corpus.impl.AssetElement;

/**
 * The base class for selections of asset elements.
 * AssetElementSelection is a <code>Selection</code> of {@link com.evtator.model.corpus.impl.AssetElement AssetElements}.
 */
public interface AssetElementSelection extends Selection
{
  /**
   * The selected asset elements as array.
   */
  public AssetElement[] getElements();


  /**
   *  The selected asset elements.
   */
  @Override
  public Iterable<AssetElement> getSelectedItems();


  /**
   * Clean up possible garbage objects.
   */
  public void cleanup();
}
