/*
 * Provides an editable text field with a suggestion popup that offers options from the widget
 * model's option provider and writes the chosen option's value back into the model source. The
 * constructor reads the XML attributes. createComponents builds the SuggestBox2, the selection
 * subscriber and the focus and key listeners, and does nothing in headless mode.
 * updateContentPrepare fills optionList, and updateContent selects the option that matches the
 * current source value, putting a multi-value or unknown placeholder at the top when needed.
 * Suggestion requests go through MySuggestionsProvider, which either filters optionList by label
 * or reloads the options from the provider. The flags isFocusLost, handleItemSelection and
 * forceEmptySuggestionList decide when a selection is flushed and when suggestions are suppressed.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.misc.Subscriber;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.Option;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.client.uisupport.suggestbox.ItemSelectedNotification;
import com.evtator.client.uisupport.suggestbox.SuggestBox2;
import com.evtator.client.uisupport.suggestbox.Suggestion;
import com.evtator.client.uisupport.suggestbox.SuggestionPopup;
import com.evtator.client.uisupport.suggestbox.SuggestionsProvider;
import com.evtator.client.uisupport.swing.CueTextField;
import com.evtator.client.uisupport.swing.HTMLRenderedList;
import com.evtator.client.uisupport.xmleditor2.OptionProvider;
import com.evtator.client.uisupport.xmleditor2.Options;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.expr.Expr;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Shows an editable input field that supports an auto-completion scenario.
 * 
 */
public class AutoCompletionFieldWidget extends XMLWidget
{
    /**
     * Taken from a new JComboBox so the field uses the combo box font; getDefaultFont returns it.
     */
    private static final Font DEFAULT_FONT = new JComboBox<Object>().getFont();
    /**
     * Built once in the constructor. updateContent puts it at index 0 of the options when the
     * source is multi-valued, and flushContentIntoModel removes it once a non-multi-value option
     * is selected.
     */
    private Option MULTIVALUE_OPTION;
    /**
     * Created again by updateContent each time the current value matches no option; stays null
     * until that first happens.
     */
    private Option UNKNOWN_OPTION;
    
	private SuggestBox2 suggestBox;
	/**
	 * Stays null when the sort attribute is missing or not recognized; it is only handed to the
	 * provider when internalSearch is false.
	 */
	private Option.OptionSorter sorter;
	private boolean selectFirst = false;
    /**
     * A matching non-command option is added during inline search only while the suggestion list
     * holds fewer entries than this. Command options bypass the cap but still count toward the
     * list size.
     */
    private final int maxItems;
    private final Object cueText;
	/**
	 * Slot that the typed text is written to before every suggestion request, so an external
	 * option provider can use it as its query.
	 */
	private final WidgetModel.SourceKeyAndSlot searchValueSourceKey;
	private MySuggestionsProvider suggestionsProvider;
	/**
	 * Local copy of the provider's options. searchInline filters it, searchExternal replaces it,
	 * and checkHideConditions counts it.
	 */
	private final List<Option> optionList = new ArrayList<Option>();
	private Subscriber<ItemSelectedNotification> itemSelectedNotificationSubscriber;
	private JTextField textField;
	/**
	 * isValidValue(Value) reports this flag instead of looking at the value; it is only changed
	 * through validate(boolean).
	 */
	private boolean isValidValue = true;
	private Color defaultTextFieldBackground;
	/**
	 * While true, the suggestions provider returns an empty list. It is set whenever the widget
	 * clears the text field itself, and reset on the next key press in an editable field.
	 */
	private boolean forceEmptySuggestionList;
	/**
	 * True between focus loss and focus gain; selection notifications that arrive in that window
	 * are ignored.
	 */
	private boolean isFocusLost;
	/**
	 * False only while updateContent selects an option itself, so that selection is not flushed
	 * back into the model.
	 */
	private boolean handleItemSelection = true;
	/**
	 * The option shown in the field. When it is null at focus loss, the typed text is cleared.
	 */
	private Option selectedOption;
	private HTMLRenderedList.HTMLListCellRenderer<Option> htmlListCellRenderer;
    private Expr expr;
    private String cssKey;
    /**
     * A value of 0 means no width was configured, and renderComponent then falls back to the text
     * field's current width.
     */
    private int popupRowWidth;
    private int popupRowHeight;
    private SuggestionPopup<String> suggestionPopup;
    /**
     * True filters optionList locally by label. False reloads the options from the model's
     * provider on every request.
     */
    private boolean internalSearch;
    
