package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.support.application.AppService;

/**
 * The DeleteAssetMessage. This service is used to
 * delete messages associated with selected assets.
 */

public interface DeleteAssetMessage extends AppService {

	/**
	 * Gets number of selected messages
	 * @return number of selected messages
	 */
	public int getNumberOfSelectedMessages();
	
	/**
	 * Delete messages associated with selected assets
	 */
	public void deleteMessages();
}
