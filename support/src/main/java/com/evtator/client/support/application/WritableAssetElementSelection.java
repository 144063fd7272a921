package com.evtator.client.support.application;

import com.evtator.model.corpus.impl.AssetElement;

import java.util.Collection;

/**
 * Selection of asset elements that callers may replace or clear.
 */
public interface WritableAssetElementSelection extends AssetElementSelection, Selection.Clearable {

	/**
	 * Sets a selection.
	 *
	 * @param assetElements asset elements to select
	 * @see #clear()
	 */
	public void setSelection(AssetElement[] assetElements);

	/**
	 * Sets selection
	 * @param assetElements
	 */
	void setSelection(Collection<AssetElement> assetElements);

	/**
	 * Sets selection
	 */
	void setSelection(AssetElement assetElement);

	/**
	 * Clears the selection.
	 * @see #setSelection(AssetElement[])
	 */
	public void clear();

}
