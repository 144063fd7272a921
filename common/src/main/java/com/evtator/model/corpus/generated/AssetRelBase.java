/*
 * Base of the asset relation data objects, self-typed through T, with an enum mapping the stored
 * deletion state to constants; dbValueOf gives NONE for 0, LOCKED for 4 and null for anything
 * else, null included.
 */
package com.evtator.model.corpus.generated;

import com.evtator.support.xml.AXml;

public abstract class AssetRelBase<T extends AssetRelBase<T>> extends CorpusDataObject<T> {

    private static final long serialVersionUID = 1L;

    protected AssetRelBase(AXml xml) {
        super(xml);
    }

    public enum AssetRelDeletionState {
        NONE(0),
        LOCKED(4);

        private final Integer dbValue;

        AssetRelDeletionState(Integer dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetRelDeletionState dbValueOf(Integer value) {
            for (AssetRelDeletionState e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
