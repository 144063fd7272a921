/*
 * Empty marker interface; LayoutEditorScriptsUIAction implements it.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

public interface LayoutEditorUIAction {

}
