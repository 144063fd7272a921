/*
 * Provides a multi-line text editor widget for the XML editor that shows a model value as plain or
 * HTML text and writes edits back to the model. createComponents builds the text pane and wraps
 * its document filter so certain special characters are inserted with an icon. It then places the
 * pane either in a normal scroll pane or in one that grows with the content until a height limit,
 * after which it scrolls. updateContent loads the model's dialog text unless the user has edited
 * it, and currentText holds the last text loaded or flushed so that edits can be detected. Edits
 * reach the model through flushContentIntoModel on stopEditing, on focus loss, or on each
 * keystroke when so configured; in headless mode no components are created and the content methods
 * skip the text area.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.structureeditor.impl.SpecialCharacters;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.ETextPaneInsertSpecialCharsSupport;
import com.evtator.client.support.applet.textediting.ETextPaneShowSpecialCharsSupport;
import com.evtator.client.support.applet.textediting.EditOperationsSupport;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.TextWidget;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.validation.DocumentValidator;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

/**
 * Widget for multi-line text editing.
 * Part of {@link XMLEditor}.
 */
public class EditTextWidget extends XMLWidget implements FocusListener, DocumentListener, DocumentValidator.ValidationCallback, TextWidget {
	/**
	 * Font of a plain JTextArea under the look and feel active when this class is loaded; the HTML
	 * pane's CSS rule and getDefaultFont both use it.
	 */
	private static final Font DEFAULT_FONT = new JTextArea().getFont();
	/**
	 * Null in headless mode or before createComponents runs, so callers such as
	 * getFocusableSwingComponent can return null.
	 */
	private JTextComponent textArea;
	private DocumentValidator documentValidator;
	/**
	 * Baseline for edit detection: the text last written into the pane by updateContent or last
	 * flushed into the model, kept with LF line breaks and never null, even when null was sent to
	 * the model.
	 */
	private String currentText = "";
    private boolean setNullIfEmpty;
    private boolean isHtml;
    private boolean validateOnKeystroke; // be very careful: could slow down the GUI
    private boolean flushOnKeystroke; // be very careful: could slow down the GUI
	/**
	 * Cue text shown by the plain pane when it is empty; for HTML the pane gets no cue text
	 * painter.
	 */
	private final Object cueText;
	private final boolean withScrollPane;
	/**
	 * Starts equal to withScrollPane; in grow mode it is set to true by the delayed size check
	 * once content reaches the height limit, and nothing in this class sets it back to false.
	 */
	private boolean scrollingEnabled;
	private EScrollPane scrollPane;
	private DelayedUpdater scrollPaneUpdater;
	/**
	 * Lower bound for the plain pane's preferred viewport height, set by calculateRowHeight.
	 */
	private int minHeight;
	private boolean specialCharVisible;

	/**
	 * Each flag comes from an attribute of the widget XML, with the given default when the
	 * attribute is absent.
	 */
	public EditTextWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("edittext", widgetXml, xmlEditor, dialogPart, model, false);
		this.setNullIfEmpty = widgetXml.getAttrBoolean("set-null-if-empty", true);
		this.isHtml = widgetXml.getAttrBoolean("is-html", false);
		this.validateOnKeystroke = widgetXml.getAttrBoolean("validate-on-keystroke", true);
		this.flushOnKeystroke = widgetXml.getAttrBoolean("flush-on-keystroke", false);
		this.cueText = widgetXml.getAttrObject("cuetext");
		this.withScrollPane = widgetXml.getAttrBoolean("scrollpane", true);
		this.specialCharVisible = widgetXml.getAttrBoolean("special-char-visible", false);
		this.scrollingEnabled = withScrollPane;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evtator.client.uisupport.xmleditor2.XMLWidget#getFocusableSwingComponent()
	 */
	@Override
	public JComponent getFocusableSwingComponent() {
		// Null in headless mode, since createComponents returns before the pane exists.
		return textArea;
	}

	@Override
	public void requestFocus() {
		xmlEditor.requestFocus(this, textArea);
	}

	@Override
	public boolean isFocusOwner() {
		// Before components exist, the superclass decides focus ownership.
		if (this.textArea != null) {
			return this.textArea.isFocusOwner();
		}
		return super.isFocusOwner();
	}

