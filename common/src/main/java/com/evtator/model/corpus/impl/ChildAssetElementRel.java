/*
 * Wraps one child_asset_element_rel row, which places an element of a child asset inside its
 * parent asset, adding identity by sid and navigation within the parent. The navigation methods go
 * through the parent asset from Asset.getAsset or getAssetEx. They search its structure or its
 * loaded records for the owning asset relation, the actual relation for the same child element,
 * the source relation, and features by rel_sid. The remaining setters copy child asset, storage
 * and scale data into the row and return it for chaining.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.support.xml.AXml;

/**
 * A record of the child_asset_element_rel table.
 */
public class ChildAssetElementRel extends AssetElementRel<ChildAssetElementRel> {

    private static final long serialVersionUID = 1L;

    public ChildAssetElementRel() {
        this(AXml.createElement("child_asset_element_rel"));
    }

    public ChildAssetElementRel(AXml xml) {
        super(xml);
    }

    /** The same relation (its sid, the key of its table) in any load or copy of the asset; without a sid only itself. */
    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, and a sid-less object on either side makes the comparison
        // false unless both are the same object.
        return obj == this || obj instanceof ChildAssetElementRel && getSidO() != null && getSidO().equals(((ChildAssetElementRel) obj).getSidO());
    }

    /**
     * Kept in step with equals: equal sids give equal hashes, and sid-less rows hash by identity,
     * matching their identity-only equality.
     */
    @Override
    public int hashCode() {
        return getSidO() != null ? getSidO().hashCode() : System.identityHashCode(this);
    }

    public Asset getParentAssetDTO() {
        return Asset.getAsset(this);
    }

    public Asset getParentAssetDTOEx() {
        return Asset.getAssetEx(this);
    }

    /** The asset relation this element relation belongs to, or null. */
    public ChildAssetRel getAssetRel() {
        // Without a parent asset the result is null. Otherwise the structure is searched by child
        // asset id, child current version and relation type, so a change to any of the three
        // points to another relation.
        Asset asset = getParentAssetDTO();
        return asset == null ? null : asset.struct().getChildAssetRel(getChildAsset(), getChildCurrversion(), getType());
    }

    public ChildAssetRel getAssetRelEx() {
        // Unlike getAssetRel, a missing relation throws IllegalStateException with this record in
        // the message.
        ChildAssetRel rel = getAssetRel();
        if (rel == null) {
            throw new IllegalStateException("no asset relation for " + this);
        }
        return rel;
    }

    /** The actual relation placing the same child element, or null. */
    public ChildAssetElementRel getActualAssetElementRel() {
        // Takes the first actual relation in the parent structure with the same child asset,
        // current version and child index; for a target relation to child 42 element 3, that is
        // the actual one to 42 element 3.
        for (ChildAssetElementRel rel : getParentAssetDTOEx().struct().getChildAssetElementRelIter(getChildAsset(), getChildCurrversion(), AssetRelType.ACTUAL)) {
            if (rel.getChildIdx() == getChildIdx()) {
                return rel;
            }
        }
        return null;
    }

    /** The relation this one was copied from (by sid), or null. */
    public ChildAssetElementRel getSourceAssetElementRel() {
        // Without a source_sid there is nothing to search.
        Long sourceSid = getSourceSidO();
        if (sourceSid == null) {
            return null;
        }
        // Linear scan over every ChildAssetElementRel record of the parent asset, comparing sids.
        for (ChildAssetElementRel rel : getParentAssetDTOEx().getAll(ChildAssetElementRel.class)) {
            if (rel.getSid() == sourceSid) {
                return rel;
            }
        }
        return null;
    }

    /** The feature of the relation with the key, or null. */
    public AssetElementRelFeature getFeature(String feature) {
        // feature must be non-null, since equals is called on it; the first record with the same
        // feature key and a rel_sid equal to this sid wins.
        for (AssetElementRelFeature f : getParentAssetDTOEx().getAll(AssetElementRelFeature.class)) {
            if (feature.equals(f.getFeature()) && f.getRelSid() == getSid()) {
                return f;
            }
        }
        return null;
    }

    public String getKey() {
        // The key is the main type's DB value, or null if the type column holds no known type.
        AssetRelType type = getType();
        return type == null ? null : type.getDBValue();
    }

    public String getDisplayName() {
        // Type key, child asset id and child index, e.g. "actual 42/3"; an unknown type shows as
        // "null".
        return getKey() + " " + getChildAsset() + "/" + getChildIdx();
    }

    /**
     * child must not be null; id, version and current version are all copied from the same asset.
     */
    public ChildAssetElementRel setNewChildAsset(Asset child) {
        set("child_asset", child.getId());
        set("child_version", child.getVersion());
        return set("child_currversion", child.getCurrversion());
    }

    /** Takes key and mimetype of the storage placed by this relation. */
    public ChildAssetElementRel setStorageAttributes(StorageItem storage, boolean withUrl) {
        set("child_storage_key", storage == null ? null : storage.getKey());
        set("child_storage_mimetype", storage == null ? null : storage.getMimetype());
        // With withUrl false the url column is left as it was; a null storage writes null into
        // each column touched.
        return withUrl ? set("url", storage == null ? null : storage.getUrl()) : this;
    }

    /**
     * Sets both axes in one call; the scale_y write supplies the return value.
     */
    public ChildAssetElementRel setScale(double scaleX, double scaleY) {
        set("scale_x", scaleX);
        return set("scale_y", scaleY);
    }

    /**
     * Routes to the base delete or undelete and returns this record for chaining.
     */
    public ChildAssetElementRel setDeleted(boolean deleted) {
        if (deleted) {
            delete();
        } else {
            undelete();
        }
        return this;
    }

    /**
     * def is the fallback handed to the attribute read for a row without the cancellation column.
     */
    public boolean isCancellation(boolean def) {
        return xml().getAttrBoolean("cancellation", def);
    }

    public int getChildCurrversion(int def) {
        return xml().getAttrInt("child_currversion", def);
    }

    /** Whether the relation is bound to a version of the child. */
    public boolean isVersioned() {
        // A missing child_version counts as 0, so only a stored version above zero, e.g. 2, makes
        // the relation versioned.
        return xml().getAttrInt("child_version", 0) > 0;
    }


    public Long getChildAssetO() {
        return longO("child_asset");
    }

    public long getChildCollectionId() {
        return xml().getAttrLong("child_collection_id");
    }

    public Long getChildCollectionIdO() {
        return longO("child_collection_id");
    }

    public int getChildCurrversion() {
        return xml().getAttrInt("child_currversion");
    }

    public Integer getChildVersionO() {
        return intO("child_version");
    }

    public String getGroupTransformationUrl() {
        return xml().getAttr("group_transformation_url");
    }

    public String getIdExtern() {
        return xml().getAttr("id_extern");
    }

    public String getOutputChannel() {
        return xml().getAttr("output_channel");
    }

    public Integer getParentIdxO() {
        return intO("parent_idx");
    }

    public int getRelIdx() {
        return xml().getAttrInt("rel_idx");
    }

    public double getRotation() {
        return xml().getAttrDouble("rotation");
    }

    public double getScaleX() {
        return xml().getAttrDouble("scale_x");
    }

    public double getScaleY() {
        return xml().getAttrDouble("scale_y");
    }

    /**
     * Boxed sid used by equals and hashCode, where an absent sid matters.
     */
    public Long getSidO() {
        return longO("sid");
    }

    public Integer getSortingO() {
        return intO("sorting");
    }

    public long getSourceSid() {
        return xml().getAttrLong("source_sid");
    }

    public Long getSourceSidO() {
        return longO("source_sid");
    }

    public boolean isCancellation() {
        return xml().getAttrBoolean("cancellation");
    }

    public boolean isDeleteAfterGeoUpdate() {
        return xml().getAttrBoolean("delete_after_geo_update");
    }

    public boolean isHasPlacedAttributes() {
        return xml().getAttrBoolean("has_placed_attributes");
    }

    public boolean isLocked() {
        return xml().getAttrBoolean("locked");
    }

    public boolean isManualPlacement() {
        return xml().getAttrBoolean("manual_placement");
    }

    public Boolean isManualPlacementO() {
        return boolO("manual_placement");
    }

    public ChildAssetElementRel setChildAsset(long value) {
        return set("child_asset", value);
    }

    public ChildAssetElementRel setChildCollectionId(long value) {
        return set("child_collection_id", value);
    }

    public ChildAssetElementRel setChildCurrversion(int value) {
        return set("child_currversion", value);
    }

    public ChildAssetElementRel setChildIdx(int value) {
        return set("child_idx", value);
    }

    public ChildAssetElementRel setChildStorageKey(String value) {
        return set("child_storage_key", value);
    }

    public ChildAssetElementRel setChildStorageMimetype(String value) {
        return set("child_storage_mimetype", value);
    }

    /**
     * The Integer overload accepts null; the int overload always writes a number.
     */
    public ChildAssetElementRel setChildVersion(Integer value) {
        return set("child_version", value);
    }

    public ChildAssetElementRel setChildVersion(int value) {
        return set("child_version", value);
    }

    public ChildAssetElementRel setGroupTransformationUrl(String value) {
        return set("group_transformation_url", value);
    }

    public ChildAssetElementRel setHasPlacedAttributes(boolean value) {
        return set("has_placed_attributes", value);
    }

    public ChildAssetElementRel setIdExtern(String value) {
        return set("id_extern", value);
    }

    /**
     * Writes the cancellation column read by both isCancellation methods.
     */
    public ChildAssetElementRel setIscancellation(boolean value) {
        return set("cancellation", value);
    }

    public ChildAssetElementRel setOversetCharcount(Integer value) {
        return set("overset_charcount", value);
    }

    public ChildAssetElementRel setOversetCharcount(int value) {
        return set("overset_charcount", value);
    }

    public ChildAssetElementRel setOversetLinecount(Integer value) {
        return set("overset_linecount", value);
    }

    public ChildAssetElementRel setOversetLinecount(int value) {
        return set("overset_linecount", value);
    }

    public ChildAssetElementRel setOversetWordcount(Integer value) {
        return set("overset_wordcount", value);
    }

    public ChildAssetElementRel setOversetWordcount(int value) {
        return set("overset_wordcount", value);
    }

    public ChildAssetElementRel setParentIdx(Integer value) {
        return set("parent_idx", value);
    }

    public ChildAssetElementRel setParentIdx(int value) {
        return set("parent_idx", value);
    }

    public ChildAssetElementRel setRelIdx(int value) {
        return set("rel_idx", value);
    }

    public ChildAssetElementRel setRotation(double value) {
        return set("rotation", value);
    }

    public ChildAssetElementRel setSid(long value) {
        return set("sid", value);
    }

    public ChildAssetElementRel setSorting(int value) {
        return set("sorting", value);
    }

    /**
     * The Long overload accepts null, the long overload a plain value.
     */
    public ChildAssetElementRel setSourceSid(Long value) {
        return set("source_sid", value);
    }

    public ChildAssetElementRel setSourceSid(long value) {
        return set("source_sid", value);
    }

    public ChildAssetElementRel setUrl(String value) {
        return set("url", value);
    }

    public ChildAssetElementRel setXmldata(AXml value) {
        // The nested XML goes through setXmlColumn; this is returned explicitly to keep the chain.
        setXmlColumn("xmldata", value);
        return this;
    }
}
