/*
 * Base of the asset relation type definition data object, with enums mapping the stored kind and
 * cardinality strings to constants by exact, case-sensitive comparison.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.support.xml.AXml;

public abstract class AssetRelTypedefBase extends CorpusDataObject<AssetRelTypedef> {

    private static final long serialVersionUID = 1L;

    protected AssetRelTypedefBase(AXml xml) {
        super(xml);
    }

    public enum AssetTypeDefKinds {
        /**
         * Only the exact lower-case strings match; "Directed" or null give null from dbValueOf.
         */
        DIRECTED("directed"),
        UNIDIRECTED("unidirected");

        private final String dbValue;

        AssetTypeDefKinds(String dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetTypeDefKinds dbValueOf(String value) {
            for (AssetTypeDefKinds e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum AssetTypeDefCardinalities {
        /**
         * The DB values use a colon notation: dbValueOf("1:n") gives ONE_TO_MANY, while "1:N" or
         * "1-n" give null.
         */
        ONE_TO_ONE("1:1"),
        ONE_TO_MANY("1:n"),
        MANY_TO_ONE("n:1"),
        MANY_TO_MANY("n:m");

        private final String dbValue;

        AssetTypeDefCardinalities(String dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetTypeDefCardinalities dbValueOf(String value) {
            // No constant holds null, so a missing column also yields null.
            for (AssetTypeDefCardinalities e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
