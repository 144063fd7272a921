/*
 * Lets the user switch between the ACTUAL and TARGET views of the planning data, either through a
 * submenu or through a popup opened from a toolbar button. loadMenuItems builds two radio items,
 * each backed by a ViewAction bound to the planning component, and checks the one that matches the
 * model's element type. Both paths share the two item fields, which always point to the most
 * recently built items.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Creates popup menu which allows switch between available views. 
 */
public class ViewsUIAction extends UIAction {

    private JPopupMenu popupViews = new JPopupMenu();
    /**
     * Set only by loadMenuItems, and null until it has run with a PlanningModel available.
     */
    private JRadioButtonMenuItem menuItemActual;
    private JRadioButtonMenuItem menuItemTarget;
    
    public ViewsUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
        super(appSession, window, xml);
    }
    
    public JComponent initMenuItem(JComponent parentComponent, AXml xml, AbstractApplication appMgr) {
        JMenu menu = new JMenu(this);
        menu.setText(getMenuText(xml, appMgr));
        menu.setToolTipText(null);
        menu.setEnabled(isEnabled());
        parentComponent.add(menu);
        // The submenu is filled once, here; a later popup rebuild repoints the item fields to the
        // popup's items.
        loadMenuItems(menu);
        return menu;
    }
    
    public JComponent initToolBarItem(JComponent toolbarComponent, AXml xml, AbstractApplication appMgr) {
        PopupButton popupButton = new PopupButton(this);
        return initToolBarItem2(popupButton, toolbarComponent, xml, appMgr);
    }
    
    public void uiActionPerformed(ActionEvent e) {
        PlanningModel planningModel = window.getService(PlanningModel.class);
        if (planningModel == null) return;
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);
        if (!(e.getSource() instanceof JComponent)) return;
        JComponent button = (JComponent) e.getSource();
        // Rebuilt on every click, so the items reflect the current model.
        loadMenuItems(this.popupViews);
        // Placed at x 0 and y equal to the button's height, which puts it just below the button's
        // lower left corner.
        UIUtilities.showPopupMenu(this.popupViews, button, 0, button.getHeight());
        AssetTyping.AssetRelType elementType = planningModel.getElementType();
        menuItemActual.setSelected(elementType == AssetTyping.AssetRelType.ACTUAL);
        // When the type is neither ACTUAL nor TARGET, both items end up unchecked.
        menuItemTarget.setSelected(elementType == AssetTyping.AssetRelType.TARGET);
    }
    
    private void loadMenuItems(JComponent parent) {
        // Cleared first so that repeated calls don't pile up duplicate items. Without a model the
        // parent stays empty.
        parent.removeAll();
        PlanningModel planningModel = window.getService(PlanningModel.class);
        if (planningModel == null) return;
        // A new group for each rebuild keeps the two items mutually exclusive and separate from
        // items built earlier.
        ButtonGroup buttonGroup = new ButtonGroup();
        
        menuItemActual = new JRadioButtonMenuItem(new ViewAction(appSession.getLocalizedString("planning-type-actual"), AssetTyping.AssetRelType.ACTUAL, planningModel.getPlanningComponent(), logger));
        parent.add(menuItemActual);
        buttonGroup.add(menuItemActual);

        menuItemTarget = new JRadioButtonMenuItem(new ViewAction(appSession.getLocalizedString("planning-type-target"), AssetTyping.AssetRelType.TARGET, planningModel.getPlanningComponent(), logger));
        parent.add(menuItemTarget);
        buttonGroup.add(menuItemTarget);
        
        // separator
        if (parent instanceof JMenu) ((JMenu) parent).addSeparator();
        else if (parent instanceof JPopupMenu) ((JPopupMenu) parent).addSeparator();
        
        AssetTyping.AssetRelType elementType = planningModel.getElementType();
        menuItemActual.setSelected(elementType == AssetTyping.AssetRelType.ACTUAL);
        menuItemTarget.setSelected(elementType == AssetTyping.AssetRelType.TARGET);
    }

    /**
     * Always true: initMenuItem supplies a whole JMenu of view items rather than a single entry.
     */
    public boolean hasMenu() {
        return true;
    }
    
}
