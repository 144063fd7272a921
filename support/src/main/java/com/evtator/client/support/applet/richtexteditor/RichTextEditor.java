/*
 * Builds and rebuilds a rich text editing panel around a StructureEditPane for the structure model
 * held by a RichTextEditorModel. The panel has a style toolbar at the top, the scrollable edit
 * pane in the centre and a status bar at the bottom. setup() throws away and recreates every
 * component, and the constructors, setModel, setReadOnly and setHideParagraphStyleSelector all
 * call it; it keeps the selection and scroll position of the previous edit pane. Paragraph and
 * character style changes run as undoable edit operations through the document's controller.
 * Context menu actions insert text variables, special characters, footnotes and footnote numbers,
 * and a keyboard action pastes clipboard content with its formatting removed.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.BoxUtil;
import com.evtator.client.support.applet.misc.ColorIcon;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.misc.PropertyLabel;
import com.evtator.client.support.applet.option.ui.BooleanSelectorToggleButton;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingSupport;
import com.evtator.client.support.applet.richtexteditor.footnoteeditor.FootnoteContentHandler;
import com.evtator.client.support.applet.richtexteditor.tableeditor.EditCellDialog;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsManager;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Tag;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.structureeditor.impl.conditionaltext.ConditionalTextHandler;
import com.evtator.client.support.applet.structureeditor.impl.datatransfer.ClipImportHandler;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.AbstractEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckStatusLabel;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingProgressIndicator;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.undoredo.EditOperation;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.ScaleSelector;

import java.awt.AWTPermission;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;

/**
 * RichTextEditor is the core UI of rich text editing.
 * The character and paragraph styles needed for the style selector combo boxes are retrieved from the
 * RichTextEditorDef of the data model.
 *
 */
public class RichTextEditor extends JPanel {

	// ---------------------------------------------------------------------------------------------

	private static final Logger logger = Logger.getLogger(RichTextEditor.class.getName());

	// ---------------------------------------------------------------------------------------------

	public static final String TABLE_ELEMENT_NAME = "$table$";
	/**
	 * Used as the element name of the footnotes built by InsertFootnoteAction; the context menu
	 * compares the current node's element name with it to offer the footnote number mark.
	 */
	public static final String FOOTNOTE_ELEMENT_NAME = "$footnote$";
	public static final String TEXTFRAME_ELEMENT_NAME = "$textframe$";
	public static final String ROW_ELEMENT_NAME = "row";
	public static final String COLUMN_ELEMENT_NAME = "column";
	public static final String CELL_ELEMENT_NAME = "cell";
	public static final String PLACEHOLDER_ELEMENT_NAME = "$placeholder$";
	public static final String PLACEHOLDER_INDEX_ATTR = "index";
	public static final String PLACEHOLDER_NAME_ATTR = "name";

	// ---------------------------------------------------------------------------------------------

	public static final Localizer localizer = new Localizer(RichTextEditor.class);

	// ---------------------------------------------------------------------------------------------

	public boolean DEBUG = false;

	// ---------------------------------------------------------------------------------------------

	private RichTextEditorModel model;
	/**
	 * When true, applyParagraphStyle and applyCharacterStyle return without doing anything, the
	 * context menu provider adds no items and the subscript and superscript buttons are disabled.
	 * Changing it through setReadOnly rebuilds the whole panel.
	 */
	private boolean readOnly;
	/**
	 * Kept apart from the component itself so that each rebuild in setup() can apply the last
	 * requested visibility to the new toolbar.
	 */
	private boolean toolbarVisible = true;
	/**
	 * Kept for the same reason as toolbarVisible, but applied to the new bottom panel after each
	 * rebuild.
	 */
	private boolean bottomPanelVisible = true;
	/**
	 * Final and set only by the constructor; setup() reads it only to choose an always-visible
	 * vertical scroll bar policy.
	 */
	private final boolean scrollbarAlwaysVisible;
	/**
	 * When true, setup() still creates the paragraph style combo box, so getParagraphStyleSelector
	 * still returns it, but puts a character style label in the toolbar in its place.
	 */
	private boolean hideParagraphStyleSelector = false;

	// ---------------------------------------------------------------------------------------------

	private JComponent toolbar;
	/**
	 * Replaced by a new pane on every setup() that runs with a model; getStructuredDocument
	 * dereferences it, so it must be set before that method is called.
	 */
	private StructureEditPane editPane;
	private StatisticsManager statisticsManager;
	private JPanel bottomPanel;
	private JComponent paragraphStyleSelector;
	private JComponent characterStyleSelector;
	/**
	 * Bound to the properties of the current edit pane; setup() disposes the old label before it
	 * creates a new one.
	 */
	private PropertyLabel changeInfoPropertyLabel;
	/**
	 * Created lazily by getPasteUnformattedAction and then kept, so every rebuilt edit pane gets
	 * the same action object for its keyboard binding.
	 */
	private TextAction pasteUnformattedAction;

	// ---------------------------------------------------------------------------------------------

