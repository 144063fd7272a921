/*
 * Wraps one language_def record held as an XML element, keyed by id. Besides the name, it holds
 * locale strings for the client, the database, spellcheck and tm use. newPk builds a lookup key
 * from an id alone.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Locale;

/**
 * A record of the language_def table.
 */
public class LanguageDef extends CorpusDataObject<LanguageDef> {

    private static final long serialVersionUID = 1L;

    public LanguageDef() {
        this(AXml.createElement("language_def"));
    }

    public LanguageDef(AXml xml) {
        super(xml);
    }

    public static DataObjectKey<LanguageDef> newPk(String id) {
        LanguageDef dto = new LanguageDef();
        dto.xml().setAttr("id", id);
        return new DataObjectKey<LanguageDef>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("language_def").getPrimaryKey());
    }

    public String getDisplayName() {
        // Delegates to the Locale overload with the JVM default locale, so the result can differ
        // between machines whose default locales differ.
        return getDisplayName(Locale.getDefault());
    }


    public String getClientLocale() {
        return xml().getAttr("client_locale");
    }

    public String getDbLocale() {
        return xml().getAttr("db_locale");
    }

    public String getId() {
        return xml().getAttr("id");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public String getSpellcheckLocale() {
        return xml().getAttr("spellcheck_locale");
    }

    public String getTmLocale() {
        return xml().getAttr("tm_locale");
    }
}
