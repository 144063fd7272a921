/*
 * Wraps one feature_category record as an XML element; it only reads its category and feature
 * columns and is built from an existing element.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.xml.AXml;

/**
 * A record of the feature_category table.
 */
public class FeatureCategory extends CorpusDataObject<FeatureCategory> {

    private static final long serialVersionUID = 1L;

    public FeatureCategory(AXml xml) {
        super(xml);
    }


    public String getCategory() {
        return xml().getAttr("category");
    }

    public String getFeature() {
        return xml().getAttr("feature");
    }
}
