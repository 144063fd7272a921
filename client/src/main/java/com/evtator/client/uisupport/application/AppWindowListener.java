/*
 * Receives an AppWindow's creation, closing, closed and title-change events; winClosing alone
 * returns a boolean.
 */
package com.evtator.client.uisupport.application;

import java.util.EventListener;

public interface AppWindowListener extends EventListener
{
  void winCreated(AppWindow window);

  boolean winClosing(AppWindow window);

  void winClosed(AppWindow window);

  void titleChanged(AppWindow window, String title);
  
}
