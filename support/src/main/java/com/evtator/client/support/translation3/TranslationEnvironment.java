/*
 * Holds the settings and services one translation session shares, as final fields set once in the
 * constructor. The content type, both languages and the auto-translated content handler are
 * checked for null; the abbreviations table and domain access are not checked. TranslationMemory
 * reads useTranslationMemory to decide whether loads and updates reach the server.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.util.Check;

/**
 * Contains references to all major components a translation session needs.
 */
public class TranslationEnvironment {

	public static enum ContentType {
		PLAIN,
		XML,
		ICML
	}

	public final ContentType contentType;

	public final TranslationLanguage sourceLanguage;

	public final TranslationLanguage targetLanguage;

	public final AutoTranslatedContentHandler autoTranslatedContentHandler;

	public final AbbreviationsTable abbreviationsTable;

	/**
	 * Passed separately from contentType; the constructor does not derive one from the other.
	 */
	public final boolean isPlainText;

	public final DomainAccess domainAccess;

	/**
	 * When false, TranslationMemory.load returns an empty list and updateTM returns without
	 * building a request.
	 */
	public final boolean useTranslationMemory;


	/**
	 * Require mandatory parameters to be declared in the constructor.
	 */
	public TranslationEnvironment(ContentType contentType, TranslationLanguage sourceLanguage, TranslationLanguage targetLanguage,
			AutoTranslatedContentHandler autoTranslatedContentHandler, AbbreviationsTable abbreviationsTable, boolean isPlainText, DomainAccess domainAccess,
			boolean useTranslationMemory) {
		// Only these four arguments are checked; the others are stored as given.
		Check.notNull(contentType, "contentType == null");
		Check.notNull(sourceLanguage, "sourceLanguage == null");
		Check.notNull(targetLanguage, "targetLanguage == null");
		Check.notNull(autoTranslatedContentHandler, "autoTranslatedContentHandler == null");

		this.contentType = contentType;
		this.sourceLanguage = sourceLanguage;
		this.targetLanguage = targetLanguage;
		this.autoTranslatedContentHandler = autoTranslatedContentHandler;
		this.abbreviationsTable = abbreviationsTable;
		this.isPlainText = isPlainText;
		this.domainAccess = domainAccess;
		this.useTranslationMemory = useTranslationMemory;
	}
}
