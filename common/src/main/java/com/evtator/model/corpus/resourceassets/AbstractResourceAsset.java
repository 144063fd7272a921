/*
 * Wraps a ResourceAsset so that subclasses can present it as a specific kind of resource; the id
 * and key getters delegate to it.
 */
package com.evtator.model.corpus.resourceassets;

import com.evtator.model.corpus.impl.ResourceAsset;

import java.io.Serializable;

/**
 * A resource asset seen as the resource it describes.
 */
public abstract class AbstractResourceAsset implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared with subclasses and set once, in the constructor.
     */
    protected final ResourceAsset resourceAsset;

    protected AbstractResourceAsset(ResourceAsset resourceAsset) {
        this.resourceAsset = resourceAsset;
    }

    public long getAssetId() {
        return resourceAsset.getAssetId();
    }

    public String getKey() {
        return resourceAsset.getKey();
    }
}