	@Override
	public void insertedTextModified() {
		// Validator feedback when inserted text had to be altered or was refused: beep and blink
		// with the editor's invalid color.
		beepAndBlink(xmlEditor.getInvalidColor());
	}

	@Override
	public void insertRejected() {
		beepAndBlink(xmlEditor.getInvalidColor());
	}

	@Override
	protected LabelAlign getDefaultLabelAlign() {
		return LabelAlign.LEFT_TOP;
	}

	private AbstractDocument getDocument() {
		return (AbstractDocument)textArea.getDocument();
	}

	@Override
	protected void createComponents() {
		if (xmlEditor.isHeadless()) {
			return;
		}

		textArea = createTextComponent();
		AbstractDocument document = (AbstractDocument)textArea.getDocument();
		// The validator is attached before MyDocumentFilter is installed, so getDocumentFilter on
		// the next line returns whatever filter the document has at that point and the wrapper
		// forwards to it.
		this.documentValidator = EditFieldWidget.attachDocumentValidator(document, this, widgetXml.getAttr("data-type"));
		document.setDocumentFilter(new MyDocumentFilter(document.getDocumentFilter()));

		// Without either keystroke option the widget only syncs on stopEditing and focus loss,
		// which keeps typing cheap.
		if (this.validateOnKeystroke || this.flushOnKeystroke) {
			document.addDocumentListener(this);
		}

		if (isHtml) {
			// Makes the Swing HTML parser ignore charset meta tags in loaded text instead of
			// aborting the load.
			textArea.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		    // Gives the HTML body the same family and size as a plain text area, so both modes
		    // look alike.
		    String cssRule = "body {font-family: " + DEFAULT_FONT.getFamily() + "; font-size: " + DEFAULT_FONT.getSize() + "}";
			((HTMLDocument)textArea.getDocument()).getStyleSheet().addRule(cssRule);
		} else {

		    CSSwingUtilities.setupTextComponentNavigationAdditions(textArea);

		    // TAB and SHIFT+TAB move the focus instead of inserting text
	        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
	        // Removing the default bindings stops TAB from inserting a tab character; the key
	        // listener below then moves focus forward, or backward when SHIFT is held.
	        UIUtilities.removeKeyBinding(textArea, keyStroke);
	        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
	        UIUtilities.removeKeyBinding(textArea, keyStroke);
	        textArea.addKeyListener(new KeyAdapter() {
	            @Override
	            public void keyPressed(KeyEvent e) {
	                if (e.getKeyCode() == KeyEvent.VK_TAB) {
	                    if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
	                        EditTextWidget.this.textArea.transferFocusBackward();
	            		} else {
	            			EditTextWidget.this.textArea.transferFocus();
	            		}
	                }
	            }
	        });
		}

