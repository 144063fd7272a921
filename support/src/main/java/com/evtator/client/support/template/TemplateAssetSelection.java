package com.evtator.client.support.template;

import com.evtator.client.support.application.Selection;
import com.evtator.client.support.asset.data.AssetRef;

/**
 * Selection type that carries template assets.
 */
public interface TemplateAssetSelection extends Selection
{
    /**
     * Return the selected assets.
     * @return the selected assets
     */
    public AssetRef[] getAssets();
}
