/*
 * Combo-box editor for a String Var whose options are wrapped as ItemInfo, each holding the key
 * and a name from KeyLocalizer. If one option is null, a delete button selects it. When
 * dfltTextOpt is given, a custom renderer shows that text for the null item. After each user
 * selection the pane is recoloured green if the choice differs from the setting, and listeners are
 * notified. handleSettingChanged moves the selection to match the setting.
 */
package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.misc.setting.EnumSetting;
import com.evtator.client.support.applet.misc.setting.InvalidValueException;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class EnumSettingComponent extends AbstractSettingComponent<String> {

	private JComponent pane;
	private JComboBox comboBox;
	private final Color normalBg;

	public EnumSettingComponent(EnumSetting setting, KeyLocalizer keyLocalizer) {
		// Uses the EnumSetting's own options and no placeholder text for a null option.
		this(setting, null, keyLocalizer, setting.getOptions());
	}
	
	public EnumSettingComponent(Var<String> setting, String dfltTextOpt, KeyLocalizer keyLocalizer, String... options) {
		super(setting);
		Object undefinedItem = null;
		Object[] items = new Object[options.length];
		// Stays -1 when the current value matches no option.
		int selectedIndex = -1;
		for (int i = 0; i < options.length; ++i) {
			String option = options[i];
			items[i] = new ItemInfo<String>(options[i], keyLocalizer.displayName(option));
			if (MiscUtil.isEqual(option, setting.getValue())) {
				selectedIndex = i;
			}
			// If several options are null, the last one becomes the delete target.
			if (option == null) {
				undefinedItem = items[i];
			}
		}
		comboBox = new JComboBox(items);
		// Index 0 is skipped because a JComboBox built from a non-empty array already selects its
		// first item. For example, options [null, "a", "b"] with value "b" select index 2, while
		// value "z" leaves index 0 selected.
		if (selectedIndex > 0)
			comboBox.setSelectedIndex(selectedIndex);
        pane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        normalBg = pane.getBackground();
        pane.add(comboBox);
        if (undefinedItem != null) {
        	// undefinedItem is reassigned in the loop, so the anonymous class needs this final
        	// copy.
        	final Object undefinedItem2 = undefinedItem;
        	JButton deleteButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("Delete-16.png"), new AbstractAction() {
        		public void actionPerformed(ActionEvent e) {
        			comboBox.setSelectedItem(undefinedItem2);
        		}
        	});
        	deleteButton.setBorder(null);
        	deleteButton.setMargin(new Insets(0,0,0,0));
        	deleteButton.setBorderPainted(false);
        	deleteButton.setContentAreaFilled(false);
        	pane.add(deleteButton);
        }
		// Runs before the item listener is attached, so the initial colouring notifies no one.
		validateContent();
		comboBox.addItemListener(new ItemListener() {
			@Override
            public void itemStateChanged(ItemEvent e) {
				validateContent();
				fireContentChanged();
            }
		});
		if (dfltTextOpt != null) {
			comboBox.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (result instanceof JLabel && value instanceof ItemInfo) {
						JLabel label = (JLabel) result;	
						// Only the null option gets the placeholder text and the dimmed colour;
						// every other item is reset to the normal foreground.
						if (((ItemInfo) value).item == null) {
							label.setText(dfltTextOpt);
							label.setForeground(Colors.getBackground(4));
						}
						else {
							label.setForeground(Colors.getForeground());
						}
					}
					return result;
				}
			});
		}
	}

	@Override
	public void checkValid() throws InvalidValueException {
		if (comboBox.getSelectedItem() == null) {
			throw new RuntimeException("An item must be selected"); 
		}
	}

	@Override
	public JComponent getSwingComponent() {
		return pane;
	}

	public String getValue() throws InvalidValueException {
		checkValid();
		// Yields null when the null option is selected.
		return (String) ((ItemInfo) comboBox.getSelectedItem()).item;
	}

	@Override
	public void storeSetting() throws InvalidValueException {
		setSettingValue(getValue());
		// A null background makes the pane inherit its parent's colour.
		pane.setBackground(null);  // return to normal
	}

	private void validateContent() {
		try {
			checkValid();
			// set background
            boolean change = !MiscUtil.isEqual(getValue(), getSetting().getValue());
            pane.setBackground(change ? Colors.getBackgroundGreen() : normalBg);
            comboBox.setToolTipText(null);  // remove
            comboBox.setForeground(getValue() == null ? Colors.getBackground(4) : Colors.getForeground());
		}
		catch (InvalidValueException e) {
			comboBox.setBackground(Color.RED);
			comboBox.setToolTipText(e.getMessage());
		}
	}


	@Override
	protected void handleSettingChanged(String value) {
		for (int i = 0; i < comboBox.getItemCount(); ++i) {
			// Linear search by key. setSelectedIndex fires the item listener, so the highlight and
			// content-change listeners run as for a user pick.
			ItemInfo<String> item = (ItemInfo<String>) comboBox.getItemAt(i);
			if (MiscUtil.isEqual(item.item, value)) {
				comboBox.setSelectedIndex(i);
				return;
			}
		}
		// A setting value outside the option list has no item to show.
		throw new RuntimeException("Unexpected value: not among options");
	}

	/**
	 * Called once for each option, including a null option, to get the text shown in the list.
	 */
	public static interface KeyLocalizer {
		public String displayName(String key);
	}
	
}
