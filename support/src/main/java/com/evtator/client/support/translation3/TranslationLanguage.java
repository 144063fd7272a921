/*
 * Describes a source or target language by key, locale and display name; the key and locale must
 * be non-null, the name may be null.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.model.corpus.impl.LanguageDef;

import java.util.Locale;

/**
 * Language data for a translation (source or target).
 */
public class TranslationLanguage {
	public final String languageKey;
	public final Locale locale;
	public final String name;

	public TranslationLanguage(String languageKey, Locale locale, String name) {
		if (languageKey == null) throw new IllegalArgumentException("languageKey == null");
		if (locale == null) throw new IllegalArgumentException("locale == null");
		this.languageKey = languageKey;
		this.locale = locale;
		this.name = name;
	}

	/**
	 * Create language object from LanguageDef.
	 */
	public TranslationLanguage(LanguageDef l) {
		// Uses the definition's id as the key and builds the locale from its TM locale string; a
		// null locale from createLocale fails the check in the main constructor.
		this(l.getId(), AppletUtil.createLocale(l.getTmLocale()), l.getName());
	}
}
