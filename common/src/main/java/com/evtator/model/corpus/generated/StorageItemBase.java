/*
 * Base for storage item records built on an XML element, with an enum that maps storage states to
 * and from the integer values stored in the database.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

public abstract class StorageItemBase extends CorpusDataObject<StorageItem> {

    private static final long serialVersionUID = 1L;

    protected StorageItemBase(AXml xml) {
        super(xml);
    }

    public enum StorageState {
        ONLINE(0),
        OFFLINE(4);

        private final Integer dbValue;

        StorageState(Integer dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static StorageState dbValueOf(Integer value) {
            for (StorageState e : values()) {
                // Objects.equals compares the boxed Integers by value; a null or unknown value,
                // such as 1, matches no constant and yields null.
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
