/*
 * Wraps a plain-text segment editor in an XML dialog widget so that the model's source value can
 * be edited as text, with a byte limit taken from the widget's data-type attribute. updateContent
 * loads the model value into the editor. focusLost and stopEditing write the text back through
 * flushContentIntoModel, and only when it differs from currentText. Every insert and replace first
 * goes through a document filter. The filter builds the text that would result, parses it, exports
 * it as UTF-8 XML and rejects the edit if the byte count exceeds maxLength.
 */
package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.javaclient.translation3.segmenteditor.TMPlainTextSegmentEditor;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorFormatter;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorParseException;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorParser;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.TextWidget;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Specific widget for editing the content of an inline tag of translation memory
 */
public class TranslationMemoryEditWidget extends XMLWidget implements FocusListener, DocumentListener, TextWidget {
    /**
     * Adapter through which all access to the segment editor goes; it is created in the
     * constructor, so the filtered document is already installed before createComponents registers
     * listeners on getDocument().
     */
    private TextComponentInterface textComponent;
    /**
     * Text last loaded from or flushed to the model; flushContentIntoModel compares against it so
     * that unchanged text is not written back.
     */
    private String currentText = "";
    /**
     * Byte limit on the UTF-8 XML export of the edited text; -1 means no limit.
     */
    private int maxLength;

    /** Constructor
     * @param widgetXml Widget
     * @param xmlEditor XML editor
     * @param dialogPart Dialog part
     * @param model Model
     */
    public TranslationMemoryEditWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("translationmemorysegmenteditor", widgetXml, xmlEditor, dialogPart, model, false);
        // The segment editor is constructed with the argument true.
        this.textComponent = new PlainTextSegmentEditorImpl(true);
        // For example "string(200)" gives 200, "decimal(10, 2)" gives 10, and "string" gives -1.
        this.maxLength = getMaxLengthFromDataType(widgetXml.getAttr("data-type"), -1);

