package com.evtator.client.support.assetquery;

import com.evtator.support.util.dialogdef.ItemDef;

/**
 * <code>LabelContentProvider</code> provides the content for the cell denoted 
 * by <code>ItemDef</code> <code>def</code> of <code>AssetTreeNode</code> 
 * <code>node</code>. The cell data is returned in form of a <code>CellData</code> 
 * object for further treatment.
 *
 */
public interface LabelContentProvider
{
	/**
	 * Return <code>CellData</code> for <code>ItemDef</code> <code>def</code> and 
	 * <code>AssetTreeNode</code> <code>node</code>.
	 *
	 * @param node
	 * @param def
	 * @return cell content
	 */
    public abstract CellData getCellData(AssetTreeNode node, ItemDef def);

}
