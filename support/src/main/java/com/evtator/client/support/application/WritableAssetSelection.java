package com.evtator.client.support.application;

import com.evtator.client.support.asset.data.AssetRef;

/**
 * A modifiable selection of assets.
 *
 */
public interface WritableAssetSelection extends AssetSelection, Selection.Clearable {
	
	/**
	 * Sets a new selection.
	 *
	 * @param aSelectedNodes the new selected nodes. If <code>null</code> is specified the old selection is cleared.
	 * @param isEnding <code>true</code> if this event accompanies the end of a ongoing selection process
	 */
	void setSelection(AssetSelectionNode[] aSelectedNodes, boolean isEnding);
	
    /**
	 * Sets a new selection using multi-asset-operations so that only the difference of the selection is processed in reality.
	 *
	 * @param selectedAssets the new selected assets. If a reduced XPATH selection is selected and no explicitly selected items are selected then this also can be set as 'null'.
	 * @param deselectedAssets the deselected assets. This is only used when a reduced XPATH selection is selected this contains the assets of the XPATH selection which got selected back.<br>
	 * For a full XPATH selection this is always null.<br>
	 * <br>
	 * WARNING: First the selection gets processed and only after that, the deselection gets processed! It is actually possible that selection then < deselection !<br>
	 * <br>
	 * <i>selectedAssets</i> and <i>deselectedAssets</i> are never null at the same time! And normally it can be assumed that they are not equal because if they are equal they should cancel each other out.
	 * @param isEnding <code>true</code> if this event accompanies the end of a ongoing selection process
	 */
	void setSelection(AssetRef[] selectedAssets, AssetRef[] deselectedAssets, boolean isEnding);
	
	/**
	 * Sets selection from another node.
	 * @param selection selection
	 */
	void setSelection(AssetSelection selection);
	
	/**
	 * Clears the selection.
	 *
	 * @param isEnding <code>true</code> if this event accompanies the end of a ongoing selection process
	 */
	void clear(boolean isEnding);
	
	/**
	 * Redeclared from Clearable; implementations decide the isEnding value it implies.
	 */
	@Override
    public void clear();
}
