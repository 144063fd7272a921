/*
 * At construction the base class finds the window's MessageComponent or, failing that, its
 * MessageDetailWindow, and subclasses dispatch to whichever was found. The same fields decide the
 * enabled state.
 */
package com.evtator.client.uisupport.messages;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;

/**
 * Base for UIActions working on a MessageComponent or on a MessageDetailWindow.
 */
public abstract class MessageWindowUIActionBase extends UIAction {
  /** Only set if the window contains no MessageComponent. */
  protected MessageDetailWindow detailWindow;
  protected MessageComponent messageComponent;

  public MessageWindowUIActionBase(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    // When several MessageComponents are docked, the last one returned by the controller is kept.
    for (DockableComponent aComponent: window.getDockableComponentsController().getComponents()) {
      if (aComponent instanceof MessageComponent) {
        messageComponent = (MessageComponent)aComponent;
      }
    }
    
    if (messageComponent != null) {
      return;
    }
    
    AbstractWindow tmpWindow = getAbstractWindow();
    if (tmpWindow instanceof MessageDetailWindow) {
      detailWindow = (MessageDetailWindow)tmpWindow;
    }
  }

  /**
   * With a component, the action is enabled only while at least one message is selected. A detail
   * window always enables it. With neither, it logs a warning and stays disabled.
   */
  @Override
  public boolean calculateEnabledState() {
    if (messageComponent != null) {
      if (messageComponent.getNumberOfSelectedMessages() > 0) {
          return true;
      }
      return false;
    } else if (detailWindow != null) {
      return true;
    }
    logger.log(Level.WARNING, "Both messageComponent and detailWindow are null");
    return false;
  }
}
