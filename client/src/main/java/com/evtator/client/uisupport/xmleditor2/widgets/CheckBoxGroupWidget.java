/*
 * Builds a titled, vertically stacked group of check boxes, one for each option the model's option
 * provider returns, sorted when a sort attribute asks for it. The source value decides which boxes
 * are ticked, and it may hold several option values joined by "#". When the user toggles a box,
 * the query mode decides what is written back: the single clicked value, or the values of all
 * ticked boxes joined together. In headless mode no Swing components are built and the content
 * update does nothing.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.misc.Option;
import com.evtator.client.uisupport.xmleditor2.Insets;
import com.evtator.client.uisupport.xmleditor2.Options;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class CheckBoxGroupWidget extends XMLWidget {

	/**
	 * Label font used for the caption when the style sets no font style.
	 */
	private static final Font DEFAULT_FONT = new JLabel().getFont();
	/**
	 * Template border: only its inner border and its title colour are reused for the real titled
	 * border.
	 */
	private static final TitledBorder defaultBorder = BorderFactory.createTitledBorder("default");

	private enum QueryMode {
		single, and, or
	}

	private static final String VALUE_SEP = "#";

	private JComponent panel;
	private List<OptionCheckBox> checkboxes = new ArrayList<>();

	private QueryMode queryMode;

	/** Optional sorting for the options. Set in {@link #CheckBoxGroupWidget(AXml, XMLEditor, XMLDialogPart, WidgetModel)}. */
	private Option.OptionSorter sorter;

	/**
	 * The sort attribute accepts only "ascending" or "descending"; any other value is logged and
	 * leaves the options unsorted.
	 */
	public CheckBoxGroupWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("checkboxgroup", widgetXml, xmlEditor, dialogPart, model, false);

		String sortStr = widgetXml.getAttr("sort");
		if (sortStr != null) {
			if ("ascending".equals(sortStr)) {
				sorter = Option.getLabelSorter(true);
			} else if ("descending".equals(sortStr)) {
				sorter = Option.getLabelSorter(false);
			} else {
				logger.warning("unknown sort order: " + sortStr);
			}
		}

		// The attribute must be exactly single, and, or or, otherwise valueOf throws
		// IllegalArgumentException and the widget is not created.
		queryMode = QueryMode.valueOf(widgetXml.getAttr("query-mode", "single"));
	}

	@Override
	protected void createComponents() {
		if (xmlEditor.isHeadless()) {
			return;
		}
		component = panel = new TransparentPanel();
		BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		component.setLayout(layout);
		if (style.backgroundColor != null) {
			component.setBackground(style.backgroundColor);
		}

		applyBorderStyles(component);
		applyStyles(component);
	}

	@Override
	protected void applyBorderStyles(JComponent component) {
		Border newBorder = null;
		// padding
		Insets insets = style.padding;
		// Padding is painted as a matte border in the background colour, falling back to the
		// component's own background, so it looks like empty space.
		if (insets != null && !insets.isEmpty()) {
			Color background = style.backgroundColor;
			if (background == null) {
				background = component.getBackground();
			}
			Border border = BorderFactory.createMatteBorder(insets.top, insets.left, insets.bottom, insets.right,
					background);
			newBorder = compoundBorder(border, newBorder);
		}

		// add titled border
		String title = widgetXml.getAttr("caption", "");
		Font titleFont = style.fontStyle != null ? style.font : getDefaultFont();
		Color titleColor = style.foregroundColor;
		if (titleColor == null) {
			titleColor = defaultBorder.getTitleColor();
		}
		Border border = defaultBorder.getBorder();
		Border titledBorder = BorderFactory.createTitledBorder(border, title, TitledBorder.LEADING,
				TitledBorder.TOP, titleFont, titleColor);
		newBorder = compoundBorder(titledBorder, newBorder);

		// The compound border with padding is built on every platform, but it is applied only off
		// the Macintosh.
		if (XMLEditor.isMacintosh()) {
			// on the Macintosh paint only the titled border, without padding
			component.setBorder(titledBorder);
		} else {
			// paint the padding together with the titled border
			component.setBorder(newBorder);
		}
	}

	@Override
	public void destroy(boolean removeFromTree) {
		super.destroy(removeFromTree);
	}

	@Override
	protected void updateContent(boolean force) {
		if (xmlEditor.isHeadless()) {
			return;
		}
		// Every update rebuilds all boxes, so the list must be cleared too, or the listeners would
		// iterate over boxes that are no longer shown.
		panel.removeAll();
		checkboxes.clear();

		final Options options = model.getOptionProvider()
				.setSorter(sorter)
				.getOptions();
		final Value value = model.getSourceValue();

		if (funnelSearchMode == Mode.QUERY) {
			boolean hideEmptyWidget = widgetXml.getAttrBoolean("hide-empty-widget", false);
			// With one option or none, the widget is hidden; per the note below, the lone entry is
			// the null "All" option.
			if (hideEmptyWidget) {
				// hide the widget only if there are no values in the list: basically (null) - "All"
				Boolean hide = options.getSize() <= 1;
				setVisibleForce(!hide);
			}
		}

		List<Option> optionList = options.getOptions();
		for (Option option : optionList) {
			OptionCheckBox checkBox = new OptionCheckBox(option);
			panel.add(checkBox);
			checkboxes.add(checkBox);
			// The selection is set after the listener is attached, so the item event fired here
			// depends on the contentUpdateActive guard in itemStateChanged.
			boolean selected = isSelected(checkBox, value);
			checkBox.setSelected(selected);
		}
	}

	/**
	 * A box with a null value is ticked only when the source value's string is null. Otherwise it
	 * is ticked on an exact match or on a match with one "#" part. For example, the source "a#c"
	 * ticks the boxes whose values are "a" and "c", but not "b".
	 */
	private boolean isSelected(OptionCheckBox checkBox, Value selectedValue) {
		String checkBoxVal = checkBox.option.value != null ? checkBox.option.value.toString() : null;
		String selectedVal = selectedValue.toString();
		if (checkBoxVal == null) {
			return selectedVal == null;
		} else if (checkBoxVal.equals(selectedVal)) {
			return true;
		} else if (selectedVal == null) {
			return false;
		}
		int idx = selectedVal.indexOf(VALUE_SEP);
		if (idx != -1) {
			String[] values = selectedVal.split(VALUE_SEP);
			for (String singleVal : values) {
				if (singleVal != null && singleVal.equals(checkBoxVal)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * One box per option, acting as its own item listener, so each event knows which option
	 * changed.
	 */
	class OptionCheckBox extends JCheckBox implements ItemListener {

		final Option option;

		OptionCheckBox(Option option) {
			this.option = option;
			String text = option.label;
			// Labels that are null or start with " (" get an "All" prefix: " (12)" becomes "All
			// (12)" and null becomes "All".
			if (text == null || text.startsWith(" (")) {
				// unknown number of links -> show nothing or better "All"
				text = "All" + (text != null ? text : "");
			}
			setText(text);
			addItemListener(this);
			setBorder(null);
		}

		@Override
		public void itemStateChanged(ItemEvent event) {
			// Ignores events before editing starts, while updateContent sets selections, and after
			// destroy, so that programmatic changes are not written back.
			if (!editingStarted || contentUpdateActive || isDestroyed()) {
				return;
			}

			Object newValue;
			final boolean selected = event.getStateChange() == ItemEvent.SELECTED;
			switch (queryMode) {
			case and:
			case or:
				// In and/or mode, toggling a box with a null value writes null. Otherwise the
				// values of all ticked boxes are joined in list order: with "a" and "c" ticked,
				// the result is "a#c".
				if (option.value == null) {
					newValue = null;
				} else {
					String val = null;
					for (OptionCheckBox checkBox : checkboxes) {
						if (checkBox.isSelected()) {
							if (val != null) {
								val += VALUE_SEP + checkBox.option.value;
							} else {
								val = checkBox.option.value != null ? checkBox.option.value.toString() : null;
							}
						}
					}
					newValue = val;
				}
				break;
			case single:
			default:
				// Unticking the selected box in single mode writes null.
				newValue = selected ? option.value : null;
				// deselect all other checkboxes
				for (OptionCheckBox checkBox : checkboxes) {
					if (checkBox != this && checkBox.isSelected()) {
						// Each other box has its own listener detached while it is cleared.
						checkBox.removeItemListener(checkBox);
						checkBox.setSelected(false);
						checkBox.addItemListener(checkBox);
					}
				}
				break;
			}

			CheckBoxGroupWidget.this.model.setSourceValueWithCorrectContext(newValue);
		}
	}

	@Override
	public Font getDefaultFont() {
		return DEFAULT_FONT;
	}
}
