/*
 * Edits an Integer Var through a text field, optionally followed by a unit label and a clear
 * button, all placed in a left-aligned panel that getSwingComponent returns. Each insert or
 * removal in the field's document runs validateContent and then fires a content-changed event.
 * validateContent colours the field by comparing its parsed text with the setting's current value,
 * so the user sees unsaved or invalid input. storeSetting writes the parsed value through
 * setSettingValue, and handleSettingChanged copies an external value back into the text.
 */
package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.setting.InvalidValueException;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.ParsableValues;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Reusable components to specify an integer setting.
 *
 */
public class IntSettingComponent extends AbstractSettingComponent<Integer> {
	/**
	 * Inclusive bounds checked by checkValid; when allowUndefined is true, blank text is accepted
	 * and maps to a null value.
	 */
	private final int minValue;
	private final int maxValue;
	private final boolean allowUndefined;

	private JComponent pane;
	private JTextField textField;
	/**
	 * Background the field had when it was created, restored when the content matches the setting
	 * or has just been stored.
	 */
	private final Color validBg;


	public IntSettingComponent(Var<Integer> setting, int minValue, int maxValue, boolean allowUndefined, String dfltTextOpt, String unitLabelText) {
		super(setting);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.allowUndefined = allowUndefined;
		// Width in columns is the digit count of maxValue plus one, e.g. maxValue 1000 gives 5
		// columns.
		textField = new JTextField(("" + maxValue).length()+1)
		{
			@Override
			public void paint(Graphics g)
			{
				super.paint(g);
				// The hint is drawn after the normal painting so it sits on top, and only while
				// the trimmed text is empty, 5 pixels from the left and just above the font
				// descent.
				if (dfltTextOpt != null)
				{
					if (this.getText().trim().length()==0)
					{
						g.setColor(Colors.getBackground(4) );
						g.setFont( getFont() );
						int l = 5;
						g.drawString(dfltTextOpt, l, getHeight() - 4 - g.getFontMetrics().getDescent() );
					}
				}
			}
		};
		validBg = textField.getBackground();

		textField.setText(MiscUtil.dflt(ParsableValues.integerInstance().toString(setting.getValue()), ""));
		// Only inserts and removals change the plain text; changedUpdate reports attribute changes
		// and is ignored.
		textField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				validateContent();
				fireContentChanged();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateContent();
				fireContentChanged();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {}
		});
		// Layout composed component(s)
		pane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pane.add(textField);
		if (unitLabelText != null) {
			pane.add(new JLabel(unitLabelText));
		}
		// The clear button exists only for settings that may be undefined; clearing the text
		// raises the same document events as typing, so the field revalidates.
		if (allowUndefined) {
			AbstractAction deleteAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					textField.setText("");
				}
			};
			JButton deleteButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("Delete-16.png"), deleteAction);
			// Border, margin and content fill are removed so only the icon shows beside the field.
			deleteButton.setBorder(null);
			deleteButton.setMargin(new Insets(0, 0, 0, 0));
			deleteButton.setBorderPainted(false);
			deleteButton.setContentAreaFilled(false);
			pane.add(deleteButton);
		}
	}

	public IntSettingComponent(Var<Integer> setting, int minValue, int maxValue, boolean allowUndefined) {
		this(setting, minValue, maxValue, allowUndefined, null, null);
	}

	public JComponent getSwingComponent() {
		return pane;
	}

	/**
	 * Blank text passes only when allowUndefined is true; otherwise the trimmed text must parse as
	 * an int and lie in [minValue..maxValue]. With range 1..10, " 5 " passes, "0" and "11" fail
	 * with the range message, and "5.0" fails with the no-integer message.
	 */
	public void checkValid() throws InvalidValueException {
		String text = textField.getText().trim();
		if (allowUndefined && text.length() == 0) {
			return;
		}
		try {
			int value = Integer.parseInt(text);
			if (value < minValue || value > maxValue) {
				throw new InvalidValueException("Value is not in valid range [" + minValue + ".." + maxValue + "]");
			}
		} catch (NumberFormatException e) {
			throw new InvalidValueException("Value is no integer value");
		}
	}

	/**
	 * Trimmed blank text becomes null, which checkValid lets through only when allowUndefined is
	 * true.
	 */
	public Integer getValue() throws InvalidValueException {
		checkValid();  // throws exception if value cannot be stored
		String text = textField.getText().trim();
		if (text.length() == 0) {
			return null; // empty -> undefined for allowUndefined == true
		} else {
			return Integer.parseInt(text);
		}
	}

	/**
	 * If getValue throws, nothing is stored and the colour and tooltip from validateContent stay;
	 * on success the field returns to its original look.
	 */
	public void storeSetting() throws InvalidValueException {
		setSettingValue(getValue());
		textField.setBackground(validBg);
		textField.setToolTipText(null);
	}

	/**
	 * Setting the text raises document events, so the field revalidates and fires a
	 * content-changed event.
	 */
	protected void handleSettingChanged(Integer value) {
		this.textField.setText(value != null ? value.toString() : "");
	}


	/**
	 * With setting value 5, text "5" keeps the original background, "6" turns it green, and "abc"
	 * turns it red with the tooltip "Value is no integer value".
	 */
	private void validateContent() {
		try {
			Color bgColor;
			if (MiscUtil.isEqual(getSetting().getValue(), getValue())) {
				bgColor = validBg;
			} else {
				bgColor = Colors.getBackgroundGreen();
			}
			textField.setBackground(bgColor);
			textField.setToolTipText(null);
		} catch (InvalidValueException e) {
			textField.setBackground(Colors.getBackgroundRed());
			textField.setToolTipText(e.getMessage());
		}
	}
}
