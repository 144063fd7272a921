package com.evtator.client.uisupport.preview;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * Simple service to mark window implementations as an asset context
 */
public interface AssetWindow extends AppService
{
    /**
     * Asset the window represents, which marks the window as an asset context.
     */
    public AssetRef getWindowAssetRef();
}
