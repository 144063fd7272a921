/*
 * Receives the tabbed pane and the index of a tab whose closing was requested.
 */
package com.evtator.client.uisupport.etabbedpane;

public interface TabCloseRequestHandler {
   public void handleTabCloseRequested(TabbedPane tabbedPane, final int tabIndex);
}
