/*
 * Base of the feature value data object, with an enabled-state enum holding just two constants and
 * no stored-value lookup.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.support.xml.AXml;

public abstract class FeatureValueBase extends CorpusDataObject<FeatureValue> {

    private static final long serialVersionUID = 1L;

    protected FeatureValueBase(AXml xml) {
        super(xml);
    }

    public enum FeatureValueEnabled {
        DISABLED, ENABLED
    }
}
