/*
 * Offers the planning filter both as a submenu in menus and as a popup under a toolbar button, and
 * builds both in loadMenuItems from the PlanningTreeModel that initPhase2 finds through the
 * window's dockable component controller. There are three groups of check items: placement,
 * cancellation and planned. In each group the first item turns on only the positive show flag, the
 * second only the negative one, and the third turns on both. updateSelectedState derives the check
 * marks from those flags, and the menu is rebuilt every time the submenu opens or the toolbar
 * button is pressed. Without a model, the menus stay empty and calculateEnabledState reports the
 * action as disabled.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.AssetListPlanningComponent;
import com.evtator.client.javaclient.planning.PlanningTreeModel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * UIAction for setting the filter in planning.
 */
public class PlanningFilterUIAction extends UIAction {

    /** The planning component. */
    private AssetListPlanningComponent assetListPlanningComponent;
    /** The popup menu shown on the toolbar action. */
    private JPopupMenu popupMenu = new JPopupMenu();
    /** Menu item for removing all filters. */
    private JMenuItem resetAllItem;
    /** Show all placed objects menu item. */
    private JCheckBoxMenuItem showPlacedItem;
    /** Show all not placed objects menu item. */
    private JCheckBoxMenuItem showNotPlacedItem;
    /** Show all placed and not placed objects menu item. */
    private JCheckBoxMenuItem showAllPlacedItem;
    /** Show all canceled objects menu item. */
    private JCheckBoxMenuItem showCanceledItem;
    /** Show all not canceled objects menu item. */
    private JCheckBoxMenuItem showNotCanceledItem;
    /** Show all canceled and not canceled objects menu item. */
    private JCheckBoxMenuItem showAllCanceledItem;
    /** Show all planned objects menu item. */
    private JCheckBoxMenuItem showPlannedItem;
    /** Show all not planned objects menu item. */
    private JCheckBoxMenuItem showNotPlannedItem;
    /** Show all planned and not planned objects menu item. */
    private JCheckBoxMenuItem showAllPlannedItem;
    /** The planning tree model of the planning component. */
    private PlanningTreeModel planningTreeModel;


