/*
 * Wraps one asset_element_rel_feature row as an XML element, with getters for its feature key, the
 * sid of the element relation it belongs to, and an optional asset id value.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the asset_element_rel_feature table.
 */
public class AssetElementRelFeature extends CorpusDataObject<AssetElementRelFeature> {

    private static final long serialVersionUID = 1L;

    public AssetElementRelFeature(AXml xml) {
        super(xml);
    }


    public String getFeature() {
        return xml().getAttr("feature");
    }

    public long getRelSid() {
        return xml().getAttrLong("rel_sid");
    }

    public Long getValueAssetIdO() {
        return longO("value_asset_id");
    }
}
