package com.evtator.client.support.application;

/**
 * Opens asset for an identifier
 */
public interface ShowAssetHandler {

	/**
	 * Opens an asset for specified asset ID.
	 * @param idOrAlias	the asset ID
	 */
	void showAsset(long idOrAlias);

}
