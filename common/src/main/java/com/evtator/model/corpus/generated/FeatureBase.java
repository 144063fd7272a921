/*
 * Base of the feature data object, with enums mapping the stored value type string and storage
 * integer to constants; CorpusDataObject.featureValue switches on FeatureValueType to pick the
 * column a feature value is read from.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.Feature;
import com.evtator.support.xml.AXml;

public abstract class FeatureBase extends CorpusDataObject<Feature> {

    private static final long serialVersionUID = 1L;

    protected FeatureBase(AXml xml) {
        super(xml);
    }

    public enum FeatureValueType {
        /**
         * STRING has no case of its own in featureValue, so it reaches the default branch and
         * reads value_string; a null type is treated as STRING there.
         */
        STRING("string"),
        INTEGER("integer"),
        /**
         * Pair types read two columns, e.g. INTEGER_PAIR gives a long array of value_long and
         * value_long2.
         */
        INTEGER_PAIR("integer_pair"),
        DOUBLE("double"),
        DOUBLE_PAIR("double_pair"),
        ENUMERATION("enumeration"),
        HIERARCHICAL("hierarchical"),
        ASSET("asset"),
        ASSET_KEY("asset_key"),
        ASSET_KEY_REF("asset_key_ref"),
        NOVALUE("novalue"),
        /**
         * featureValue reads BOOLEAN from value_long, giving true for any nonzero number, e.g. 2.
         */
        BOOLEAN("boolean"),
        TIMESTAMP("timestamp"),
        TIMESTAMP_PAIR("timestamp_pair"),
        DATE("date"),
        DATE_PAIR("date_pair"),
        TIME("time"),
        TIME_PAIR("time_pair"),
        YEAR("year"),
        YEAR_PAIR("year_pair"),
        MONTH("month"),
        MONTH_PAIR("month_pair"),
        DAY("day"),
        DAY_PAIR("day_pair"),
        YEAR_MONTH("year_month"),
        YEAR_MONTH_PAIR("year_month_pair"),
        MONTH_DAY("month_day"),
        MONTH_DAY_PAIR("month_day_pair");

        private final String dbValue;

        FeatureValueType(String dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static FeatureValueType dbValueOf(String value) {
            for (FeatureValueType e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum FeatureStorage {
        /**
         * getDBValue returns 0 for ASSET and 1 for FEATURE, the inverse of dbValueOf.
         */
        ASSET(0),
        FEATURE(1);

        private final Integer dbValue;

        FeatureStorage(Integer dbValue) {
            this.dbValue = dbValue;
        }

        public Integer getDBValue() {
            return dbValue;
        }

        /** The constant of the DB value, or null. */
        public static FeatureStorage dbValueOf(Integer value) {
            for (FeatureStorage e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
