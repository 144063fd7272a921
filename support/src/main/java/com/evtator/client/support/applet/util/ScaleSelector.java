/*
 * Combo box offering zoom factors from 50% to 400%, plus an optional localized whole-page entry
 * carried as -1, kept in step with a Var<Float> in both directions. Choosing an item writes its
 * factor into the var, and a change of the var reselects the item with an equal factor. A null var
 * value counts as 1, that is 100%.
 */
package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class ScaleSelector extends JComboBox {

	/**
	 * Items are shown by toString, so the list displays name while value carries the factor.
	 */
	class ComboItem {
		String name;
		float value;
		public String toString() {
			return this.name;
		}
	}
	
	private static final float[] options = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 2.5f, 3f, 4f};

	public static float[] getOptions() {
		return options;
	}

	@Override
	public Dimension getMaximumSize() {
		return this.getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return this.getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Adds 5 pixels of width; with minimum and maximum both returning this size, layouts keep
		// the box at a fixed size.
		d.width+=5;
		return d;
	}
	
	public ScaleSelector(final Var<Float> scaleOption, boolean useWholePageOption) {
		float currValue = getCurrentValue(scaleOption);
		for (float option : options) {
			ComboItem item = new ComboItem();
			// Math.round(0.75f * 100) gives 75, so the label reads "75%".
			item.name = Math.round(option*100) + "%";
			item.value = option;
			this.addItem(item);
			// Exact float comparison: a var value such as 1.1f matches nothing and leaves the
			// selection the combo box made itself while items were added.
			if (item.value == currValue) {
				setSelectedItem(item);
			}
		}
		if (useWholePageOption) {
			ComboItem item = new ComboItem();
			item.name = Resources.getLocalizedString("whole-page");
			item.value = -1.0f;
			this.addItem(item);
			if (item.value == currValue) {
				setSelectedItem(item);
			}
		}
		// Registered only after all items exist, so the selections made during construction do not
		// write back into the var.
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ComboItem selItem = (ComboItem) getSelectedItem();
				if (selItem == null) {
					return;
				}
				scaleOption.setValue(selItem.value);
			}});
		scaleOption.addChangeListener(new VarChangeListener() {
			public void varChanged(IVar var) {
				// If the new value matches no item, the current selection is left as it is.
				setSelectedItem(getCurrentValue(scaleOption));
			}});
		this.setFont(CSSwingUtilities.getSmallSystemFont());
		// Asks look-and-feels that honour this client property to draw the control at its smallest
		// size.
		this.putClientProperty("JComponent.sizeVariant", "mini"); //$NON-NLS-1$ //$NON-NLS-2$
		this.setOpaque(false);
	}

	private float getCurrentValue(final Var<Float> scaleOption) {
		Float currValue = scaleOption.getValue();
		if (currValue == null) {
			currValue = Float.valueOf(1f);
		}
		return currValue;
	}
	
	/**
	 * Float overload distinct from JComboBox.setSelectedItem(Object); it searches items linearly
	 * and selects the first equal factor.
	 */
	private void setSelectedItem(float currValue) {
		for (int i=0; i<this.getItemCount();i++) {
			ComboItem item = (ComboItem) this.getItemAt(i);
			if (item.value == currValue) {
				this.setSelectedIndex(i);
				return;
			}
		}
	}
	
}
