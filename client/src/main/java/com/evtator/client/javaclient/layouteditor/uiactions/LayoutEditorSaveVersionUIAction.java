/*
 * Runs the same check-in as its superclass but sets keepOpen to true, which is passed to the
 * check-in action.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

public class LayoutEditorSaveVersionUIAction extends LayoutEditorCheckinUIAction
{
  public LayoutEditorSaveVersionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
    this.keepOpen = true;
  }
}
