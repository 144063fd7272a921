package com.evtator.client.javaclient.calendarcommon.uiactions;

import com.evtator.client.javaclient.calendarcommon.AbstractCalendarScheduleComponent;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.PopupButton;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * An action, that enables switching between different view modes
 * of an {@link AbstractCalendarScheduleComponent} on an AppWindow.
 *
 */
public class MenuViewsUIAction extends UIAction
{

    private JMenu subMenu;  // menu item

    /**
     * Creates this component for the given session and window.
     *
     * @param appSession the application session to use
     * @param window the app window where this action belongs to
     * @param actionXml the XML configuration
     */
    public MenuViewsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);

        subMenu = new JMenu();
    }

    @Override
    public void initPhase2()
    {
        super.initPhase2();
        // The items are filled here once the services are available, and filled again in
        // initMenuItem when the menu is attached to a window.
        loadMenuItems(subMenu);
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception
    {
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml,
            AbstractApplication appManager)
    {
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null); // menu tooltips are ugly

        // set enabled state
        subMenu.setEnabled(this.isEnabled());

        menu.add(subMenu);
        
        loadMenuItems(subMenu);

        return subMenu;
    }

    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml,
            AbstractApplication appManager)
    {
        PopupButton button = new PopupButton(this);

        // use helper to init button
        return initToolBarItem2(button, toolBar, itemXml, appManager);
    }

    /**
     * Loads (and rebuilds) the menu items only when needed only when menu (this) is added to the window.  
     * @param menu to attach menu items to
     */
    private void loadMenuItems( JComponent menu )
    {
        // Clears the old entries first, so repeated calls rebuild the list instead of duplicating
        // it.
        menu.removeAll();
        
        AbstractCalendarScheduleComponent calendarComponent = window.getService(AbstractCalendarScheduleComponent.class);
        if (calendarComponent != null)
        {
            AbstractCalendarScheduleComponent.Mode currentMode = calendarComponent.getViewMode();
            ButtonGroup buttonGroup = new ButtonGroup();
            AbstractCalendarScheduleComponent.Mode[] modes = calendarComponent.getViewModes();
            for (AbstractCalendarScheduleComponent.Mode mode : modes)
            {
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(new ViewAction(mode));
                menu.add(menuItem);
                // The button group keeps exactly one mode checked; the current mode is marked,
                // compared with equals.
                buttonGroup.add(menuItem);
                menuItem.setSelected(mode.equals(currentMode));
            }
        }
    }

    class ViewAction extends AbstractAction
    {

        AbstractCalendarScheduleComponent.Mode mode;

        public ViewAction(AbstractCalendarScheduleComponent.Mode mode)
        {
            // The label is looked up by the key "calendar-viewmode-" plus the mode's key.
            super(appSession.getLocalizedString("calendar-viewmode-" + mode.key));
            this.mode = mode;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The service is looked up again on each click instead of being captured, and a
            // missing service turns the click into a no-op.
            AbstractCalendarScheduleComponent calendarComponent = window.getService(AbstractCalendarScheduleComponent.class);
            logger.finer(getClass().getName() + ".actionPerformed: change mode to: " + mode);

            if (calendarComponent != null)
            {
                calendarComponent.setViewMode(mode);
            }
        }
    }

    @Override
    public boolean hasMenu()
    {
        return true;
    }
}
