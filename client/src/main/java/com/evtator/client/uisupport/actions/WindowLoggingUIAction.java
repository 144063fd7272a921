/*
 * Opens the logging window on demand: uiActionPerformed takes the LoggingWindow found in
 * WindowRegistry, or builds and initializes one, then shows it.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.logging.LoggingWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class WindowLoggingUIAction extends UIAction {

  public WindowLoggingUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
    super(appSession, window, actionXml);
    // The action starts enabled, whatever state the base constructor left.
    setEnabled(true);
  }

  public void uiActionPerformed(ActionEvent e) {
    // The single registered logging window is reused; one is created only when none is registered.
    LoggingWindow loggingWindowText = WindowRegistry.getWindow(LoggingWindow.class);
    if (loggingWindowText == null) {
      loggingWindowText = new LoggingWindow();
      // A newly built window is initialized before showWindow runs; a reused one skips this step.
      loggingWindowText.initWindow();
    }
    loggingWindowText.showWindow();
  }

}
