/*
 * An editable combo box whose text field uses a validating document chosen by data-type. Edits
 * trigger validation through documentChanged and a debounced write into the model through
 * ContentFlusher, which only writes text of at least min-chars characters. Model-driven refreshes
 * of the suggestion list go through ContentUpdater, which defers them while editing is in
 * progress. currentText holds the last text loaded or written, so unchanged text is never written
 * again. Focus loss and stopEditing also flush the text.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.misc.Option;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.Options;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.validation.DocumentValidator;
import com.evtator.client.uisupport.xmleditor2.validation.ValidatingTextDocument;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A text field with a pulldown list of suggestions.
 * <ul>
 * <li>min-chars
 * <li>set-null-if-empty
 * <li>data-type
 * <li>validate-on-keystroke
 * </ul>
 */
public class
    SuggestBoxWidget extends XMLWidget implements FocusListener, DocumentListener,
        DocumentValidator.ValidationCallback
{
    /**
     * Default font taken from a plain JTextField and shared by every instance.
     */
    private final static Font DEFAULT_FONT = new JTextField().getFont();

    /**
     * Compared against the field text to skip writes when nothing changed; it keeps "" rather than
     * null for empty text.
     */
    private String currentText = "";
    private boolean setNullIfEmpty;
    private ValidatingTextDocument document;
    private Option.OptionSorter sorter;
    private JComboBox suggestBox;
    private final PopupMenuWidget.PopupRenderer renderer;
    private int minChars;

    public
        SuggestBoxWidget( AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart,
            WidgetModel model)
    {
        super("suggestbox-old", widgetXml, xmlEditor, dialogPart, model, false);

        // Defaults to 2, so a single typed character is not written by the debounced flush.
        this.minChars = widgetXml.getAttrInt("min-chars", 2);

        // Defaults to true: empty text is stored as null.
        this.setNullIfEmpty = widgetXml.getAttrBoolean("set-null-if-empty", true);

        this.document = EditFieldWidget.createDocumentForDataType(
            this, widgetXml.getAttr("data-type"));

        // Keystroke validation is optional; when off, documentChanged is never called.
        if (widgetXml.getAttrBoolean("validate-on-keystroke", true)) {
            document.addDocumentListener(this);
        }

        if ( ! xmlEditor.isHeadless()) {
            // The flush listener exists only with a UI, since the flusher reads the text field.
            document.addDocumentListener(new DocumentListener() {
                    public void removeUpdate(DocumentEvent e) { contentFlusher.flush(); }
                    public void insertUpdate(DocumentEvent e) { contentFlusher.flush(); }
                    public void changedUpdate(DocumentEvent e) { contentFlusher.flush(); }
                    });
        }

        String s = widgetXml.getAttr("sort");
        // "ascending" or "descending" selects a label sorter; any other value only logs a warning
        // and leaves the sorter null.
        if (s != null) {
            if ("ascending".equals(s))
                this.sorter = Option.getLabelSorter(true);
            else if ("descending".equals(s))
                this.sorter = Option.getLabelSorter(false);
            else
                logger.warning("unknown sort order: " + s);
        }

        boolean showOptionCounts = widgetXml.getBoolean("xe:options@show-counts", false);
        // The custom renderer is used only when option counts are requested; otherwise the combo's
        // default renderer stays.
        renderer = showOptionCounts ? new PopupMenuWidget.PopupRenderer() : null;
    }

    private final class
        ContentFlusher implements Runnable
    {
        boolean flushPending;
        private long accessTimestamp;
        private boolean active;

        public void
            run()
        {
            // don't flush after each key press
            if (accessTimestamp + 190 > System.currentTimeMillis()) {
                // If a keystroke came less than 190 ms ago, the check runs again in 100 ms. For
                // example, keys at 0 and 150 ms: the run at about 200 ms sees 340 > 200 and waits,
                // and the run at about 300 ms waits again.
                UIUtilities.invokeNoWait(this, 100);
            } else {
                // validate for length / flush into model
                String text = textField.getText();
                // Text shorter than min-chars is not written, but the pending state is still
                // cleared.
                if (text.length() >= minChars)
                    flushContentIntoModel();
                flushPending = false;
                active = false;
            }
        }

        public void
            flush()
        {
            // contentUpdateActive is inherited; text set while the widget is being filled is not
            // treated as user input.
            if (contentUpdateActive) {
                // ignore changes made during a content update
                return;
            }

            accessTimestamp = System.currentTimeMillis();
            flushPending = true;
            // A run is already scheduled, so only the timestamp and pending flag are refreshed; at
            // most one run is queued at a time.
            if (active)
                return;
            active = true;
            UIUtilities.invokeNoWait(this, 200);
        }
    }

    private final ContentFlusher contentFlusher = new ContentFlusher();

    private final class
        ContentUpdater implements Runnable
    {
        private long accessTimestamp;
        private boolean active;
        private boolean updateContentNow;

        public void
            run()
        {
            // The refresh waits until 500 ms have passed since the last deferral, checking again
            // every 200 ms.
            if (accessTimestamp + 500 > System.currentTimeMillis()) {
                UIUtilities.invokeNoWait(this, 200);
            } else {
                // The flag lets updateContent's check pass during this call even while editing;
                // finally resets both flags even if the update throws.
                updateContentNow = true;
                try {
                    doUpdateContent();
                } finally {
                    updateContentNow = false;
                    active = false;
                }
            }
        }

        public void
            updateContent()
        {
            // While editing, rebuilding the list would disturb the user's typing, so it is
            // deferred.
            if (updateContentNow || ! isEditingStarted()) {
                String oldText = textField.getText();
                int caretPos = textField.getCaretPosition();
                // Rebuilding the items can change the editor text, so the text and caret are saved
                // first and restored afterwards.
                suggestBox.removeAllItems();
                Options options = model.getOptionProvider().setSorter(sorter).getOptions();
                List<Option> optionList = options.getOptions();
                for (int i = 0; i < optionList.size(); i++) {
                    Option option = optionList.get(i);
                    // Options without a value are not offered as suggestions.
                    if (option.getValue() != null) {
                        suggestBox.addItem(option);
                    }
                }
                document.setText(oldText);
                textField.setCaretPosition(caretPos);
                // The model value replaces the field text only if no typed change is still waiting
                // to be flushed, so unflushed input is kept.
                if ( ! contentFlusher.flushPending) {
                    String newText = model.getSourceValue().toDialog();
                    if ( ! newText.equals(oldText)) {
                        document.setText(newText);
                        currentText = newText;
                    }
                }
            } else {
                updateContentLater();
            }
        }

        private void
            updateContentLater()
        {
            // Each deferral pushes the timestamp forward; only the first one schedules a run.
            accessTimestamp = System.currentTimeMillis();
            if ( ! active) {
                active = true;
                UIUtilities.invokeNoWait(this, 500);
            }
        }
    }

    private JTextField textField;

    private final ContentUpdater contentUpdater = new ContentUpdater();

    public void
        insertedTextModified()
    {
        // Validation callbacks for rejected or altered input both flash the invalid colour.
        beepAndBlink(xmlEditor.getInvalidColor());
    }

    public void
        insertRejected()
    {
        beepAndBlink(xmlEditor.getInvalidColor());
    }

    @Override protected void
        createComponents()
    {
        if (xmlEditor.isHeadless())
            return;
        component = this.suggestBox = new JComboBox();
        suggestBox.setEditable(true);
        // The combo's editor is used as a JTextField so the validating document applies to what is
        // typed.
        textField = (JTextField)suggestBox.getEditor().getEditorComponent();
        textField.setDocument(document);

        if (renderer != null) {
            suggestBox.setRenderer(renderer);
        }
        applyStyles(component);
        textField.addFocusListener(this);
    }

    @Override public void
        destroy(boolean removeFromTree)
    {
        if (textField != null)
            textField.removeFocusListener(this);
        document.removeDocumentListener(this);
        super.destroy(removeFromTree);
    }


    @Override protected void
        renderWidgetState(Value value, boolean checkEnabledStates)
    {
        super.renderWidgetState(value, false);

        // The box is disabled only when the value refers to a deleted object.
        boolean widgetEnabled = !value.isDeletedObject();
        if (widgetEnabled != suggestBox.isEnabled())
            suggestBox.setEnabled(widgetEnabled);

        suggestBox.setEditable(!isReadonly());
    }

    @Override protected void
        updateContent(boolean force)
    {
        if (xmlEditor.isHeadless())
            return;
        contentUpdater.updateContent();
    }

    @Override protected boolean
        isValidValue(Value value)
    {
        // Empty and multi values pass without checking the data-type document.
        if (value.isEmpty() || value.isMultiValue())
            return true;
        return document.isValid(value.toString());
    }

    @Override protected Value
        getCurrentValue()
    {
        Value value = model.getSourceValue();
        if (xmlEditor.isHeadless())
            return value;

        String text = textField.getText();
        // Unchanged text returns the model value as it is; only edited text produces a modified
        // clone.
        if (text.equals(currentText))
            return value;

        if (setNullIfEmpty && text.length() == 0) {
            text = null;
        }
        value = value.clone();
        value.setValue(text);
        value.setMultivalue(false);
        value.setValid(document.isValid());
        return value;
    }

    @Override protected void
        stopEditing()
    {
        flushContentIntoModel();
    }

    private void
        flushContentIntoModel()
    {
        // No write when headless, readonly or disabled.
        if (xmlEditor.isHeadless() || isReadonly() || ! textField.isEnabled())
            return;

        String text = textField.getText();
        if (text.equals(currentText))
            return;
        // currentText is updated before any empty-to-null conversion.
        currentText = text;
        if (setNullIfEmpty && text.length() == 0) {
            text = null;
        }
        model.setSourceValueWithCorrectContext(text);
    }

    /* -------------------------------------------------- focus listener */

    public void
        focusGained(FocusEvent e)
    {
        if (xmlEditor.isHeadless())
            return;
        if ( ! isDestroyed()) {
            changeFocus(this, e);
        }
    }

    public void
        focusLost(FocusEvent e)
    {
        // Focus loss writes the text only after editing started, and not during a content update;
        // the focusLost action is still fired during an update.
        if (editingStarted && ! isDestroyed()) {
            if ( ! contentUpdateActive) {
                flushContentIntoModel();
            }
            xmlEditor.fireActionPerformed(this, "focusLost", null);
        }
    }

    /* -------------------------------------------------- document listener */

    public void
        changedUpdate(DocumentEvent e)
    {
    }

    public void
        insertUpdate(DocumentEvent e)
    {
        documentChanged();
    }

    public void
        removeUpdate(DocumentEvent e)
    {
        documentChanged();
    }

    private void
        documentChanged()
    {
        // Validation is skipped before editing starts, during content updates and after destroy.
        if ( ! editingStarted || contentUpdateActive || isDestroyed())
            return;
        // The slot context is set around validation and restored in finally, so a failing
        // validation cannot leave it changed.
        WidgetModel.SlotContext slotContext = model.setSlotContext();
        try {
            validate();
        } catch (Throwable e) {
            logger.log(Level.WARNING,
                "can't validate content of widget: " + widgetXml.cloneMutableFlat() + ": " + e.getMessage(), e);
        } finally {
            model.restoreSlotContext(slotContext);
        }
    }

    @Override public Font
        getDefaultFont()
    {
        return DEFAULT_FONT;
    }
}