    /**
     * Only passes its arguments to the superclass, because the planning model cannot be looked up
     * until initPhase2.
     */
    public PlanningFilterUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
        super(appSession, window, xml);
    }

    /* (non-Javadoc)
      * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
      */
    @Override
    public void initPhase2() {
        super.initPhase2();
        // A null result leaves planningTreeModel null. That disables the action through
        // calculateEnabledState and makes every loadMenuItems call produce an empty menu.
        assetListPlanningComponent = window.getDockableComponentsController().getComponentByClass(AssetListPlanningComponent.class);
        if (assetListPlanningComponent != null) {
            planningTreeModel = assetListPlanningComponent.getPlanningTreeModel();
        }
    }



    /**
     * Overwritten to use a popup button as toolbar item.
     * @see com.evtator.client.uisupport.application.UIAction#initToolBarItem(javax.swing.JComponent, com.evtator.support.xml.AXml,
     *    com.evtator.client.support.application.AbstractApplication)
     */
    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
        // The toolbar gets a PopupButton bound to this action instead of a plain button. Pressing
        // it reaches uiActionPerformed, which fills and shows popupMenu beneath the button.
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    /**
     * Initialize the {@link javax.swing.JMenuItem JMenuItems} for the filter.<br />
     * Sets the menu text and the resources.<br />
     * <br />Overwritten to use an JMenu object.
     * @see com.evtator.client.uisupport.application.UIAction#initMenuItem(javax.swing.JComponent, com.evtator.support.xml.AXml, com.evtator.client.support.application.AbstractApplication)
     */
    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // The JMenu is built with this action as its Action, so it follows the action's
        // properties, but its text and tooltip are then set explicitly.
        final JMenu subMenu = new JMenu(this);

        subMenu.setText(getMenuText(itemXml, appManager));

        // Clears the tooltip, so the submenu does not show one taken over from the action.
        subMenu.setToolTipText(null);
        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);
        // The submenu is filled here and refilled each time it is opened, so its check marks
        // match the model's current flags.
        loadMenuItems(subMenu);
        subMenu.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                loadMenuItems(subMenu);
            }

            // Nothing to do on close or cancel, because the items are thrown away and rebuilt on
            // the next open.
            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return subMenu;
    }

    /**
     * Set up the menu items.
     * @param menu the menu the items will be placed in.
     */
    private void loadMenuItems(JComponent menu) {
        // Both the submenu and popupMenu are emptied and refilled from scratch. The item fields
        // are reassigned on every call, so they always refer to the items of the menu built most
        // recently, whichever menu that was.
        menu.removeAll();
        if (planningTreeModel != null) {
            String resetAllTitle = appSession.getLocalizedString("planning-reset-all");
            String showAllTitle = appSession.getLocalizedString("planning-show-all");
            String placementFilterTitle = appSession.getLocalizedString("planning-placement-filter");
            String cancellationFilterTitle = appSession.getLocalizedString("planning-cancellation-filter");
            String interfaceFilterTitle = appSession.getLocalizedString("planning-interface-filter");
            String placedTitle = appSession.getLocalizedString("planning-placed");
            String notplacedTitle = appSession.getLocalizedString("planning-not-placed");
            String canceledTitle = appSession.getLocalizedString("planning-canceled");
            String notCanceledTitle = appSession.getLocalizedString("planning-not-canceled");
            String plannedTitle = appSession.getLocalizedString("planning-planned");
            String notplannedTitle = appSession.getLocalizedString("planning-not-planned");

            // The items are created before updateSelectedState runs, because that method sets
            // check marks through these same fields.
            resetAllItem = new JMenuItem(resetAllTitle);
            showPlacedItem = new JCheckBoxMenuItem(placedTitle);
            showNotPlacedItem = new JCheckBoxMenuItem(notplacedTitle);
            showAllPlacedItem = new JCheckBoxMenuItem(showAllTitle);
            showCanceledItem = new JCheckBoxMenuItem(canceledTitle);
            showNotCanceledItem = new JCheckBoxMenuItem(notCanceledTitle);
            showAllCanceledItem = new JCheckBoxMenuItem(showAllTitle);
            showPlannedItem = new JCheckBoxMenuItem(plannedTitle);
            showNotPlannedItem = new JCheckBoxMenuItem(notplannedTitle);
            showAllPlannedItem = new JCheckBoxMenuItem(showAllTitle);
            // For example, with showPlaced true and showNotPlaced false, only showPlacedItem in
            // the placement group is checked.
            updateSelectedState();

            menu.add(resetAllItem);
            menu.add(new JSeparator());
            // Disabled plain items serve as headings that cannot be clicked; one heads each group,
            // and separators divide the groups.
            JMenuItem placementFilterLabel = new JMenuItem(placementFilterTitle);
            placementFilterLabel.setEnabled(false);
            menu.add(placementFilterLabel);
            menu.add(showPlacedItem);
            menu.add(showNotPlacedItem);
            menu.add(showAllPlacedItem);
            menu.add(new JSeparator());
            JMenuItem cancellationFilterLabel = new JMenuItem(cancellationFilterTitle);
            cancellationFilterLabel.setEnabled(false);
            menu.add(cancellationFilterLabel);
            menu.add(showCanceledItem);
            menu.add(showNotCanceledItem);
            menu.add(showAllCanceledItem);
            menu.add(new JSeparator());
            JMenuItem interfaceFilterLabel = new JMenuItem(interfaceFilterTitle);
            interfaceFilterLabel.setEnabled(false);
            menu.add(interfaceFilterLabel);
            menu.add(showPlannedItem);
            menu.add(showNotPlannedItem);
            menu.add(showAllPlannedItem);

            resetAllItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // doClick fires the action listeners of the three "show all" items, so every
                    // pair of show flags ends up true. The calls go through the fields, so they
                    // click the items of the newest menu.
                    showAllPlacedItem.doClick();
                    showAllCanceledItem.doClick();
                    showAllPlannedItem.doClick();
                }
            });
            showPlacedItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Placed only: the positive flag is true and the negative flag false, which
                    // updateSelectedState turns back into a check on this item alone.
                    planningTreeModel.setShowPlaced(true);
                    planningTreeModel.setShowNotPlaced(false);
                }
            });
            showNotPlacedItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The mirror case: only not-placed objects are shown.
                    planningTreeModel.setShowPlaced(false);
                    planningTreeModel.setShowNotPlaced(true);
                }
            });
            showAllPlacedItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Both flags true means no placement filtering; updateSelectedState then
                    // checks only showAllPlacedItem.
                    planningTreeModel.setShowPlaced(true);
                    planningTreeModel.setShowNotPlaced(true);
                }
            });
            showCanceledItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The cancellation group follows the same two-flag pattern as the placement
                    // group.
                    planningTreeModel.setShowCanceled(true);
                    planningTreeModel.setShowNotCanceled(false);
                }
            });
            showNotCanceledItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    planningTreeModel.setShowCanceled(false);
                    planningTreeModel.setShowNotCanceled(true);
                }
            });
            showAllCanceledItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    planningTreeModel.setShowCanceled(true);
                    planningTreeModel.setShowNotCanceled(true);
                }
            });
            showPlannedItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The planned group uses the setShowPlanned and setShowNotPlanned pair, with
                    // the same three combinations.
                    planningTreeModel.setShowPlanned(true);
                    planningTreeModel.setShowNotPlanned(false);
                }
            });
            showNotPlannedItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    planningTreeModel.setShowPlanned(false);
                    planningTreeModel.setShowNotPlanned(true);
                }
            });
            showAllPlannedItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    planningTreeModel.setShowPlanned(true);
                    planningTreeModel.setShowNotPlanned(true);
                }
            });
            // initModel runs at the end of every successful rebuild, which means each time either
            // menu opens.
            planningTreeModel.initModel();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void uiActionPerformed(ActionEvent e) {
        // The event is logged at finer level before anything else happens.
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e); //$NON-NLS-1$
        // Only a JComponent source can anchor the popup; events from any other source do nothing.
        if (e.getSource() instanceof JComponent) {
            JComponent button = (JComponent)e.getSource();
            // Refilling just before the popup is shown keeps its check marks in line with the
            // model's current flags.
            loadMenuItems(popupMenu);
            UIUtilities.showPopupMenu(popupMenu, button, 0, button.getHeight());
        }
    }

    /**
     * Update the selected state of the menu items depending on the planning tree model.
     */
    private void updateSelectedState() {
        if (planningTreeModel != null) {
            // Each group turns two flags into three mutually exclusive checks. When both flags are
            // false, none of the three expressions is true and the group shows no check. No item
            // sets that combination, but the model may already hold it.
            boolean showPlaced = planningTreeModel.getShowPlaced() && !planningTreeModel.getShowNotPlaced();
            boolean showNotPlaced = !planningTreeModel.getShowPlaced() && planningTreeModel.getShowNotPlaced();
            boolean showPlacedAll = planningTreeModel.getShowPlaced() && planningTreeModel.getShowNotPlaced();
            boolean showCanceled = planningTreeModel.getShowCanceled() && !planningTreeModel.getShowNotCanceled();
            boolean showNotCanceled = !planningTreeModel.getShowCanceled() && planningTreeModel.getShowNotCanceled();
            boolean showCanceledAll = planningTreeModel.getShowCanceled() && planningTreeModel.getShowNotCanceled();
            boolean showPlanned = planningTreeModel.getShowPlanned() && !planningTreeModel.getShowNotPlanned();
            boolean showNotPlanned = !planningTreeModel.getShowPlanned() && planningTreeModel.getShowNotPlanned();
            boolean showPlannedAll = planningTreeModel.getShowPlanned() && planningTreeModel.getShowNotPlanned();

            showPlacedItem.setSelected(showPlaced);
            showNotPlacedItem.setSelected(showNotPlaced);
            showAllPlacedItem.setSelected(showPlacedAll);
            showCanceledItem.setSelected(showCanceled);
            showNotCanceledItem.setSelected(showNotCanceled);
            showAllCanceledItem.setSelected(showCanceledAll);
            showPlannedItem.setSelected(showPlanned);
            showNotPlannedItem.setSelected(showNotPlanned);
            showAllPlannedItem.setSelected(showPlannedAll);
        }
    }

    /*
      * (non-Javadoc)
      * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
      */
    @Override
    public boolean calculateEnabledState() {
        // The action is enabled only when the superclass allows it and initPhase2 found a planning
        // tree model.
        return super.calculateEnabledState() && planningTreeModel != null;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#hasMenu()
     */
    @Override
    public boolean hasMenu() {
        return true;
    }

}
