package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * Interface for a service to save the current content.
 *
 * @see SaveContentAndUpdateAssetService
 */
public interface SaveContentService extends AppService {

    /**
     * Save the current content to the given assetRef.
     * The checked out assetRef should already exist, which is loaded by the caller.
     *
     * @param assetRef the asset to save the content to
     */
    public void saveContent(AssetRef assetRef) throws Exception;
}
