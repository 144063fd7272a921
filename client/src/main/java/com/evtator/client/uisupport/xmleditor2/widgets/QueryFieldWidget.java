/*
 * A free-text query field for the XML editor that pushes typed text into a widget model after a
 * pause, and pulls model changes back into the field without overwriting text the user is still
 * typing. Keystrokes reach a document listener, which can validate and then asks a delayed flusher
 * to write the text into the model once it reaches the minimum length; focus loss and stopEditing
 * flush at once. Model-to-field updates go through an inner updater that applies them directly
 * when editing has not started, and otherwise defers them until no outside update has arrived for
 * 500 ms. currentText is shared by both directions to tell real changes from echoes. In headless
 * mode no text field is created and most methods return early.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.uisupport.swing.CueTextField;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.validation.DocumentValidator;
import com.evtator.client.uisupport.xmleditor2.validation.ValidatingTextDocument;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * String properties with free input. Entries are checked against data-type, if specified.
 * 
 * <ul><li><b>min-chars</b>: number of chars required for the text to be flushed into the model
 * (default: 0).
 * </li><li><b>set-null-if-empty</b>: whether to set null if empty (default: true)
 * </li><li><b>data-type</b>: type of input, used to create the validating document
 * </li><li><b>validate-on-keystroke</b>: whether to validate on each change (default: true)
 * </li><li><b>title</b>: widget title
 * </li><li><b>cuetext</b>: text to show when empty and not focused
 * </li><li><b>is-for-filter</b>: hide if the text is empty and there are no result assets
 * (default: false)
 * </li><li><b>delay-ms</b>: pause before flushing the text into the model (default: 400)
 * </li>
 * </ul>
 */
public class QueryFieldWidget extends XMLWidget implements FocusListener, DocumentValidator.ValidationCallback
{
    /**
     * Font of a plain JTextField, read once when the class loads and returned as this widget's
     * default font.
     */
    private static final Font DEFAULT_FONT = new JTextField().getFont();

    private JTextField textField;
    /**
     * Last text known to match the model. Flushing and getCurrentValue compare against it, so
     * unchanged text causes no model write and no cloned value.
     */
    private String currentText = ""; // remember for text change detection
    private boolean setNullIfEmpty; // whether to set null in model for empty String
    private ValidatingTextDocument document;
    private int minChars;
    private boolean validateOnKeystroke;

    private final Object cueText;
    private final String title;

    private boolean isForFilter; // Hide if filter text is empty.

    private DelayedUpdater contentFlusher;

    /**
     * The single updater for model-to-field syncing. Its timestamp and active flag persist across
     * calls.
     */
    private final ContentUpdater contentUpdater = new ContentUpdater();

    //------------------------------------------------------------------------------------------------------
    public QueryFieldWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("queryfield", widgetXml, xmlEditor, dialogPart, model, false);

        this.minChars = widgetXml.getAttrInt("min-chars", 0);
        this.setNullIfEmpty = widgetXml.getAttrBoolean("set-null-if-empty", true);
        // Created before createComponents, so the text field built there wraps this document. The
        // listener below is attached to the same document.
        this.document = EditFieldWidget.createDocumentForDataType(this, widgetXml.getAttr("data-type"));
        this.validateOnKeystroke = widgetXml.getAttrBoolean("validate-on-keystroke", true);
        this.cueText = widgetXml.getAttrObject("cuetext");
        this.title = widgetXml.getAttr("title");
        this.isForFilter = XMLEditor.getBooleanAttr(widgetXml, "is-for-filter", false);

        // Pause before updating search query.
        int delay = widgetXml.getAttrInt("delay-ms", 400);
        // Scheduled through updateLater on document changes. The length check runs at flush time:
        // with min-chars 3, "ab" is not written and "abc" is. Text shortened below min-chars
        // reaches the model only through focus loss or stopEditing.
        contentFlusher = new DelayedUpdater(delay, new Runnable() {
            @Override
            public void run()
            {
                String text = textField.getText();
                if (text.length() >= minChars)
                {
                    flushContentIntoModel();
                }
            }
        });

