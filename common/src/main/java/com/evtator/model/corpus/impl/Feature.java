/*
 * Wraps one feature record held as an XML element, on top of FeatureBase. Besides plain string
 * getters, it maps stored codes to FeatureBase enums. It also reports the record's domain pair as
 * a DomainAccess for domain-dependent checks.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * A record of the feature table.
 */
public class Feature extends FeatureBase implements DTOMetaInfo.DomainDependent {

    private static final long serialVersionUID = 1L;

    public Feature() {
        this(AXml.createElement("feature"));
    }

    public Feature(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<Feature> newPk(String key) {
        Feature dto = new Feature();
        dto.xml().setAttr("key", key);
        return new DataObjectKey<Feature>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("feature").getPrimaryKey());
    }

    /**
     * A new DomainAccess is built on each call from the domain and domain2 attributes. If an
     * attribute yields null, DomainAccess treats that id as matching every domain.
     */
    public DomainAccess getDomainAccess() {
        return new DomainAccess(xml().getAttr("domain"), xml().getAttr("domain2"));
    }


    public String getAttributeMapping() {
        return xml().getAttr("attribute_mapping");
    }

    public String getKey() {
        return xml().getAttr("key");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public FeatureBase.FeatureStorage getStorage() {
        // storage is read as a boxed integer and mapped by FeatureStorage.dbValueOf, while
        // value_type below is mapped from its string form.
        return FeatureBase.FeatureStorage.dbValueOf(intO("storage"));
    }

    public String getValueListResourceKey() {
        return xml().getAttr("value_list_resource_key");
    }

    public String getValueSource() {
        return xml().getAttr("value_source");
    }

    public FeatureBase.FeatureValueType getValueType() {
        return FeatureBase.FeatureValueType.dbValueOf(xml().getAttr("value_type"));
    }
}
