package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Simple panel to display several settings in a grid.
 *
 */
public class SettingsPanel extends TransparentPanel {
	/**
	 * Next free grid row; each addSetting call uses one row and advances it.
	 */
	private int currentRow = 0;

	public SettingsPanel() {
		super(new GridBagLayout());
	}

	public void addStrut() {
		addStrut(4);
	}

	/**
	 * A strut is added as an unlabelled row, so it also gets an empty label in column 0.
	 */
	public void addStrut(int height) {
		addSetting("", Box.createVerticalStrut(height));
	}

	/**
	 * Adds a component that will span the whole panel
	 */
	public void addSetting(Component... components) {
		Component componentsPanel = createComponentsBox(components);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = currentRow;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(2, 0, 2, 0);
		// Spans both the label column and the component column.
		c.gridwidth = 2;
		add(componentsPanel, c);
		currentRow++;
	}

	/**
	 * Adds a component with specified text label left of the input component(s).
	 *
	 * @param labelText Label text. If null, an empty label is added
	 * @param components One or more components to display next to label
	 */
	public void addSetting(String labelText, Component... components) {
		Component componentsPanel = createComponentsBox(components);
		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 0;
		c1.gridy = currentRow;
		c1.ipadx = 3;
		c1.anchor = GridBagConstraints.EAST;
		// A null label becomes an empty JLabel, so column 0 always holds a component in every row.
		labelText = MiscUtil.dflt(labelText, ""); // always add label, it is helpful for layout purposes
		add(new JLabel(labelText), c1);

		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 1;
		c2.gridy = currentRow;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1;
		c2.insets = new Insets(2, 0, 2, 0);
		add(componentsPanel, c2);
		currentRow++;
	}

	private Component createComponentsBox(Component... components) {
		Box componentsPanel = Box.createHorizontalBox();
		for (Component c : components) {
			componentsPanel.add(c);
		}
		// Trailing glue keeps the components packed to the left when the row is wider than they
		// need.
		componentsPanel.add(Box.createHorizontalGlue());
		return componentsPanel;
	}
}
