package com.evtator.client.javaclient.quickview2;

import com.evtator.client.support.application.AssetSelection;

/**
 * Delegate for the DetailPanel
 */
public interface DetailPanelDelegate {
	/**
	 * @return the QuickViewController reference
	 */
	QuickViewController getQuickViewController();

	/**
	 * @return the {@link AssetSelection} to be displayed in the DetailPanel
	 */
	AssetSelection getDetailPanelAssetSelection();

	/**
	 * @return the internal expression ID for expressions
	 */
	String getExpressionId();

	/**
	 * @return the UIManager key for a list of CSS rules, or null
	 */
	String getCSSKey();

	/**
	 * Sets the title
	 *
	 * @param title the new title
	 */
	void setTitle(String title);
}
