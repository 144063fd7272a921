/*
 * Wraps one child_asset_rel record held as an XML element, and reads and writes its columns as
 * element attributes through xml() and the chained set calls of AssetRel. A relation is built
 * either from an existing element or by newInstance. newInstance starts from a fresh element and
 * fills its type, subtype and child columns from an Asset and a sub type. The element relations of
 * the relation are not stored here. They are looked up in the owning asset's struct by child
 * asset, child current version and type.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

/**
 * A record of the child_asset_rel table.
 */
public class ChildAssetRel extends AssetRel<ChildAssetRel> {

    private static final long serialVersionUID = 1L;

    public ChildAssetRel() {
        this(AXml.createElement("child_asset_rel"));
    }

    public ChildAssetRel(AXml xml) {
        super(xml);
    }

    @Override
    public DataObjectIterable<ChildAssetElementRel> getAssetElementRelIter() {
        // Asset.getAssetEx finds the asset holding this record, and its struct returns the element
        // relations keyed by child asset, child current version and relation type, so the result
        // depends on all three columns.
        return Asset.getAssetEx(this).struct().getChildAssetElementRelIter(getChildAsset(), getChildCurrversion(), getType());
    }

    /** Relates the parent to the asset as child. */
    public ChildAssetRel setNewChildAsset(Asset child) {
        set("child_asset", child.getId());
        set("child_version", child.getVersion());
        // The child's id, version and current version are written in that order, each through set.
        // The last call's return value becomes the result, so callers can chain further setters.
        return set("child_currversion", child.getCurrversion());
    }

    public ChildAssetRel setHasUpdateGeometry() {
        // Writes has_update_child_geometry, the same attribute that setHasUpdateChildGeometry and
        // isHasUpdateChildGeometry use.
        return set("has_update_child_geometry", true);
    }

    /** Clears the content update mark if the child's content is at most the version. */
    public void resetHasUpdateContent(int contentVersion) {
        // A missing child_content_version counts as 0. With child_content_version 5, a
        // contentVersion of 4 keeps the mark and 5 or 6 clears it. When the child is newer,
        // nothing is written.
        if (xml().getAttrInt("child_content_version", 0) <= contentVersion) {
            set("has_update_content", false);
        }
    }

    public boolean isCancellation(boolean def) {
        // def is passed to getAttrBoolean as the fallback value for cancellation.
        return xml().getAttrBoolean("cancellation", def);
    }

    public boolean isVersioned() {
        // Only a positive child_version counts as versioned; 0 or a negative value does not.
        return getChildVersion() > 0;
    }

    /** A new relation (outside any asset) to the child with the sub type. */
    public static ChildAssetRel newInstance(Asset child, AssetRelSubType subType) {
        ChildAssetRel rel = new ChildAssetRel();
        // The type column takes the DB value of the sub type's main type, so type and subtype
        // agree for relations made here.
        rel.xml().setAttr("type", subType.getMainType().getDBValue());
        rel.xml().setAttr("subtype", subType.getDBValue());
        return rel.setNewChildAsset(child);
    }


    /**
     * The getters ending in O return boxed values through longO, intO and boolO, next to primitive
     * getters for the same columns.
     */
    public Long getChildAssetO() {
        return longO("child_asset");
    }

    public long getChildAssetOrg() {
        return xml().getAttrLong("child_asset_org");
    }

    public Long getChildAssetOrgO() {
        return longO("child_asset_org");
    }

    public long getParentAssetOrg() {
        return xml().getAttrLong("parent_asset_org");
    }

    public Long getParentAssetOrgO() {
        return longO("parent_asset_org");
    }

    public long getSid() {
        return xml().getAttrLong("sid");
    }

    public int getVersion() {
        return xml().getAttrInt("version");
    }

    public Integer getVersionO() {
        return intO("version");
    }

    public boolean isForceUpdateContent() {
        return xml().getAttrBoolean("force_update_content");
    }

    public Boolean isForceUpdateContentO() {
        return boolO("force_update_content");
    }

    public boolean isHasUpdateChildGeometry() {
        return xml().getAttrBoolean("has_update_child_geometry");
    }

    public Boolean isHasUpdateChildGeometryO() {
        return boolO("has_update_child_geometry");
    }

    public Boolean isHasUpdateContentO() {
        return boolO("has_update_content");
    }

    public ChildAssetRel setChildAsset(long value) {
        return set("child_asset", value);
    }

    public ChildAssetRel setChildAssetOrg(Long value) {
        return set("child_asset_org", value);
    }

    public ChildAssetRel setChildAssetOrg(long value) {
        return set("child_asset_org", value);
    }

    public ChildAssetRel setChildCurrversion(int value) {
        return set("child_currversion", value);
    }

    /**
     * The boxed and primitive overloads of a setter write the same attribute; the boxed one hands
     * its value to set unchanged.
     */
    public ChildAssetRel setChildVersion(Integer value) {
        return set("child_version", value);
    }

    public ChildAssetRel setChildVersion(int value) {
        return set("child_version", value);
    }

    public ChildAssetRel setForceUpdateContent(Boolean value) {
        return set("force_update_content", value);
    }

    public ChildAssetRel setForceUpdateContent(boolean value) {
        return set("force_update_content", value);
    }

    public ChildAssetRel setHasUpdateChildGeometry(Boolean value) {
        return set("has_update_child_geometry", value);
    }

    public ChildAssetRel setHasUpdateContent(boolean value) {
        return set("has_update_content", value);
    }

    public ChildAssetRel setParentAssetOrg(Long value) {
        return set("parent_asset_org", value);
    }

    public ChildAssetRel setParentAssetOrg(long value) {
        return set("parent_asset_org", value);
    }

    public ChildAssetRel setVersion(Integer value) {
        return set("version", value);
    }
}
