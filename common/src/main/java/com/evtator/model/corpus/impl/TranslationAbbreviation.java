/*
 * Wraps one translation_abbreviation record as an XML element. It can only be built from existing
 * XML, since this class has no empty constructor and no key factory.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.xml.AXml;

/**
 * A record of the translation_abbreviation table.
 */
public class TranslationAbbreviation extends CorpusDataObject<TranslationAbbreviation> implements DTOMetaInfo.DomainDependent {

    private static final long serialVersionUID = 1L;

    public TranslationAbbreviation(AXml xml) {
        super(xml);
    }

    /**
     * Builds a new DomainAccess on each call from the domain and domain2 attributes.
     */
    public DomainAccess getDomainAccess() {
        return new DomainAccess(xml().getAttr("domain"), xml().getAttr("domain2"));
    }


    public String getLocale() {
        return xml().getAttr("locale");
    }

    public String getText() {
        return xml().getAttr("text");
    }
}
