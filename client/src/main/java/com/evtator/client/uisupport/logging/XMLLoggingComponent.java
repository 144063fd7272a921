/*
 * Keeps a bounded history of XML documents that arrive through the XMLLogger service registered in
 * init, and shows one of them at a time in a read-only text pane. Each non-null document is
 * exported, cut to a size limit and filtered to plain Latin-1 plus character references, then
 * appended to the parallel lists xmlArray and titleArray, with the oldest entries dropped first. A
 * one-based currentItem index is shared by the two label providers, the navigation methods and
 * showItem, which loads the chosen entry into the pane. After each change of list or index,
 * changed() refreshes every registered action view. init must run before anything else, since it
 * creates the pane and registers the logger, labels and options.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.setting.JavaPrefsNode;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.applet.textediting.FontSelectionSupport;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.SyntaxHighlightingSupport;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLHighlighter;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.XMLStyleSheet;
import com.evtator.client.uisupport.actions.ActionView;
import com.evtator.client.uisupport.actions.ClearTextPaneUIAction;
import com.evtator.client.uisupport.actions.DropDownUIAction;
import com.evtator.client.uisupport.actions.ItemIterateUIAction;
import com.evtator.client.uisupport.actions.LabelUIAction;
import com.evtator.client.uisupport.application.ActionMapService;
import com.evtator.client.uisupport.application.DefaultActionMapServiceImpl;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.util.HasTextPane;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * A dockable component for displaying a sequence of XML documents, with full text search,
 * syntax highlighting etc.
 */
