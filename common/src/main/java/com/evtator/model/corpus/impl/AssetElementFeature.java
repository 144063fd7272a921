/*
 * Wraps one asset_element_feature row held as an XML element: the no-argument constructor starts
 * from an empty element named after the table, getters read its attributes, getFeatureValue lets
 * the base pick the value column by type, and setAssetElmSid returns the record for chaining.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.support.xml.AXml;

/**
 * A record of the asset_element_feature table.
 */
public class AssetElementFeature extends CorpusDataObject<AssetElementFeature> {

    private static final long serialVersionUID = 1L;

    public AssetElementFeature() {
        this(AXml.createElement("asset_element_feature"));
    }

    public AssetElementFeature(AXml xml) {
        super(xml);
    }

    /** The value in the column of the value type. */
    public Object getFeatureValue(FeatureBase.FeatureValueType type) {
        return featureValue(type);
    }


    public int getElementIdx() {
        return xml().getAttrInt("element_idx");
    }

    public String getFeature() {
        return xml().getAttr("feature");
    }

    public AssetElementFeature setAssetElmSid(long value) {
        return set("asset_elm_sid", value);
    }
}