        // Replaces the text pane's document so that every insert and replace passes through
        // SegmentEditorDocFilter.
        textComponent.setDocument(new SegmentStyledDocument());
    }

    @Override
    protected XMLWidget.LabelAlign getDefaultLabelAlign() {
        return LabelAlign.LEFT_TOP;
    }

    @Override
    protected void createComponents() {
        // In headless mode no Swing components exist; updateContent, getCurrentValue and
        // flushContentIntoModel make the same check.
        if (xmlEditor.isHeadless()) {
            return;
        }
        // component is the whole segment editor, while widgetComponent is its inner text pane that
        // receives focus and key events.
        component = textComponent.getSwingComponent();
        widgetComponent = textComponent.getTextComponent();

        applyColorStyles(textComponent.getSwingComponent());
        applyFontStyle(textComponent.getSwingComponent());
        textComponent.getTextComponent().addFocusListener(this);
        textComponent.getDocument().addDocumentListener(this);
        CSSwingUtilities.setupTextComponentNavigationAdditions(textComponent.getTextComponent());
        textComponent.setLineWrap(true);
        // The Tab and Shift+Tab bindings are removed so the pane does not consume these keys; the
        // key listener below moves focus forward or backward instead.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        UIUtilities.removeKeyBinding(textComponent.getTextComponent(), ks);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
        UIUtilities.removeKeyBinding(textComponent.getTextComponent(), ks);
        textComponent.getTextComponent().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
                        TranslationMemoryEditWidget.this.textComponent.getTextComponent().transferFocusBackward();
                    } else {
                        TranslationMemoryEditWidget.this.textComponent.getTextComponent().transferFocus();
                    }
                }
            }
        });
    }

    @Override
    public void destroy(boolean removeFromTree) {
        if (textComponent.getTextComponent() != null) {
            textComponent.getTextComponent().removeFocusListener(this);
        }
        if (textComponent.getDocument() != null) {
            textComponent.getDocument().removeDocumentListener(this);
        }
        super.destroy(removeFromTree);
    }

    @Override
    protected void renderWidgetState(Value value, boolean checkEnabledStates) {
        // The superclass is always called with checkEnabledStates false. The pane is disabled only
        // for a deleted object, and it is editable unless the widget is read-only.
        super.renderWidgetState(value, false);
        // text component state
        boolean widgetEnabled = !value.isDeletedObject();
        if (widgetEnabled != textComponent.getTextComponent().isEnabled()) {
            textComponent.getTextComponent().setEnabled(widgetEnabled);
        }
        textComponent.getTextComponent().setEditable(!isReadonly());
    }

    @Override
    protected void updateContent(boolean force) {
        if (xmlEditor.isHeadless()) {
            return;
        }
        // setText parses the dialog form of the model value. On success the caret goes to the
        // start and currentText is synced. On failure the widget is highlighted invalid and
        // currentText keeps its previous value.
        String newText = model.getSourceValue().toDialog();
        try {
            textComponent.setText(newText);
            currentText = newText;
            textComponent.getTextComponent().setCaretPosition(0);
            textComponent.getTextComponent().repaint();
        } catch (Exception e) {
            setWidgetHighlightColor(xmlEditor.getInvalidColor());
            textComponent.getTextComponent().repaint();
        }
    }

    @Override
    protected boolean isValidValue(Value value) {
        return value.hasValidContent();
    }

    @Override
    protected Value getCurrentValue() {
        // In headless mode the model's own value is returned uncloned.
        Value value = model.getSourceValue();
        if (xmlEditor.isHeadless()) {
            return value; // no-op if headless
        }
        // Returns a clone holding the editor text and marked valid; when the model value's string
        // is empty, the text is also set as the model's source value. If getText throws, the clone
        // gets a null value and is marked invalid.
        try {
            String text = textComponent.getText();
            value = value.clone();
            if ("".equals(value.toString())) {
                model.setSourceValue(text);
            }
            value.setValue(text);
            value.setMultivalue(false);
            value.setValid(true);
        } catch (Exception e) {
            value = value.clone();
            value.setValue(null);
            value.setMultivalue(false);
            value.setValid(false);
        }
        return value;
    }

    @Override
    protected void stopEditing() {
        flushContentIntoModel();
    }

    private void flushContentIntoModel() {
        // Nothing is written when headless, read-only or disabled, and a deleted object leaves the
        // pane disabled.
        if (xmlEditor.isHeadless() || isReadonly() || !textComponent.getTextComponent().isEnabled()) {
            return;
        }
        try {
            String text = textComponent.getText();
            // The model is written only on a real change; on failure the warning is logged, the
            // widget is highlighted, and currentText stays unchanged.
            if (!text.equals(currentText)) {
                currentText = text;
                model.setSourceValueWithCorrectContext(text);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage());
            setWidgetHighlightColor(xmlEditor.getInvalidColor());
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (!isDestroyed()) {
            changeFocus(this, e);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Flushes only after editing has started and not while a content update is running, so
        // focus changes during updateContent do not push the text back into the model.
        if (editingStarted && !contentUpdateActive && !isDestroyed()) {
            flushContentIntoModel();
        }
    }

    @Override
    public Font getDefaultFont() {
        return textComponent.getDefaultFont();
    }

    @Override
    public JTextComponent getTextComponent() {
        return textComponent.getTextComponent();
    }

    /**
     * Attribute-only changes do not trigger validation.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Each text insertion or removal revalidates the widget.
        validate();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        validate();
    }

    /**
     * Implementation of TextComponentInterface implemented to work with TranslationMemory plain text editor embedded in
     * TranslationMemoryEditWidget.
     */
    private static class PlainTextSegmentEditorImpl implements TextComponentInterface {
        /**
         * The segment source returned by getText and accepted by setText is the form exchanged
         * with the model; the text pane holds the displayed text.
         */
        private TMPlainTextSegmentEditor segmentEditor;

        private PlainTextSegmentEditorImpl(boolean readOnly) {
            segmentEditor = new TMPlainTextSegmentEditor(readOnly);
        }

        @Override
        public JTextComponent getTextComponent() {
            return segmentEditor.getTextPane();
        }

        @Override
        public String getText() throws Exception {
            return segmentEditor.getSegmentSource();
        }

        @Override
        public Font getDefaultFont() {
            return segmentEditor.getTextPane().getFont();
        }

        @Override
        public void setText(String s) throws Exception {
            segmentEditor.setSegmentSource(s);
        }

        @Override
        public JComponent getSwingComponent() {
            return segmentEditor;
        }

        @Override
        public Document getDocument() {
            return segmentEditor.getTextPane().getDocument();
        }

        @Override
        public void setDocument(Document doc) {
            segmentEditor.getTextPane().setDocument(doc);
        }

        @Override
        public SegmentEditorParser getParser() {
            return segmentEditor.getParser();
        }

        @Override
        public SegmentEditorFormatter getFormatter() {
            return segmentEditor.getFormatter();
        }

        @Override
        public void setLineWrap(boolean isWrap) {
            segmentEditor.getTextPane().setLineWrap(isWrap);
        }
    }

    /**
     * StyledDocument for synchronizing SegmentEditorDocFilter with SegmentEditor and the UI.
     */
    private class SegmentStyledDocument extends DefaultStyledDocument {
        private SegmentStyledDocument() {
            setDocumentFilter(new SegmentEditorDocFilter());
        }

        /**
         * Filter that checks insertions and replacements against the parser and maxLength, passes
         * removals through, and restores the model value into an emptied document when an edit is
         * rejected.
         */
        private final class SegmentEditorDocFilter extends DocumentFilter {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attrs)
                    throws BadLocationException {

                String newString = string;
                // A null string skips all checks and is passed straight to the bypass.
                if (string != null) {
                    AbstractDocument doc = (AbstractDocument) fb.getDocument();
                    String existedContent = doc.getText(0, doc.getLength());
                    try {
                        newString = validateInsert(fb, offset, string, existedContent);
                    } catch (MessageException e) {
                        // On a parse error in an empty document, the formatted model value is
                        // inserted instead. In a non-empty document, the string is inserted, the
                        // error dialog is shown, and the same length at offset is removed again.
                        if ("".equals(existedContent)) {
                            insertOldValue(fb, offset, attrs);
                            beepAndBlink(xmlEditor.getInvalidColor());
                        } else {
                            fb.insertString(offset, newString, attrs);
                        }
                        DialogFactory.showErrorDialog("", e.getMessage(), null);
                        if (!"".equals(existedContent)) {
                            fb.remove(offset, string.length());
                        }
                        return;
                    } catch (Exception e) {
                        logger.log(Level.WARNING, e.getMessage());
                        return;
                    }
                    // null means the result would exceed maxLength: the edit is refused, and an
                    // empty document is refilled from the model.
                    if (newString == null) {
                        if ("".equals(existedContent)) {
                            insertOldValue(fb, offset, attrs);
                        }
                        beepAndBlink(xmlEditor.getInvalidColor());
                        return;
                    }
                }

                fb.insertString(offset, newString, attrs);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attrs)
                    throws BadLocationException {
                // A zero-length replace is a pure insertion, so it gets the insertString handling,
                // including its different parse-error path.
                if (length == 0) {
                    insertString(fb, offset, string, attrs);
                    return;
                }
                String newString = string;
                if (string != null) {
                    AbstractDocument doc = (AbstractDocument) fb.getDocument();
                    String existedContent = doc.getText(0, doc.getLength());
                    try {
                        newString = validateReplace(fb, offset, length, string, existedContent);
                    } catch (MessageException e) {
                        if ("".equals(existedContent)) {
                            insertOldValue(fb, offset, attrs);
                        }
                        beepAndBlink(xmlEditor.getInvalidColor());
                        DialogFactory.showErrorDialog("", e.getMessage(), null);
                        return;
                    } catch (Exception e) {
                        logger.log(Level.WARNING, e.getMessage());
                        return;
                    }
                    if (newString == null) {
                        if ("".equals(existedContent)) {
                            insertOldValue(fb, offset, attrs);
                        }
                        beepAndBlink(xmlEditor.getInvalidColor());
                        return;
                    }
                }

                fb.replace(offset, length, newString, attrs);
            }

            /**
             * Builds the prospective text. For content "abcd", offset 2 and string "X", the result
             * is "ab" + "X" + tail "cd" = "abXcd". At offset 4 there is no tail. The string is
             * returned unchanged when valid, otherwise null.
             */
            private String validateInsert(FilterBypass fb, int offset, String string, String content) throws Exception {
                boolean isAddTail = isAddTail(content.length(), offset);

                StringBuilder targetContentBuf = new StringBuilder(content.length() + string.length());
                targetContentBuf.append(content.substring(0, offset)).append(string);
                if (isAddTail) {
                    targetContentBuf.append(content.substring(offset, content.length()));
                }
                return isValidLength(targetContentBuf.toString()) ? string : null;
            }

            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                // Removals are passed through without length or parse checks.
                fb.remove(offset, length);
            }

            /**
             * Parses the model's source value as XML and inserts the formatter's text form; any
             * failure is only logged, leaving the document unchanged.
             */
            private void insertOldValue(FilterBypass fb, int offset, AttributeSet attrs) {
                Value valueOld = model.getSourceValue();
                try {
                    CXml xml = CXmlUtil.parse(valueOld.toString());
                    fb.insertString(offset, textComponent.getFormatter().format(xml), attrs);
                } catch (Exception e) {
                    logger.log(Level.WARNING, e.getMessage());
                }
            }

            /**
             * For content "abcdef", offset 1, length 2 and string "XY", the result is "a" + "XY" +
             * tail "def" (since 3 < 6) = "aXYdef".
             */
            private String validateReplace(FilterBypass fb, int offset, int length, String string, String content)
                    throws Exception {
                boolean isAddTail = isAddTail(content.length(), offset + length);

                StringBuilder targetContentBuf = new StringBuilder(content.length() + string.length() - length);
                targetContentBuf.append(content.substring(0, offset)).append(string);
                if (isAddTail) {
                    targetContentBuf.append(content.substring(offset + length, content.length()));
                }
                return isValidLength(targetContentBuf.toString()) ? string : null;
            }

            /**
             * is need to add tail content of not changed
             * @param length - the length content
             * @param offset - the offset
             * @return true if need add tail, current for calculate is offset < length
             */
            private boolean isAddTail(int length, int offset) {
                return offset < length;
            }

            /**
             * The byte length of the exported XML is measured, not the character count of the
             * text. With maxLength 10, an export of 12 bytes returns false, and a negative
             * maxLength accepts any parseable text. Parse errors are rethrown as MessageException,
             * and any other exception returns false, which callers treat like an over-long edit.
             */
            private boolean isValidLength(String text) throws Exception {
                try {
                    AXml xml = textComponent.getParser().parse(text);
                    StringWriter sw = new StringWriter();
                    CXmlUtil.exportXml(sw, xml, "UTF-8", false);
                    String parseAddText = sw.toString();
                    byte[] bytes = parseAddText.getBytes(StandardCharsets.UTF_8);
                    return maxLength < 0 || bytes.length <= maxLength;
                } catch (SegmentEditorParseException parseExp) {
                    // handle own exception if segment editor parse error
                    throw parseExp.createMessageException();
                } catch (Exception e) {
                    return false;
                }
            }
        }
    }

    /**
     * The type must end with ')' and contain '(', otherwise defaultVal is returned.
     */
    private int getMaxLengthFromDataType(String type, int defaultVal) {
        if (!type.endsWith(")")) {
            return defaultVal;
        }
        int openBracketPos = type.indexOf('(');
        if (openBracketPos == -1) {
            return defaultVal;
        }
        // The number ends at the first comma after '(', or at the closing ')' when there is none;
        // "(10, 2)" yields 10.
        int commaPos = type.indexOf(',', openBracketPos);
        if (commaPos == -1) {
            commaPos = type.length() - 1;
        }
        try {
            // Whitespace is trimmed, so "string( 50 )" gives 50; a non-numeric or empty value such
            // as "string()" falls back to defaultVal.
            return Integer.parseInt(type.substring(openBracketPos + 1, commaPos).trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
}
