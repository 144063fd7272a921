/*
 * Menu-like actions whose sub-actions come from subclasses through getSubActions. updateSubActions
 * stores that list in the shared subActions Var. Each menu built by initMenuItem or
 * initContextMenuItem is bound to that Var and rebuilds its entries from it. A toolbar click
 * instead builds a one-off popup straight from getSubActions.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Abstract base class for menu like actions containing sub actions.
 */
public abstract class AbstractMenuUIAction extends UIAction {

    /**
     * Shared by all MenuImpl instances and by calculateEnabledState; a null entry in the list
     * means a separator.
     */
    protected Var<List<Action>> subActions = Var.create();

    public AbstractMenuUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    public AbstractMenuUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
    }

    /**
     * This action has a menu.
     * @return <tt>true</tt>
     */
    @Override
    public final boolean hasMenu() {
        return true;
    }

    @Override
    public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // The menu starts empty and gets its entries in MenuImpl.update from the current
        // subActions value.
        JMenu m = new MenuImpl();
        menu.add(m);
        return m;
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        JMenu m = new MenuImpl();
        menu.add(m);
        return m;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        if (e.getSource() instanceof JComponent) {
            JComponent button = (JComponent) e.getSource();
            // The JMenu is only used to collect the entries and hand out its popup menu.
            JMenu menu = new JMenu(); // it's a MenuItem
            
            // Reads getSubActions directly, so the popup shows the current list even if
            // updateSubActions has not been called since.
            for (Action item : getSubActions()) {
                if (item != null) {
                    menu.add(item);
                } else {
                     menu.add(new JSeparator());
                }
            }
            
            JPopupMenu popupMenu = menu.getPopupMenu();
            UIUtilities.showPopupMenu(popupMenu, button, 0, button.getHeight());
        }
    }

    protected void updateSubActions() {
        List<Action> actions = getSubActions();
        // Disabled for a null or empty list, e.g. zero actions, before the Var changes and the
        // computed state is applied.
        setEnabled(actions != null && actions.size() > 0);
        subActions.setValue(actions);
        this.updateEnabledState();
    }

    /**
     * Enabled only if the super class is enabled and there are sub actions.
     */
    @Override
    public boolean calculateEnabledState() {
        // Field initializers run after the superclass constructor, so the Var is still null if
        // this is called during that constructor.
        if (this.subActions == null) {
            return false;
        }
        List<Action> actions = this.subActions.getValue();
        return super.calculateEnabledState() && (actions != null && actions.size() > 0);
    }

    /**
     * Return sub actions of this menu like action.
     * @return actions
     */
    protected abstract List<Action> getSubActions();

    private class MenuImpl extends JMenu implements Updater {

        public MenuImpl() {
            super(AbstractMenuUIAction.this);
            // Registers this menu as an Updater of the shared Var.
            Binding.bind(subActions, this);
        }

        @Override
        public void update() {
            // Removes the old entries first, so repeated updates never duplicate them.
            this.removeAll();
            List<Action> value = subActions.getValue();
            if (value != null) {
                for (Action item : value) {
                    if (item != null) {
                        this.add(item);
                    } else {
                        this.add(new JSeparator());
                    }
                }
                
                // Measured after all entries are added, so the height covers the full list.
                int height = getPopupMenu().getPreferredSize().height;
                MenuHelper.spreadEntriesOfMenu(this, height);
            }
        }

    }

}
