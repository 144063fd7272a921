/*
 * Opens messages only through the message list component; in a detail window the base class
 * enables the action, yet it does nothing.
 */
package com.evtator.client.uisupport.messages;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class MessageWindowOpenUIAction extends MessageWindowUIActionBase {

  public MessageWindowOpenUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent ae) {
    if (messageComponent != null) {
      messageComponent.openMessage();
    }
  }
}
