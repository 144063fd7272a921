/*
 * Represents one asset element record as a wrapper over an XML element that normally sits inside
 * its asset's XML tree. Methods that need the owning asset find it by walking up the parents
 * through Asset.getAsset. They use the asset's cached element structure to answer structural
 * questions and to delete subtrees. Equality treats copies of the same stored element as equal by
 * index, type and asset id, and hashing uses the index alone to stay consistent with that. The
 * remaining members read and write columns as attributes, enum database values or XML child
 * columns.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.generated.AssetElementBase;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.Objects;

/**
 * A record of the asset_element table.
 */
public class AssetElement extends AssetElementBase {

    private static final long serialVersionUID = 1L;

    public AssetElement() {
        // While the new element has no Asset above it, getAssetDTO returns null and getAssetId
        // falls back to the asset_id attribute.
        this(AXml.createElement("asset_element"));
    }

    public AssetElement(AXml xml) {
        super(xml);
    }

    public Asset getAssetDTO() {
        // Null while no Asset is among the element's XML ancestors; getAssetDTOEx throws
        // IllegalStateException in that case instead.
        return Asset.getAsset(this);
    }

    public Asset getAssetDTOEx() {
        return Asset.getAssetEx(this);
    }

    /** The structure of the owning asset, seen from this element. */
    public AssetElementStruct.ElementStruct struct() {
        // Needs an owning asset and goes through that asset's cached structure, so a stale cache
        // on the asset gives a stale view here too.
        return getAssetDTOEx().struct().of(this);
    }

    @Override
    public AssetElement cloneDeep() {
        // Copies only the XML tree, rewrapped into data objects by mapRecursive; unlike
        // Asset.cloneDeep, nothing further is set on the copy.
        return (AssetElement) QSchemaDef.mapRecursive(xml().cloneDeep());
    }

    /**
     * The same element (type and index) of the same stored asset, also in a copy of the asset; an
     * element of an unstored asset or without index equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An element without idx, or whose asset id is 0 or less, as for an unstored asset,
        // matches only itself through the identity check above.
        if (!(obj instanceof AssetElement) || getIdxO() == null || getAssetId() <= 0) {
            return false;
        }
        AssetElement other = (AssetElement) obj;
        // Example: idx 3 of type T in asset 12 equals idx 3 of type T in a clone of asset 12, but
        // not idx 3 of another type or of asset 13. The type check is an identity comparison of
        // the looked-up constants.
        return getIdxO().equals(other.getIdxO()) && getType() == other.getType() && getAssetId() == other.getAssetId();
    }

    @Override
    public int hashCode() {
        // Uses only idx, which equal elements always share; all elements without idx hash to 0,
        // which is consistent because they equal only themselves.
        return Objects.hashCode(getIdxO());
    }

    public AssetRelType getType() {
        // Maps the type attribute's text through AssetRelType.dbValueOf; getKey turns the result
        // back into text.
        return AssetRelType.dbValueOf(xml().getAttr("type"));
    }

    public long getAssetId() {
        Asset asset = getAssetDTO();
        // The owning asset's id wins over the element's own asset_id attribute, so an element
        // inside a cloned asset reports that asset's id.
        return asset != null ? asset.getId() : xml().getAttrLong("asset_id");
    }

    public String getDisplayName() {
        String name = getName();
        // Example: an unnamed element with key k and idx 3 shows as "k 3"; with an unknown type
        // the key is null and the text starts with "null".
        return name != null ? name : getKey() + " " + getIdx();
    }

    public int getVersion(int def) {
        return xml().getAttrInt("version", def);
    }

    /** Raises the element version by one. */
    public void increaseVersion() {
        // Reads through getVersion without a fallback, so the result for a missing version
        // attribute depends on getAttrInt; version 4 becomes 5.
        xml().setAttr("version", getVersion() + 1);
    }

    public double getXoffsmm(double def) {
        return xml().getAttrDouble("xoffsmm", def);
    }

    public double getYoffsmm(double def) {
        return xml().getAttrDouble("yoffsmm", def);
    }

    public void removeTargetIndex() {
        // Passes null for target_idx, the same call cleanupTemplate makes for asset_id and
        // asset_version.
        xml().setAttr("target_idx", null);
    }

    /** Deletes the element with its child elements, storage items and element relations. */
    public void deleteRecursive() {
        // Fails with IllegalStateException when no asset owns this element, because the deletion
        // runs through the asset's structure.
        getAssetDTOEx().struct().deleteElementTree(this);
    }