	/**
	 * Create new RichTextEditor
	 */
	public RichTextEditor() {
		// With no model, setup() removes all children and returns, which leaves an empty panel
		// until setModel is called.
		this(null, false);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Create new RichTextEditor
	 * @param model   the model with the rich text content.
	 */
	public RichTextEditor(RichTextEditorModel model, boolean readOnly) {
		this(model, readOnly, false);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Create new RichTextEditor
	 * @param model   the model with the rich text content.
	 * @param scrollbarAlwaysVisible   flag if scroll bar is always visible
	 */
	public RichTextEditor(RichTextEditorModel model, boolean readOnly, boolean scrollbarAlwaysVisible) {
		this.model = model;
		this.readOnly = readOnly;
		this.scrollbarAlwaysVisible = scrollbarAlwaysVisible;
		// Builds all the Swing components as soon as the fields above are set; setup() reads
		// model, readOnly and scrollbarAlwaysVisible.
		setup();
	}

	// ---------------------------------------------------------------------------------------------

	public void setModel(RichTextEditorModel model) {
		this.model = model;
		// Rebuilds on every call, even when the same model is passed again; a null model leaves
		// the panel empty.
		setup();
	}

	// ---------------------------------------------------------------------------------------------

	public boolean isReadOnly() {
		return readOnly;
	}

	// ---------------------------------------------------------------------------------------------

	public void setReadOnly(boolean readOnly) {
		// Rebuilds only when the flag really changes, because setup() throws away and recreates
		// the whole edit pane.
		if (readOnly != this.readOnly) {
			this.readOnly = readOnly;
			setup();
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Setup the view data, i.e. the swing objects. Can be called if the model was already
	 * set or anything which determines the view components should be changed, e.g. read-only mode.
	 */
	public void setup() {
		// Selection and visible area are captured only when an earlier pane exists; -1 and null
		// are placeholders that are never used, because restoreEditPaneState stays false in that
		// case.
		boolean restoreEditPaneState = false;
		int selectionStart = -1;
		int selectionEnd = -1;
		Rectangle visibleRect = null;
		if (editPane != null) {
			restoreEditPaneState = true;
			selectionStart = editPane.getSelectionStart();
			selectionEnd = editPane.getSelectionEnd();
			visibleRect = editPane.getVisibleRect();
			// The old pane is read before it is disposed; after this point only the captured
			// offsets and rectangle are used.
			editPane.dispose();
		}
		removeAll();

		// Returns after removeAll, so a null model gives an empty panel and none of the components
		// below are built.
		if (model == null) {
			return;
		}

		setOpaque(false);

		editPane = new StructureEditPane(model.getStructureModel(), readOnly);
		editPane.setBackground(Colors.getETextPaneBackground());
		editPane.setForeground(Colors.getForeground());

		// The platform menu shortcut modifier plus Shift, so the binding is Ctrl+Shift+V on most
		// platforms and Command+Shift+V on macOS.
		int modifiers = this.getToolkit().getMenuShortcutKeyMask() | Event.SHIFT_MASK;
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_V, modifiers); // paste special
		editPane.addKeyboardAction(ks, PasteUnformattedAction.PASTE_UNFORMATTED_ACTION_NAME, getPasteUnformattedAction());

		// Binds DebugContentAction, which shows the document's element tree as text in a separate
		// window.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, 11 /* ctrl + shift + alt */);
		editPane.addKeyboardAction(ks, "debug-content", new DebugContentAction());

		// getStructuredDocument goes through the new editPane, so it works only from here on; the
		// document gets the new pane and the current read-only flag before any handler is
		// attached.
		getStructuredDocument().setTextComponent(editPane);
		getStructuredDocument().setReadOnly(readOnly);

		EScrollPane scrollPane = new EScrollPane(editPane);
		if (scrollbarAlwaysVisible) {
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		}

		editPane.addContextMenuItemProvider(new ContextMenuItemProviderImpl());

		// Change tracking is optional: the handler is installed on the new pane only when the
		// model provides one.
		ChangeTrackingHandler changeTrackingHandler = model.getChangeTrackingHandler();
		if (changeTrackingHandler != null) {
			changeTrackingHandler.install(editPane);
		}

		StructuredDocument structuredDocument = getStructuredDocument();
		// Whether conditional text occurs is checked once, at setup; the document listener and
		// condition highlighter are added only in that case.
		if (structuredDocument != null) {
			ConditionalTextHandler conditionalTextHandler = new ConditionalTextHandler(structuredDocument, editPane, model);
			if (conditionalTextHandler.doesConditionalTextOccur()) {
				structuredDocument.addDocumentListener(conditionalTextHandler.createDocumentListener());
				editPane.setConditionHighlighter(conditionalTextHandler.createConditionHighlighter());
			}
		}

		toolbar = BoxUtil.createHBox();
		toolbar.setOpaque(false);

		// The combo box is always created so that getParagraphStyleSelector has a value, but it is
		// added to the toolbar only when it is not hidden.
		paragraphStyleSelector = createParagraphStyleSelector();
		if (!hideParagraphStyleSelector) {
			toolbar.add(paragraphStyleSelector);
		} else {
			JLabel characterStyleLabel = new JLabel(localizer.getLocalizedString("character-style-label"));
			characterStyleLabel.setFont(CSSwingUtilities.getSmallSystemFont());
			toolbar.add(characterStyleLabel);
		}
		toolbar.add(Box.createHorizontalStrut(5));

		characterStyleSelector = createCharacterStyleSelector();
		toolbar.add(characterStyleSelector);
		toolbar.add(Box.createHorizontalStrut(5));

		// CharacterStyleActions supplies the boolean options behind the subscript and superscript
		// toggle buttons, which are disabled in read-only mode.
		CharacterStyleActions csa = new CharacterStyleActions(this);
		BooleanSelectorToggleButton toggleButton = new BooleanSelectorToggleButton(csa.getSubscriptOption(),
				Resources.getIcon("subscript.png"), null);
		CSSwingUtilities.setupToolbarButton(toggleButton);
		toggleButton.setEnabled(!readOnly);
		toolbar.add(toggleButton);

		toggleButton = new BooleanSelectorToggleButton(csa.getSuperscriptOption(),
				Resources.getIcon("superscript.png"), null);
		CSSwingUtilities.setupToolbarButton(toggleButton);
		toggleButton.setEnabled(!readOnly);
		toolbar.add(toggleButton);

		// The glue pushes the special characters toggle and the popup menu button to the right end
		// of the toolbar.
		toolbar.add(Box.createHorizontalGlue());

		// This toggle is never disabled, because it only changes how the document is displayed
		// (the document's show-special-characters option), not its content.
		toggleButton = new BooleanSelectorToggleButton(
				editPane.getStructuredDocument().getShowSpecialCharactersOption(),
				Resources.getIcon("Special-Character-16.png"), null);
		CSSwingUtilities.setupToolbarButton(toggleButton);
		toggleButton.setToolTipText(StructureEditor.localizer.getLocalizedString("show-invisibles-action-name"));
		toolbar.add(toggleButton);

		// context menu button
		JButton popupButton = new JButton(new AbstractAction(null,
				CSSwingUtilities.createDownArrowIcon(Colors.getForeground()))
			{
				// Opens the edit pane's context menu just below the button, at x 0 and y equal to
				// the button's height.
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() instanceof Component) {
						Component component = (Component)e.getSource();
						editPane.showPopupMenu(component, 0, component.getHeight(), e.getModifiers());
					}
				}
			});
		popupButton.setBorderPainted(false);
		popupButton.setMargin(new Insets(0, 0, 0, 0));
		// Not focusable, so a click on it does not take keyboard focus away from the edit pane.
		popupButton.setFocusable(false);
		toolbar.add(popupButton);

		// Applies the visibility stored by setToolbarVisible to the new toolbar.
		toolbar.setVisible(toolbarVisible);

		setLayout(new BorderLayout());

		add(toolbar, BorderLayout.NORTH);
		add(scrollPane,  BorderLayout.CENTER);

		bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setOpaque(false);
		JPanel statusPanel = new JPanel();
		statusPanel.setOpaque(false);
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		// The scale selector is bound to the document's scale option, the same option
		// InsertFootnoteAction reads to size its dialog.
		statusPanel.add(new ScaleSelector(editPane.getStructuredDocument().getScaleOption(), false));
		// The old label is bound to the properties of the pane that was just disposed, so it is
		// disposed before it is replaced.
		if (changeInfoPropertyLabel != null) {
			changeInfoPropertyLabel.dispose();
		}
		// Shows the change-info property that change tracking writes into the edit pane's
		// properties, with an empty string as the default.
		changeInfoPropertyLabel = new PropertyLabel(editPane.getProperties(), ChangeTrackingSupport.PROPERTY_KEY_CHANGE_INFO,
				""); //$NON-NLS-1$
		statusPanel.add(Box.createHorizontalStrut(10));
		statusPanel.add(changeInfoPropertyLabel);

		statusPanel.add(Box.createGlue());

		// The user's name and an 8x8 colour icon appear only when a change tracking handler exists
		// and has user info.
		if (changeTrackingHandler != null && changeTrackingHandler.getUserInfoOpt() != null) {
			JLabel userLabel = new JLabel(changeTrackingHandler.getUserInfoOpt().name,
					ColorIcon.get8x8ColorIcon(changeTrackingHandler.getUserInfoOpt().color), JLabel.LEFT);
			userLabel.setFont(CSSwingUtilities.getSmallSystemFont());
			statusPanel.add(userLabel);
			statusPanel.add(Box.createHorizontalStrut(10));
		}

		// A new StatisticsManager is created for each new pane; getStatisticsInfoOpt reads from
		// it.
		statisticsManager = new StatisticsManager(editPane);
		statusPanel.add(statisticsManager.getStatusComponent());
		statusPanel.add(new SpellCheckingProgressIndicator(editPane.getProperties(),
				SpellCheckingTextEditorService.PROPERTY_KEY_SPELLCHECK_ACTIVE));
		statusPanel.add(new SpellCheckStatusLabel(editPane));
		statusPanel.add(Box.createHorizontalStrut(5));
		bottomPanel.add(statusPanel, BorderLayout.SOUTH);
		add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.setVisible(bottomPanelVisible);

		// The old offsets are applied to the new pane. JTextComponent.select clamps them to the
		// new document's length, so a shorter model does not throw.
		if (restoreEditPaneState) {
			editPane.select(selectionStart, selectionEnd);
			editPane.scrollRectToVisible(visibleRect);
		}

		// The children were replaced, possibly while the panel is showing, so layout and painting
		// must be redone.
		validate();
		repaint();
	}

	// ---------------------------------------------------------------------------------------------

	public RichTextEditorModel getModel() {
		return model;
	}

	// ---------------------------------------------------------------------------------------------

	public StructuredDocument getStructuredDocument() {
		// Needs editPane, so it may be called only after a setup() that ran with a non-null model.
		return editPane.getStructuredDocument();
	}

	// ---------------------------------------------------------------------------------------------

	public StructureEditPane getEditPane() {
		return editPane;
	}

	// ---------------------------------------------------------------------------------------------

	public JComponent getParagraphStyleSelector() {
		return paragraphStyleSelector;
	}

	// ---------------------------------------------------------------------------------------------

	public JComponent getCharacterStyleSelector() {
		return characterStyleSelector;
	}

	// ---------------------------------------------------------------------------------------------

	public UndoRedoBuffer getUndoRedoBuffer() {
		// The undo/redo buffer belongs to the structure model, not to this panel, so it survives
		// rebuilds in setup().
		return getModel().getStructureModel().getUndoRedoBuffer();
	}

	// ---------------------------------------------------------------------------------------------

	private JComponent createParagraphStyleSelector() {
		// The choices come from the RichTextEditorDef of the model; the same applies to the
		// character styles below.
		return new ParagraphStyleComboBox(this, model.getRichTextEditDef().getParagraphStyles());
	}

	// ---------------------------------------------------------------------------------------------

	private JComponent createCharacterStyleSelector() {
		return new CharacterStyleComboBox(this, model.getRichTextEditDef().getCharacterStyles());
	}

	// ---------------------------------------------------------------------------------------------

	public void setToolbarVisible(boolean visible) {
		// Also works before setup() has built a toolbar; the stored flag is then applied when the
		// toolbar is built.
		toolbarVisible = visible;
		if (toolbar != null) {
			toolbar.setVisible(visible);
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void setBottomPanelVisible(boolean visible) {
		bottomPanelVisible = visible;
		if (bottomPanel != null) {
			bottomPanel.setVisible(visible);
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void setHideParagraphStyleSelector(boolean hide) {
		// Rebuilds only on a change, because the selector is placed in the toolbar during setup().
		if (hide != hideParagraphStyleSelector) {
			hideParagraphStyleSelector = hide;
			setup();
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Apply the given paragraph style to the paragraphs in the given range
	 *
	 * @param paragraphStyle   the new paragraph style
	 */
	public void applyParagraphStyle(Style paragraphStyle, int rangeStart, int rangeEnd) {
		// In read-only mode the call does nothing: no edit operation is created and nothing goes
		// to the undo buffer.
		if (readOnly) {
			return;
		}

		// Runs the change through the document's controller as an edit operation that reports
		// itself undoable, rather than editing the document directly.
		EditOperation editOperation = new ApplyParagraphStyleEditOperation(paragraphStyle, rangeStart, rangeEnd);
		getStructuredDocument().getController().invokeEditOperation(editOperation);
	}

	// ---------------------------------------------------------------------------------------------

	public void applyCharacterStyle(Style characterStyle, int rangeStart, int rangeEnd) {
		if (readOnly) {
			return;
		}

		EditOperation editOperation = new ApplyCharacterStyleEditOperation(characterStyle, rangeStart, rangeEnd);
		getStructuredDocument().getController().invokeEditOperation(editOperation);
	}

	// ---------------------------------------------------------------------------------------------

	private class ApplyParagraphStyleEditOperation extends AbstractEditOperation {

		private Style paragraphStyle;
		private int rangeStart;
		private int rangeEnd;
		/**
		 * Filled by invoke, with the same index order as the paragraph elements found for the
		 * range, and set back to null by undo.
		 */
		private Style[] origStyles;

		// -----------------------------------------------------------------------------------------

		public ApplyParagraphStyleEditOperation(Style paragraphStyle, int rangeStart, int rangeEnd) {
			super(editPane.getStructuredDocument());
			this.paragraphStyle = paragraphStyle;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean isUndoable() {
			// Each style application is an undoable step of its own, because coalesceIfPossible
			// always refuses to merge it with another operation.
			return true;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean coalesceIfPossible(EditOperation editOperation) {
			return false;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public void invoke() {
			beforeInvokation();
			StructuredDocument document = getStructuredDocument();
			// undo looks up the paragraphs again from the same offsets, so the two calls must
			// resolve to the same paragraphs for the styles to line up.
			List<Element> paragraphElements = RichTextEditorUtil.getParagraphElements(document, rangeStart, rangeEnd);
			origStyles = new Style[paragraphElements.size()];
			for (int i = 0; i < origStyles.length; i++) {
				Element elem = paragraphElements.get(i);
				// The old style, or the default paragraph style when the paragraph has none, is
				// saved before it is overwritten. For example, a range covering three paragraphs
				// gives an array of three.
				origStyles[i] = RichTextEditorUtil.getStyle(document, elem, model.getRichTextEditDef().getDefaultParagraphStyle());
				RichTextEditorUtil.setParagraphStyle(document, elem, paragraphStyle);
			}
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public void undo() {
			StructuredDocument document = getStructuredDocument();
			List<Element> paragraphElements = RichTextEditorUtil.getParagraphElements(document, rangeStart, rangeEnd);
			// If the range now covers a different number of paragraphs, for example two instead of
			// three, undo throws rather than give styles to the wrong paragraphs.
			if (paragraphElements.size() != origStyles.length) {
				throw new IllegalStateException("Cannot restore original styles");
			}
			for (int i = 0; i < origStyles.length; i++) {
				Element elem = paragraphElements.get(i);
				RichTextEditorUtil.setParagraphStyle(document, elem, origStyles[i]);
			}
			// The saved styles are dropped; a later invoke collects them again.
			origStyles = null;
			afterUndo();
		}

		// -----------------------------------------------------------------------------------------

	}

	// ---------------------------------------------------------------------------------------------

	private class ApplyCharacterStyleEditOperation extends AbstractEditOperation {

		private Style characterStyle;
		private int rangeStart;
		private int rangeEnd;
		/**
		 * Holds the full extent and the original style of every non-tag character element that
		 * overlaps the range, collected by invoke.
		 */
		private List<CharacterStyleRange> origCharacterRanges;

		// -----------------------------------------------------------------------------------------

		public ApplyCharacterStyleEditOperation(Style characterStyle, int rangeStart, int rangeEnd) {
			super(editPane.getStructuredDocument());
			this.characterStyle = characterStyle;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean isUndoable() {
			return true;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean coalesceIfPossible(EditOperation editOperation) {
			return false;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public void invoke() {
			beforeInvokation();
			// A fresh list on each invoke, so a redo after an undo saves the state that holds at
			// that moment.
			origCharacterRanges = new ArrayList<CharacterStyleRange>();

			StructuredDocument document = getStructuredDocument();

			List<Element> paragraphElements = RichTextEditorUtil.getParagraphElements(document, rangeStart, rangeEnd);

			for (Element paragraphElement : paragraphElements) {
				for (int i = 0; i < paragraphElement.getElementCount(); i++) {
					Element characterElement = paragraphElement.getElement(i);

					// Tag elements are skipped, so they keep their own attributes and are not
					// restored by undo.
					if (Tag.isTag(characterElement.getAttributes())) {
						continue;
					}

					int startOffset = characterElement.getStartOffset();
					int endOffset = characterElement.getEndOffset();
					// Half-open overlap test. With a range of 5..12, an element 10..20 overlaps
					// because 10 < 12 and 20 > 5, but an element 12..15 does not, because 12 < 12
					// is false.
					if ((startOffset < rangeEnd) && (endOffset > rangeStart)) {
						// The whole element extent is saved, not just the overlapping part, so
						// undo restores the element's entire text.
						Style origCharacterStyle = RichTextEditorUtil.getStyle(document, characterElement, model.getRichTextEditDef().getDefaultCharacterStyle());
						origCharacterRanges.add(new CharacterStyleRange(origCharacterStyle, startOffset, endOffset));
					}
				}
			}

			// All ranges are collected before any attributes change, so applying styles cannot
			// disturb the element scan above.
			for (CharacterStyleRange range : origCharacterRanges) {
				// Clips the element to the requested range. An element 10..20 with a range 5..12
				// is styled over 10..12, which is a length of 2.
				int actualRangeStart = Math.max(rangeStart, range.rangeStart);
				int actualRangeEnd = Math.min(rangeEnd, range.rangeEnd);
				// use the 'old' style as base to keep inline styles
				Style applyCharacterStyle = characterStyle;
				// When the old style is not an ExtendedCharacterStyle, the new style is applied
				// unchanged.
				if (range.characterStyle instanceof ExtendedCharacterStyle) {
					applyCharacterStyle = ((ExtendedCharacterStyle) range.characterStyle).create(characterStyle);
				}
				document.setCharacterAttributes(actualRangeStart, actualRangeEnd - actualRangeStart, applyCharacterStyle, true);
			}
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public void undo() {
			// Each saved element extent gets back its original style. For the 10..20 example the
			// whole ten characters are rewritten, although only 10..12 were changed.
			for (CharacterStyleRange characterStyleRange : origCharacterRanges) {
				int rangeStart = characterStyleRange.rangeStart;
				int rangeEnd = characterStyleRange.rangeEnd;
				Style style = characterStyleRange.characterStyle;
				getStructuredDocument().setCharacterAttributes(rangeStart, rangeEnd - rangeStart, style, true);
			}
			origCharacterRanges.clear();
			origCharacterRanges = null;
			afterUndo();
		}

		// -----------------------------------------------------------------------------------------

	}

	// -----------------------------------------------------------------------------

	private static class CharacterStyleRange {

		/**
		 * An immutable record of one character element's original style and its start and end
		 * offsets.
		 */
		public final Style characterStyle;
		public final int rangeStart;
		public final int rangeEnd;

		public CharacterStyleRange(Style characterStyle, int rangeStart, int rangeEnd) {
			this.characterStyle = characterStyle;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}

	}

	// ---------------------------------------------------------------------------------------------

	private class ContextMenuItemProviderImpl implements ContextMenuItemProvider {

		@Override
		public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode,
				Handler<JMenuItem> handler) {
			// In read-only mode no items are added, so the menu keeps only what other providers
			// add.
			if (!readOnly) {
				RichTextEditorDef editDef = model.getRichTextEditDef();

				RichTextEditorDef.TextVariableDef[] textVariableDefs = editDef.getTextVariableDefs();
				// The text variable submenu appears only when the definition lists at least one
				// text variable; it has one entry per variable.
				if (textVariableDefs != null && textVariableDefs.length > 0) {
					JMenu textVariableMenu = new JMenu(localizer.getLocalizedString("insert-text-variable-label"));
					for (RichTextEditorDef.TextVariableDef textVariableDef : textVariableDefs) {
						Action action = new InsertTextVariableAction(textVariableDef);
						textVariableMenu.add(action);
					}
					handler.handle(textVariableMenu);
				}

				RichTextEditorDef.SpecialCharacterDef[] specialCharDefs = editDef.getSpecialCharacterDefs();
				if (specialCharDefs != null && specialCharDefs.length > 0) {
					JMenu specialCharMenu =
							Util.createInsertSpecialCharMenu(Arrays.asList(specialCharDefs), editPane);
					// When the cursor is inside a footnote, a marks submenu with the footnote
					// number item is put at the top (index 0) of the special character menu.
					if (currentNode.getElementName().equals(FOOTNOTE_ELEMENT_NAME)) {
						JMenuItem footnoteNumberItem = new JMenuItem();
						footnoteNumberItem.setAction(new InsertFootnoteNumberAction(offset));
						JMenu markMenu = new JMenu(localizer.getLocalizedString("marks"));
						markMenu.add(footnoteNumberItem);
						specialCharMenu.add(markMenu, 0);
					}

					handler.handle(specialCharMenu);
				}
				// Inserting a footnote is offered only when the current node is the "root"
				// element.
				if (currentNode.getElementName().equals("root")) {
					JMenuItem footnoteItem = new JMenuItem();
					footnoteItem.setAction(new InsertFootnoteAction(offset));
					handler.handle(footnoteItem);
				}

			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class InsertFootnoteNumberAction extends AbstractAction {

		/**
		 * The document offset at which the menu was opened; it is used as the insertion point even
		 * if the caret moves later.
		 */
		private int offset;

		public InsertFootnoteNumberAction(int offset) {
			super(localizer.getLocalizedString("footnote-number"));
			this.offset = offset;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RichTextEditorDef editDef = model.getRichTextEditDef();
			Style defaultCharacterStyle = editDef.getDefaultCharacterStyle();
			Style defaultParagraphStyle = editDef.getDefaultParagraphStyle();

			ElementTreeNode processingElementTreeNode;

			FootnoteContentHandler.FootnoteNumberProcessingInstr footnoteProcessingInstr =
					FootnoteContentHandler.NUMBER_PROCESSING_INSTR;
			// The footnote number is inserted as a processing instruction node, built from the
			// target and data of FootnoteContentHandler.NUMBER_PROCESSING_INSTR.
			processingElementTreeNode =
					ElementTreeNode.createPINode(null, footnoteProcessingInstr.target, footnoteProcessingInstr.data,
							ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR);

			CharacterStyleRun characterStyleRun =
					RichTextEditorUtil.createAtomicElementStyleRun(processingElementTreeNode, defaultCharacterStyle);
			// One paragraph in the default paragraph style, holding only the atomic run for the
			// number.
			RichTextContent richTextContent = new RichTextContent(defaultParagraphStyle, characterStyleRun);

			ElementContentNode content = new ElementContentNode();
			content.append(richTextContent);
			StructuredDocument document = model.getStructureModel().getStructuredDocument();

			// Start and end are the same offset, so the content is inserted and nothing is
			// replaced.
			document.getController().replaceContent(content, offset, offset);
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class InsertFootnoteAction extends AbstractAction {

		private int offset;

		public InsertFootnoteAction(int offset) {
			super(localizer.getLocalizedString("insert-footnote"));
			this.offset = offset;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ElementContentNode footnoteElement = new ElementContentNode(FOOTNOTE_ELEMENT_NAME);
			// superscript
			RichTextEditorDef editDef = model.getRichTextEditDef();
			Style defaultCharacterStyle = editDef.getDefaultCharacterStyle();
			SimpleAttributeSet as = new SimpleAttributeSet();
			// Superscript is set twice: as a Swing attribute for display and as
			// Position="Superscript" in a copy of the default style's config node, so the shared
			// default style's node is left untouched.
			as.addAttribute(StyleConstants.CharacterConstants.Superscript, true);

			ElementTreeNode configNode = defaultCharacterStyle.getConfigNode().copySubtree();
			configNode.setAttr("Position", "Superscript");
			footnoteElement.setCharacterStyle(defaultCharacterStyle.getModifiedStyle(configNode, as));

			ElementTreeNode processingElementTreeNode;

			FootnoteContentHandler.FootnoteNumberProcessingInstr footnoteProcessingInstr =
					FootnoteContentHandler.NUMBER_PROCESSING_INSTR;
			processingElementTreeNode =
					ElementTreeNode.createPINode(null, footnoteProcessingInstr.target, footnoteProcessingInstr.data,
							ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR);

			CharacterStyleRun characterStyleRun =
					RichTextEditorUtil.createAtomicElementStyleRun(processingElementTreeNode, defaultCharacterStyle);
			Style defaultParagraphStyle = editDef.getDefaultParagraphStyle();
			RichTextContent richTextContent = new RichTextContent(defaultParagraphStyle, characterStyleRun);
			footnoteElement.append(richTextContent);
			// A tab follows the number paragraph, so the footnote starts as the number, a tab and
			// nothing else.
			footnoteElement.append(new RichTextContent("\t"));

			StructuredDocument document = model.getStructureModel().getStructuredDocument();

			Window owner = SwingUtilities.getWindowAncestor(RichTextEditor.this);
			StructureModel structuredModel = document.getModel();
			Locale contentLocaleOpt = structuredModel.getContentLocaleOpt();
			ElementTreeNode prefsOpt = structuredModel.getPrefsOpt();
			// Falls back to false when the show-special-characters option has no value.
			boolean showSpecialCharacters =
					document.getShowSpecialCharactersOption().getValue(Boolean.FALSE).booleanValue();
			ChangeTrackingHandler cth = document.getController().getChangeTrackingHandler();
			// The dialog edits with change tracking only when the document's controller has a
			// handler and that handler is enabled.
			boolean trackChanges = (cth != null && cth.isEnabled());
			Float scale = document.getScaleOption().getValue();
			EditCellDialog dialog =
					EditCellDialog.create(owner, model.getRichTextEditDef(), scale, showSpecialCharacters,
							footnoteElement, trackChanges, contentLocaleOpt, prefsOpt);
			dialog.setCaretPositionToEnd();
			SpellCheckingService spellCheckingService = document.getDefaultSpellCheckingService();
			if (spellCheckingService != null) {
				dialog.installSpellChecking(spellCheckingService);
			}
			dialog.setTitle(localizer.getLocalizedString("edit-new-footnote"));
			dialog.pack();
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
			// getResult is read as soon as setVisible returns; a null result inserts nothing, so
			// cancelling leaves the document unchanged.
			ElementContentNode editedFootnoteElement = dialog.getResult();
			if (editedFootnoteElement != null) {
				// The paragraph and character styles set here, including superscript, are copied
				// back onto the edited element, so the dialog cannot change them.
				editedFootnoteElement.setParagraphStyle(footnoteElement.getParagraphStyle());
				editedFootnoteElement.setCharacterStyle(footnoteElement.getCharacterStyle());
				footnoteElement = editedFootnoteElement;
				ElementContentNode content = new ElementContentNode();
				content.appendChild(footnoteElement);

				document.getController().replaceContent(content, offset, offset);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class InsertTextVariableAction extends TextAction {

		// -----------------------------------------------------------------------------------------

		private RichTextEditorDef.TextVariableDef textVariableDef;

		// -----------------------------------------------------------------------------------------

		public InsertTextVariableAction(RichTextEditorDef.TextVariableDef def) {
			// The menu entry shows the variable definition's name.
			super(def.name);
			this.textVariableDef = def;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public void actionPerformed(ActionEvent e) {
			StructuredDocument doc = model.getStructureModel().getStructuredDocument();
			ElementContentNode content = new ElementContentNode();
			// The variable takes the logical character style at the selection start, or the
			// default character style if none is found there.
			Style cs = RichTextEditorUtil.getLogicalCharacterStyleAtOffset(doc, editPane.getSelectionStart(),
					model.getRichTextEditDef().getDefaultCharacterStyle());
			ElementTreeNode configNode = RichTextEditorUtil.createTextVariableConfigNode(textVariableDef);
			RichTextEditorUtil.addTextVariable(content, /* processing instruction */ null, cs, configNode);

			// Replaces the current selection; with an empty selection this is a plain insert at
			// the caret.
			doc.getController().replaceContent(content, editPane.getSelectionStart(), editPane.getSelectionEnd());
		}

		// -----------------------------------------------------------------------------------------

	}

	// ---------------------------------------------------------------------------------------------

	private class InsertTableAction extends TextAction {
		public InsertTableAction() {
			super(localizer.getLocalizedString("insert-table-label"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			StructuredDocument d = model.getStructureModel().getStructuredDocument();
			ElementContentNode content = new ElementContentNode();
			// Builds an element node with the table name, no attributes and no children, which
			// then replaces the selection.
			content.handleElementStart(TABLE_ELEMENT_NAME, new HashMap(), false);
			content.handleElementEnd(false);
			d.getController().replaceContent(content, editPane.getSelectionStart(), editPane.getSelectionEnd());
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class PasteUnformattedAction extends TextAction {

		/** The identifier for the paste unformatted action. */
		public static final String PASTE_UNFORMATTED_ACTION_NAME = "paste-unformatted";

		public PasteUnformattedAction() {
			super(localizer.getLocalizedString("paste-unformatted-label"));
			// The action starts enabled.
			setEnabled(calculateEnabledState());
		}

		/**
		 * Determines the enabled state of the paste unformatted action.
		 */
		private boolean calculateEnabledState() {
			return true;
		}

		/**
		 * Performs the paste unformatted action.
		 * @param e The action event.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Verify we can use the clipboard
			SecurityManager securityManager = System.getSecurityManager();
			// When a security manager is present and denies clipboard access, checkPermission
			// throws a SecurityException out of this method, because the check runs before the try
			// block.
			if (securityManager != null) {
				securityManager.checkPermission(new AWTPermission("accessClipboard"));
			}

			Clipboard systemClipboard = RichTextEditor.this.getToolkit().getSystemClipboard();
			// Clipboard can be null if unavailable.
			if (systemClipboard == null) {
				return;
			}
			try {
				Transferable transferable = systemClipboard.getContents(this);
				// Handle only the ClipImportFlavor, to retrieve the formatted content
				if (transferable.isDataFlavorSupported(ClipImportHandler.CLIP_FLAVOR)) {
					ElementContentNode content =
							(ElementContentNode )transferable.getTransferData(ClipImportHandler.CLIP_FLAVOR);
					// Formatting is stripped from a copy of the clipboard tree before it replaces
					// the selection.
					ElementContentNode plainContent = createPlainContent(content);

					StructuredDocument doc = editPane.getStructuredDocument();
					doc.getController().replaceContent(plainContent, editPane.getSelectionStart(),
							editPane.getSelectionEnd());
				} else {
					RichTextEditor.this.getToolkit().beep();
				}
			} catch (Exception exc) {
				// Any failure, including a ClassCastException from the transfer data or the
				// exception thrown by createPlainContent, is logged and only beeps.
				logger.log(Level.WARNING, exc.getMessage(), exc);
				RichTextEditor.this.getToolkit().beep(); // just beep...
			}
		}

		// -------------------------------------------------------------------------------------

		private ElementContentNode createPlainContent(ElementContentNode content) {
			// Recursive copy: element nodes keep their name and attributes and get stripped copies
			// of their children, and each text node becomes a node that holds only its plain text.
			// A paragraph with two styled runs becomes a paragraph with two unstyled runs.
			if (content.isElementNode()) {
				ElementContentNode plainContent = new ElementContentNode(content.getElementName(),
						content.getAttributes());
				for (ElementContentNode child : content.getChildren()) {
					plainContent.appendChild(createPlainContent(child));
				}
				return plainContent;
			} else if (content.isTextContentNode()) {
				return new ElementContentNode(new PlainTextContent(content.getTextContent().getPlainText()));
			}
			// Any node that is neither an element node nor a text node ends the copy with this
			// exception.
			throw new RuntimeException("Not reachable");
		}

	}
	// ---------------------------------------------------------------------------------------------

	private class DebugContentAction extends TextAction {

		public DebugContentAction() {
			super("Debug content");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the current document's element content in a non-modal 800x600 window with no
			// owner frame, through its string form.
			ElementContentNode elementContent =
					StructuredDocumentUtil.getElementContent(model.getStructureModel().getStructuredDocument());
			String str = String.valueOf(elementContent);
			JTextPane ta = new JTextPane();
			ta.setText(str);
			JDialog dialog = new JDialog((Frame )null, "Content");
			dialog.setModal(false);
			dialog.getContentPane().add(new EScrollPane(ta));
			dialog.setSize(800, 600);
			dialog.setVisible(true);
		}
	}
	// ---------------------------------------------------------------------------------------------

	public TextAction getPasteUnformattedAction() {
		// The same instance is returned every time, so every edit pane built by setup() binds the
		// same action object.
		if (pasteUnformattedAction == null) {
			pasteUnformattedAction = new PasteUnformattedAction();
		}
		return pasteUnformattedAction;
	}

	// -------------------------------------------------------------------------------------

	public static String getLocalizedString(String key, Object... args) {
		return localizer.getLocalizedString(key, args);
	}

	// -----------------------------------------------------------------------------------------

	public StatisticsInfo getStatisticsInfoOpt() {
		// Returns null before setup() has ever built the status bar with a model.
		if (statisticsManager == null) {
			return null;
		}
		return statisticsManager.getStatisticsInfo();
	}

	// -----------------------------------------------------------------------------------------

	public void dispose() {
		// Needs a non-null model. The change tracking handler is uninstalled from the pane and
		// removed from the controller before the pane itself is disposed.
		if (model.getChangeTrackingHandler() != null) {
			model.getChangeTrackingHandler().install(null);
			model.getStructureModel().getStructuredDocument().getController().setChangeTrackingHandler(null);
		}
		// The edit pane and statistics manager are disposed, then all children are removed;
		// nothing here disposes the change info label.
		if (editPane != null) {
			editPane.dispose();
		}
		if (statisticsManager != null) {
			statisticsManager.dispose();
		}
		removeAll();
	}

	// -----------------------------------------------------------------------------------------
}
