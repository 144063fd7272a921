package com.evtator.client.support.applet;

/**
 * This class collects those strings which are provided in english as some kind of constant used in
 * differnet places in the code but never must be translated
 *
 */
public class MessageConstants {

  /**
   * These names are used as untranslated fixed values, so renaming a constant changes those
   * values.
   */
  public static enum TranslationWC {
    LOAD_TM,
    LOAD_PERFECT_MATCHES_FAILED
  }

  public static enum ContentEditorWC {
    CHECK_SPELLING,
    LEARN_SPELLING,
    AUTOSAVE,
    ASSET_ELEMENT_SELECTED,
  }

  public static enum ContentEditorContentType {
    STRUCTURE,
    RICHTEXT,
  }
}
