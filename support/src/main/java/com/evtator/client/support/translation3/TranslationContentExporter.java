/*
 * Contract for exporting content bytes for an asset reference and variant database id;
 * implementations may throw any exception.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.asset.data.AssetRef;

public interface TranslationContentExporter {
    public void export(byte[] content, AssetRef contentAssetRef, int variantDbId)
        throws Exception;
}
