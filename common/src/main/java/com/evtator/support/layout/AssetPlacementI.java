package com.evtator.support.layout;

/** What is placed in a box: an asset's storage item, a transformation of it, or its metadata. */
public interface AssetPlacementI {

    long getAssetId();

    int getAssetElementIndex();

    /**
     * One of Transformation, StorageItem or Metadata.
     */
    PlacementType getPlacementType();

    /** The storage key of a storage placement, else null. */
    String getStorageKey();

    String getTransformationKey();

    String getTransformationFormat();

    /**
     * Whether only the metadata is placed, neither a storage item nor a transformation.
     */
    boolean hasPlacedMetaData();

    /** Whether both place the same (of the same asset version if compareVersion). */
    boolean isEqualPlacement(AssetPlacementI other, boolean compareVersion);

    /** The same placement of another asset. */
    AssetPlacementI cloneWithNewAsset(long assetId, int version);

    /** The service URL of the placement (with the asset version if versioned). */
    String toEvtatorURL(boolean versioned);
}