public final class XMLLoggingComponent extends AbstractDockableComponent
		implements HasTextPane, DropDownUIAction.HasDropDown<String>, LabelUIAction.ActionViewOwner,
		ItemIterateUIAction.ItemIterateHandler, OptionOwnerService, ClearTextPaneUIAction.ContentOfSearchTextPaneIsDeletedObserver {

	/**
	 * Key under which getOption returns the syntax highlighting option; any change to that option
	 * re-runs highlightSyntax through the listener added in init.
	 */
	public static final String OPTION_KEY_HIGHLIGHT_SYNTAX = "highlight-syntax";

	/**
	 * 1 MiB of characters; longer exports are cut off and marked with "[...]".
	 */
	private static final int MAX_SIZE_PRETTY_XML = 1024 * 1024; // exported XML must be limited for large documents

	/**
	 * Key under which getOption returns the pause option; its value is copied into isPaused by a
	 * listener.
	 */
	private static final String OPTION_PAUSED = "is-xml-paused";
	private final BooleanOption paused;
	private final BooleanOption syntaxHighlightingOption;

	/**
	 * Created in init, so every method that touches the pane needs init to have run first.
	 */
	private ETextPane textFieldProtocol;
	/**
	 * Updated only by the listener on paused, and read by the registered XMLLogger to drop
	 * incoming documents.
	 */
	private boolean isPaused = false;

	/**
	 * currentItem runs from 1 to xmlArray.size(); 0 only after contentDeleteted().
	 */
	private int currentItem = 1; // item counters are one-based
	/**
	 * Upper bound on stored entries: 100 unless preferences or setValue change it; getValue and
	 * setValue expose it as a string.
	 */
	private int maxItems = 100;
	/**
	 * Each entry is the exported and filtered text; it has the same index as its caption in
	 * titleArray, and both lists always grow and shrink together.
	 */
	private List<String> xmlArray = new ArrayList<String>();
	private List<String> titleArray = new ArrayList<String>();
	private List<ActionView> registeredActionViews = new ArrayList<ActionView>(20);

	//-----------------------------------------------------------------------------------------------------------------
	public XMLLoggingComponent() {
		// Border layout: the toolbar goes north in init and the scroll pane goes in the centre in
		// initComponents.
		super(new JPanel(new BorderLayout()));
		paused = new BooleanOption(false);
		syntaxHighlightingOption = new BooleanOption(false);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void init(ComponentContext context) throws Exception {
		super.init(context);

		// Builds the count label from currentItem and the list size; after contentDeleteted() it
		// reads " 0 von 0 ".
		LabelUIAction.LabelTextProvider ltpCount = new LabelUIAction.LabelTextProvider() {
			@Override
			public String getText() {
				if (xmlArray == null) {
					return "";
				}
				StringBuffer sb = new StringBuffer(" ");
				// The label reads e.g. " 3 von 10 ".
				sb.append(currentItem).append(" von ").append(xmlArray.size()).append(" ");
				return sb.toString();
			}
		};

		LabelUIAction.LabelTextProvider ltpCaption = new LabelUIAction.LabelTextProvider() {
			@Override
			public String getText() {
				if (titleArray == null || titleArray.size() == 0) {
					return "";
				}
				// Needs currentItem >= 1; after contentDeleteted() the list is empty, so the check
				// above returns first.
				String txt = titleArray.get(currentItem - 1);
				return txt;
			}
		};

		// Both labels are registered under the same service type and told apart by their ids;
		// passing this lets them add themselves through addActionView.
		LabelUIAction.SimpleLabel itemCountLabel = new LabelUIAction.SimpleLabel("label-count", ltpCount, this);
		LabelUIAction.SimpleLabel captionLabel = new LabelUIAction.SimpleLabel("label-caption", ltpCaption, this );

		context.registerService(LabelUIAction.HasLabel.class, itemCountLabel);
		context.registerService(LabelUIAction.HasLabel.class, captionLabel);

		context.registerService(HasTextPane.class, this);
		context.registerService(DropDownUIAction.HasDropDown.class, this);
		context.registerService(ItemIterateUIAction.ItemIterateHandler.class, this);
		context.registerService(ClearTextPaneUIAction.ContentOfSearchTextPaneIsDeletedObserver.class, this);
		// Entry point for documents: other code logs through this service, and each call that is
		// not paused goes on to the private log method.
		context.registerService(XMLLogger.class, new XMLLogger() {
			@Override
			public void log(AXml xml, String description, CXmlUtil.ExportOptions exportOptions) {
				// While paused, incoming documents are dropped, not buffered.
				if (!isPaused) {
					XMLLoggingComponent.this.log(xml, description, exportOptions);
				}
			}
		});
		context.registerService(OptionOwnerService.class, this);

		paused.addChangeListener(new VarChangeListener() {
			@Override
			public void varChanged(IVar var) {
				isPaused = paused.getValue(Boolean.FALSE);
			}
		});

		syntaxHighlightingOption.addChangeListener(new VarChangeListener() {
			@Override
			public void varChanged(IVar var) {
				highlightSyntax();
			}
		} );

		// The toolbar is installed before the text pane exists; the pane is added to the same
		// panel later by initComponents.
		context.installToolbar(getComponent(), BorderLayout.NORTH);

		textFieldProtocol = new ETextPane();
		textFieldProtocol.install(new FontSelectionSupport(textFieldProtocol, UIUtilities.getSmallMonospacedFont(), new JavaPrefsNode(TextLoggingComponent.class, "font")));
		textFieldProtocol.install(new FindReplaceSupport(textFieldProtocol, new JavaPrefsNode(TextLoggingComponent.class, "find-dialog")));

		// Binds the find, find-next and find-previous commands to this component's text pane
		// through its own action map service.
		DefaultActionMapServiceImpl actionMap = new DefaultActionMapServiceImpl();
		actionMap.putAction("edit-find", FindReplaceSupport.getFindAction(textFieldProtocol));
		actionMap.putAction("edit-find-next", FindReplaceSupport.getFindNextAction(textFieldProtocol));
		actionMap.putAction("edit-find-previous", FindReplaceSupport.getFindPreviousAction(textFieldProtocol));
		context.registerService(ActionMapService.class, actionMap);

		// Preferences are read before the view is built, so maxItems is in place before the first
		// document is logged.
		readPreferences();
		initComponents();
	}

	private AXml readPreferences() {
		AXml windowPrefs = getContext().getInstancePreferences();
		// The default passed in is the current value, so a missing attribute keeps 100.
		maxItems = windowPrefs.getInt("@max-items", maxItems);
		// Values below 5 are raised to 5 when read from preferences; setValue() does not apply
		// this lower bound.
		if (maxItems < 5) {
			maxItems = 5;
		}
		return windowPrefs;
	}

	private void initComponents() {
		// Line height of the pane's font, used as the scroll step so one step moves about one text
		// line.
		int leading = textFieldProtocol.getFontMetrics(textFieldProtocol.getFont()).getHeight();

		textFieldProtocol.setEditable(false);
		EScrollPane scrollPane = new EScrollPane(new TransparentPanel(textFieldProtocol));
		scrollPane.getHorizontalScrollBar().setUnitIncrement(leading);
		scrollPane.getVerticalScrollBar().setUnitIncrement(leading);
		getComponent().add(scrollPane, BorderLayout.CENTER);
	}

	//-----------------------------------------------------------------------------------------------------------------
	private void log(AXml xml, String caption, CXmlUtil.ExportOptions exportOptions) {
		if (xml == null) {
			return;
		}

		// Runs before adding, so at most maxItems entries remain after the add; e.g. maxItems=100
		// with 100 stored drops the oldest one.
		removeDispensableItems();

		StringWriter writer = new StringWriter();
		// With caller options the document is exported as given; without them it is normalized and
		// exported pretty, escaped and with sorted attributes.
		if (exportOptions != null) {
			printPlain(writer, xml, exportOptions);
		} else {
			printPretty(writer, xml);
		}

		// limit the source
		StringBuffer buffer = writer.getBuffer();
		// For example, a 1,200,000-character export is cut to 1,048,576 characters, and then
		// "\n[...]\n" is appended, so the stored text is slightly longer than the limit.
		if (buffer.length() > MAX_SIZE_PRETTY_XML) {
			buffer.setLength(MAX_SIZE_PRETTY_XML);
			buffer.append("\n");
			buffer.append("[...]\n");
		}

		// fill persistence structure
		xmlArray.add(filterText(buffer.toString()));
		titleArray.add(caption);
		// Jumps to the newest entry whatever was shown before, so logging always moves the view to
		// the end.
		currentItem = xmlArray.size();  // one-based

		// show the last item
		showItem(currentItem - 1);
		changed();
	}

	private void printPretty(StringWriter writer, AXml xml) {
		xml.normalize();
		try {
			final CXmlUtil.ExportOptions options = new CXmlUtil.ExportOptions();
			options.pretty = true;
			options.escapeSpecialCharacters = true;
			options.sortAttributes = true;
			// An IOException is swallowed, leaving whatever was written so far in the writer.
			CXmlUtil.exportXml(options, writer, xml);
		} catch (IOException ignore) {
		}
	}

	private void printPlain(StringWriter writer, AXml xml, CXmlUtil.ExportOptions exportOptions) {
		try {
			CXmlUtil.exportXml(exportOptions, writer, xml);
		} catch (IOException ignore) {
			// cannot happen in writer
		}
	}

	private void removeDispensableItems() {
		// remove dispensable items
		// attn: in an array must be more then 5 items
		while (xmlArray.size() >= maxItems && !xmlArray.isEmpty()) {
			xmlArray.remove(0);
			titleArray.remove(0);
		}
	}

	/**
	 * Convert characters above U+00FF to hexadecimal XML character references.
	 */
	private String filterText(String text) {
		// A first scan finds whether any char is at or above 0x100; if none is, the input string
		// is returned unchanged.
		boolean haveSpecialChar = false;
		int len = text.length();
		for (int i = 0; i < len; ++i) {
			// Characters up to U+00FF are kept; the first pass skips copying when none are higher.
			if (text.charAt(i) >= 0x100) {
				haveSpecialChar = true;
				break;
			}
		}
		if (!haveSpecialChar) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < len; ++i) {
			char c = text.charAt(i);
			if (c < 0x100) {
				result.append(c);
			} else {
				String hex = Integer.toHexString(c);
				result.append("&#x");
				// Pads to four hex digits, e.g. U+20AC becomes "&#x20ac;".
				for (int n = 4 - hex.length(); n-- > 0; ) {
					result.append('0');
				}
				result.append(hex).append(';');
			}
		}
		return result.toString();
	}


	private void showItem(int index) {
		// A fresh document is filled from the stored string by the pane's editor kit. Read errors
		// are ignored, which can leave the document empty or partly filled before it replaces the
		// shown one.
		Document document = textFieldProtocol.getEditorKit().createDefaultDocument();
		Reader r = new StringReader(xmlArray.get(index));
		EditorKit kit = textFieldProtocol.getEditorKit();
		try {
			kit.read(r, document, 0);
		} catch (IOException e) {
		} catch (BadLocationException e) {
		}
		textFieldProtocol.setDocument(document);
		// Clears any styling, and the caret then moves to the start of the text.
		textFieldProtocol.getStyledDocument().setCharacterAttributes(0, document.getLength(), new SimpleAttributeSet(), true);
		textFieldProtocol.select(0, 0);

		// Every newly shown item starts without highlighting, and the option is reset to match.
		syntaxHighlightingOption.setValue(Boolean.FALSE);
	}

	/**
	 * Applies XML highlighting to the whole shown document when the option is true.
	 */
	public void highlightSyntax() {
		StyledDocument document = textFieldProtocol.getStyledDocument();
		if (syntaxHighlightingOption.getValue(Boolean.FALSE)) {
			SyntaxHighlightingSupport.highlightDocument(document, new XMLHighlighter(), new XMLStyleSheet());
		} else {
			// Passing true replaces all attributes, removing any earlier highlighting.
			document.setCharacterAttributes(0, document.getLength(), new SimpleAttributeSet(), true);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
		// Written as the attribute that readPreferences reads back as "@max-items"; a value below
		// 5 saved here is raised to 5 on the next read.
		instancePrefXml.setAttr("max-items", maxItems);
		textFieldProtocol.savePreferences();
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public ETextPane getTextPane() {
		return textFieldProtocol;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public Var<?> getOption(String key) {
		// Any key other than the two known ones yields null.
		if (OPTION_PAUSED.equals(key)) {
			return (Var<?>) paused;
		} else if (OPTION_KEY_HIGHLIGHT_SYNTAX.equals(key)) {
			return (Var<?>) syntaxHighlightingOption;
		}
		return null;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public String getValue() {
		return Integer.toString(maxItems);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void setValue(String newValue) {
		// On a parse failure maxItems keeps its previous value.
		int newValueAsInteger = maxItems; // assume old value
		int maxItemsOld = maxItems;
		try {
			// For example, "abc" logs a warning and leaves maxItems as it was, while "2" sets it
			// to 2, since no lower bound applies here.
			newValueAsInteger = Integer.parseInt(newValue);
			maxItems = newValueAsInteger;
		} catch (NumberFormatException nfe) {
			logger.warning("NumberFormatException: can't parse " + newValue);
		}

		// Trimming and moving to the newest item happen only when the limit shrinks; the shown
		// document is not replaced here.
		if (maxItems < maxItemsOld) {
			// For example, with 100 entries stored, lowering the limit to 10 leaves 9, and
			// currentItem becomes 9.
			removeDispensableItems();
			// set the current item index to the last item
			currentItem = xmlArray.size();
		}
		changed();
	}

	@Override
	public DropDownUIAction.Converter<String> getConverter() {
		// Returns a new identity converter on each call, so drop-down strings pass through
		// unchanged.
		return new StringToStringConverter();
	}

	// ----------------------------------------------------------------------------------------------------
	public static class StringToStringConverter implements DropDownUIAction.Converter<String> {
		@Override
		public String convert(String str) {
			return str;
		}
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public void first() {
		// Does nothing on an empty list; otherwise it loads the first entry and refreshes the
		// views.
		if (xmlArray.size() > 0) {
			currentItem = 1;  // one-based
			showItem(0);
			changed();
		}
	}

	@Override
	public void last() {
		if (xmlArray.size() > 0) {
			currentItem = xmlArray.size();
			showItem(xmlArray.size() - 1);
			changed();
		}
	}

	@Override
	public void next() {
		if(xmlArray.size() == 0) {
			return;
		}

		// Only moves while not at the newest entry; the views are refreshed before the document
		// loads, using the already incremented index.
		if (currentItem < xmlArray.size()) {
			currentItem++;
			changed();
			showItem(currentItem - 1);
		}
	}

	@Override
	public void previous() {
		if (xmlArray.size() == 0) {
			return;
		}

		// Stops at 1, the lowest valid one-based index.
		if (currentItem > 1) {
			currentItem--;
			changed();
			showItem(currentItem - 1);
		}
	}

	@Override
	public boolean isFirstEnabled() {
		// These checks match isPreviousEnabled: the jump is offered only when the view is not
		// already at the first entry.
		if (xmlArray.size() == 0) {
			return false;
		}
		return currentItem > 1;
	}

	@Override
	public boolean isLastEnabled() {
		if (xmlArray.size() == 0) {
			return false;
		}
		// Same test as isNextEnabled: enabled unless the newest entry is shown.
		return currentItem < xmlArray.size();
	}

	@Override
	public boolean isNextEnabled() {
		if (xmlArray.size() == 0) {
			return false;
		}
		return currentItem < xmlArray.size();
	}

	@Override
	public boolean isPreviousEnabled() {
		if (xmlArray.size() == 0) {
			return false;
		}
		return currentItem > 1;
	}

	@Override
	public void addActionView(ActionView actionView) {
		registeredActionViews.add(actionView);
	}

	/**
	 * Asks each registered view to update itself; it is called after every change to the lists or
	 * to currentItem.
	 */
	private void changed() {
		if (registeredActionViews == null) {
			return;
		}

		for (ActionView av : registeredActionViews) {
			av.updateView();
		}
	}

	@Override
	public void contentDeleteted() {
		// Both lists are cleared together so that their indices stay paired; the pane's text
		// itself is not touched here.
		xmlArray.clear();
		titleArray.clear();
		// 0 marks an empty list; the next log() sets it back to the size.
		currentItem = 0;
		changed();
	}

	@Override
	public void dispose() {
		// The text pane is disposed before the base class disposal runs.
		textFieldProtocol.dispose();
		super.dispose();
	}

}
