/*
 * Shows the planning view's zoom levels in a toolbar combo box and passes the user's choice to the
 * PlanningModel. createCustomToolbarComponent builds a fresh combo, fills it from the model's
 * scale list and enables it only in detail planning. Picking an entry fires
 * ComboBoxActionListener, which hands the item's value to setViewScale; a value of 0 means full
 * page.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * ViewScaleUIAction: combobox to change view scales
 */
public class ViewScaleUIAction extends PlanningUIAction {
	
	/**
	 * Replaced by each call to createCustomToolbarComponent or initToolBarItem, so the listener
	 * and fillComboBox always work on the latest instance.
	 */
	private JComboBox comboBox;
	/**
	 * A single shared instance, so the remove and add in fillComboBox detach exactly what was
	 * attached before.
	 */
	private ComboBoxActionListener actionListener = new ComboBoxActionListener();
	
    public ViewScaleUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
        super(appSession, window, xml);
        comboBox = (JComboBox)createCustomToolbarComponent();
    }

	public void initPhase2() {
		super.initPhase2();
        comboBox = (JComboBox)createCustomToolbarComponent();
	}

	/**
     * action is enabled only in detail planning
     */
    public boolean calculateEnabledState() {
        PlanningModel planningModel = getService(PlanningModel.class);
        if (planningModel != null) {
            return planningModel.getPlanningComponent().isDetailPlanning();
        } else {
            return false;
        }
    }

	public JComponent initToolBarItem(JComponent container, AXml itemXml, AbstractApplication appManager) {
		comboBox = new JComboBox();
		container.add(comboBox);
		return comboBox;
	}

	private void fillComboBox() {
		comboBox.removeActionListener(actionListener);
        PlanningModel planningModel = getService(PlanningModel.class);
        if (planningModel != null) {
            String[] list = planningModel.getViewScaleList();
            // Clearing the selection and items would normally fire the listener, but it was
            // removed above, so the rebuild never changes the model's scale.
            comboBox.setSelectedIndex(-1);
            comboBox.removeAllItems();
            // view scale is 0 if in full-page mode, otherwise it's the scale factor
            double currValue = planningModel.getViewScale();
            // first entry is Full Page	        
            ComboItem item = new ComboItem();
            item.name = appSession.getLocalizedString("planning-viewscale-fullpage");
            item.value = 0.;
            comboBox.addItem(item);
            // Matched with a tolerance, so a current value of 0.005 still selects Full Page.
            if (Math.abs(currValue-item.value) < 0.01) {
                comboBox.setSelectedItem(item);
            }
            for (int ii=0; ii<list.length; ii++) {
                item = new ComboItem();
                item.name = list[ii]+"%";
                // An entry "150" gives the label "150%" and the value 1.5. A non-integer entry
                // makes parseInt throw NumberFormatException.
                item.value = Integer.parseInt(list[ii]) / 100F;
    	        comboBox.addItem(item);
                // Exact comparison: when no entry equals the current value and the mode is not
                // full page, nothing is selected.
                if (item.value == currValue) {
                    comboBox.setSelectedItem(item);
                }
            }
        }
		// Reattached even when no model is available, which leaves an empty combo that still
		// listens.
		comboBox.addActionListener(actionListener);
	}

    public void planningUIActionPerformed(ActionEvent e, ActionStateListener asl) {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);
    }

	public boolean useCustomToolbarComponent() {
		return true;
	}

	public JComponent createCustomToolbarComponent() {
		comboBox = new JComboBox(new Object[0]);
		fillComboBox();
        comboBox.setEnabled(calculateEnabledState());
		return comboBox;
	}

	class ComboBoxActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
	        PlanningModel planningModel = getService(PlanningModel.class);
	        if (planningModel == null) return;
	        // Null when the combo is empty or has no selection; the scale is then left unchanged.
	        ComboItem selItem  = (ComboItem) comboBox.getSelectedItem();
			if (selItem == null) {
				return;
			} else {
				planningModel.setViewScale(selItem.value);
			}
		}
	}
	class ComboItem {
		String name;
		double value;
		public String toString() {
			return name;
		}
	}
}
