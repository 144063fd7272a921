/*
 * Edits a String Var through a plain text field, which is itself the returned Swing component.
 * Every insert or removal in the document fires a content-changed event. storeSetting writes
 * getValue through setSettingValue, and handleSettingChanged copies external values back into the
 * field.
 */
package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.misc.var.Var;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Component for string value settings.
 *
 */
public class StringSettingComponent extends AbstractSettingComponent<String> {
	private final boolean trim;
	private JTextField textField;


	public StringSettingComponent(Var<String> setting, int columns, boolean trim) {
		super(setting);
		this.trim = trim;

		textField = new JTextField(columns);
		textField.setText(setting.getValue());

		textField.getDocument().addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				fireContentChanged();
			}
			
			public void insertUpdate(DocumentEvent e) {
				fireContentChanged();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
	}
	
	/**
	 * Never throws, so this component never disables an apply action built by SettingUI.
	 */
	@Override
	public void checkValid() {
		// in all cases, we have a valid string representation here
	}

	@Override
	public JComponent getSwingComponent() {
		return textField;
	}

	@Override
	public void storeSetting() {
		checkValid();
		String text = getValue();
		setSettingValue(text);
	}


	/**
	 * Trimming happens only on read and the field keeps its whitespace; e.g. "  ab " with trim
	 * true stores "ab".
	 */
	public String getValue() {
		String text = textField.getText();
		if (trim) {
			text = text.trim();
		}
		return text;
	}

	@Override
	protected void handleSettingChanged(String value) {
		textField.setText(value);
	}
}
