/*
 * Holds one candidate placement for a layout group box and converts it to and from a "placement"
 * XML element. fromKey fills the storage, transformation or metadata fields according to the
 * subclass of the AssetPlacementKey. fromXml reads every attribute back, using defaults that match
 * what toXml leaves out.
 */
package com.evtator.support.layout;

import com.evtator.support.xml.AXml;

/**
 * A placement in a layout group description: a storage item, a transformation or the metadata of
 * an asset; "placed" marks the one currently in the box.
 */
public class Placement {

    private long assetId;
    private int version;
    private int assetElementIndex;
    private String storageKey;
    private String storageMimetype;
    private String transformationKey;
    private String format;
    private boolean metadataOnly;
    private boolean placed;

    /** The placement of a placement key, marked placed. */
    public static Placement fromKey(AssetPlacementKey key) {
        Placement p = new Placement();
        p.assetId = key.assetId;
        // A key version of -1, meaning any version, is copied unchanged.
        p.version = key.version;
        // Every placement built from a key is the one currently in the box.
        p.placed = true;
        // The subclass decides the kind; a plain AssetPlacementKey falls through to metadata only.
        if (key instanceof AssetPlacementKey.PlacedStorageKey) {
            AssetPlacementKey.PlacedStorageKey k = (AssetPlacementKey.PlacedStorageKey) key;
            p.assetElementIndex = k.elementIndex;
            p.storageKey = k.storageKey;
            p.storageMimetype = k.storageMimetype;
        } else if (key instanceof AssetPlacementKey.TransformationKey) {
            p.transformationKey = ((AssetPlacementKey.TransformationKey) key).transformationKey;
            p.format = ((AssetPlacementKey.TransformationKey) key).formatKey;
        } else {
            p.metadataOnly = true;
        }
        return p;
    }

    static Placement fromXml(AXml xml) {
        Placement p = new Placement();
        // A missing id or version reads as -1 and a missing element index as 0; flags default to
        // false.
        p.assetId = xml.getAttrLong("asset-id", -1);
        p.version = xml.getAttrInt("version", -1);
        p.assetElementIndex = xml.getAttrInt("element-index", 0);
        p.storageKey = xml.getAttr("storage-key");
        p.storageMimetype = xml.getAttr("storage-mimetype");
        p.transformationKey = xml.getAttr("transformation-key");
        p.format = xml.getAttr("format");
        p.metadataOnly = xml.getAttrBoolean("metadata-only", false);
        p.placed = xml.getAttrBoolean("placed", false);
        return p;
    }

    public AXml toXml() {
        AXml xml = AXml.createElement("placement");
        xml.setAttr("asset-id", assetId);
        xml.setAttr("version", version);
        // Element index and mimetype are written only together with a storage key, because
        // isPlacedStorage tests the key alone.
        if (storageKey != null) {
            xml.setAttr("element-index", assetElementIndex);
            xml.setAttr("storage-key", storageKey);
            xml.setAttr("storage-mimetype", storageMimetype);
        }
        xml.setAttr("transformation-key", transformationKey);
        xml.setAttr("format", format);
        // Flags are written only when true; fromXml reads a missing flag as false, so the round
        // trip keeps them.
        if (metadataOnly) {
            xml.setAttr("metadata-only", true);
        }
        if (placed) {
            xml.setAttr("placed", true);
        }
        return xml;
    }

    /** The transformation: key and format. */
    public AXml toTransformationXml() {
        AXml xml = AXml.createElement("transformation");
        xml.setAttr("key", transformationKey);
        xml.setAttr("format", format);
        return xml;
    }

    public long getAssetId() {
        return assetId;
    }

    public int getAssetElementIndex() {
        return assetElementIndex;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public String getStorageMimetype() {
        return storageMimetype;
    }

    public boolean isPlaced() {
        return placed;
    }

    /**
     * The kind checks are independent of one another and of metadataOnly; each only tests whether
     * its key is set.
     */
    public boolean isPlacedStorage() {
        return storageKey != null;
    }

    public boolean isPlacedMetadataOnly() {
        return metadataOnly;
    }

    public boolean isTransformation() {
        return transformationKey != null;
    }
}
