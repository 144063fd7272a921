package com.evtator.model.corpus.impl;

/**
 * The types of the relations between assets and between their elements. A sub type refines a
 * type ("variant.manual" is a "variant").
 */
public final class AssetTyping {

    private AssetTyping() {
    }

    /** A relation type or sub type. */
    public interface AssetRelTypeBase {
        String getDBValue();
    }

    public enum AssetRelType implements AssetRelTypeBase {
        /**
         * Every main type has a sub type with the same DB value. asSubType depends on that.
         */
        ACTUAL("actual"), TARGET("target"), USER("user"), VARIANT("variant"), UNDEFINED("undefined");

        private final String dbValue;

        AssetRelType(String dbValue) {
            this.dbValue = dbValue;
        }

        @Override
        public String getDBValue() {
            return dbValue;
        }

        /** Whether the type or sub type is of this type. */
        public boolean matches(AssetRelTypeBase type) {
            // VARIANT matches itself, the sub type VARIANT and every "variant.*" sub type, for
            // example VARIANT_MANUAL_NO_CONTENT_UPDATE.
            return type == this || type instanceof AssetRelSubType && ((AssetRelSubType) type).getMainType() == this;
        }

        /** The sub type standing for the whole type. */
        public AssetRelSubType asSubType() {
            // Finds the sub type with the same DB value. It is null if that sub type is ever
            // removed.
            return AssetRelSubType.dbValueOf(dbValue);
        }

        /** The type of the DB value, or null. */
        public static AssetRelType dbValueOf(String value) {
            // Exact, case-sensitive scan. A null or unknown value gives null.
            for (AssetRelType t : values()) {
                if (t.dbValue.equals(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum AssetRelSubType implements AssetRelTypeBase {
        ACTUAL("actual"), TARGET("target"), USER("user"), VARIANT("variant"), VARIANT_MANUAL("variant.manual"),
        VARIANT_MANUAL_NO_CONTENT_UPDATE("variant.manual.no_content_update"), VARIANT_CLIENT_AUTO("variant.client_auto"),
        VARIANT_SERVER_AUTO("variant.server_auto"), VARIANT_RESOURCE_REPLACE("variant.resource_replace"),
        VARIANT_TRANSFORMATION("variant.transformation"), UNDEFINED("undefined");

        private final String dbValue;

        AssetRelSubType(String dbValue) {
            this.dbValue = dbValue;
        }

        @Override
        public String getDBValue() {
            return dbValue;
        }

        /** The type this sub type refines: the part of the DB value before the first dot. */
        public AssetRelType getMainType() {
            // Uses the first dot, so "variant.manual.no_content_update" gives VARIANT and "actual"
            // gives ACTUAL.
            int dot = dbValue.indexOf('.');
            return AssetRelType.dbValueOf(dot < 0 ? dbValue : dbValue.substring(0, dot));
        }

        /** The sub type this one refines directly, or null for a sub type standing for a type. */
        public AssetRelSubType getParentSubType() {
            // Uses the last dot, so "variant.manual.no_content_update" gives VARIANT_MANUAL. Each
            // prefix must itself be a declared constant, or the chain ends here with null.
            int dot = dbValue.lastIndexOf('.');
            return dot < 0 ? null : dbValueOf(dbValue.substring(0, dot));
        }

        /** The sub type of the DB value, or null. */
        public static AssetRelSubType dbValueOf(String value) {
            for (AssetRelSubType t : values()) {
                if (t.dbValue.equals(value)) {
                    return t;
                }
            }
            return null;
        }
    }
}
