/*
 * Application service exposing the open content's validity, its XML with or without placements,
 * the asset, its input form and metadata merging.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.support.xml.AXml;

public interface HasContent extends AppService {

    public boolean isContentValid();

    public AXml getContent(boolean withPlacements);

    public AssetRef getInputForm();

    public AssetRef getAssetRef();

    public void mergeMetadata(AssetRef assetRef);
}
