/*
 * Base of the asset element data object, bound to its record's XML element through
 * CorpusDataObject, with three enums that turn stored column values into constants and back by a
 * linear search over the constants.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

public abstract class AssetElementBase extends CorpusDataObject<AssetElement> {

    private static final long serialVersionUID = 1L;

    protected AssetElementBase(AXml xml) {
        super(xml);
    }

    public enum PageNumberFormat {
        /**
         * Its DB value is null, so dbValueOf(null) finds this constant instead of returning null;
         * a string matching no constant still yields null.
         */
        UNDEFINED(null),
        NUMERIC("1"),
        NUMERIC_01("01"),
        NUMERIC_001("001"),
        NUMERIC_0001("0001"),
        /**
         * Matching is case sensitive: dbValueOf("i") gives ROMAN_LOWER and dbValueOf("I") gives
         * ROMAN_UPPER.
         */
        ROMAN_LOWER("i"),
        ROMAN_UPPER("I"),
        LETTERS_LOWER("a"),
        LETTERS_UPPER("A");

        private final String dbValue;

        PageNumberFormat(String dbValue) {
            this.dbValue = dbValue;
        }

        public String getDBValue() {
            return dbValue;
        }

        /** The constant of the DB value, or null. */
        public static PageNumberFormat dbValueOf(String value) {
            for (PageNumberFormat e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum IsPagingStartMode {
        /**
         * No constant holds null, so a missing column value gives null from dbValueOf while a
         * stored 0 gives UNDEFINED.
         */
        UNDEFINED(0),
        START_PAGE_SEQUENCE_ASCENDING(1),
        START_PAGE_SEQUENCE_DESCENDING(2),
        CONTINUE_PAGE_SEQUENCE(3),
        END_PAGE_SEQUENCE(4);

        private final Integer dbValue;

        IsPagingStartMode(Integer dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static IsPagingStartMode dbValueOf(Integer value) {
            for (IsPagingStartMode e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum AssetElementDeletionState {
        NONE(0),
        LOCKED(4);

        private final Integer dbValue;

        AssetElementDeletionState(Integer dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetElementDeletionState dbValueOf(Integer value) {
            // Objects.equals compares the boxed Integers by value, so a stored 4 maps to LOCKED
            // and any value other than 0 or 4, such as 1, maps to null.
            for (AssetElementDeletionState e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