    /** A plain copy of the template sheet without change flags and without the asset it belonged to. */
    public static AXml cleanupTemplate(Sheet template) {
        // Change flags are removed from the whole tree, and asset_id and asset_version are
        // cleared, so the returned XML names no asset.
        AXml xml = template.xml().cloneMutableDeep();
        DXml.removeFlagsRecursive(xml);
        xml.setAttr("asset_id", null);
        xml.setAttr("asset_version", null);
        return xml;
    }


    public String getAnnotation() {
        return xml().getAttr("annotation");
    }

    public String getAssetFormat() {
        return xml().getAttr("asset_format");
    }

    public int getAssetVersion() {
        return xml().getAttrInt("asset_version");
    }

    public AXml getBoxXml() {
        return xmlColumn("box_xml");
    }

    public String getCategory() {
        return xml().getAttr("category");
    }

    public Integer getColorId1() {
        return intO("color_id1");
    }

    public Integer getColorId2() {
        return intO("color_id2");
    }

    public Integer getColorId3() {
        return intO("color_id3");
    }

    public String getCoupon() {
        return xml().getAttr("coupon");
    }

    public AssetElementBase.AssetElementDeletionState getDeletion() {
        return AssetElementBase.AssetElementDeletionState.dbValueOf(intO("deletion"));
    }

    public String getDescription() {
        return xml().getAttr("description");
    }

    public double getHeightMm() {
        return xml().getAttrDouble("height_mm");
    }

    public Double getHeightMmO() {
        return doubleO("height_mm");
    }

    public String getIdExtern() {
        return xml().getAttr("id_extern");
    }

    public int getIdx() {
        // getIdx gives the primitive value; getIdxO gives null when idx is unset, which is what
        // equals and hashCode rely on.
        return xml().getAttrInt("idx");
    }

    public Integer getIdxO() {
        return intO("idx");
    }

    public String getInsertBefore() {
        return xml().getAttr("insert_before");
    }

    public boolean getIsDeleteLocked() {
        return xml().getAttrBoolean("is_delete_locked");
    }

    /** The paging mode; UNDEFINED (the column's default) when not set. */
    public AssetElementBase.IsPagingStartMode getIsPagingStart() {
        // Example: with no is_paging_start attribute, intO gives null, which is replaced by 0
        // before dbValueOf.
        Integer mode = intO("is_paging_start");
        return AssetElementBase.IsPagingStartMode.dbValueOf(mode != null ? mode : 0);
    }

    /** The key of the element's type (actual, target...), as a child element relation's key. */
    public String getKey() {
        AssetRelType type = getType();
        // Null for a missing or unknown type; getDisplayName then prints "null" in place of the
        // key.
        return type == null ? null : type.getDBValue();
    }

    public String getKind() {
        return xml().getAttr("kind");
    }