    /**
     * 
     * To dynamically search for options while the user is typing use widget-model.
     * 
     * <pre>
     * Example:
     *  <suggestbox source="publication/parent" source-key="asset:id" widget-id="parentAssetId"
     *      internal-search="false"
     *      search-value-source="resources"
     *      search-value-source-key="search:/query/parent"
     *      />
     * 
     * <contextual ...>
     *   ... 
     *   <widget-model widget-id="parentAssetId">
     *      <p:lookup-resource name="config:asset-localizer.xml"/>
     *      <p:lookup-resource name="config:SALESKIT_GRID_QUERY_PROPERTIES.xml"/>
     *  </widget-model> 
     * </contextual>
     * </pre>
     */
	public AutoCompletionFieldWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super("suggestbox", widgetXml, xmlEditor, dialogPart, model, false);
		MULTIVALUE_OPTION = new Option(xmlEditor.MULTIVALUE_TEXT, xmlEditor.MULTIVALUE_TEXT, null, false, true, false);
		
		// Only "ascending" and "descending" are accepted; any other value is logged and leaves
		// sorter null.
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
				logger.warning("unknown sort order: " + sortStr);
			}
		}
		
		this.selectFirst = widgetXml.getAttrBoolean("select-first", false);
		// Without max-items, the number of inline matches is unlimited.
		this.maxItems = widgetXml.getAttrInt("max-items", Integer.MAX_VALUE);
		this.cueText = widgetXml.getAttrObject("cuetext");
        
        // The CSS key goes to the HTML cell renderer together with the expression and defaults to
        // "asset-info".
        this.cssKey = widgetXml.getAttr("css-key");
        if (cssKey == null)
        {
            cssKey = "asset-info";
        }
        
        // The expression is looked up once. When it is present, popup rows are rendered as HTML;
        // without it, renderComponent returns null.
        String expressionId = widgetXml.getAttr("expression-id");
        if (expressionId != null)
        {
            expr = ApplicationSession.getSession().getExpression(expressionId);
        }
        
        this.searchValueSourceKey = WidgetModel.getSourceKeyAndSlot(widgetXml, "search-value-source", null, null, null);
        this.internalSearch = widgetXml.getAttrBoolean("internal-search", true);
	}

	@Override
	protected void createComponents()
	{
	    // In headless mode suggestBox and textField stay null, and updateContent,
	    // updateContentPrepare and flushContentIntoModel also return early.
	    if (xmlEditor.isHeadless())
        {
            return;
        }

		// The provider is handed to the suggest box here, so every suggestion request from it
		// reaches MySuggestionsProvider.
		suggestionsProvider = new MySuggestionsProvider();
		component = suggestBox = new SuggestBox2("", 10, suggestionsProvider);
		suggestBox.setFocusable(true);
		textField = suggestBox.getTextField();
		// The widget's own readonly attribute overrides the model's readonly state, which is only
		// the default.
		textField.setEditable(!widgetXml.getAttrBoolean("readonly", model.isReadonly()));
		suggestionPopup = suggestBox.getSuggestionPopup();
		// Captured before any highlighting so renderWidgetState can restore it when no highlight
		// applies.
		defaultTextFieldBackground = textField.getBackground();
		if (textField instanceof CueTextField && cueText != null)
		{
			((CueTextField)textField).getCueTextPainter().setCueText(new EditFieldWidget.WidgetCueTextResolver(this, cueText));
		}

        if (AppEnvironment.isAqua() || AppEnvironment.isWindowsUI())
        {
            suggestBox.setOpaque(true);
        }

        if (AppEnvironment.isWindowsUI())
        {
            suggestBox.setBorder(CSSwingUtilities.createBackgroundColorBorder(suggestBox, 3));
        }

        applyStyles(component);
		
		// When the user picks an item, it records the option, writes it to the model and moves
		// focus to the next component. It is skipped while focus is lost and while updateContent
		// makes its own selection.
		itemSelectedNotificationSubscriber = new Subscriber<ItemSelectedNotification>()
		{
			public void handleNotification(Publisher<ItemSelectedNotification> publisher, ItemSelectedNotification notification)
			{
				if (!isFocusLost && handleItemSelection)
				{
					selectedOption = getSelectedOption();
					flushContentIntoModel();
			        // Moving focus fires focusLost, which selects selectedOption again in the
			        // field.
			        textField.transferFocus();
				}
			}
		};
		NotificationCenter.defaultInstance().addSubscriber(suggestBox, ItemSelectedNotification.class, itemSelectedNotificationSubscriber);
		textField.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				isFocusLost = true;
				if (selectedOption != null)
				{
					// Command options are not selected again, so the field keeps the invalid state
					// that the flush of the command set.
					if (!selectedOption.isCommand())
					{
						// reselect the same option. On a focus-lost the decoration is removed. And thus, removing
						// the suggestion-label from the textfield as well.
						suggestBox.selectSuggestion(new SuggestionOption(selectedOption));
						validate(true);
					}
				}
				else
				{
					// Without a selection, the typed text is discarded. The flag makes the
					// provider return nothing for the cleared text.
					forceEmptySuggestionList = true;
					textField.setText("");
					validate(true);
				}
			}
			public void focusGained(FocusEvent e)
			{
				isFocusLost = false;
			}
		});
		
		textField.addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent e) { }
			public void keyPressed(KeyEvent e){
                
                // Only an editable field resets the suppression flag.
                if (!isReadonly())
                {
                    forceEmptySuggestionList = false;
    				// A plain Down arrow with no modifiers requests suggestions for the current
    				// text even when nothing new was typed; consuming the event stops its default
    				// handling.
    				if (e.getKeyCode() == KeyEvent.VK_DOWN && e.getModifiers() == 0)
    				{
    					suggestBox.handleTextChanged();
    					e.consume();
    				}
                }
			}
			public void keyReleased(KeyEvent e) { }
		});
		
		// Row sizes are normalized through the style and stay 0 when their attributes are absent.
		String widthString = widgetXml.getAttr("popup-row-width");
		if (widthString != null)
		{
		    popupRowWidth = style.getNormedSize(widthString, xmlEditor.getCompensationValues());
		}
		
		String heightString = widgetXml.getAttr("popup-row-height");
		if (heightString != null)
		{
		    popupRowHeight = style.getNormedSize(heightString, xmlEditor.getCompensationValues());
		}
		
	}
	
	@Override
	public void destroy(boolean removeFromTree)
	{
		// suggestBox is null in headless mode, and the subscriber was registered only outside
		// headless mode.
		if (suggestBox != null)
		{
		    if (!xmlEditor.isHeadless())
		    {
		        NotificationCenter.defaultInstance().removeSubscriber(suggestBox, ItemSelectedNotification.class, itemSelectedNotificationSubscriber);
		    }
		    
		    suggestBox.dispose();
		}
		
		super.destroy(removeFromTree);

		// The option list and the HTML renderer are released only after the base class has
		// destroyed the widget.
		if (!xmlEditor.isHeadless())
		{
		    optionList.clear();
		    if (htmlListCellRenderer != null)
		    {
		        htmlListCellRenderer.dispose();
		        htmlListCellRenderer = null;
		    }
		}
	}
	
	@Override
	protected void renderWidgetState(Value value, boolean checkEnabledStates)
	{
		super.renderWidgetState(value, checkEnabledStates);
		// The highlight goes on the text field. Without one, the background captured in
		// createComponents is restored.
		Color highlightColor = getBackgroundHighlightColor(value, backgroundColor);
		if (highlightColor != null)
		{
			setWidgetHighlightColor(textField, highlightColor);
		}
		else
		{
			setWidgetHighlightColor(textField, defaultTextFieldBackground);
		}
	}
	
	/**
	 * Stores the flag that isValidValue reports, then runs the inherited validate().
	 */
	private void validate(boolean isValidValue)
	{
		this.isValidValue = isValidValue;
		validate();
	}
	
	@Override
	protected boolean isValidValue(Value value)
	{
		// False after a command option was flushed or after a search offered no non-command
		// option; true otherwise.
		return isValidValue;
	}

    @Override
	protected void updateContentPrepare()
	{
        if (xmlEditor.isHeadless())
        {
            return;
        }

		optionList.clear();
		OptionProvider provider = model.getOptionProvider();
		// For external search the sorter and the lookup expression are enabled here, while
		// searchExternal later turns the lookup expression off again.
		if (!internalSearch)
		{
		    provider.setSorter(this.sorter).setUseLookupExpression(true);
		}
        provider.getOptions();
		optionList.addAll(provider.getOptions().getOptions());
    }

	@Override
	protected void updateContent(boolean force)
	{
        if (xmlEditor.isHeadless())
        {
            return;
        }

		// Placeholders are inserted into the Options returned here, and flushContentIntoModel
		// removes them through the same provider call.
		Options options = model.getOptionProvider().getOptions();

		Value value = model.getSourceValue();
        // Reset on each update; it stays null when the source value is empty and select-first does
        // not apply.
        selectedOption = null;

		if (value.isMultiValue()) {
		    options.insertElementAt(MULTIVALUE_OPTION, 0);
		    selectedOption = MULTIVALUE_OPTION;
		} else if (value.toObject() != null) {
	        selectedOption = options.getOptionForValue(value);
	        
            // add an option to the beginning if no option matches the current value
	        if (selectedOption == null) {
	        	// For a source value of 42, the label is the unknown text followed by " (42)".
	        	UNKNOWN_OPTION = new Option(xmlEditor.UNKNOWN_TEXT, xmlEditor.UNKNOWN_TEXT + " (" + value + ")", null, false, false, true);
	            options.insertElementAt(UNKNOWN_OPTION, 0);
	            selectedOption = UNKNOWN_OPTION;
	        }
	    }

		// select-first applies only to an empty source with at least one option, and it writes the
		// first option's value into the model.
		if (selectFirst && value.toObject() == null && options.getSize() > 0)
		{
			selectedOption = options.getElementAt(0);
			model.setSourceValueWithCorrectContext(selectedOption.value);
		}

		if (selectedOption != null)
		{
            // Selection handling is turned off around this call so the subscriber neither flushes
            // back into the model nor moves focus.
            handleItemSelection = false;
			suggestBox.selectSuggestion(new SuggestionOption(selectedOption));
            handleItemSelection = true;
		}
		else
		{
            forceEmptySuggestionList = true;
			textField.setText("");
		}
		
		// Every content update resets validity to true, whatever an earlier search decided.
		validate(true);
				
		// Repainting lets the cue text painter reflect the new field content.
		if (cueText != null)
		{
			suggestBox.repaint();
		}
        
        if (expr != null)
        {
            // Each option is rendered with its own XML in the unnamed slot and the system info XML
            // in the "system" slot.
            HTMLRenderedList.DefaultListModel<Option> htmlListModel = new HTMLRenderedList.DefaultListModel<Option>(new ArrayList<Option>())
            {
                @Override
                public void putElementSlots(Option option, Map<String, AXml[]> slots)
                {
                    slots.put("", new AXml[] { option.getXml() });
                    slots.put("system", new AXml[] { AbstractApplication.getInstance().getSystemInfoXML("system") });
                }
            };

            htmlListCellRenderer = new HTMLRenderedList.HTMLListCellRenderer<Option>(expr, cssKey, htmlListModel);
        }
	}
	
	@Override
	protected boolean checkHideConditions()
	{
		// Hiding applies only in QUERY funnel mode with hide-empty-widget set, and it happens when
		// optionList holds zero or one entry.
		if (funnelSearchMode == XMLWidget.Mode.QUERY)
		{
			boolean hideEmptyWidget = widgetXml.getAttrBoolean("hide-empty-widget", false);
			if (hideEmptyWidget)
			{
				return optionList.size() <= 1;
			}
		}

		return false;
	}
	
	private void flushContentIntoModel()
	{
	    // A read-only or headless widget never writes to the model.
	    if (xmlEditor.isHeadless() || isReadonly())
	    {
	        return; // nothing to do
	    }

		// The slot context is restored in finally, even when command execution or a model write
		// throws.
		WidgetModel.SlotContext slotContext = model.setSlotContext();
		try
		{
		    // A command option does not change the source value. It marks the widget invalid and
		    // runs the command only if createCommand returns one.
		    if (selectedOption != null && selectedOption.isCommand()) {
                validate(false);

		        AsyncCommand command = selectedOption.createCommand();
		        if (command != null) {
		            new PopupMenuWidget.OptionCommandExecuter(this).executeCommand(command);
		        }
		    } else if (suggestBox.isEnabled()) {
                // Placeholders are never written back, so a multi-value or unknown selection
                // leaves the source value as it was.
                if (selectedOption != null && !selectedOption.isMultiValue() && !selectedOption.isUnknown())
                {
                    model.setSourceValue(selectedOption.value);
                }

                validate(true);
		    }
            
            // Once a non-multi-value option is chosen, the placeholder is dropped from the
            // provider's options, and from optionList only if it was actually removed there.
            if (selectedOption != null && !selectedOption.isMultiValue() 
                    && model.getOptionProvider().getOptions().removeElement(MULTIVALUE_OPTION)) {
                optionList.remove(MULTIVALUE_OPTION);
            }
            
            // An unknown placeholder is likewise dropped once a known option is chosen; a null
            // check on UNKNOWN_OPTION is needed because it is only created on demand.
            if (selectedOption != null && !selectedOption.isUnknown() && UNKNOWN_OPTION != null
                    && model.getOptionProvider().getOptions().removeElement(UNKNOWN_OPTION)) {
                optionList.remove(UNKNOWN_OPTION);
            }
		}
		finally
		{
			model.restoreSlotContext(slotContext);
		}
	}
	
	/**
	 * Returns null when the box is disabled, when nothing is selected, or when the item is not a
	 * SuggestionOption; that last case is also logged.
	 */
	private Option getSelectedOption()
	{
		Option selectedOption = null;
		if (suggestBox.isEnabled())
		{
			Object item = suggestBox.getSelectedItem();
			if (item instanceof SuggestionOption)
			{
				selectedOption = ((SuggestionOption)item).option;
			}
			else if (item != null)
			{
				logger.warning(this + ": selected item is not of type SuggestionOption: " + item + " (" + item.getClass().getName() + ")");
			}
		}
		return selectedOption;
	}
	
	@Override
	public Font getDefaultFont()
	{
		return DEFAULT_FONT;
	}
	
	@Override
	protected void setWidgetComponentsEnabled(boolean enabled) 
	{
        if ((xmlEditor.isHeadless()) || (isHeadlessWidget()))
        {
            return;
        }

        // Don't setEnabled(enabled) because this will gray out the text field.
        // In read-only mode the text field shall always look like enabled (=default-colored),
        // it just shall not be editable.
		if (enabled != textField.isEditable())
		{
		    textField.setEditable(enabled);
		}
	}
	
	/**
	 * Answers each request synchronously by calling the handler before it returns, with the
	 * model's slot context set for the whole search.
	 */
	private final class MySuggestionsProvider implements SuggestionsProvider<String>
	{
		@Override
		public void provideSuggestions(String userText, Handler<Collection<Suggestion<String>>> handler)
		{
			WidgetModel.SlotContext slotContext = model.setSlotContext();
			try
			{
				// The typed text is written to the search slot before searching, so the provider
				// refresh in searchExternal can query with it.
				WidgetModel.setObject(xmlEditor, searchValueSourceKey, userText, true);
				
				// Suppressed requests return no suggestions and leave validity unchanged.
				if (forceEmptySuggestionList)
				{
					List<Suggestion<String>> suggestions = Collections.emptyList();
					handler.handle(suggestions);
				}
				else
				{
					List<Suggestion<String>> suggestions = new ArrayList<Suggestion<String>>(optionList.size());
					boolean nonCommandOptionFound = false;
					if (internalSearch) {
					    nonCommandOptionFound = searchInline(suggestions, userText, handler);
					} else {
					    nonCommandOptionFound = searchExternal(suggestions, userText, handler);
					}
					
					// Text that only matches command options leaves just command suggestions, so
					// the widget is marked invalid.
					validate(nonCommandOptionFound);
					handler.handle(suggestions);
				}
			}
			finally
			{
				model.restoreSlotContext(slotContext);
			}
		}
		
		private boolean searchInline(List<Suggestion<String>> suggestions, String userText, Handler<Collection<Suggestion<String>>> handler) {
            String originalUserText = userText;
            
	        // Matching is a case-insensitive substring test on the label, and null or empty text
	        // matches every option. For example, "Ber" becomes "ber" and matches "Berlin" and
	        // "Oberhausen". Command options always pass, because && binds tighter than ||.
	        userText = userText != null ? userText.toLowerCase() : null;
	        
	        boolean nonCommandOptionFound = false;
	        for (Option option : optionList)
	        {
	            if ((userText == null || userText.isEmpty() || option.getLabel().toLowerCase().contains(userText))
	                    && suggestions.size() < maxItems || option.isCommand())
	            {
	                if (option.isCommand()) {
	                    // The command label uses the original text, not the lower-cased one.
	                    String commandOptionLabel = getCommandOptionLabel(option, originalUserText);
	                    suggestions.add(new SuggestionOption(option, commandOptionLabel, commandOptionLabel));
	                } else {
    	                nonCommandOptionFound = true;
	                    suggestions.add(new SuggestionOption(option));
	                }
	            }
	        }
	        
	        return nonCommandOptionFound;
		}
		
		private boolean searchExternal(List<Suggestion<String>> suggestions, String userText, Handler<Collection<Suggestion<String>>> handler) {
		    // refresh the option provider before reading its options
            model.refresh();
		    
		    OptionProvider provider = model.getOptionProvider();
            // The lookup expression is turned off, and optionList is replaced by whatever the
            // refreshed provider returns. Every option is offered, with no label filter and no
            // maxItems cap.
            provider.setSorter(sorter).setUseLookupExpression(false);
            
            optionList.clear();            
            optionList.addAll(provider.getOptions().getOptions());
		    
            boolean nonCommandOptionFound = false;
            for (Option option : optionList)
            {
                if (option.isCommand())
                {
                    String commandOptionLabel = getCommandOptionLabel(option, userText);
                    suggestions.add(new SuggestionOption(option, commandOptionLabel, commandOptionLabel));
                }
                else
                {
                    nonCommandOptionFound = true;
                    suggestions.add(new SuggestionOption(option));
                }
            }
		    
		    return nonCommandOptionFound;
		}
		
		/**
		 * With the label "Create" and the text "abc" the result is "Create: 'abc'"; null or empty
		 * text leaves the label unchanged.
		 */
		private String getCommandOptionLabel(Option option, String userText) {
		    String commandOptionLabel = option.label;
            if (userText != null && !userText.isEmpty())
            {
                commandOptionLabel  += ": '" + userText + "'";
            }
            return commandOptionLabel;
		}
	}
    
    /**
     * Adapts an Option to a Suggestion: value() returns the text-field label and renderText() the
     * popup label. Command suggestions use the same command label for both.
     */
    private final class SuggestionOption implements Suggestion<String>
    {
        private final Option option;
        private final String popupLabel;
        private final String textFieldLabel;
        
        SuggestionOption(Option option)
        {
            this.option = option;
            this.popupLabel = option.getPopupLabel();
            this.textFieldLabel = option.getLabel();
        }
        
        SuggestionOption(Option option, String textFieldLabel, String popupLabel)
        {
            this.option = option;
            this.popupLabel = popupLabel;
            this.textFieldLabel = textFieldLabel;
        }

        @Override
        public JComponent renderComponent(int index, boolean isSelected)
        {
            // Without a configured expression, no custom component is supplied for the row.
            if (htmlListCellRenderer != null)
            {
                int prefWidth = popupRowWidth;
                if (prefWidth == 0) 
                {
                    prefWidth = textField.getWidth();
                }
                                
                return htmlListCellRenderer.getListCellRendererComponent(suggestionPopup, option, index, isSelected, false, 
                    prefWidth, popupRowHeight, popupLabel);
            }
            else
            {
                return null;
            }
        }

        @Override
        public String renderText()
        {
            return popupLabel;
        }

        @Override
        public String value()
        {
            return textFieldLabel;
        }
    }
}
