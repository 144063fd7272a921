package com.evtator.client.javaclient.layout.framemaker;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutPermissionManager;
import com.evtator.client.support.application.AssetSelection;

/**
 * Describes the layout applications access permissions.
 * <p>
 * Split for each application to check if the ui features is available for the
 * application.
 */
final class FrameMakerPermissionManager extends LayoutPermissionManager {

    // ---------- instance methods ----------

    FrameMakerPermissionManager(LayoutApplication layoutApplication) {
        // Every creation and update permission below is denied regardless of selection.
        super(layoutApplication);
    }

    /**
     * Placements inside a FrameMaker asset are only possible if the parent is a
     * FrameMaker-Book asset. Inside Frames it is not possible to place other
     * assets like a picture.
     *
     * @param pAssetSelection
     *            The asset selection to check to checkout all inside.
     * @return <code>true</code> if checkout inside is allowed.
     */
    @Override
    public boolean isAllowedToCheckoutInsideAllChildAssets(AssetSelection pAssetSelection) {
        // check the basics first.
        if (!super.isAllowedToCheckoutInsideAllChildAssets(pAssetSelection))
            return false;

        // the first selected object must be a framemaker book asset ...
        if (!layoutApplication.isBookAsset(pAssetSelection.getSelectedNodes()[0].getAsset()))
                return false;
        // Reached only when the superclass allows it and the first selection is a book.
        return true;
    }

    /**
     * FrameMaker does not support the creation of frames, so this is always
     * <code>false</code>.
     *
     * @return <code>false</code>.
     */
    @Override
    public boolean isAllowedToCreateNewFrameAsset() {
        return false;
    }

    /**
     * FrameMaker does not support the creation of sub-text frames, so this is
     * always <code>false</code>.
     *
     * @return <code>false</code>.
     */
    @Override
    public boolean isAllowedToCreateNewSubTextAsset() {
        return false;
    }

    /**
     * FrameMaker does not support the creation of sub-frames, so this is always
     * <code>false</code>.
     *
     * @return <code>false</code>.
     */
    @Override
    public boolean isAllowedToCreateNewSubFrameAsset() {
        return false;
    }

    /**
     * FrameMaker does not support the update of geometry, so this is always
     * <code>false</code>.
     *
     * @return <code>false</code>.
     */
    @Override
    public boolean isAllowedToUpdateGeometryOfAssets(AssetSelection assetSelection) {
        // Denied for every selection, consistent with UpdateGeometry existing only as an action.
        return false;
    }

    /**
     * FrameMaker does not support the update of OPI URLs, so this is always
     * <code>false</code>.
     *
     * @return <code>false</code>.
     */
    @Override
    public boolean isAllowedToReplaceOpi() {
        // Denied even though the asset application creates an ExchangeOpi action for id 14.
        return false;
    }

    /**
     * FrameMaker does not support the update of SL placeholders, so this is
     * always <code>false</code>.
     *
     * @return <code>false</code>.
     */
    @Override
    public boolean isAllowedToUpdatePlaceholders() {
        return false;
    }
}
