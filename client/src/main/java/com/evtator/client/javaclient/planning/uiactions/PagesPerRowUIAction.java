/*
 * Lets the user choose how many pages per row the planning canvas shows, either from a toolbar
 * combo box or from a submenu of radio items. Both read the choices from the window's
 * PlanningModel service and mark the entry whose text equals the canvas's current value. Picking
 * an entry parses its text and passes the number to setPagesPerRow. The combo box and one shared
 * ComboBoxActionListener live in fields, and fillComboBox detaches and reattaches that listener
 * each time it rebuilds the box.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * UIAction to select pages per row in a planning set.
 * 
 */
@SuppressWarnings("unchecked")
public class PagesPerRowUIAction extends UIAction
{
    /**
     * Replaced on each createCustomToolbarComponent call, so fillComboBox and the listener always
     * act on the most recently built box.
     */
    private JComboBox comboBox;
    /**
     * A single instance, created in initPhase2, so fillComboBox can remove and re-add the same
     * object.
     */
    private ComboBoxActionListener actionListener;
    
    public PagesPerRowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    @Override
    public void initPhase2() {
        super.initPhase2();
        // Created before the combo box below is built, because fillComboBox attaches this
        // instance.
        actionListener = new ComboBoxActionListener();

        // The combo box is only built here when the window has a planning model.
        PlanningModel planningModel = window.getService(PlanningModel.class);
        if (planningModel != null)
        {
            comboBox = (JComboBox)createCustomToolbarComponent();
            // Caps the width at the preferred size so the toolbar layout cannot stretch the box.
            comboBox.setMaximumSize(comboBox.getPreferredSize());
        }
    }

    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager)
    {
        // Builds a fresh box, replacing any built in initPhase2, and adds it to the given toolbar.
        comboBox = (JComboBox)createCustomToolbarComponent();
        toolBar.add(comboBox);
        return comboBox;
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager)
    {
        // Entries are not built here but on each opening, so they reflect the model present at
        // that moment.
        final JMenu subMenu = new JMenu(this);
        subMenu.addMenuListener(new MenuListener()
        {
            public void menuCanceled(MenuEvent e)
            {
            }

            public void menuDeselected(MenuEvent e)
            {
            }

            public void menuSelected(MenuEvent e)
            {
                // reload menu entries always from model service
                subMenu.removeAll();
                final PlanningModel planningModel = window.getService(PlanningModel.class);
                if (planningModel == null)
                {
                    // With no planning model the submenu opens empty.
                    return;
                }
                
                final String[] ppr = planningModel.getPagesPerRowList();
                final int currValue = planningModel.getPlanningCanvas().getPagesPerRow();

                for (int i = 0; i < ppr.length; i++)
                {
                    // The items share no button group; because each opening rebuilds them, only
                    // the current value's item shows as selected.
                    final JMenuItem menuItem = subMenu.add(new JRadioButtonMenuItem(ppr[i]));
                    // Compares as strings, so only an entry with the exact text of the current
                    // value is marked.
                    if (("" + currValue).equals(ppr[i])) {
                        menuItem.setSelected(true);
                    }
                    final String pprStr = ppr[i];
                    menuItem.addActionListener(new ActionListener()
                    {
                        @SuppressWarnings("synthetic-access")
                        public void actionPerformed(ActionEvent e)
                        {
                            try
                            {
                                PlanningModel planningModel = window.getService(PlanningModel.class);
                                if (planningModel != null)
                                {
                                    // Example: choosing "3" sets 3 pages per row; text that is not
                                    // a number is logged as a warning and the value stays
                                    // unchanged.
                                    final int pprValue = Integer.parseInt(pprStr);
                                    planningModel.setPagesPerRow(pprValue);
                                    // sync combo box with new value
                                    fillComboBox();
                                }
                            }
                            catch (NumberFormatException exc)
                            {
                                logger.log(Level.WARNING, "Unable to parse ppr value", exc);
                            }
                        }
                    });
                }
            }
        });
        menu.add(subMenu);
        return subMenu;
    }

    public JComponent createCustomToolbarComponent()
    {
        comboBox = new JComboBox(new Object[] {});
        fillComboBox();
        return comboBox;
    }
    
    private void fillComboBox()
    {
        // The listener is removed while the box is refilled, so removing, adding and selecting
        // items never sets the value on the model.
        comboBox.removeActionListener(actionListener);

        PlanningModel planningModel = window.getService(PlanningModel.class);
        if (planningModel != null) {
            String[] ppr = planningModel.getPagesPerRowList();
            // reset and re-create entries
            comboBox.setSelectedIndex(-1); // reset selection data
            comboBox.removeAllItems();
            
            // Example: with a current value of 4, item "4" is selected; if no item matches, the
            // selection stays cleared from the reset above.
            int currValue = planningModel.getPlanningCanvas().getPagesPerRow();
            for (int ii = 0; ii < ppr.length; ii++) {
                comboBox.addItem(ppr[ii]);
                if (ppr[ii].equals("" + currValue)) {
                    comboBox.setSelectedItem(ppr[ii]);
                }
            }
        }

        // Reattached only after the selection is set, so the next user choice reaches the model.
        comboBox.addActionListener(actionListener);
    }
    
    public boolean useCustomToolbarComponent()
    {
        return true; // custom toolbar component
    }

    /**
     * Only logs; the value changes through the combo box listener and the submenu items instead.
     */
    public void uiActionPerformed(ActionEvent e)
    {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
    }

    class ComboBoxActionListener implements ActionListener
    {
        /** Called whenever the selection changes. */
        public void actionPerformed(ActionEvent event) {
            String selItem = (String)comboBox.getSelectedItem();
            // Ignores the null selection that occurs while the box is empty.
            if (selItem == null) {
                return;
            }

            try {
                PlanningModel planningModel = window.getService(PlanningModel.class);
                if (planningModel != null) {
                    // Example: "2" sets 2 pages per row; a non-numeric item throws and is ignored
                    // without changing the model.
                    int currValue = Integer.parseInt(selItem);
                    planningModel.setPagesPerRow(currValue);
                }
            } catch (NumberFormatException e) {
                // Ignore Exception
            }
        }
    }
}
