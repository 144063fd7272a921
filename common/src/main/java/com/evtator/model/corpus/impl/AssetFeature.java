/*
 * Wraps one asset_feature row as an XML element, with getters and chainable setters for its
 * columns. Beyond the plain columns, it links the row to its asset through Asset.getAsset and to a
 * FeatureValue record through the pair of feature and value key. getFeatureValue has the base read
 * whichever column fits a value type.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the asset_feature table.
 */
public class AssetFeature extends CorpusDataObject<AssetFeature> {

    private static final long serialVersionUID = 1L;

    public AssetFeature() {
        this(AXml.createElement("asset_feature"));
    }

    public AssetFeature(AXml xml) {
        super(xml);
    }

    /**
     * Resolved by Asset.getAsset from this record, not from a stored column.
     */
    public Asset getAssetDTO() {
        return Asset.getAsset(this);
    }

    /** The value in the column of the value type. */
    public Object getFeatureValue(FeatureBase.FeatureValueType type) {
        return featureValue(type);
    }

    /**
     * Builds the key of the FeatureValue row from the feature and value_key columns, e.g. feature
     * "color" with value key "red" gives the key of that pair; nothing is loaded here.
     */
    public DataObjectKey<FeatureValue> getFeatureValueKey() {
        return FeatureValue.newPk(getFeature(), getValueKey());
    }


    public String getFeature() {
        return xml().getAttr("feature");
    }

    public String getLanguage() {
        return xml().getAttr("language");
    }

    public long getSid() {
        return xml().getAttrLong("sid");
    }

    public long getValueAssetId() {
        return xml().getAttrLong("value_asset_id");
    }

    public double getValueDouble() {
        return xml().getAttrDouble("value_double");
    }

    public double getValueDouble2() {
        return xml().getAttrDouble("value_double2");
    }

    public String getValueKey() {
        return xml().getAttr("value_key");
    }

    public long getValueLong() {
        return xml().getAttrLong("value_long");
    }

    public String getValueString() {
        return xml().getAttr("value_string");
    }

    public AssetFeature setFeature(String value) {
        return set("feature", value);
    }

    public AssetFeature setLanguage(String value) {
        return set("language", value);
    }

    public AssetFeature setValueAssetId(long value) {
        return set("value_asset_id", value);
    }

    public AssetFeature setValueKey(String value) {
        return set("value_key", value);
    }

    /**
     * Each setter returns this record, so several columns can be set in one chain.
     */
    public AssetFeature setValueLong(long value) {
        return set("value_long", value);
    }

    public AssetFeature setValueLong2(long value) {
        return set("value_long2", value);
    }

    public AssetFeature setValueString(String value) {
        return set("value_string", value);
    }
}
