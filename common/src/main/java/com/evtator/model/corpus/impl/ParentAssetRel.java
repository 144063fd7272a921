/*
 * Wraps one parent_asset_rel record held as an XML element. Its element relations are looked up in
 * the owning asset's struct by parent asset, parent current version and type. changeVariantSubType
 * only allows moving from one variant sub type to another. The remaining members read and write
 * columns through xml() and set.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

/**
 * A record of the parent_asset_rel table.
 */
public class ParentAssetRel extends AssetRel<ParentAssetRel> {

    private static final long serialVersionUID = 1L;

    public ParentAssetRel() {
        this(AXml.createElement("parent_asset_rel"));
    }

    public ParentAssetRel(AXml xml) {
        super(xml);
    }

    @Override
    public DataObjectIterable<ParentAssetElementRel> getAssetElementRelIter() {
        // Asset.getAssetEx finds the asset holding this record, and its struct returns the element
        // relations that match parent asset, parent current version and type.
        return Asset.getAssetEx(this).struct().getParentAssetElementRelIter(getParentAsset(), getParentCurrversion(), getType());
    }

    /** Relates the child to the asset as parent. */
    public ParentAssetRel setNewParentAsset(Asset parent) {
        set("parent_asset", parent.getId());
        set("parent_version", parent.getVersion());
        // The parent's id, version and current version are written in that order, and the last
        // set's return value is the result.
        return set("parent_currversion", parent.getCurrversion());
    }

    /** Changes the sub type of a variant relation to another variant sub type. */
    public void changeVariantSubType(AssetRelSubType subType) {
        // Both this relation's type and the target's main type must be VARIANT. A VARIANT relation
        // given a sub type of another main type is rejected before anything is written, so the
        // record stays unchanged.
        if (getType() != AssetRelType.VARIANT || subType.getMainType() != AssetRelType.VARIANT) {
            throw new IllegalArgumentException("not a variant relation or sub type: " + getSubtype() + " -> " + subType);
        }
        // Only the subtype column changes; type is already VARIANT, so type and subtype stay
        // consistent.
        setSubtype(subType);
    }

    public int getParentCurrversion(int def) {
        // The def overloads pass their argument to getAttrInt as the fallback value.
        return xml().getAttrInt("parent_currversion", def);
    }

    public int getParentVersion(int def) {
        return xml().getAttrInt("parent_version", def);
    }


    public long getChildAssetOrg() {
        return xml().getAttrLong("child_asset_org");
    }

    public int getChildContentVersion() {
        return xml().getAttrInt("child_content_version");
    }

    public Long getParentAssetO() {
        return longO("parent_asset");
    }

    public long getParentAssetOrg() {
        return xml().getAttrLong("parent_asset_org");
    }

    public int getParentContentVersion() {
        return xml().getAttrInt("parent_content_version");
    }

    public int getParentVersion() {
        return xml().getAttrInt("parent_version");
    }

    public long getSid() {
        return xml().getAttrLong("sid");
    }

    public boolean isForceUpdateContent() {
        return xml().getAttrBoolean("force_update_content");
    }

    public boolean isHasUpdateChildGeometry() {
        return xml().getAttrBoolean("has_update_child_geometry");
    }

    public ParentAssetRel setAction(String value) {
        return set("action", value);
    }

    public ParentAssetRel setChildAssetOrg(long value) {
        return set("child_asset_org", value);
    }

    public ParentAssetRel setChildContentVersion(int value) {
        return set("child_content_version", value);
    }

    public ParentAssetRel setForceUpdateContent(boolean value) {
        return set("force_update_content", value);
    }

    public ParentAssetRel setHasUpdateGeometry(boolean value) {
        return set("has_update_child_geometry", value);
    }

    public ParentAssetRel setParentAssetOrg(long value) {
        return set("parent_asset_org", value);
    }

    public ParentAssetRel setParentContentVersion(int value) {
        return set("parent_content_version", value);
    }

    public ParentAssetRel setSubtype(AssetRelSubType value) {
        // A null sub type reaches set as null; otherwise its DB value is stored.
        return set("subtype", value == null ? null : value.getDBValue());
    }
}
