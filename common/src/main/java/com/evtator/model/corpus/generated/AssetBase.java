/*
 * Defines the abstract base for asset data objects, tying CorpusDataObject to Asset and handing
 * its AXml to the superclass. It also holds five enums, each mapping its constants to the Integer
 * code stored in the database and back. getDBValue gives a constant's code, and dbValueOf scans
 * values() for a match, returning null rather than throwing for an unknown code.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

public abstract class AssetBase extends CorpusDataObject<Asset> {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, so only subclasses create instances; each passes the AXml it wraps straight to
     * CorpusDataObject.
     */
    protected AssetBase(AXml xml) {
        super(xml);
    }

    public enum AssetDeletionState {
        NONE(0),
        PROPOSED(1),
        MARKED(2),
        PHYSICAL(3),
        LOCKED(4);

        /**
         * Boxed Integer, so dbValueOf compares with Objects.equals by value rather than by
         * reference.
         */
        private final Integer dbValue;

        AssetDeletionState(Integer dbValue) {
            this.dbValue = dbValue;
        }

        public Integer getDBValue() {
            return dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetDeletionState dbValueOf(Integer value) {
            for (AssetDeletionState e : values()) {
                // Objects.equals is null-tolerant, so dbValueOf(null) finds no constant and
                // returns null; for example, dbValueOf(2) returns MARKED, while dbValueOf(7)
                // returns null because codes stop at 4.
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum AssetState {
        UNDEFINED(0),
        AVAILABLE(1),
        CHECKED_OUT(2),
        CHECKED_OUT_VERSION(3),
        CHECK_OUT_DISABLED(4);

        private final Integer dbValue;

        AssetState(Integer dbValue) {
            this.dbValue = dbValue;
        }

        public Integer getDBValue() {
            return dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetState dbValueOf(Integer value) {
            // Linear scan over five constants; dbValueOf(3) returns CHECKED_OUT_VERSION.
            for (AssetState e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Codes run 0 to 7 in declaration order, so dbValueOf(5) yields PROPOSED_REARCHIVING and
     * dbValueOf(8) yields null.
     */
    public enum AssetStorageState {
        ONLINE(0),
        PROPOSED_ARCHIVING(1),
        MARKED_ARCHIVING(2),
        ARCHIVING(3),
        OFFLINE(4),
        PROPOSED_REARCHIVING(5),
        MARKED_REARCHIVING(6),
        REARCHIVING(7);

        private final Integer dbValue;

        AssetStorageState(Integer dbValue) {
            this.dbValue = dbValue;
        }

        public Integer getDBValue() {
            return dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetStorageState dbValueOf(Integer value) {
            // Callers must handle the null result, since a code outside 0..7 matches no constant.
            for (AssetStorageState e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum AssetNonOwnerAccess {
        NONE(0),
        READ(1),
        FULL(2);

        private final Integer dbValue;

        AssetNonOwnerAccess(Integer dbValue) {
            this.dbValue = dbValue;
        }

        public Integer getDBValue() {
            return dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetNonOwnerAccess dbValueOf(Integer value) {
            // dbValueOf(1) returns READ; any code other than 0, 1 or 2 returns null.
            for (AssetNonOwnerAccess e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum AssetSheetBinding {
        NONE(0),
        LEFT(1),
        RIGHT(2);

        private final Integer dbValue;

        AssetSheetBinding(Integer dbValue) {
            this.dbValue = dbValue;
        }

        public Integer getDBValue() {
            return dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetSheetBinding dbValueOf(Integer value) {
            // dbValueOf(0) returns NONE, so a stored 0 maps to a constant rather than to null.
            for (AssetSheetBinding e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
