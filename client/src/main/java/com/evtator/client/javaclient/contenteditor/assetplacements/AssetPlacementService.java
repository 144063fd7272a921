package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.support.application.AppService;

/**
 * Service that manages the delegate classes for actions that are available for
 * asset placements: update content, create, edit and remove alternative content.
 */
public class AssetPlacementService implements AppService {

    private AssetPlacementUIActionDelegate updateContentDelegate;
    private AssetPlacementUIActionDelegate createAltContentDelegate;
    private AssetPlacementUIActionDelegate editAltContentDelegate;
    private AssetPlacementUIActionDelegate removeAltContentDelegate;

    /**
     * Delegate for updating a specific placed content.
     * @param delegate
     */
    public void setUpdateContentDelegate(AssetPlacementUIActionDelegate delegate) {
        this.updateContentDelegate = delegate;
    }

    /**
     * Delegate for updating a specific placed content.
     * @return updateContentDelegate
     */
    public AssetPlacementUIActionDelegate getUpdateContentDelegate() {
        return updateContentDelegate;
    }

    /**
     * Delegate for creating an alternative content for specific placed asset.
     * @param delegate
     */
    public void setCreateAltContentDelegate(AssetPlacementUIActionDelegate delegate) {
        createAltContentDelegate = delegate;
    }

    /**
     * Delegate for creating an alternative content for this specific placed asset.
     * @return createAltContentDelegate
     */
    public AssetPlacementUIActionDelegate getCreateAltContentDelegate() {
        return createAltContentDelegate;
    }

    /**
     * Delegate for opening the alternative content having this specific placed asset
     * as master file; can be the same objects as createAltContentDelegate
     *
     * @param delegate
     */
    public void setEditAltContentDelegate(AssetPlacementUIActionDelegate delegate) {
        editAltContentDelegate = delegate;
    }

    /**
     * Delegate for opening the alternative content having this specific placed asset
     * as master file; can be the same objects as createAltContentDelegate
     *
     * @return editAltContentDelegate
     */
    public AssetPlacementUIActionDelegate getEditAltContentDelegate() {
        return editAltContentDelegate;
    }

    /**
     * Delegate for detaching the alternative content from parent-asset.
     *
     * @param delegate
     */
    public void setRemoveAltContentDelegate(AssetPlacementUIActionDelegate delegate) {
        removeAltContentDelegate = delegate;
    }

    /**
     * Delegate for detaching the alternative content from parent-asset.
     *
     * @return removeAltContentDelegate
     */
    public AssetPlacementUIActionDelegate getRemoveAltContentDelegate() {
        return removeAltContentDelegate;
    }

}
