/*
 * Settings action whose calculateEnabledState always returns false and whose action handler has an
 * empty body. It does not listen to the window or read any XML attributes.
 */
package com.evtator.client.javaclient.pictureeditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Placeholder settings action; it is always disabled and does nothing.
 */
public class SettingsUIAction extends UIAction {

  public SettingsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  public boolean calculateEnabledState() {
    // Returns false without calling the superclass, so no inherited condition can enable this
    // action.
    return false;
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
  }

}
