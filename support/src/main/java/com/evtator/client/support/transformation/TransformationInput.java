package com.evtator.client.support.transformation;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.BoxInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Transformation input specification.
 */
public class TransformationInput {

    /**
     * The property key to define target boxes.
     */
    public static final String PROPERTY_TARGET_BOXES = "evtator.modules.transformation.layout-group.target-boxes";

    /**
     * The property key to include alternatives.
     */
    public static final String PROPERTY_INCLUDE_ALTERNATIVES = "evtator.modules.transformation.layout-group.include-alternatives";

    /**
     * The property key to specify whether to replace existing placements.
     */
    public static final String PROPERTY_REPLACE_EXISTING_PLACEMENTS = "evtator.modules.transformation.layout-group.replace-existing-placements";

    /**
     * The property key to define a set of target box UIDs to skip in the input to the transformation.
     */
    public static final String PROPERTY_SKIP_BOX_UIDS = "evtator.modules.transformation.layout-group.skip-box-uids";

    /**
     * The source asset.
     */
    final AssetRef sourceAsset;

    /**
     * The target asset.
     */
    final AssetRef targetAsset;

    /**
     * The target box in the target asset.
     */
    final BoxInterface targetBox;

    /**
     * The transformation mode.
     */
    AssetTransformation.Mode mode;

    /**
     * The map of properties.
     */
    Map<String, Object> properties;

    /**
     * Whether the transformation is done with the asset version.
     */
    boolean withAssetVersion;

    /**
     * Creates a new object.
     *
     * @param sourceAsset          The source asset. Not null.
     */
    public TransformationInput(AssetRef sourceAsset) {
        this(sourceAsset, null, null);
    }

    /**
     * Copy constructor.
     *
     * @param sourceAsset The source asset.
     * @param copy        TransformationInput to copy.
     */
    public TransformationInput(AssetRef sourceAsset, TransformationInput copy) {
        // Checked before the copy is read, so a null source fails with this message even when copy
        // is valid.
        if (sourceAsset == null) {
            throw new NullPointerException("no source asset");
        }
        this.sourceAsset = sourceAsset;
        // A null copy throws NullPointerException here.
        this.targetAsset = copy.targetAsset;
        this.targetBox = copy.targetBox;
        this.mode = copy.mode;
        // Properties are copied into a new map so that setProperty on either instance leaves the
        // other unchanged; the values themselves are shared.
        if (copy.properties != null) {
            properties = new HashMap<String, Object>(copy.properties);
        }
        this.withAssetVersion = copy.withAssetVersion;
    }

    /**
     * Creates a new object.
     *
     * @param sourceAsset          The source asset. Not null.
     * @param targetAsset          The target asset. or null.
     */
    public TransformationInput(AssetRef sourceAsset, AssetRef targetAsset) {
        // Mode stays null, withAssetVersion false, and properties unset until setProperty first
        // creates the map.
        this(sourceAsset, targetAsset, null);
    }

    /**
     * Creates a new object.
     *
     * @param sourceAsset      The source asset. Not null.
     * @param targetAsset      The target asset. or null.
     * @param targetBox        The target box or null.
     */
    public TransformationInput(AssetRef sourceAsset, AssetRef targetAsset, BoxInterface targetBox)
    {
        // The source asset is the only required input; target asset and target box may both be
        // null.
        if (sourceAsset == null) {
            throw new NullPointerException("no source asset");
        }
        this.sourceAsset = sourceAsset;
        this.targetAsset = targetAsset;
        this.targetBox = targetBox;
    }

    /**
     * Gets the source asset.
     * @return The source asset.
     */
    public final AssetRef getSourceAsset() {
        return this.sourceAsset;
    }

    /**
     * Gets the target asset.
     * @return The target asset, or null.
     */
    public final AssetRef getTargetAsset() {
        return this.targetAsset;
    }

    /**
     * Get the target box in the target asset to which the source asset is placed into.
     * @return The target box, otherwise null.
     */
    public final BoxInterface getTargetBox() {
        return this.targetBox;
    }

    /**
     * Sets the transformation mode.
     *
     * @param mode The transformation mode.
     * @return "This" instance for method chaining.
     */
    public final TransformationInput setMode(AssetTransformation.Mode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Returns the transformation mode.
     * @return The transformation mode.
     */
    public final AssetTransformation.Mode getMode() {
        return this.mode;
    }

    /**
     * Returns this instance for method chaining, like the other setters.
     */
    public final TransformationInput setWithAssetVersion(boolean withAssetVersion) {
        this.withAssetVersion = withAssetVersion;
        return this;
    }

    /**
     * Sets a transformation property for the given key.
     * @param key The key.
     * @param value The value.
     * @return "This" object for method chaining.
     */
    public final TransformationInput setProperty(String key, Object value) {
        // The map is created lazily, so instances without properties carry no map at all.
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        properties.put(key, value);
        return this;
    }

    /**
     * Gets the transformation property for the given key.
     * @param key The key.
     * @return The value, or null if not set.
     */
    public final Object getProperty(String key) {
        return properties != null ? properties.get(key) : null;
    }

    @Override
    public String toString() {
        // Only source, target and mode are listed; the box, the properties and the version flag
        // are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("sourceAsset=");
        sb.append(sourceAsset);
        sb.append(", targetAsset=");
        sb.append(targetAsset);
        sb.append(", mode=");
        sb.append(mode);
        return sb.toString();
    }
}
