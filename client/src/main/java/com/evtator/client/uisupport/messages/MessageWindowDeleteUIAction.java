/*
 * Deletes through the message list component when the window has one, otherwise through the detail
 * window. With neither, the action does nothing.
 */
package com.evtator.client.uisupport.messages;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class MessageWindowDeleteUIAction extends MessageWindowUIActionBase {

  public MessageWindowDeleteUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
  }

  @Override
  public void uiActionPerformed(ActionEvent ae) {
    if (messageComponent != null) {
      messageComponent.deleteMessage();
    } else if (detailWindow != null) {
      detailWindow.deleteMessage();
    }
  }
}
