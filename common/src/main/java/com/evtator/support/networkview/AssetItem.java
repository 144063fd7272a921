package com.evtator.support.networkview;

import java.util.List;

/** An asset shown in the network view. */
public class AssetItem {

    /**
     * The asset's id.
     */
    public final long id;
    public final String description;
    /** Service path of the thumbnail, or null. */
    public final String thumbnailPath;
    /** Service paths of icons drawn over the thumbnail, or null. */
    public final List<String> overlayIconURLPaths;
    /**
     * Whether NetworkView gives the thumbnail a shadow effect.
     */
    public final boolean drawShadow;
    /** The platform's reference to the asset. */
    public final Object assetRef;

    /**
     * The lists are stored as given, and the paths are appended to the platform's service URL
     * prefix when drawn.
     */
    public AssetItem(long id, String description, String thumbnailPath, List<String> overlayIconURLPaths,
            boolean drawShadow, Object assetRef) {
        this.id = id;
        this.description = description;
        this.thumbnailPath = thumbnailPath;
        this.overlayIconURLPaths = overlayIconURLPaths;
        this.drawShadow = drawShadow;
        this.assetRef = assetRef;
    }
}
