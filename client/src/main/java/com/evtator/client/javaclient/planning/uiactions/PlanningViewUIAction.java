/*
 * Offers a submenu of two radio items, one for the actual element type and one for the target
 * type. Each item is backed by a ViewAction built with its type, the planning component and the
 * logger. The selected item follows the model's getElementType. The submenu is one shared field,
 * refilled when initMenuItem adds it, when initPhase2 finds the PlanningModel, and on every
 * propertyChanged call from the planning component, for which initPhase2 registers this action.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.PlanningWindowPropertyChangeListener;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

//Action that switches the planning view between actual and target elements.

public class PlanningViewUIAction extends UIAction implements PlanningWindowPropertyChangeListener {

    /**
     * A single JMenu is created once and reused, so every refill and every menu placement works on
     * the same instance.
     */
    JMenu subMenu = new JMenu();

    public PlanningViewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * Initialization of inheriting actions.
     */
    public void initPhase2() {
        super.initPhase2();

        PlanningModel planningModel = window.getService(PlanningModel.class);
        if (planningModel != null) {
            planningModel.getPlanningComponent().addPlanningWindowPropertyListener(this);
            loadMenuItems(subMenu);
        }
    }

    /**
     * Does nothing, because selecting a view is handled by the submenu items' own actions.
     */
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // switching is done by the view actions of the sub menu items
    }

    public JComponent initMenuItem(final JComponent menu, AXml itemXml, final AbstractApplication appManager) {
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        // The submenu is always enabled, whatever the action's own enabled state is.
        subMenu.setEnabled(true);
        menu.add(subMenu);
        loadMenuItems(subMenu);
        return subMenu;
    }

    private void loadMenuItems(JMenu menu) {
        PlanningModel planningModel = window.getService(PlanningModel.class);
        if (planningModel != null) {
            // The items are cleared only when a model exists; otherwise the existing items stay as
            // they are.
            menu.removeAll();
            // A new ButtonGroup on each rebuild keeps at most one of the two radio items selected.
            ButtonGroup buttonGroup = new ButtonGroup();
            AssetTyping.AssetRelType elementType = planningModel.getElementType();
                JMenuItem menuItem = new JRadioButtonMenuItem(new ViewAction(appSession.getLocalizedString("planning-type-actual"), AssetTyping.AssetRelType.ACTUAL, planningModel.getPlanningComponent(), logger));
            buttonGroup.add(menuItem);
            // If the element type is neither ACTUAL nor TARGET, neither radio item is selected.
            menuItem.setSelected(elementType == AssetTyping.AssetRelType.ACTUAL);
            menu.add(menuItem);
            menuItem = new JRadioButtonMenuItem(new ViewAction(appSession.getLocalizedString("planning-type-target"), AssetTyping.AssetRelType.TARGET, planningModel.getPlanningComponent(), logger));
            buttonGroup.add(menuItem);
            menuItem.setSelected(elementType == AssetTyping.AssetRelType.TARGET);
            menu.add(menuItem);
        }
    }

    /**
     * Interface PlanningWindowPropertyChangeListener
     * @see PlanningWindowPropertyChangeListener
     */
    @Override
    public void propertyChanged() {
        // Rebuilding on each property change makes the radio selection follow the model's current
        // element type.
        loadMenuItems(subMenu);
    }
}
