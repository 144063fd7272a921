/*
 * Wraps one feature_value_rel record as an XML element. It reads the feature and value key of a
 * parent and a child, plus a type string.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.xml.AXml;

/**
 * A record of the feature_value_rel table.
 */
public class FeatureValueRel extends CorpusDataObject<FeatureValueRel> implements DTOMetaInfo.Hierarchical {

    private static final long serialVersionUID = 1L;

    public FeatureValueRel(AXml xml) {
        super(xml);
    }

    public boolean isHierarchical() {
        // Only the exact string "hierarchical" counts. A null or differently cased type gives
        // false, because equals is called on the literal.
        return "hierarchical".equals(getType());
    }


    public String getChildFeature() {
        return xml().getAttr("child_feature");
    }

    public String getChildValueKey() {
        return xml().getAttr("child_value_key");
    }

    public String getParentFeature() {
        return xml().getAttr("parent_feature");
    }

    public String getParentValueKey() {
        return xml().getAttr("parent_value_key");
    }

    public String getType() {
        return xml().getAttr("type");
    }
}
