/*
 * Callback for a TabbedPane: it can veto closing a tab, and it hears about closes, activation
 * changes and tabs about to be shown.
 */
package com.evtator.client.uisupport.etabbedpane;

public interface TabbedPaneListener {

    public boolean canCloseTab(TabbedPane tabbedPane, TabItem tabItem, int index);

    public void tabClosed(TabbedPane tabbedPane, TabItem tabItem, int index);

    public void activeTabChanged(TabbedPane tabbedPane, int prevIndex, int newIndex);

    public void tabWillBeShown(TabbedPane tabbedPane, int index);
}
