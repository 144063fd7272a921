/*
 * Check-box editor for a Boolean Var, wrapped in a TransparentPanel. The panel turns green while
 * the box differs from the setting's current value (read as getValue(false)). storeSetting writes
 * the box state through setSettingValue and clears the highlight. checkValid accepts every state.
 */
package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.setting.InvalidValueException;
import com.evtator.client.support.applet.misc.var.Var;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BooleanSettingComponent extends AbstractSettingComponent<Boolean> {

	private final JCheckBox checkBox;
	private final TransparentPanel panel;
	private final Color normalBg;

	public BooleanSettingComponent(Var<Boolean> setting) {
		super(setting);
		this.checkBox = new JCheckBox((String) null, setting.getValue(false));
		this.panel = new TransparentPanel(checkBox); 
		this.normalBg = panel.getBackground();
		// The model fires on every state change, including arming and rollover, so the highlight
		// is recomputed each time and reflects only the selected state.
		this.checkBox.getModel().addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				boolean change = checkBox.isSelected() != getSetting().getValue(false); 
				panel.setBackground(change ? Colors.getBackgroundGreen() : normalBg);
			}
		});
	}

	@Override
	public void checkValid() throws InvalidValueException {
		// always valid
	}

	@Override
	public JComponent getSwingComponent() {
		return panel;
	}

	@Override
	protected void handleSettingChanged(Boolean value) {
    	// A null value is shown as unchecked.
    	checkBox.setSelected(Boolean.TRUE.equals(value));
	}

	@Override
	public void storeSetting() throws InvalidValueException {
		setSettingValue(checkBox.isSelected());
		// After the store, the box and the setting hold the same value, so the highlight is
		// removed directly.
		panel.setBackground(normalBg);
	}


}
