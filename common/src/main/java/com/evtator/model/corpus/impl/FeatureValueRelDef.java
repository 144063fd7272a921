/*
 * Wraps one feature_value_rel_def record as an XML element. It reads the parent and child feature
 * columns, their relation names and their sort numbers, plus a type string.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.xml.AXml;

/**
 * A record of the feature_value_rel_def table.
 */
public class FeatureValueRelDef extends CorpusDataObject<FeatureValueRelDef> implements DTOMetaInfo.Hierarchical {

    private static final long serialVersionUID = 1L;

    public FeatureValueRelDef(AXml xml) {
        super(xml);
    }

    public boolean isHierarchical() {
        // Same test as in FeatureValueRel: true only for the exact string "hierarchical", and a
        // null type gives false because equals is called on the literal.
        return "hierarchical".equals(getType());
    }


    public String getChildFeature() {
        return xml().getAttr("child_feature");
    }

    public String getChildRelName() {
        return xml().getAttr("child_rel_name");
    }

    public int getChildSort() {
        return xml().getAttrInt("child_sort");
    }

    public String getParentFeature() {
        return xml().getAttr("parent_feature");
    }

    public String getParentRelName() {
        return xml().getAttr("parent_rel_name");
    }

    public int getParentSort() {
        return xml().getAttrInt("parent_sort");
    }

    public String getType() {
        return xml().getAttr("type");
    }
}