        // In headless mode no listener is attached, so document changes never schedule a flush.
        if (!xmlEditor.isHeadless() )
            this.document.addDocumentListener(new DocumentListener()
            {
                public void removeUpdate(DocumentEvent e)
                {
                    update();
                }
                public void insertUpdate(DocumentEvent e)
                {
                    update();
                }
                public void changedUpdate(DocumentEvent e)
                {
                    update();
                }

                private void update()
                {
                    // Ignores changes before editing starts, changes made while a content update
                    // is active, and changes after destroy. This keeps model-driven text from
                    // being flushed back as user input.
                    if (!editingStarted || contentUpdateActive || isDestroyed())
                        return;

                    if (validateOnKeystroke)
                    {
                        // Validation runs with the model's slot context set, and the context is
                        // restored in finally even if validate throws. A failure is only logged,
                        // and the flush is still scheduled.
                        WidgetModel.SlotContext slotContext = QueryFieldWidget.this.model.setSlotContext();
                        try
                        {
                            validate();
                        }
                        catch (Throwable e)
                        {
                            logger.log(Level.WARNING, "can't validate content of widget: " + QueryFieldWidget.this.widgetXml.cloneMutableFlat() + ": " + e.getMessage(), e);
                        }
                        finally
                        {
                            QueryFieldWidget.this.model.restoreSlotContext(slotContext);
                        }
                    }

                    contentFlusher.updateLater();
                }
            });
    }

    //------------------------------------------------------------------------------------------------------
    private final class ContentUpdater implements Runnable
    {
        /** Last updateContent() timestamp. */
        private long accessTimestamp;
        /** Whether runnable is active. */
        private boolean active;
        /** Whether runnable is active to update content. */
        private boolean updateContentNow;

        public void run()
        {
            // If updateContentLater was called within the last 500 ms, retry in 200 ms instead of
            // applying. For example, calls at t=0 and t=300 give checks at 500 and 700, which both
            // see 300+500 > now. The check at 900 then applies the update.
            if (accessTimestamp + 500 > System.currentTimeMillis())
            {
                // Recently updating document from outside.
                UIUtilities.invokeNoWait(this, 200);
            }
            else
            {
                // updateContentNow forces the direct branch of updateContent. The finally block
                // clears it and active so that a later call can schedule again.
                updateContentNow = true;
                try
                {
                    doUpdateContent();
                }
                finally
                {
                    updateContentNow = false;
                    active = false;
                }
            }
        }

        /**
         * Updates the component content.
         */
        public void updateContent()
        {
            // Applies at once when called from the deferred run, or before editing has started.
            if (updateContentNow || !isEditingStarted())
            {
                // Update direct.
                if (!contentFlusher.isUpdatePending())
                {
                    // Otherwise the pending text content would be overwritten by model text.
                    String newText = model.getSourceValue().toDialog();
                    // The document is set only when the text differs. currentText is updated
                    // alongside it, so the model text is not later taken for a user change.
                    if (!newText.equals(textField.getText()))
                    {
                        document.setText(newText);
                        currentText = newText;
                    }
                }
            }
            else
            {
                // Update later.
                updateContentLater();
            }
        }

        private void updateContentLater()
        {
            accessTimestamp = System.currentTimeMillis();
            // At most one deferred run is queued; further calls only move the timestamp forward.
            if (!active)
            {
                active = true;
                UIUtilities.invokeNoWait(this, 500);
            }
        }
    }       // class ContentUpdater

    // implements ValidationCallback -------------------------------------------------------------
    /** {@inheritDoc} */
    public void insertedTextModified()
    {
        beepAndBlink(xmlEditor.getInvalidColor());
    }

    /** {@inheritDoc} */
    public void insertRejected()
    {
        beepAndBlink(xmlEditor.getInvalidColor());
    }

    //------------------------------------------------------------------------------------------------------
    protected void createComponents()
    {
        if (xmlEditor.isHeadless())
            return;

        this.textField = createTextFieldComponent();
        // Without a title the text field is the component itself. With a title it is wrapped in a
        // transparent panel with a titled border; border styles then go to the wrapper, while
        // color and font styles go to the field.
        if (title == null)
            this.component = textField;
        else
        {
            JComponent panel = new TransparentPanel(new BorderLayout());
            panel.add(textField, BorderLayout.CENTER);
            panel.setBorder(BorderFactory.createTitledBorder(this.title));
            this.component = panel;
        }

        applyColorStyles(textField, style);
        applyFontStyle(textField, style);
        applyBorderStyles(component, style);
        textField.addFocusListener(this);
    }

    /**
     * Create the EditField component.
     */
    protected JTextField createTextFieldComponent()
    {
        // The cue text field shares the same validating document as the plain field, so validation
        // works the same either way.
        if (cueText != null)
        {
            CueTextField field = new CueTextField(this.document, "", 10);
            field.getCueTextPainter().setCueText(new EditFieldWidget.WidgetCueTextResolver(this, this.cueText));
            return field;
        }
        return new JTextField(this.document, "", 10);
    }

    //------------------------------------------------------------------------------------------------------
    /** {@inheritDoc} */
    public void destroy(boolean removeFromTree)
    {
        // textField is null in headless mode, hence the check.
        if (textField != null) textField.removeFocusListener(this);
        super.destroy(removeFromTree);
    }

    //------------------------------------------------------------------------------------------------------
    protected void renderWidgetState(Value value, boolean checkEnabledStates)
    {
        // Always passes false for checkEnabledStates. The field is disabled only for a deleted
        // object, and made non-editable when the widget is read-only.
        super.renderWidgetState(value, false);

        boolean widgetEnabled = !value.isDeletedObject();
        if (widgetEnabled != textField.isEnabled()) textField.setEnabled(widgetEnabled);
        textField.setEditable(!isReadonly());
    }

    //------------------------------------------------------------------------------------------------------
    protected void updateContent(boolean force)
    {
        if (xmlEditor.isHeadless())
            return;

        contentUpdater.updateContent();

        if (cueText != null)
            textField.repaint(); // Cue text might depend on other widget values.
    }

    /**
     * Checks whether content in dialog is valid.
     */
    protected boolean isValidValue(Value value)
    {
        // Empty and multi-value values count as valid without a check. Any other value is tested
        // against the data-type document.
        return (value.isEmpty() || value.isMultiValue()) ? true : document.isValid(value.toString());
    }

    /**
     * Returns the value from the dialog.
     */
    protected Value getCurrentValue()
    {
        // In headless mode the model value is returned as is. Otherwise, when the text differs
        // from currentText, a clone carries the typed text, so the model's own value is left
        // untouched. Empty text becomes null if set-null-if-empty is on.
        Value value = model.getSourceValue();
        if (xmlEditor.isHeadless())
            return value;

        String text = textField.getText();
        if (!text.equals(this.currentText))
        {
            if (this.setNullIfEmpty && text.length() == 0)
                text = null;
            value = value.clone();
            value.setValue(text);
            value.setMultivalue(false);
            value.setValid(this.document.isValid());
        }

        return value;
    }

    //------------------------------------------------------------------------------------------------------
    /**
     * Updates the model before stopping edit actions.
     */
    protected void stopEditing()
    {
        flushContentIntoModel();
    }

    private void flushContentIntoModel()
    {
        // Read-only or disabled fields never write back. currentText takes the raw text before the
        // null conversion, so an emptied field stores "" there and null in the model.
        if (xmlEditor.isHeadless() || isReadonly() || !textField.isEnabled())
            return;

        String text = textField.getText();
        if (!text.equals(this.currentText))
        {
            this.currentText = text;
            if (this.setNullIfEmpty && text.length() == 0) text = null;
            this.model.setSourceValueWithCorrectContext(text);
        }
    }

    //------------------------------------------------------------------------------------------------------
    /** {@inheritDoc} */
    public void focusGained(FocusEvent e)
    {
        if (xmlEditor.isHeadless())
            return;

        if (isDestroyed())
            return;

        changeFocus(this, e);
    }

    /** {@inheritDoc} */
    public void focusLost(FocusEvent e)
    {
        // Before editing starts, or after destroy, focus loss neither flushes nor fires the
        // focusLost action.
        if (!editingStarted || isDestroyed())
            return;

        // This flush ignores min-chars, so short text still reaches the model when focus leaves.
        // It is skipped while a content update is active.
        if (!contentUpdateActive)
            flushContentIntoModel();

        // Announce a new content after each focusLost.
        xmlEditor.fireActionPerformed(this, "focusLost", null);
    }

    @Override
    public Font getDefaultFont()
    {
        return DEFAULT_FONT;
    }

    @Override
    protected boolean checkHideConditions()
    {
        // With is-for-filter set, an empty field is hidden when the "altresults" slot holds
        // exactly one node whose has-result-assets is false or absent. Otherwise the base hide
        // rules decide.
        if (isForFilter && this.textField.getText().length() == 0)
        {
            AXml[] altResults = xmlEditor.getSlot("altresults");
            if (altResults != null && altResults.length == 1 && !altResults[0].getAttrBoolean("has-result-assets", false))
                return true;
        }

        return super.checkHideConditions();
    }
}       // class QueryFieldWidget
