/*
 * Groups the asset attribute editor (asset-editattributes) and the element editor
 * (planning-edit-elements) behind one submenu or one toolbar popup button. In initPhase2 it
 * resolves both delegates and registers itself on the window's asset selection. Every change to
 * that selection recomputes its enabled state, which needs a non-empty tile selection and at least
 * one delegate that computes itself as enabled. Performing it shows a popup of the delegate items
 * beneath the triggering component, and dispose removes the selection listener again.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class EditAttributesUIAction extends PlanningUIAction implements SelectionListener {

    /**
     * Both fields stay null until initPhase2, and calculateEnabledState treats a null delegate as
     * disabled, so before that phase the action computes as disabled.
     */
    UIAction editAssetsAction;
    UIAction editElementsAction;

    public EditAttributesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        // Registration and lookup take place only after the inherited phase-two setup has run.
        AssetSelection assetSelection = this.window.getAssetSelection();
        assetSelection.addSelectionListener(this);
        this.editAssetsAction = this.window.getUIAction("asset-editattributes");
        this.editElementsAction = this.window.getUIAction("planning-edit-elements");
    }

    @Override
    public void dispose() {
        // Removes the listener from the same window asset selection it was added to, before the
        // inherited dispose runs.
        window.getAssetSelection().removeSelectionListener(this);
        super.dispose();
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // The submenu is not stored, so its items are filled only this once; later changes do not
        // rebuild it.
        JMenu subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        // The submenu starts with the action's enabled flag as it stands at creation time.
        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);
        loadMenuItems(subMenu);
        return subMenu;
    }

    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    @Override
    public boolean calculateEnabledState() {
        // The tile selection is checked first, so with no tiles selected neither delegate's
        // calculateEnabledState is called.
        return tileSelection != null && tileSelection.size() > 0 && 
            ((this.editAssetsAction != null && this.editAssetsAction.calculateEnabledState()) ||
            (this.editElementsAction != null && this.editElementsAction.calculateEnabledState()));
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        // Only a JComponent source can anchor the popup, which opens at its lower-left corner; any
        // other event does nothing.
        if (e != null && e.getSource() instanceof JComponent) {
            JComponent newButton = (JComponent)e.getSource();
            JPopupMenu popup = new JPopupMenu();
            loadMenuItems(popup);
            UIUtilities.showPopupMenu(popup, newButton, 0, newButton.getHeight());
        }
    }

    private void loadMenuItems(JComponent menu) {
        // Removing existing children first keeps repeated calls on the same menu from adding
        // duplicate entries.
        menu.removeAll();
        if (this.editAssetsAction != null) {
            JMenuItem menuItem = new JMenuItem(this.editAssetsAction);
            menuItem.setText(this.editAssetsAction.getText());
            menuItem.setToolTipText(null);
            menu.add(menuItem);
        }
        if (this.editElementsAction != null) {
            JMenuItem menuItem = new JMenuItem(this.editElementsAction);
            menuItem.setText(this.editElementsAction.getText());
            menuItem.setToolTipText(null);
            menu.add(menuItem);
        }
    }

    @Override
    public void selectionChanged(Selection selection) {
        // Any asset-selection change triggers a full recalculation; the selection passed in is not
        // itself inspected.
        setEnabled(calculateEnabledState());
    }

    @Override
    public boolean hasMenu() {
        return true;
    }
    
}
