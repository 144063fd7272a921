/*
 * Lets the translation asset actions reach the editor UI and its model: they get the model and
 * asset application from it, and report checkout, check-in, abort and preview results back to it.
 */
package com.evtator.client.support.translation2;

import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * Channels coherent calls between the translation UI and its model {@link Translation2Model}.
 *
 **/
public interface Translation2Controller {

	AssetApplication getAssetApplication();
	Translation2Model getModel();

	/**
	 * Called on check-in before the model stores content, so the stored content includes the
	 * editor's latest edits.
	 */
	void updateContent() throws Exception;

	void handleCheckin(AssetRef assetRef, boolean doClose, boolean keepOpen);

	boolean isOpenWithAction();

	void handleCheckOut(AssetRef assetRef);
	void handleCheckoutAbort();
	void handleCheckoutAbort(boolean isOpenWith);
	void checkoutTextAsset(AssetRef assetRef);
	void handlePreviewGenerationResult(Throwable error);

}
