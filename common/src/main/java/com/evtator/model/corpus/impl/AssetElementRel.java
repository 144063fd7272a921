/*
 * Holds the columns of an asset_element_rel row as attributes of one XML element, shared with
 * subclasses through the self type T so that setters return the concrete class for chaining.
 * Getters read attributes straight from the element. Enum-valued columns go through a string or
 * integer read and the enum's dbValueOf, and nullable numbers use the boxed helpers.
 * increaseVersion is the one method here that both reads and writes the same attribute.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.AssetElementRelBase;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.support.xml.AXml;

/**
 * A record of the asset_element_rel table.
 */
public abstract class AssetElementRel<T extends AssetElementRel<T>> extends AssetElementRelBase<T> {

    private static final long serialVersionUID = 1L;

    public AssetElementRel(AXml xml) {
        super(xml);
    }

    public AssetRelType getType() {
        return AssetRelType.dbValueOf(xml().getAttr("type"));
    }

    public boolean isDeletionLocked() {
        return getDeletion() == AssetElementRelDeletionState.LOCKED;
    }

    /** Raises the relation version by one. */
    public void increaseVersion() {
        // A missing version counts as 0, so the first call stores 1; a stored version of 4 becomes
        // 5.
        xml().setAttr("version", xml().getAttrInt("version", 0) + 1);
    }

    /**
     * Falls back to def when the base record has no ref id, e.g. getRefId(-1) gives -1 for a row
     * without one.
     */
    public int getRefId(int def) {
        Integer refId = getRefId();
        return refId != null ? refId : def;
    }


    public long getChildAsset() {
        return xml().getAttrLong("child_asset");
    }

    public int getChildIdx() {
        return xml().getAttrInt("child_idx");
    }

    public String getChildStorageKey() {
        return xml().getAttr("child_storage_key");
    }

    public String getChildStorageMimetype() {
        return xml().getAttr("child_storage_mimetype");
    }

    public int getChildVersion() {
        return xml().getAttrInt("child_version");
    }

    public AssetElementRelBase.AssetElementRelDeletionState getDeletion() {
        // The column is stored as a number; dbValueOf maps it onto the deletion state that
        // isDeletionLocked compares with LOCKED.
        return AssetElementRelBase.AssetElementRelDeletionState.dbValueOf(intO("deletion"));
    }

    public int getOversetCharcount() {
        return xml().getAttrInt("overset_charcount");
    }

    public int getOversetLinecount() {
        return xml().getAttrInt("overset_linecount");
    }

    public int getOversetWordcount() {
        return xml().getAttrInt("overset_wordcount");
    }

    public long getParentAsset() {
        return xml().getAttrLong("parent_asset");
    }

    public int getParentCurrversion() {
        return xml().getAttrInt("parent_currversion");
    }

    public int getParentIdx() {
        return xml().getAttrInt("parent_idx");
    }

    public double getPosHorizontal() {
        return xml().getAttrDouble("pos_horizontal");
    }

    /**
     * Boxed variant of getPosHorizontal, for callers that must tell an unset position from a
     * stored value.
     */
    public Double getPosHorizontalO() {
        return doubleO("pos_horizontal");
    }

    public AssetElementRelBase.AssetElementRelPosSide getPosSide() {
        return AssetElementRelBase.AssetElementRelPosSide.dbValueOf(intO("pos_side"));
    }

    public double getPosVertical() {
        return xml().getAttrDouble("pos_vertical");
    }

    public Double getPosVerticalO() {
        return doubleO("pos_vertical");
    }

    public String getPrintRegion() {
        return xml().getAttr("print_region");
    }

    public AssetElementRelBase.AssetElementRelPriority getPriority() {
        return AssetElementRelBase.AssetElementRelPriority.dbValueOf(intO("priority"));
    }

    public long getSid() {
        return xml().getAttrLong("sid");
    }

    public String getUrl() {
        return xml().getAttr("url");
    }

    /**
     * The xmldata column holds nested XML, read through xmlColumn rather than as a plain
     * attribute.
     */
    public AXml getXmldata() {
        return xmlColumn("xmldata");
    }

    public double getXoffsmm() {
        return xml().getAttrDouble("xoffsmm");
    }

    public double getYoffsmm() {
        return xml().getAttrDouble("yoffsmm");
    }

    public boolean isPlacedAttributesOnly() {
        return xml().getAttrBoolean("placed_attributes_only");
    }

    /**
     * Writes the manual_placement column and returns T, so calls can be chained on the subclass.
     */
    public T setIsManualPlacement(boolean value) {
        return set("manual_placement", value);
    }

    public T setPrintRegion(String value) {
        return set("print_region", value);
    }

    public T setXoffsmm(double value) {
        return set("xoffsmm", value);
    }

    public T setYoffsmm(double value) {
        return set("yoffsmm", value);
    }
}
