/*
 * UIAction that offers the element list's print and print-preview entries, as a popup from a
 * toolbar button or as a submenu. initPhase2 looks up the ElementListPlanningComponent among the
 * window's dockable components. Until it is found, the action reports itself disabled and the
 * menus stay empty. Menu entries are built fresh as PrintUIAction and PrintPreviewUIAction
 * instances for that component.
 */
package com.evtator.client.javaclient.planning.elementtable;

import com.evtator.client.javaclient.planning.ElementListPlanningComponent;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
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

/**
 * UI action to show the print options sub menu in the element list.
 */
public class ShowPrintOptionsUIAction extends UIAction {

    /**
     * One popup reused for every toolbar click and refilled each time it opens.
     */
    private JPopupMenu popupMenu = new JPopupMenu();

	private ElementListPlanningComponent elementListPlanningComponent;

	public ShowPrintOptionsUIAction(ApplicationSession appSession, AppWindow controller, AXml actionXml) {
		super(appSession, controller, actionXml);
	}
	
	@Override
	public void initPhase2() {
		// The component is looked up before super.initPhase2 runs, and stays null if the window
		// has no such component.
		elementListPlanningComponent = window.getDockableComponentsController()
			.getComponentByClass(ElementListPlanningComponent.class);
		super.initPhase2();
	}

    @Override
	public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
        PopupButton button = new PopupButton(this);
		return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    @Override
	public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // The submenu uses this action but takes its text from the item XML, clears the tooltip
        // and copies the enabled state as it is now.
        JMenu subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
		subMenu.setToolTipText(null);
        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);
        // The submenu is filled once here, unlike the popup, which is refilled on every click.
        loadMenuItems(subMenu);
		return subMenu;
    }

	private void loadMenuItems(JComponent menu) {
		// Clearing first keeps repeated calls on the shared popup from adding the two entries
		// again.
		menu.removeAll();
		if (elementListPlanningComponent == null) {
			return;
		}
		JMenuItem printItem = new JMenuItem(new PrintUIAction(elementListPlanningComponent));
		JMenuItem printPreviewItem = new JMenuItem(new PrintPreviewUIAction(elementListPlanningComponent));
		menu.add(printItem);
		menu.add(printPreviewItem);
	}

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + event);
        // Only a component source can anchor the popup, and other event sources are ignored.
        if (event.getSource() instanceof JComponent) {
            JComponent button = (JComponent)event.getSource();
			loadMenuItems(popupMenu);
            // Offset 0, button height places the popup just below the button's left edge.
            UIUtilities.showPopupMenu(popupMenu, button, 0, button.getHeight());
        }
    }
    
    @Override
    public boolean calculateEnabledState() {
        // Disabled until initPhase2 has found the element list component.
        return super.calculateEnabledState() && elementListPlanningComponent != null;
    }

	@Override
	public boolean hasMenu() {
		return true;
	}
	
}
