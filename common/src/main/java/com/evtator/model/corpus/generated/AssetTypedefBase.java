/*
 * Base of the asset type definition data object, with an enum mapping the stored has-files integer
 * to constants: dbValueOf gives NOFILE for 0, FILE for 1, FILES for 2 and null for any other
 * value, null included.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.xml.AXml;

public abstract class AssetTypedefBase extends CorpusDataObject<AssetTypedef> {

    private static final long serialVersionUID = 1L;

    protected AssetTypedefBase(AXml xml) {
        super(xml);
    }

    public enum AssetTypeDefHasFiles {
        NOFILE(0),
        FILE(1),
        FILES(2);

        private final Integer dbValue;

        AssetTypeDefHasFiles(Integer dbValue) {
            this.dbValue = dbValue;
        }

        /** The constant of the DB value, or null. */
        public static AssetTypeDefHasFiles dbValueOf(Integer value) {
            for (AssetTypeDefHasFiles e : values()) {
                if (java.util.Objects.equals(e.dbValue, value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
