package com.evtator.support.layout;

import com.evtator.model.corpus.impl.AssetElementRel;

import java.util.Map;
import java.util.Objects;

/**
 * Identifies what is placed in a box: equal keys place the same. A version of -1 stands for any
 * version. This base key places the asset itself.
 */
public class AssetPlacementKey {

    public final long assetId;
    public final int version;

    /**
     * Protected: outside the package, keys are made through the subclasses or fromElementRel.
     */
    protected AssetPlacementKey(long assetId, int version) {
        this.assetId = assetId;
        this.version = version;
    }

    /** The placement of metadata only. */
    public static class PlacedMetadataKey extends AssetPlacementKey {
        public PlacedMetadataKey(long assetId, int version) {
            super(assetId, version);
        }
    }

    /** The placement of a storage item of an asset element. */
    public static class PlacedStorageKey extends AssetPlacementKey {
        public final int elementIndex;
        public final String storageKey;
        /** Informative only: not part of the identity. */
        public final String storageMimetype;

        public PlacedStorageKey(long assetId, int version, int elementIndex, String storageKey, String storageMimetype) {
            super(assetId, version);
            this.elementIndex = elementIndex;
            this.storageKey = storageKey;
            this.storageMimetype = storageMimetype;
        }

        @Override
        public boolean equals(Object obj) {
            // super.equals first demands the same class, so the cast cannot fail. storageMimetype
            // is left out, as it is not part of the identity.
            return super.equals(obj) && elementIndex == ((PlacedStorageKey) obj).elementIndex
                    && Objects.equals(storageKey, ((PlacedStorageKey) obj).storageKey);
        }

        @Override
        public int hashCode() {
            // Covers the same fields as equals, so keys that differ only in mimetype hash equally.
            return super.hashCode() * 31 + Objects.hash(elementIndex, storageKey);
        }
    }

    /** The placement of the result of a transformation of an asset. */
    public static class TransformationKey extends AssetPlacementKey {
        public final String transformationKey;
        public final String formatKey;

        public TransformationKey(long assetId, int version, String transformationKey, String formatKey) {
            super(assetId, version);
            this.transformationKey = transformationKey;
            this.formatKey = formatKey;
        }

        @Override
        public boolean isTransformation() {
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            // super.equals first demands the same class, so the cast cannot fail.
            return super.equals(obj) && Objects.equals(transformationKey, ((TransformationKey) obj).transformationKey)
                    && Objects.equals(formatKey, ((TransformationKey) obj).formatKey);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hash(transformationKey, formatKey);
        }
    }

    public boolean isTransformation() {
        return false;
    }

    /**
     * The key of the placement the element relation's URL describes, or null if it has none or it
     * cannot be parsed.
     */
    public static AssetPlacementKey fromElementRel(AssetElementRel<?> elemRel, boolean versioned) {
        String url = elemRel.getUrl();
        if (url == null) {
            return null;
        }
        try {
            AssetPlacements.ServiceURLParser p = new AssetPlacements.ServiceURLParser(url);
            // -1 stands for any version. A versioned URL without "/version/" gives 0, not -1.
            int version = versioned ? p.getAssetVersion() : -1;
            if (p.getTransformKey() != null) {
                return new TransformationKey(p.getAssetId(), version, p.getTransformKey(), p.getFormatKey());
            }
            if (p.getStorageKey() != null) {
                // A URL without an element index (-1) places element 0.
                return new PlacedStorageKey(p.getAssetId(), version, Math.max(0, p.getElementIndex()), p.getStorageKey(), null);
            }
            return new PlacedMetadataKey(p.getAssetId(), version);
        } catch (AssetPlacements.ParseException e) {
            return null;
        }
    }

    /** The parameters of a transformation URL (";key=value" after "/transform"), or an empty map. */
    public static Map<String, String> getTransformationUrlParameters(String url) {
        return AssetPlacements.ServiceURLParser.transformationParameters(url);
    }

    @Override
    public boolean equals(Object obj) {
        // An exact class match, so a metadata key never equals another kind of key with the same
        // id and version. Versions are compared as they are: -1 equals only -1.
        return obj != null && obj.getClass() == getClass() && ((AssetPlacementKey) obj).assetId == assetId
                && ((AssetPlacementKey) obj).version == version;
    }

    @Override
    public int hashCode() {
        // The class is part of the hash, matching equals.
        return Objects.hash(getClass(), assetId, version);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + assetId + "/" + version + "]";
    }
}
