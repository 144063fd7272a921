/*
 * Wraps an asset_rel row linking a parent asset to a child asset, sharing the self type T with its
 * subclasses for chained setters. Type and sub type are read as strings and mapped through the
 * AssetTyping enums. isOfType walks the sub type chain, and removeWithElementRels deletes the
 * subclass's element relations before the row itself.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.AssetRelBase;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelSubType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelTypeBase;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

/**
 * A record of the asset_rel table.
 */
public abstract class AssetRel<T extends AssetRel<T>> extends AssetRelBase<T> {

    private static final long serialVersionUID = 1L;

    public AssetRel(AXml xml) {
        super(xml);
    }

    public AssetRelType getType() {
        return AssetRelType.dbValueOf(xml().getAttr("type"));
    }

    public AssetRelSubType getSubtype() {
        AssetRelSubType sub = AssetRelSubType.dbValueOf(xml().getAttr("subtype"));
        // An unknown or missing subtype falls back to the sub type standing for the main type,
        // e.g. type "variant" with no subtype gives VARIANT; with no known type either, the result
        // is null.
        return sub != null ? sub : getType() == null ? null : getType().asSubType();
    }

    /** The key of the relation's type definition: the sub type, else the type. */
    public String getKey() {
        AssetRelSubType sub = getSubtype();
        return sub != null ? sub.getDBValue() : null;
    }

    /** Whether the relation is of the type or (for a sub type) of it or one of its sub types. */
    public boolean isOfType(AssetRelTypeBase type) {
        // A main type is compared with the stored type only. A sub type matches if it is the
        // stored sub type or any ancestor of it, e.g. a stored "variant.manual.no_content_update"
        // passes for VARIANT_MANUAL and VARIANT via getParentSubType.
        if (type instanceof AssetRelType) {
            return type == getType();
        }
        for (AssetRelSubType s = getSubtype(); s != null; s = s.getParentSubType()) {
            if (s == type) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeletionLocked() {
        return getDeletion() == AssetRelDeletionState.LOCKED;
    }

    /** The element relations that go with this relation. */
    public abstract DataObjectIterable<? extends AssetElementRel<?>> getAssetElementRelIter();

    /** Deletes the relation with its element relations. */
    public void removeWithElementRels() {
        // toList collects the element relations before any of them is deleted, and they all go
        // before the relation itself.
        for (AssetElementRel<?> rel : getAssetElementRelIter().toList()) {
            rel.delete();
        }
        delete();
    }


    public long getChildAsset() {
        return xml().getAttrLong("child_asset");
    }

    public int getChildCurrversion() {
        return xml().getAttrInt("child_currversion");
    }

    public int getChildVersion() {
        return xml().getAttrInt("child_version");
    }

    public AssetRelBase.AssetRelDeletionState getDeletion() {
        return AssetRelBase.AssetRelDeletionState.dbValueOf(intO("deletion"));
    }

    public long getParentAsset() {
        return xml().getAttrLong("parent_asset");
    }

    public int getParentCurrversion() {
        return xml().getAttrInt("parent_currversion");
    }

    public int getSorting() {
        return xml().getAttrInt("sorting");
    }

    public boolean isCancellation() {
        return xml().getAttrBoolean("cancellation");
    }

    public boolean isHasUpdateContent() {
        return xml().getAttrBoolean("has_update_content");
    }

    public T setSorting(int value) {
        return set("sorting", value);
    }
}