		// Normal mode: the pane scrolls vertically from the start and wraps lines instead of
		// scrolling horizontally.
		if (this.withScrollPane) {
			this.scrollPane = new EScrollPane(textArea);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			component = MacUIUtilities.createWrappedFormComponent(scrollPane);
		} else {
			// Grow mode: scrollingEnabled is false, so the pane reports its full preferred size
			// and tracks the viewport height, and the scroll pane grows with the text until the
			// updater below switches to scrolling.
			this.scrollPane = new EScrollPane(textArea);
			component = MacUIUtilities.createWrappedFormComponent(scrollPane);
			// Delayed size check. maxHeight is the scroll pane's maximum height, capped by a
			// positive constraint maximum; for example, with a cap of 300 and insets 2 and 2, a
			// preferred height of 280 gives 284 and keeps growing, while 300 switches to scrolling
			// and pins the minimum height at 300.
			this.scrollPaneUpdater = new DelayedUpdater(100, new Runnable() {
				@Override
				public void run() {
					if (!EditTextWidget.this.scrollingEnabled) {
						int maxHeight = EditTextWidget.this.scrollPane.getMaximumSize().height;
						if (EditTextWidget.this.constr.maxSize.height > 0) {
							maxHeight = Math.min(maxHeight, EditTextWidget.this.constr.maxSize.height);
						}
						if (maxHeight > 0) {
							Insets insets = EditTextWidget.this.scrollPane.getInsets();
							int height = Math.max(EditTextWidget.this.scrollPane.getHeight(),
									EditTextWidget.this.textArea.getPreferredSize().height
									+ insets.top + insets.bottom);
							if (height >= maxHeight) {
								EditTextWidget.this.scrollingEnabled = true;
								EditTextWidget.this.scrollPane.setMinimumSize(new Dimension(0, maxHeight));
								EditTextWidget.this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
								EditTextWidget.this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
								EditTextWidget.this.scrollPane.revalidate();
								EditTextWidget.this.scrollPane.repaint();
							}
						}
					}
				}
			});
			// On every text change in grow mode, relayout the parent so the pane can grow and
			// schedule the size check; once scrolling is on, the listener removes itself at the
			// next change.
			textArea.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					adjustSize();
				}
				@Override
				public void insertUpdate(DocumentEvent e) {
					adjustSize();
				}
				@Override
				public void changedUpdate(DocumentEvent e) {
					adjustSize();
				}
				private void adjustSize() {
					if (EditTextWidget.this.scrollingEnabled) {
						EditTextWidget.this.textArea.getDocument().removeDocumentListener(this);
					} else {
						JComponent parent = ((JComponent)EditTextWidget.this.scrollPane.getParent());
						if (parent != null) {
							parent.revalidate();
							parent.repaint();
							EditTextWidget.this.scrollPane.repaint();
							EditTextWidget.this.textArea.repaint();
						}
						EditTextWidget.this.scrollPaneUpdater.updateLater();
					}
				}
			});
		}
		widgetComponent = textArea;
		applyColorStyles(textArea);
		applyFontStyle(textArea);
		applyBorderStyles(component);

	    // Runs after the font style is applied, so the row height reflects the final font.
	    calculateRowHeight(textArea);

		textArea.addFocusListener(this);
	}

	/**
	 * With a positive minimum-height constraint that value is used; otherwise rows times font
	 * height, for example the default 4 rows at a font height of 16 gives 64.
	 */
	private void calculateRowHeight(JTextComponent textArea) {
		if (constr.minSize.height > 0) {
			minHeight = constr.minSize.height;
		} else {
			// based on rows:
			// when the rows-attribute is set, use it!
			int rows = widgetXml.getAttrInt("rows", 4);
			int fontHeight = textArea.getFontMetrics(textArea.getFont()).getHeight();
			minHeight = fontHeight * rows;
		}
	}

	@Override
	protected void startEditing() {
		// Runs the size check once at once and schedules another run, so content loaded before
		// editing started can switch the pane to scrolling.
		if (this.scrollPaneUpdater != null) {
			this.scrollPaneUpdater.updateNow();
			this.scrollPaneUpdater.updateLater();
		}
		super.startEditing();
	}

	protected JTextComponent createTextComponent() {
		if (isHtml) {
			return new MyHtmlTextPane("text/html", null);
		}
		MyTextPane textPane = new MyTextPane();
		if (cueText != null) {
			textPane.getCueTextPainter().setCueText(new EditFieldWidget.WidgetCueTextResolver(this, cueText));
		}
		// Preferences fall back from the widget's own node to the editor's node, and finally to a
		// detached element, so the support objects below always get a node.
		AXml prefXml = getPreferenceXml(true);
		if (prefXml == null) {
			prefXml = xmlEditor.getPreferenceXml(true);
			if (prefXml == null) {
				prefXml = AXml.createElement("dummy");
			}
		}
		PrefsNode settingsPrefsNode = new XmlPrefsNode(prefXml);

		textPane.install(new EditOperationsSupport(textPane));
	    RichTextEditorDef.UnicodeCharacterDef[] specialChars = xmlEditor.getSpecialCharacterDefs(this);
	    // The support that shows special characters is installed only when the XML asks for it;
	    // the support that inserts them is always installed.
	    if (specialCharVisible) {
	        textPane.install(new ETextPaneShowSpecialCharsSupport(textPane, Arrays.asList(specialChars), settingsPrefsNode));
	    }
	    textPane.install(new ETextPaneInsertSpecialCharsSupport(textPane, Arrays.asList(specialChars), settingsPrefsNode));

		return textPane;
	}

	/**
	 * Special EditorPane for EditTextWidget, which has a different
	 * behavior about viewport resizing and the policy about scrollbars.
	 */
    private final class MyHtmlTextPane extends HtmlWidget.XEditorPane {
        public MyHtmlTextPane(String type, String text) {
            super(type, text);
        }
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            if (EditTextWidget.this.scrollingEnabled) {
                return super.getPreferredScrollableViewportSize();
            }
            // In grow mode the viewport is asked for the whole content size, so the scroll pane
            // grows instead of scrolling.
            return getPreferredSize();
        }
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return !EditTextWidget.this.scrollingEnabled;
        }
    }

    /**
     * Special TextPane for EditTextWidget, which has a different
     * behavior about viewport resizing and the policy about scrollbars.
     */
    private final class MyTextPane extends ETextPane {
        public MyTextPane() {
            super();
            setLineWrap(true);
        }
        @Override
        public Dimension getPreferredScrollableViewportSize() {
        	Dimension dim;
            if (EditTextWidget.this.scrollingEnabled) {
            	dim = super.getPreferredScrollableViewportSize();
            } else {
                dim = getPreferredSize();
            }
            // minHeight acts as a floor in both modes, so an empty pane still reserves its rows.
            if (dim.height < minHeight) {
            	dim = new Dimension(dim.width, minHeight);
            }
            return dim;
        }
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return !EditTextWidget.this.scrollingEnabled;
        }
    }

    public JTextComponent getTextArea() {
		return textArea;
	}

    @Override
	public void destroy(boolean removeFromTree) {
		if (textArea != null) {
			textArea.removeFocusListener(this);
			// The listener is removed even if it was never added; only the keystroke options add
			// it.
			getDocument().removeDocumentListener(this);
		}
		super.destroy(removeFromTree);
	}

	@Override
    protected void renderWidgetState(Value value, boolean checkEnabledStates) {
		// Passes false for enabled-state checks and instead sets enabled from whether the value is
		// a deleted object, and editable from the read-only state.
		super.renderWidgetState(value, false);

        boolean widgetEnabled = !value.isDeletedObject();
        if (widgetEnabled != textArea.isEnabled()) {
        	textArea.setEnabled(widgetEnabled);
        }
        textArea.setEditable(!isReadonly());
	}

	/**
	 * Replaces only CRLF pairs, so "a\r\nb" becomes "a\nb" while a lone CR as in "a\rb" is left as
	 * is.
	 */
	private static String cleanNewline(String s) {
		if (s.contains("\r\n")) {
			return s.replaceAll("\r\n", "\n"); // remove CRs
		}
		return s;
	}

	@Override
	protected void updateContent(boolean force) {
		if (xmlEditor.isHeadless()) {
			return;
		}
		// newText is the model's dialog text with CRLF turned into LF.
		String newText = cleanNewline(model.getSourceValue().toDialog());
		if (isHtml) {
			// Text without the wrapping tags is completed, so "x" becomes
			// "<html><body>x</body></html>".
			if (!newText.startsWith("<html")) {
				newText = "<html><body>" + newText;
			}
			if (!newText.endsWith("</body></html>")) {
				newText = newText + "</body></html>";
			}
			textArea.setText(newText);
			textArea.setCaretPosition(0);
		} else {
			String oldText = cleanNewline(textArea.getText());
			// Both sides are normalized, so a difference means real user edits, which are kept
			// instead of being overwritten by the model value.
			if (!TypeConversion.equals(cleanNewline(currentText), oldText)) {
				// the text was edited since the last update; keep the edited text
				return;
			}
			if (!newText.equals(oldText)) {
				try {
					AbstractDocument document = getDocument();
	                // Replacing through remove and insertString sends the text through
	                // MyDocumentFilter, so special characters get their icons; it also fires the
	                // document listeners.
	                document.remove(0, document.getLength());
	                document.insertString(0, newText, new SimpleAttributeSet());
	            } catch (BadLocationException e) {
	                logger.log(Level.WARNING, e.toString() + " (text=" + newText + ")", e);
	            }
	            // The new baseline is stored after loading, so later comparisons treat the loaded
	            // text as unedited.
	            currentText = newText;
				textArea.select(0, 0);
			}
		}
		if (cueText != null) {
			textArea.repaint();
		}
	}

	/**
	 * Special document filter that inserts special characters with an icon.
	 */
	private final class MyDocumentFilter extends DocumentFilter {
		/**
		 * Whatever filter the document had when this one was installed; when present, each
		 * insertion and removal goes through it instead of straight to the bypass.
		 */
		private final DocumentFilter parentFilterOpt;

		MyDocumentFilter(DocumentFilter parentFilterOpt) {
			this.parentFilterOpt = parentFilterOpt;
		}

		@Override
		public void insertString(FilterBypass filterBypass, int offset, String text, AttributeSet attrs) throws BadLocationException {
			insertText(filterBypass, offset, text, attrs);
		}

		@Override
		public void replace(FilterBypass filterBypass, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			// A replace becomes a removal followed by an insertion at the same offset, both routed
			// through the parent filter.
			removeInternal(filterBypass, offset, length);
			insertText(filterBypass, offset, text, attrs);
		}

		@Override
		public void remove(FilterBypass filterBypass, int offset, int length) throws BadLocationException {
			removeInternal(filterBypass, offset, length);
		}

		/**
		 * Splits the text at special characters that are always shown as such: the run before each
		 * one is inserted with the caller's attributes, the character itself with extra attributes
		 * plus an icon, and the rest at the end. For "abXc" with X special at index 2, "ab" goes
		 * to offset, X to offset+2, and "c" to offset+3.
		 */
		private void insertText(FilterBypass filterBypass, int offset, String text, AttributeSet attributes) throws BadLocationException {
			Document document = getDocument();
			boolean showSpecialChars = true;
			int currentOffset = 0;
			int textLength = (null == text ? 0 : text.length());
			SpecialCharacters.SpecialCharacterInfo[] specialCharacterInfos = xmlEditor.getSpecialCharacterInfos(EditTextWidget.this);
			for (int i = 0; i < textLength; i++) {
				char c = text.charAt(i);
				for (SpecialCharacters.SpecialCharacterInfo specialCharacterInfo : specialCharacterInfos) {
					if (c == specialCharacterInfo.c && specialCharacterInfo.alwaysShowAsSpecialCharacter()) {
						insertInternal(filterBypass, offset + currentOffset, text.substring(currentOffset, i), attributes);
						Font font;
						if (document instanceof StyledDocument) {
							// A styled document derives the icon font from the insertion
							// attributes; otherwise the pane's own font is used.
							font = ((StyledDocument) document).getFont(attributes);
						} else {
							font = textArea.getFont();
						}
						Icon icon = specialCharacterInfo.iconOpt.create(font, Util.SPECIAL_CHAR_COLOR, showSpecialChars);
						SimpleAttributeSet newAttributes = new SimpleAttributeSet(attributes);
						newAttributes.addAttributes(specialCharacterInfo.addAttributes);
						StyleConstants.setIcon(newAttributes, icon);
						insertInternal(filterBypass, offset + i, String.valueOf(c), newAttributes);
						currentOffset = i + 1;
					}
				}
			}
			insertInternal(filterBypass, offset + currentOffset, text.substring(currentOffset), attributes);
		}

		private void removeInternal(FilterBypass filterBypass, int offset, int length) throws BadLocationException {
			if (parentFilterOpt != null) {
				parentFilterOpt.remove(filterBypass, offset, length);
			} else {
				filterBypass.remove(offset, length);
			}
		}

		private void insertInternal(FilterBypass filterBypass, int offset, String text, AttributeSet attrs) throws BadLocationException {
			if (parentFilterOpt != null) {
				parentFilterOpt.insertString(filterBypass, offset, text, attrs);
			} else {
				filterBypass.insertString(offset, text, attrs);
			}
		}

	}

	@Override
	protected boolean isValidValue(Value value) {
		// Empty and multi values always pass; a single value fails only when a validator exists
		// and rejects its string.
		if (!value.isEmpty() && !value.isMultiValue()) {
			return this.documentValidator == null || this.documentValidator.isValid(value.toString());
		}
		return true;
	}

	/**
     * Return the value currently in the editfield.
     */
	@Override
	protected Value getCurrentValue() {
		Value value = model.getSourceValue();
		if (xmlEditor.isHeadless()) {
			return value;
		}
		String text = textArea.getText();
		// Unchanged text returns the model's source value object itself; changed text goes into a
		// clone, as null when empty and setNullIfEmpty is on.
		if (!text.equals(this.currentText)) {
			if (setNullIfEmpty && text.length() == 0) {
				text = null;
			}
			value = value.clone();
			value.setValue(text);
			value.setMultivalue(false);
			boolean valid = this.documentValidator == null || this.documentValidator.isValid();
			value.setValid(valid);
			value.setValid(true); // the value is always marked as valid
		}
		return value;
	}

	/**
	 * Move the value to the model.
	 */
	@Override
	protected void stopEditing() {
		flushContentIntoModel();
	}

	/**
	 * Move the changed text, with normalized line breaks, into the model.
	 */
	private void flushContentIntoModel() {
		// Nothing is written in headless mode or while the widget is read-only or disabled.
		if (!xmlEditor.isHeadless() && !isReadonly() && this.textArea.isEnabled()) {
			String text = textArea.getText();
			if (!text.equals(this.currentText)) {
				// Compared twice: raw text may differ from the baseline only by CR line breaks,
				// and after normalizing it may match again, so no model write happens.
				text = normalizeLineBreaks(text);
				if (!text.equals(this.currentText)) {
					// The baseline takes the normalized text before it may become null, so an
					// empty pane compares equal to "" afterwards.
					currentText = text;
					if (setNullIfEmpty && text.length() == 0) {
						text = null;
					}
					this.model.setSourceValueWithCorrectContext(text);
				}
			}
		}
	}

	/**
	 * Each CR that is not followed by a LF becomes a LF; CRs directly before a LF are dropped.
	 */
	private String normalizeLineBreaks(String text) {
		// Worked cases: "a\r\r\nb" gives "a\nb" because the CR run before the LF is dropped;
		// "a\r\rb" gives "a\n\nb" because each CR of a run not followed by LF becomes one LF; a
		// trailing "\r" becomes "\n". The output is never longer than the input, so the buffer
		// size is enough.
		if (text.indexOf('\r') == -1) return text;
		char[] buf = new char[text.length()];
		int bufIndex = 0;
		int firstCR = -1;
		boolean isCR = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				if (!isCR) {
					isCR = true;
					firstCR = i;
				}
			} else if (c == '\n') {
				buf[bufIndex++] = '\n';
				firstCR = -1;
				isCR = false;
			} else {
				if (isCR) {
	                for (int k = firstCR; k < i; k++) {
						buf[bufIndex++] = '\n';
					}
					firstCR = -1;
					isCR = false;
				}
				buf[bufIndex++] = c;
			}

		}
		// A CR run at the very end has no following character, so it is converted here.
		if (isCR) {
			for (int k = firstCR; k < text.length(); k++) {
				buf[bufIndex++] = '\n';
			}
		}
		return String.valueOf(buf, 0, bufIndex);
	}

	// FocusListener
	@Override
	public void focusGained(FocusEvent e) {
		if (!isDestroyed()) {
			changeFocus(this, e);
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Only flushes while editing is active and not while updateContent-driven changes are in
		// progress.
		if (editingStarted && !contentUpdateActive && !isDestroyed()) {
            flushContentIntoModel();
		}
	}

    // DocumentListener
	@Override
	public void changedUpdate(DocumentEvent e) {
	}
	@Override
	public void insertUpdate(DocumentEvent e) {
		documentChanged();
	}
	@Override
	public void removeUpdate(DocumentEvent e) {
		documentChanged();
	}
	private void documentChanged() {
		// Ignores changes made outside editing or while content is being updated, so loading model
		// text is neither validated nor written back.
		if (!editingStarted || contentUpdateActive || isDestroyed()) return;
		if (this.validateOnKeystroke) {
			// validate with the slot context of the model set
			WidgetModel.SlotContext slotContext = model.setSlotContext();
			try {
				validate();
			} catch (Throwable t) {
				// A validation failure is logged and swallowed so that typing is not interrupted.
				this.logger.log(Level.WARNING, "can't validate content of widget: " + this.widgetXml.cloneMutableFlat() + ": " + t.getMessage(), t);
			} finally {
				model.restoreSlotContext(slotContext);
			}
		}
		if (this.flushOnKeystroke) {
			flushContentIntoModel();
		}
	}

	@Override
	public Font getDefaultFont() {
		return DEFAULT_FONT;
	}

	@Override
	public JTextComponent getTextComponent() {
		return this.textArea;
	}

}
