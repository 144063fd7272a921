/*
 * Wraps one feature_value record held as an XML element, keyed by feature and value_key. It
 * supplies two orderings for lists of values and a test of whether two values share that key pair.
 * It also reads the hierarchical and enabled flags.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.FeatureValueBase;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Comparator;

/**
 * A record of the feature_value table.
 */
public class FeatureValue extends FeatureValueBase implements DTOMetaInfo.Hierarchical {

    private static final long serialVersionUID = 1L;

    public FeatureValue() {
        this(AXml.createElement("feature_value"));
    }

    public FeatureValue(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<FeatureValue> newPk(String feature, String valueKey) {
        // Both key columns are set on a throwaway record, and then DataObjectKey reads them
        // through the table's primary key definition.
        FeatureValue dto = new FeatureValue();
        dto.xml().setAttr("feature", feature);
        dto.xml().setAttr("value_key", valueKey);
        return new DataObjectKey<FeatureValue>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("feature_value").getPrimaryKey());
    }

    public static final Comparator<FeatureValue> COMPARATOR_BY_NAME = new Comparator<FeatureValue>() {
        @Override
        public int compare(FeatureValue v1, FeatureValue v2) {
            // String.valueOf turns a null name into "null", so a nameless value sorts as that
            // word, case-insensitively, instead of throwing.
            return String.valueOf(v1.getName()).compareToIgnoreCase(String.valueOf(v2.getName()));
        }
    };

    public static final Comparator<FeatureValue> COMPARATOR_BY_SORTING = new Comparator<FeatureValue>() {
        @Override
        public int compare(FeatureValue v1, FeatureValue v2) {
            // Integer.compare orders by the sorting column without subtraction; for sorting 3 and
            // 10 the result is negative, which puts 3 first.
            return Integer.compare(v1.getSorting(), v2.getSorting());
        }
    };

    /** Whether both are the same value of the same feature. */
    public boolean isEqual(FeatureValue other) {
        // Compares only feature and value_key with null-tolerant Objects.equals and ignores name,
        // sorting and the other columns; a null other gives false.
        return other != null && java.util.Objects.equals(getFeature(), other.getFeature())
                && java.util.Objects.equals(getValueKey(), other.getValueKey());
    }

    public boolean isHierarchical() {
        return xml().getAttrBoolean("hierarchical");
    }

    /** Whether the value is enabled; values without the attribute are. */
    public FeatureValueBase.FeatureValueEnabled getEnabled() {
        // The enabled attribute is read with true as its fallback, and true maps to ENABLED, false
        // to DISABLED.
        return xml().getAttrBoolean("enabled", true) ? FeatureValueBase.FeatureValueEnabled.ENABLED : FeatureValueBase.FeatureValueEnabled.DISABLED;
    }


    public String getFeature() {
        return xml().getAttr("feature");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public int getSorting() {
        return xml().getAttrInt("sorting");
    }

    public String getValueKey() {
        return xml().getAttr("value_key");
    }
}