    public String getLayoutName() {
        return xml().getAttr("layout_name");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public int getNextIdx() {
        return xml().getAttrInt("next_idx");
    }

    public Integer getNextIdxO() {
        return intO("next_idx");
    }

    public String getOutputChannel() {
        return xml().getAttr("output_channel");
    }

    public int getPaging() {
        return xml().getAttrInt("paging");
    }

    public AssetElementBase.PageNumberFormat getPagingFormat() {
        return AssetElementBase.PageNumberFormat.dbValueOf(xml().getAttr("paging_format"));
    }

    public Integer getPagingO() {
        return intO("paging");
    }

    public String getPagingPrefix() {
        return xml().getAttr("paging_prefix");
    }

    public int getParentIdx() {
        // A missing parent_idx reads as -1 here; Asset.hl checks getParentIdxO for null before
        // calling this.
        return xml().getAttrInt("parent_idx", -1);
    }

    public Integer getParentIdxO() {
        return intO("parent_idx");
    }

    public Integer getPlaceholderGroupId() {
        return intO("placeholder_group_id");
    }

    public String getPlaceholderGroupName() {
        return xml().getAttr("placeholder_group_name");
    }

    public AXml getPlaceholderGroupXml() {
        return xmlColumn("placeholder_group_xml");
    }

    public Integer getPrevIdxO() {
        return intO("prev_idx");
    }

    public long getSid() {
        return xml().getAttrLong("sid");
    }

    public int getSorting() {
        return xml().getAttrInt("sorting");
    }

    public String getSplitBefore() {
        return xml().getAttr("split_before");
    }

    public String getSticker() {
        return xml().getAttr("sticker");
    }

    public int getTargetIdx() {
        // No fallback here, unlike getParentIdx; removeTargetIndex clears the attribute this
        // reads.
        return xml().getAttrInt("target_idx");
    }

    public int getVersion() {
        return xml().getAttrInt("version");
    }

    public double getWidthCol() {
        return xml().getAttrDouble("width_col");
    }

    public double getWidthMm() {
        return xml().getAttrDouble("width_mm");
    }

    public Double getWidthMmO() {
        return doubleO("width_mm");
    }

    public AXml getXmldata() {
        return xmlColumn("xmldata");
    }

    public double getXoffsmm() {
        return xml().getAttrDouble("xoffsmm");
    }

    public double getYoffsmm() {
        return xml().getAttrDouble("yoffsmm");
    }

    public boolean isCanPlaceAttributes() {
        return xml().getAttrBoolean("can_place_attributes");
    }

    public boolean isCanPlaceContent() {
        return xml().getAttrBoolean("can_place_content");
    }

    public boolean isFound() {
        return xml().getAttrBoolean("found");
    }

    public boolean isGeometryLocked() {
        return xml().getAttrBoolean("geometry_locked");
    }

    public boolean isPagearea() {
        return xml().getAttrBoolean("pagearea");
    }

    public boolean isPlaceholder() {
        return xml().getAttrBoolean("placeholder");
    }

    public boolean isSequenceLocked() {
        return xml().getAttrBoolean("sequence_locked");
    }

    public AssetElement setAnnotation(String value) {
        // Setters return this for chaining; the overloads taking Integer or Double accept null,
        // the primitive ones cannot.
        return set("annotation", value);
    }

    public AssetElement setAssetFormat(String value) {
        return set("asset_format", value);
    }

    public AssetElement setCanPlaceAttributes(boolean value) {
        return set("can_place_attributes", value);
    }

    public AssetElement setCanPlaceContent(boolean value) {
        return set("can_place_content", value);
    }

    public AssetElement setCategory(String value) {
        return set("category", value);
    }

    public AssetElement setCoupon(String value) {
        return set("coupon", value);
    }

    public AssetElement setDescription(String value) {
        return set("description", value);
    }

    public AssetElement setDoublesided(boolean value) {
        return set("doublesided", value);
    }

    public AssetElement setFound(boolean value) {
        return set("found", value);
    }

    public AssetElement setHeightMm(Double value) {
        return set("height_mm", value);
    }

    public AssetElement setHeightMm(double value) {
        return set("height_mm", value);
    }

    public AssetElement setIdExtern(String value) {
        return set("id_extern", value);
    }

    public AssetElement setIsGeometryLocked(boolean value) {
        // Writes geometry_locked, the attribute isGeometryLocked reads; setIsPagearea and
        // setIsPlaceholder likewise write pagearea and placeholder.
        return set("geometry_locked", value);
    }

    public AssetElement setIsPagearea(boolean value) {
        return set("pagearea", value);
    }

    public AssetElement setIsPlaceholder(boolean value) {
        return set("placeholder", value);
    }

    public AssetElement setKind(String value) {
        return set("kind", value);
    }

    public AssetElement setLayoutName(String value) {
        return set("layout_name", value);
    }

    public AssetElement setName(String value) {
        return set("name", value);
    }

    public AssetElement setNextIdx(int value) {
        return set("next_idx", value);
    }

    public AssetElement setPageType(String value) {
        return set("page_type", value);
    }

    public AssetElement setPaging(int value) {
        return set("paging", value);
    }

    public AssetElement setPagingFormat(AssetElementBase.PageNumberFormat value) {
        return set("paging_format", value == null ? null : value.getDBValue());
    }

    public AssetElement setPagingPrefix(String value) {
        return set("paging_prefix", value);
    }

    public AssetElement setSheetIdx(int value) {
        return set("sheet_idx", value);
    }

    public AssetElement setSorting(int value) {
        return set("sorting", value);
    }

    public AssetElement setSpreadUid(String value) {
        return set("spread_uid", value);
    }

    public AssetElement setTargetIdx(Integer value) {
        return set("target_idx", value);
    }

    public AssetElement setTargetIdx(int value) {
        return set("target_idx", value);
    }

    public AssetElement setVersion(int value) {
        // Sets the version outright; increaseVersion instead adds one to the current value.
        return set("version", value);
    }

    public AssetElement setWidthCol(double value) {
        return set("width_col", value);
    }

    public AssetElement setWidthMm(Double value) {
        return set("width_mm", value);
    }

    public AssetElement setWidthMm(double value) {
        return set("width_mm", value);
    }

    public AssetElement setXoffsmm(double value) {
        // The offsets are stored as doubles in the columns that getXoffsmm and getYoffsmm read
        // back, with or without a fallback.
        return set("xoffsmm", value);
    }

    public AssetElement setYoffsmm(double value) {
        return set("yoffsmm", value);
    }
}
