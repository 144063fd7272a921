package com.evtator.client.support.application;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TreeNode;
import com.evtator.support.xml.AXml;

import java.io.Serializable;

/**
 * Base class for selections of assets.
 * AssetSelection is a <code>Selection</code> of {@link com.evtator.client.support.asset.data.AssetRef assets}.
 */
public interface AssetSelection extends Serializable, Selection
{
  /**
   * Gets the root node.
   *
   * @return the root node
   */
  public TreeNode<AssetRef> getRootNode();

  /**
   * Gets the root selection nodes.
   *
   * @return the root selection nodes
   */
  public AssetSelectionNode[] getRootNodes();

  /**
   * Gets the selected selection nodes.
   *
   * @return the selected selection nodes
   */
  public AssetSelectionNode[] getSelectedNodes();

  /**
   * {@inheritDoc}
   */
  public Iterable<AssetRef> getSelectedItems();

  /**
   * If the selection is enabled.
   * @return is selection enabled.
   */
  boolean isEnabled();

  /**
   * Enable the selection.
   * @param enable enable.
   */
  void setEnabled(boolean enable);

  /**
   * If selection comes from online path (is no offline copy).
   *
   * @return online selection.
   */
  boolean isOnline();

  /**
   * Gets the selected asset refs.
   *
   * @return the asset refs
   */
  public AssetRef[] getAssets();

  /**
   * Gets the parents.
   *
   * @return the parents
   */
  public AssetRef[] getParentAssets();

  /**
   * Gets all selection nodes.
   *
   * @return all selection nodes
   */
  public AssetSelectionNode[] getAllNodes();

  /**
   * Returns the selection as XML tree.
   */
  public AXml toXmlTree();

  /**
   * Listeners are told of changes to this selection.
   */
  public void addSelectionListener(SelectionListener listener);

  /**
   * Removes a listener added with addSelectionListener.
   */
  public void removeSelectionListener(SelectionListener listener);
}
