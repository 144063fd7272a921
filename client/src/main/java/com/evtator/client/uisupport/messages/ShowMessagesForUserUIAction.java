/*
 * Opens or raises the messages window through openMessageWindow with no properties. The action is
 * enabled only while the session is online.
 */
package com.evtator.client.uisupport.messages;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Creates the message window
 */
public class ShowMessagesForUserUIAction extends UIAction {

  public ShowMessagesForUserUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    MessageWindow.openMessageWindow();
  }

  @Override
  public boolean calculateEnabledState() {
    if (appSession.isOnline()) {
      return true;
    }
    return false;
  }
}
