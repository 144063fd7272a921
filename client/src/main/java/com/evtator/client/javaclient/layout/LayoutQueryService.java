/*
 * Service a layout query component registers: it exposes the layout application, pushes a document
 * selection into the asset tree and activates the application.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.assetquery.AssetQueryInterface;

public interface LayoutQueryService extends AssetQueryInterface {

	LayoutApplication getLayoutApplication();

	void updateLayoutQuerySelection(DocumentSelection selection);

	void activateLayoutApplication(Action action, boolean startIfNotRunning);

}
