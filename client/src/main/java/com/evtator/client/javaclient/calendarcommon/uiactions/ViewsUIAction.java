/*
 * Offers the calendar schedule component's view modes as mutually exclusive radio items. In a menu
 * they appear in a submenu; on the toolbar they appear in a popup shown under the button when it
 * is pressed. Both paths fill their items through loadMenuItems, which asks the window for the
 * component, lists its modes and preselects the current one. Each item wraps a ViewAction that
 * looks the component up again when chosen and switches it to that mode.
 */
package com.evtator.client.javaclient.calendarcommon.uiactions;

import com.evtator.client.javaclient.calendarcommon.AbstractCalendarScheduleComponent;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Calendar modes.
 */
public class ViewsUIAction extends UIAction {

    /**
     * One popup is reused for every toolbar press; its items are cleared and rebuilt before each
     * showing.
     */
    private JPopupMenu popupViews = new JPopupMenu();

    /**
     * Create action with XML spec.
     * @param appSession the application session
     * @param window the app window
     * @param xml the xml spec.
     */
    public ViewsUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
        super(appSession, window, xml);
    }

    public void uiActionPerformed(ActionEvent e) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

        // Only a component source gives the popup something to anchor to. It opens at the button's
        // left edge just below it, at x 0 and y equal to the button height.
        if (e.getSource() instanceof JComponent) { // the button
            JComponent button = (JComponent) e.getSource();

            // load menu items each time again according to window environment (e.g. temp selection)
            loadMenuItems(popupViews);
            UIUtilities.showPopupMenu(popupViews, button, 0, button.getHeight());
        }
    }

    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // we need a separate sub menu
        JMenu subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);

        // Items are built once here, so unlike the popup they reflect the modes and current mode
        // as they were when the menu was created.
        loadMenuItems(subMenu);

        return subMenu;
    }

    /** {@inheritDoc} */
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
        // is it has a menu we add a popup
        PopupButton button = new PopupButton(this);
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    private void loadMenuItems(JComponent menu) {
        // Clearing first stops repeated loads from stacking duplicate items. With no calendar
        // component, the menu is left empty.
        menu.removeAll();

        AbstractCalendarScheduleComponent calendarComponent = window.getService(AbstractCalendarScheduleComponent.class);
        if (calendarComponent != null) {
            AbstractCalendarScheduleComponent.Mode currentMode = calendarComponent.getViewMode();

            // radio buttons
            ButtonGroup buttonGroup = new ButtonGroup();
            for (AbstractCalendarScheduleComponent.Mode m : calendarComponent.getViewModes()) {
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(new ViewAction(m));
                menu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.setSelected(m.equals(currentMode));
            }
        }
    }

    class ViewAction extends AbstractAction {
        AbstractCalendarScheduleComponent.Mode mode;

        public ViewAction(AbstractCalendarScheduleComponent.Mode m) {
            // The label is the localized string whose key is "calendar-viewmode-" followed by the
            // mode's key.
            super(appSession.getLocalizedString("calendar-viewmode-" + m.key));
            mode = m;
        }

        public void actionPerformed(ActionEvent e) {
            // The component is fetched at selection time rather than kept. The choice is ignored
            // if the window no longer provides one.
            AbstractCalendarScheduleComponent calendarComponent = window.getService(AbstractCalendarScheduleComponent.class);
            logger.finer(getClass().getName() + ".actionPerformed: change mode to: " + mode);
            if (calendarComponent != null) {
                calendarComponent.setViewMode(mode);
            }
        }
    }

    @Override public boolean hasMenu() {
      return true;
    }
}
