/*
 * Groups the two detach actions, looked up by the ids planning-detach-assets and
 * planning-detach-elements, under one entry. That entry is a submenu in menus and a popup button
 * in toolbars. It is enabled when either delegate currently computes itself as enabled. The
 * constructor registers it as a cached-tables listener and dispose unregisters it; on each
 * tablesChanged it rebuilds the submenu's items and recomputes the enabled state. Performing it
 * from a component opens a popup with the same delegate items just below that component.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DetachUIAction extends PlanningUIAction implements CachedTablesListener {

    /**
     * Kept so tablesChanged can rebuild the items; it holds only the most recently created submenu
     * and stays null until initMenuItem runs.
     */
    private JMenu subMenu;
    UIAction detachAssetsAction;
    UIAction detachElementsAction;

    public DetachUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        CachedTablesManager cachedTablesManager = getApplication().getCachedTablesManager();
        cachedTablesManager.addCachedTablesListener(this);
        // Delegates are resolved once, at construction; an id the window does not provide leaves
        // the field null, and that delegate is then left out of the menus and the enabled state.
        this.detachAssetsAction = window.getUIAction("planning-detach-assets");
        this.detachElementsAction = window.getUIAction("planning-detach-elements");
    }

    @Override
    public void dispose() {
        // Unregistering before super.dispose() stops the cached-tables manager from calling back
        // into an action that has been disposed.
        getApplication().getCachedTablesManager().removeCachedTablesListener(this);
        super.dispose();
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        this.subMenu = new JMenu(this);
        this.subMenu.setText(getMenuText(itemXml, appManager));
        this.subMenu.setToolTipText(null);
        this.subMenu.setEnabled(isEnabled());
        menu.add(this.subMenu);
        loadMenuItems(this.subMenu);
        return this.subMenu;
    }

    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    @Override
    public boolean calculateEnabledState() {
        // Calls each delegate's calculateEnabledState, so the group reflects current conditions;
        // with both delegates null the result is false.
        return (this.detachAssetsAction != null && this.detachAssetsAction.calculateEnabledState()) ||
            (this.detachElementsAction != null && this.detachElementsAction.calculateEnabledState());
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        // Only a JComponent source supplies a position, and the popup opens at its lower-left
        // corner (y equal to the component height); other sources do nothing.
        if (e != null && e.getSource() instanceof JComponent) {
            JComponent newButton = (JComponent)e.getSource();
            JPopupMenu popup = new JPopupMenu();
            loadMenuItems(popup);
            UIUtilities.showPopupMenu(popup, newButton, 0, newButton.getHeight());
        }
    }

    @Override
    protected boolean performReload() {
        return false;
    }

    private void loadMenuItems(JComponent menu) {
        // Clearing first lets the items be rebuilt again and again without duplicating the two
        // entries.
        menu.removeAll();
        if (this.detachAssetsAction != null) {
            JMenuItem menuItem = new JMenuItem(this.detachAssetsAction);
            menuItem.setText(this.detachAssetsAction.getText());
            // Each item shows its delegate's text and has its tooltip removed.
            menuItem.setToolTipText(null);
            menu.add(menuItem);
        }
        if (this.detachElementsAction != null) {
            JMenuItem menuItem = new JMenuItem(this.detachElementsAction);
            menuItem.setText(this.detachElementsAction.getText());
            menuItem.setToolTipText(null);
            menu.add(menuItem);
        }
    }

    @Override
    public void tablesChanged() {
        if (this.subMenu != null) {
            loadMenuItems(this.subMenu);
        }
        // Every cached-tables change refreshes the enabled state; in this class it is the only
        // trigger for recomputing it.
        setEnabled(calculateEnabledState());
    }

    @Override
    public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
    }

    @Override
    public boolean hasMenu() {
        return true;
    }

}
