/*
 * Wraps one parent_asset_element_rel record held as an XML element. The owning asset is found
 * through Asset.getAsset. Its struct is then searched for the parent asset relation that matches
 * this record's parent asset, parent current version and type. getAssetRel returns null when
 * either lookup fails, and getAssetRelEx turns that null into an exception.
 */
package com.evtator.model.corpus.impl;

import com.evtator.support.xml.AXml;

/**
 * A record of the parent_asset_element_rel table.
 */
public class ParentAssetElementRel extends AssetElementRel<ParentAssetElementRel> {

    private static final long serialVersionUID = 1L;

    public ParentAssetElementRel(AXml xml) {
        super(xml);
    }

    public Asset getChildAssetDTO() {
        return Asset.getAsset(this);
    }

    /** The asset relation this element relation belongs to, or null. */
    public ParentAssetRel getAssetRel() {
        Asset asset = getChildAssetDTO();
        // When Asset.getAsset gives null, the method returns null at once and does not touch
        // struct.
        return asset == null ? null : asset.struct().getParentAssetRel(getParentAsset(), getParentCurrversion(), getType());
    }

    public ParentAssetRel getAssetRelEx() {
        ParentAssetRel rel = getAssetRel();
        if (rel == null) {
            // Throws IllegalStateException instead of returning null, naming this record through
            // its toString.
            throw new IllegalStateException("no asset relation for " + this);
        }
        return rel;
    }

    public ParentAssetElementRel setNewParentAsset(Asset parent) {
        set("parent_asset", parent.getId());
        set("parent_version", parent.getVersion());
        // Writes the parent's id, version and current version in that order; the last set's return
        // value is the result, which allows chaining.
        return set("parent_currversion", parent.getCurrversion());
    }

    public int getParentCurrversion(int def) {
        // def is passed to getAttrInt as the fallback for parent_currversion.
        return xml().getAttrInt("parent_currversion", def);
    }

    /** Whether the relation is bound to a version of the parent. */
    public boolean isVersioned() {
        // A missing parent_version counts as 0 and so as unversioned; only positive values count.
        return xml().getAttrInt("parent_version", 0) > 0;
    }


    public String getIdExtern() {
        return xml().getAttr("id_extern");
    }

    public int getParentVersion() {
        return xml().getAttrInt("parent_version");
    }

    public int getRelIdx() {
        return xml().getAttrInt("rel_idx");
    }

    public boolean isAutoPlacement() {
        return xml().getAttrBoolean("auto_placement");
    }

    public boolean isCancellation() {
        return xml().getAttrBoolean("cancellation");
    }

    public boolean isFixedPlacement() {
        return xml().getAttrBoolean("fixed_placement");
    }

    public ParentAssetElementRel setChildStorageMimetype(String value) {
        return set("child_storage_mimetype", value);
    }

    public ParentAssetElementRel setIdExtern(String value) {
        return set("id_extern", value);
    }

    public ParentAssetElementRel setIsAutoPlacement(boolean value) {
        return set("auto_placement", value);
    }

    public ParentAssetElementRel setIslocked(boolean value) {
        return set("locked", value);
    }
}
