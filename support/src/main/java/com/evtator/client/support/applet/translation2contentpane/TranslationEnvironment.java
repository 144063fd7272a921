/*
 * Holds the fixed settings for one translation: the asset languages and locales of the source and
 * target, the handler for auto-translated content and the abbreviations table. The constructor
 * rejects any null argument with an IllegalArgumentException naming the first null one it checks,
 * so code that reads these public final fields can rely on them being non-null. Other code passes
 * this object on to segmentation and translation helpers.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;

import java.util.Locale;

public class TranslationEnvironment {

  public final String origAssetLanguage;
  public final String targetAssetLanguage;
  public final Locale origLocale;
  /**
   * Passed as the locale of each target segment when target segments are built.
   */
  public final Locale targetLocale;
  public final AutoTranslatedContentHandler autoTranslatedContentHandler;
  public final AbbreviationsTable abbreviationsTable;

  public TranslationEnvironment(String origAssetLanguage, String targetAssetLanguage, Locale origLocale, Locale targetLocale,
      AutoTranslatedContentHandler autoTranslatedContentHandler, AbbreviationsTable abbreviationsTable) {
    if (origAssetLanguage == null) {
      throw new IllegalArgumentException("origAssetLanguage == null");
    }
    if (targetAssetLanguage == null) {
      throw new IllegalArgumentException("targetAssetLanguage == null");
    }
    if (origLocale == null) {
      throw new IllegalArgumentException("origLocale==null");
    }
    if (targetLocale == null) {
      throw new IllegalArgumentException("targetLocale==null");
    }
    if (autoTranslatedContentHandler == null) {
      throw new IllegalArgumentException("autoTranslatedContentHandler==null");
    }
    if (abbreviationsTable == null) {
      throw new IllegalArgumentException("abbreviationsTable==null");
    }
    this.origAssetLanguage = origAssetLanguage;
    this.targetAssetLanguage = targetAssetLanguage;
    this.origLocale = origLocale;
    this.targetLocale = targetLocale;
    this.autoTranslatedContentHandler = autoTranslatedContentHandler;
    this.abbreviationsTable = abbreviationsTable;
  }
}
