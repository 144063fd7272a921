/*
 * Shows the options of the widget model as a group of mutually exclusive radio buttons, laid out
 * in one row or one column, and writes the chosen option's value back to the model as the source
 * value. The constructor only reads the sort, select-first, max-items and align attributes.
 * createComponents builds the panels, and each updateContent rebuilds all buttons from the option
 * provider, putting a multi-value or unknown placeholder first when the source value needs one.
 * actionPerformed handles clicks: it runs command options, stores ordinary values and drops the
 * placeholders once a real option is chosen. destroy unhooks and clears the shared button list and
 * group.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.Option;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.client.uisupport.xmleditor2.Options;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonWidget extends XMLWidget implements ActionListener, FocusListener
{
	/** option which is displayed if multi value is available */
	private Option MULTIVALUE_OPTION;
	
	/** option which is displayed if the value is not contained in the option list */
	private Option UNKNOWN_OPTION;

	/** group for all radio buttons */
	private ButtonGroup radioButtonsGroup;

	/** panel for all radio buttons */
	private TransparentPanel radioButtonsPanel;

	/**
	 * Buttons in display order, so index 0 is the button that select-first checks; it is null in
	 * headless mode and after destroy.
	 */
	private List<RadioButtonWithOption> radioButtonsList;
	
	/**
	 * Stays null when the sort attribute is missing or unrecognized, and is handed as is to the
	 * option provider in updateContentPrepare.
	 */
	private Option.OptionSorter sorter;
	
	/** If set to true the first item of the option list is selected by default */
	private boolean selectFirst = false;

	/** maximum number of radio options */
	private final int maxItems;
	
	/**
	 * DOWN stacks the buttons in one column; any align value other than "down" gives RIGHT, a
	 * single row.
	 */
	private final Alignment align;
	
	private enum Alignment { RIGHT, DOWN }

	
	
	public RadioButtonWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super("radiobutton", widgetXml, xmlEditor, dialogPart, model, false);

		String multivalue_text = xmlEditor.getLocalizedString("radiobutton-multivalue-text");
		// Label and value are the same localized text, and the option is built only once, so later
		// removeElement calls find this exact instance.
		MULTIVALUE_OPTION = new Option(multivalue_text, multivalue_text, null, false, true, false);
		
		String sortStr = widgetXml.getAttr("sort");
		if (sortStr != null)
		{
			if ("ascending".equals(sortStr))
			{
				sorter = Option.getLabelSorter(true);
			}
			else if ("descending".equals(sortStr))
			{
				sorter = Option.getLabelSorter(false);
			}
			else
			{
				// An unrecognized sort order leaves sorter null, so the options keep the
				// provider's order.
				logger.warning("unknown sort order: " + sortStr);
			}
		}
		
		selectFirst = widgetXml.getAttrBoolean("select-first", false);
		// Caps how many buttons one update builds; the default is 100.
		maxItems = widgetXml.getAttrInt("max-items", 100);
		
		String direction = widgetXml.getAttr("align", "right");
		if ("down".equals(direction))
		{
			align = Alignment.DOWN;
		}
		else
		{
			align = Alignment.RIGHT;
		}
	}

	
	
	/** {@inheritDoc} */
	@Override
	protected void createComponents()
	{
		// A headless editor gets no Swing components, so component, panel and list stay null; the
		// update and action methods return early for the same reason.
		if (xmlEditor.isHeadless()) return;

		radioButtonsPanel = createRadioButtonsComponent();
		radioButtonsPanel.setFocusable(true);
		// On Aqua and Windows look-and-feels, the transparent button panel sits in an opaque panel
		// painted in the panel background colour, and Windows adds a 3-pixel border in that
		// colour; elsewhere the wrapper stays transparent.
		if (AppEnvironment.isAqua() || AppEnvironment.isWindowsUI()) {
			component = new JPanel(new BorderLayout());
			component.add(radioButtonsPanel, BorderLayout.CENTER);
			component.setOpaque(true);
			component.setBackground(Colors.getPanelBackground());
			if (AppEnvironment.isWindowsUI()) {
				component.setBorder(CSSwingUtilities.createBackgroundColorBorder(component, 3));
			}
		} else {
			component = new TransparentPanel(radioButtonsPanel);
		}
		applyStyles(component);
	}

	
	protected TransparentPanel createRadioButtonsComponent()
	{
		radioButtonsList = new ArrayList<RadioButtonWithOption>();
		radioButtonsGroup = new ButtonGroup();
		
		// GridLayout(0, 1) gives one column with a row per button, and GridLayout(1, 0) gives one
		// row with a column per button; only the column layout gets 2 pixels of padding above and
		// below.
		TransparentPanel radioPanel = new TransparentPanel(align == Alignment.DOWN ? new GridLayout(0, 1) : new GridLayout(1, 0));
		if (align == Alignment.DOWN)
		{
			radioPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		}
		
		return radioPanel;
	}	
	
	
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		if (xmlEditor.isHeadless()) return;

		// Clicks are ignored before editing starts, during this widget's own content update, and
		// after destroy.
		if (!editingStarted || contentUpdateActive || isDestroyed()) return;

		// The slot context is switched for the whole handler and restored in finally, so the early
		// returns restore it too.
		WidgetModel.SlotContext slotContext = model.setSlotContext();
		try {
			Object eventSource = e.getSource();
			if (!(eventSource instanceof RadioButtonWithOption))
			{
				return;
			}
			RadioButtonWithOption srcButton = (RadioButtonWithOption) e.getSource();
			// Acts only if the source button is selected after the event.
			if (!srcButton.isSelected()) {
				return;
			}

			Option selectedOption = srcButton.getOption();

			if (selectedOption != null) {
				// A command option runs its command and leaves the value unchanged; the
				// placeholders are never stored because they do not stand for real values.
				if (selectedOption.isCommand()) {
					AsyncCommand command = selectedOption.createCommand();
					if (command != null) {
						new PopupMenuWidget.OptionCommandExecuter(this).executeCommand(command);
					}
				} else {
					if (!selectedOption.isMultiValue() && !selectedOption.isUnknown()) {
						model.setSourceValue(selectedOption.value);
					}
				}
	
				// a real selection makes the multi value and unknown placeholders obsolete
				if (!selectedOption.isMultiValue() && model.getOptionProvider().getOptions().removeElement(MULTIVALUE_OPTION)) {
					removeRadioButton(MULTIVALUE_OPTION);
				}
				// UNKNOWN_OPTION stays null until updateContent has met a value with no matching
				// option; its button is removed only if removeElement found it in the option list.
				if (!selectedOption.isUnknown() && UNKNOWN_OPTION != null && model.getOptionProvider().getOptions().removeElement(UNKNOWN_OPTION)) {
					removeRadioButton(UNKNOWN_OPTION);
				}
			}
	
			requestFocus(srcButton);
		}
		finally {
			model.restoreSlotContext(slotContext);
		}
	}



	/** {@inheritDoc} */
	@Override
	public Font getDefaultFont()
	{
		return DEFAULT_LABEL_FONT;
	}



	/** {@inheritDoc} */
	@Override
	public void destroy(boolean removeFromTree)
	{
		// Listeners are detached and buttons leave the group before the references are dropped,
		// then the superclass finishes; the null checks make a second call skip these blocks.
		if (radioButtonsPanel != null)
		{
			radioButtonsPanel.removeAll();
			radioButtonsPanel = null;
		}
		if (radioButtonsList != null)
		{
			for (JRadioButton radioButton: radioButtonsList)
			{
				radioButton.removeActionListener(this);
				radioButton.removeFocusListener(this);
				radioButtonsGroup.remove(radioButton);
			}
			radioButtonsList.clear();
			radioButtonsList = null;
			radioButtonsGroup = null;
		}
		
		super.destroy(removeFromTree);
	}



	/** {@inheritDoc} */
	@Override
	protected void updateContentPrepare()
	{
		if (xmlEditor.isHeadless()) return;

		// Installs the configured sorter, possibly null, on the option provider and requests the
		// options before updateContent reads them; the returned list is not kept here.
		model.getOptionProvider()
				.setSorter(sorter)
				.getOptions();
	}



	/** {@inheritDoc} */
	@Override
	protected void updateContent(boolean force)
	{
		if (xmlEditor.isHeadless()) return;

		// Rebuild radio group
		radioButtonsPanel.removeAll();
		radioButtonsList.clear();
		// A new group is needed because removeAll and clear do not take the old buttons out of the
		// old group.
		radioButtonsGroup = new ButtonGroup();

		Options options = model.getOptionProvider().getOptions();

		Value value = model.getSourceValue(); // use source value, to support NULL values
		Option selectedOption = null;
		// A multi-value selects the multi-value placeholder at index 0, and a non-null value with
		// no matching option selects a new unknown placeholder labelled with that value. A null
		// value selects nothing.
		if (value.isMultiValue())
		{
			options.insertElementAt(MULTIVALUE_OPTION, 0);
			selectedOption = MULTIVALUE_OPTION;
		}
		else if (value.toObject() != null)
		{
			selectedOption = options.getOptionForValue(value);
			// unknown value is shown at first position
			if (selectedOption == null)
			{
				UNKNOWN_OPTION = new Option(xmlEditor.UNKNOWN_TEXT, xmlEditor.UNKNOWN_TEXT+" ("+value+")", null, false, false, true);
				options.insertElementAt(UNKNOWN_OPTION, 0);
				selectedOption = UNKNOWN_OPTION;
			}
		}
		
		List<Option> optionList = options.getOptions();

		// add radio buttons; the last slot is kept for the selected option if it was not reached yet
		boolean foundSelectedOption = false;
		// Example: 10 options, maxItems 4, selected option at index 7. Buttons are added for i =
		// 0..2, then at i = 3 the loop stops because the selection was not met, and the block
		// below adds it as the fourth button. If the selection is at index 1, it is found and i =
		// 3 adds option 3 normally. Buttons after the match are also created selected, but
		// ButtonGroup.add keeps the first selected button and clears the later ones.
		int max = Math.min(optionList.size(), maxItems);
		for (int i = 0; i < max; ++i)
		{
			if (i + 1 == max && selectedOption != null && !foundSelectedOption)
			{
				break;
			}
			Option op = optionList.get(i);
			if (op == selectedOption)
			{
				foundSelectedOption = true;
			}
			createAndAddNewRadioButton(op, foundSelectedOption);
		}

		if (selectedOption != null && !foundSelectedOption)
		{
			createAndAddNewRadioButton(selectedOption, true);
		}
		
		// select-first applies only to a null value. No placeholder was inserted in that case, so
		// option 0 belongs to the first button.
		if (selectFirst && value.toObject() == null && radioButtonsList.size() > 0)
		{
			// select first radio button
			JRadioButton first = radioButtonsList.get(0);
			first.setSelected(true);
			Option option = options.getElementAt(0);
			model.setSourceValue(option.value);
		}
		
		component.revalidate();
	}
	
	
	
	/** {@inheritDoc} */
	@Override
	protected boolean checkHideConditions()
	{
		// In query mode with hide-empty-widget set, the widget hides when the provider has zero or
		// one option.
		if (funnelSearchMode == Mode.QUERY)
		{
			boolean hideEmptyWidget = widgetXml.getAttrBoolean("hide-empty-widget", false);
			if (hideEmptyWidget)
			{
				return model.getOptionProvider().getOptions().getSize() <= 1;
			}
		}
		return false;
	}
	

	
	@Override
	protected boolean checkReadonlyConditions()
	{
		// In query mode, zero or one option makes the widget read-only whether or not
		// hide-empty-widget is set.
		if (funnelSearchMode == Mode.QUERY)
		{
			return model.getOptionProvider().getOptions().getSize() <= 1;			
		}
		return false;
	}

	

	/** {@inheritDoc} */
	@Override
	protected void setWidgetHighlightColor(JComponent c, Color highlightColor)
	{
		// The text turns black on a bright highlight and white otherwise, and the button panel
		// gets a 1-pixel border in the highlight colour.
		if (Colors.isBrightColor(highlightColor)) {
			c.setForeground(Color.BLACK);
		} else {
			c.setForeground(Color.WHITE);
		}
		radioButtonsPanel.setBorder(BorderFactory.createLineBorder(highlightColor, 1));
		radioButtonsPanel.revalidate();
	}

	
	
	/**
	 * Each button gets this widget as action and focus listener, then joins panel, list and group,
	 * so the list order matches the on-screen order.
	 */
	private void createAndAddNewRadioButton(Option op, boolean selected) {
		RadioButtonWithOption radioButton = new RadioButtonWithOption(op);
		
		if (selected)
		{
			radioButton.setSelected(true);
		}
		radioButton.addActionListener(this);
		radioButton.addFocusListener(this);
		
		radioButton.setFont(DEFAULT_LABEL_FONT);
		applyColorStyles(radioButton, style);
		applyFontStyle(radioButton, style);		
		if(AppEnvironment.isDarkLookAndFeel()){
			radioButton.setOpaque(false);			
		}
		radioButtonsPanel.add(radioButton);
		radioButtonsList.add(radioButton);
		radioButtonsGroup.add(radioButton);
	}
	
	
	
	/**
	 * @param option
	 * @return return radio button for specific option or null if not found
	 */
	private RadioButtonWithOption findRadioButtonForOption(Option option)
	{
		RadioButtonWithOption locatedButton = null;
		for (RadioButtonWithOption radioButton : radioButtonsList) {
			// Compares with Option.equals against each button's option and returns the first
			// match, or null.
			if (option.equals(radioButton.getOption())) {
				locatedButton = radioButton;
				break;
			}
		}
		return locatedButton;
	}
	
	
	
	/**
	 * An option with no button is ignored; otherwise the button leaves list, group and panel, and
	 * the layout is redone.
	 */
	private void removeRadioButton(Option option)
	{
		RadioButtonWithOption locatedButton = findRadioButtonForOption(option);
		if(locatedButton == null) {
			return;
		}
		
		radioButtonsList.remove(locatedButton);
		radioButtonsGroup.remove(locatedButton);
		radioButtonsPanel.remove(locatedButton);

		component.revalidate();
	}
	
	

	@Override
	public void focusGained(FocusEvent e)
	{
		if (isDestroyed()) return;

		// Focus on any button is reported as focus on this widget, except after destroy.
		changeFocus(this, e);
	}

	

	@Override
	public void focusLost(FocusEvent e)
	{
	}
	

	
	/**
	 * A radio button that carries its Option; the label is the option's popup label, or empty for
	 * a null option.
	 */
	protected class RadioButtonWithOption extends JRadioButton
	{
		private Option option;
		
		protected RadioButtonWithOption(Option option)
		{
			super(option == null ? "" : option.getPopupLabel());
			this.option = option;
		}

		public Option getOption()
		{
			return this.option;
		}
		

		public void setOption(Option option)
		{
			this.option = option;
		}
	}

}
