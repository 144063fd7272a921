/*
 * Base of the relation data objects between asset elements, self-typed through T so that
 * CorpusDataObject's set returns the concrete subclass, with enums mapping the relation's stored
 * deletion state, priority and position side to constants.
 */
package com.evtator.model.corpus.generated;

import com.evtator.support.xml.AXml;

public abstract class AssetElementRelBase<T extends AssetElementRelBase<T>> extends CorpusDataObject<T> {

    private static final long serialVersionUID = 1L;

    protected AssetElementRelBase(AXml xml) {
        super(xml);
    }

    public enum AssetElementRelDeletionState {
        NONE(0),
        LOCKED(4);

        private final Integer dbValue;

        AssetElementRelDeletionState(Integer dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetElementRelDeletionState dbValueOf(Integer value) {
            // A linear search over the two constants; any value but 0 or 4 yields null.
            for (AssetElementRelDeletionState e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum AssetElementRelPriority {
        /**
         * Holding null lets a missing priority column map to UNDEFINED, distinct from a stored 0,
         * which maps to NONE.
         */
        UNDEFINED(null),
        NONE(0),
        POSSIBLE(1),
        MANDATORY(2);

        private final Integer dbValue;

        AssetElementRelPriority(Integer dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetElementRelPriority dbValueOf(Integer value) {
            for (AssetElementRelPriority e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum AssetElementRelPosSide {
        /**
         * As with the priority, dbValueOf(null) gives UNDEFINED and dbValueOf(0) gives NONE; an
         * unlisted value such as 3 gives null.
         */
        UNDEFINED(null),
        NONE(0),
        LEFT(1),
        RIGHT(2);

        private final Integer dbValue;

        AssetElementRelPosSide(Integer dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetElementRelPosSide dbValueOf(Integer value) {
            for (AssetElementRelPosSide e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
