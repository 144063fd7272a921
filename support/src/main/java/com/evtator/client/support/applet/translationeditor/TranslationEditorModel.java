/*
 * Marks the model types that TranslationEditor and its factory pass around.
 */
package com.evtator.client.support.applet.translationeditor;

public interface TranslationEditorModel {
}
