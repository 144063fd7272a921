/*
 * Opens a blank compose window through the no-argument MessageSendWindow.getInstance, which never
 * reuses an open window because the blank message has no id. The action is enabled regardless of
 * session or selection.
 */
package com.evtator.client.uisupport.messages;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class MessageWindowNewUIAction extends UIAction {

  public MessageWindowNewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent ae) {
    MessageSendWindow.getInstance();
  }

  @Override
  public boolean calculateEnabledState() {
    // Always true at the moment
    return true;
  }  
}
