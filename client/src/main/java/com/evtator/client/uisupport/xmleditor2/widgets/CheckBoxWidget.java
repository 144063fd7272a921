/*
 * Binds a source value to one multi-state check box. The attributes "checked-value" and
 * "unchecked-value" are evaluated once, with "true" and "false" as defaults, and they decide both
 * how a value shows and what a toggle writes back. A source with several values switches the box
 * into its multi state. Any user toggle leaves that state and writes one of the two values through
 * the model.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.util.MultiStateCheckBox;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class CheckBoxWidget extends XMLWidget implements ItemListener, FocusListener {

	private static final Font DEFAULT_FONT = new JCheckBox().getFont();

	private MultiStateCheckBox checkBox;
	private String caption;
	private Object checkedValue;
	private Object uncheckedValue;

	public CheckBoxWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("checkbox", widgetXml, xmlEditor, dialogPart, model, false);
	}

	@Override
	protected void createComponents() {
		// The two values are resolved even in headless mode, before the component check, so they
		// exist whether or not a box is built.
		final Object checkedObj = widgetXml.getAttrObject("checked-value");
		final Object uncheckedObj = widgetXml.getAttrObject("unchecked-value");
		if (checkedObj == null) {
			checkedValue = "true";
		} else {
			checkedValue = WidgetModel.evalExpr(checkedObj);
		}
		if (uncheckedObj == null) {
			uncheckedValue = "false";
		} else {
			uncheckedValue = WidgetModel.evalExpr(uncheckedObj);
		}
		if (!xmlEditor.isHeadless()) {
			component = checkBox = new MultiStateCheckBox();
			checkBox.addFocusListener(this);

			String captionAlign = widgetXml.getAttr("caption-align");
			// Only "left" and "right" change the text position; any other value keeps the check
			// box default.
			if ("left".equals(captionAlign)) {
				checkBox.setHorizontalTextPosition(SwingConstants.LEFT);
			} else if ("right".equals(captionAlign)) {
				checkBox.setHorizontalTextPosition(SwingConstants.TRAILING);
			}

			caption = widgetXml.getAttr("caption", null);
			if (caption != null) {
				checkBox.setText(caption);
			}

			applyStyles(component);
			checkBox.addItemListener(this);
		}
	}

	@Override
	public void destroy(boolean removeFromTree) {
		if (checkBox != null) {
			checkBox.removeItemListener(this);
		}
		super.destroy(removeFromTree);
	}

	@Override
	protected void updateContent(boolean force) {
		if (xmlEditor.isHeadless()) {
			return;
		}
		final Value value = model.getSourceValue();
		if (!value.isMultiValue()) {
			boolean isSelected = false;
			// A value equal to checkedValue ticks the box and one equal to uncheckedValue clears
			// it. Anything else, such as "1" when the values are "yes" and "no", falls through to
			// TypeConversion.toBoolean with false as the default.
			if (value.isEqual(checkedValue)) {
				isSelected = true;
			} else if (!value.isEqual(uncheckedValue)) {
				isSelected = TypeConversion.toBoolean(value, false);
			}
			if (checkBox.isMultiState()) {
				checkBox.setMultiState(false);
			}
			// setSelected is called only when the state differs, so an update leaves a box that
			// already matches untouched.
			if (isSelected != checkBox.isSelected()) {
				checkBox.setSelected(isSelected);
			}
		} else if (!checkBox.isMultiState()) {
			checkBox.setMultiState(true);
		}
	}

	// ---------- ItemListener interface ----------

	@Override
	public void itemStateChanged(ItemEvent event) {
		if (!editingStarted || contentUpdateActive || isDestroyed()) {
			return;
		}
		final boolean selected = event.getStateChange() == ItemEvent.SELECTED;
		Object newValue = selected ? checkedValue : uncheckedValue;

		// A definite user choice replaces the mixed display before the new value is stored.
		if (checkBox.isMultiState()) {
			checkBox.setMultiState(false);
		}

		model.setSourceValueWithCorrectContext(newValue);
	}

	@Override
	protected void renderWidgetState(Value value, boolean checkEnabledStates) {
		// Without a caption there is no text to recolour, so the highlight goes on the background;
		// with a caption the text colour carries it.
		if (caption == null) {
			// no caption: highlight via background color
			Color highlightColor = getBackgroundHighlightColor(value, backgroundColor);
			if (highlightColor != null) {
				checkBox.setBackground(highlightColor);
			}
		} else {
			Color highlightColor = getForegroundHighlightColor(value, foregroundColor);
			if (highlightColor != null) {
				checkBox.setForeground(highlightColor);
			}
		}
		renderEnabledAndReadonlyState(value);
	}

	@Override
	public Font getDefaultFont() {
		return DEFAULT_FONT;
	}

	// ---------- FocusListener interface ----------

	@Override
	public void focusGained(FocusEvent e) {
		// Focus is reported to the editor only while the widget is alive; losing focus needs no
		// handling.
		if (!isDestroyed()) {
			changeFocus(this, e);
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
	}
}
