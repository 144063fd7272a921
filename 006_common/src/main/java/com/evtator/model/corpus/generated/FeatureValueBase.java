package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.support.xml.AXml;

public abstract class FeatureValueBase extends CorpusDataObject<FeatureValue> {

    private static final long serialVersionUID = 1L;

    protected FeatureValueBase(AXml xml) {
        super(xml);
    }

    public enum FeatureValueEnabled {
        DISABLED("false"),
        ENABLED("true");

        private final String dbValue;

        FeatureValueEnabled(String dbValue) {
            this.dbValue = dbValue;
        }

        public String getDBValue() {
            return dbValue;
        }

        /** The constant of the DB value, or null. */
        public static FeatureValueEnabled dbValueOf(String value) {
            for (FeatureValueEnabled e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
