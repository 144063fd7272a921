/*
 * Binds a single-line Swing text field to a widget model value, with typing checked by a
 * validating document built from the "data-type" attribute. Text moves from the model into the
 * field in updateContent, and back into the model through flushContentIntoModel on focus loss, on
 * stopEditing, or on each keystroke when "flush-on-keystroke" is set. The field currentText holds
 * the last text exchanged with the model, and the field's text is compared with it to detect
 * unsaved typing. In a headless editor no text field is created, and the methods that reach it
 * return early.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.uisupport.swing.CueTextField;
import com.evtator.client.uisupport.xmleditor2.TextWidget;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.validation.DocumentValidator;
import com.evtator.client.uisupport.xmleditor2.validation.IntegerNumberDocumentValidator;
import com.evtator.client.uisupport.xmleditor2.validation.IntegerTextDocument;
import com.evtator.client.uisupport.xmleditor2.validation.NumberDocumentValidator;
import com.evtator.client.uisupport.xmleditor2.validation.NumberTextDocument;
import com.evtator.client.uisupport.xmleditor2.validation.StringTextDocument;
import com.evtator.client.uisupport.xmleditor2.validation.TextDocumentValidator;
import com.evtator.client.uisupport.xmleditor2.validation.ValidatingTextDocument;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

/**
 * Widget to edit a string field. You can specify a data type to validate input while editing.
 */
public class EditFieldWidget extends XMLWidget implements FocusListener, DocumentListener, DocumentValidator.ValidationCallback,
    TextWidget
{
  /**
   * Read once, when the class loads, from a fresh JTextField, and returned by getDefaultFont.
   */
  private static final Font DEFAULT_FONT = new JTextField().getFont();
  
  private JTextField textField;
  /**
   * Last text written to or read from the model; a field text different from this means the user
   * has edits not yet flushed.
   */
  private String currentText = "";
  /**
   * When true (the default), an empty field is stored in the model as null instead of an empty
   * string.
   */
  private boolean setNullIfEmpty;
  private ValidatingTextDocument document;
  private boolean validateOnKeystroke;
  private boolean flushOnKeystroke;
  private final Object cueText;
  
  /**
   * Creates the edit field widget.
   * @param widgetXml XML configuration of the widget
   * @param xmlEditor the editor
   * @param dialogPart dialog part
   * @param model widget model
   */
  @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
  public EditFieldWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
    super("editfield", widgetXml, xmlEditor, dialogPart, model, false);
    setNullIfEmpty = widgetXml.getAttrBoolean("set-null-if-empty", true);
    // Passing this as the callback makes rejected or modified inserts call insertRejected or
    // insertedTextModified, which beep and blink.
    document = createDocumentForDataType(this, widgetXml.getAttr("data-type"));
    validateOnKeystroke = widgetXml.getAttrBoolean("validate-on-keystroke", true);
    flushOnKeystroke = widgetXml.getAttrBoolean("flush-on-keystroke", false);
    // The document listener is only needed when keystrokes should trigger validation or flushing.
    if (validateOnKeystroke || flushOnKeystroke) {
      document.addDocumentListener(this);
    }
    cueText = widgetXml.getAttrObject("cuetext");
  }
    
  /**
   * Helper class to resolve cuetext for the CueTextField. Uses the widget to set slot context.
   */
  public static class WidgetCueTextResolver {
    protected final XMLWidget widget;
    protected final Object cueText;
    
    /** Create CueTextResolver for the given widget. */
    public WidgetCueTextResolver(XMLWidget widget, Object cueText) {
      this.widget = widget;
      this.cueText = cueText;
    }

    @Override
    public String toString() {
      // Expression cue texts are evaluated within the widget's slot context on every call, and the
      // previous context is restored even if evaluation throws; any other cue text is only
      // converted to a string.
      if (cueText instanceof XMLEditorExprEvaluator.ExprWrapper) {
        WidgetModel.SlotContext context = widget.model.setSlotContext();
        try {
          return XMLEditor.evalString(cueText, "");
        } finally {
          widget.model.restoreSlotContext(context);
        }
      }
      return TypeConversion.toString(cueText);
    }
  }
  
  @Override
  public JComponent getFocusableSwingComponent() {
    return textField;
  }
  
  @Override
  public void insertedTextModified() {
    beepAndBlink(xmlEditor.getInvalidColor());
  }
  
  @Override
  public void insertRejected() {
    beepAndBlink(xmlEditor.getInvalidColor());
  }

  /**
   * Parses the data type, e.g. "NUMBER(10,2)" gives a number document with precision 10 and 2
   * decimals, "VARCHAR(40)" gives a string document limited to 40 characters, and "INTEGER" must
   * match exactly. Null, unknown types and specifications that throw all fall back to a plain
   * StringTextDocument with no callback.
   */
  static ValidatingTextDocument createDocumentForDataType(DocumentValidator.ValidationCallback callback, String dataType) {
    try {
      if (dataType != null) {
        if (dataType.startsWith("NUMBER")) {
          NumberTextDocument doc = new NumberTextDocument(callback);
          final int digits = parseParam1(dataType, -1);
          final int decimalPlaces = parseParam2(dataType, 0);
          // Plain "NUMBER" or "NUMBER(0)" yields digits of -1 or 0, so no precision is set.
          if (digits > 0) {
            doc.setPrecision(digits, decimalPlaces);
          }
          return doc;
        }
        else if (dataType.equals("INTEGER")) {
          return new IntegerTextDocument(callback);
        }
        else if (dataType.startsWith("VARCHAR(")) {
          StringTextDocument doc = new StringTextDocument(callback);
          final int maxChars = parseParam1(dataType, -1);
          // Unlike NUMBER, a limit of zero is applied, so "VARCHAR(0)" accepts no characters.
          if (maxChars >= 0) {
            doc.setMaxLength(maxChars);
          }
          return doc;
        }
      }
    } catch (RuntimeException e) {
      logger.log(Level.WARNING, "illegal data type specification: " + dataType, e);
    }
    // default for called with null and for illegal strings
    return new StringTextDocument();
  }
  
  /**
   * Attaches a validator for the given data type to the document and returns it, or null if none is applicable.
   */
  static DocumentValidator attachDocumentValidator(AbstractDocument document, DocumentValidator.ValidationCallback callback,
      String dataType) {
    // Uses the same parsing rules as createDocumentForDataType but attaches a validator to an
    // existing document, returning null instead of a default for null, unknown or failing types.
    try {
      if (dataType == null) {
        return null;
      }
      if (dataType.startsWith("NUMBER")) {
        NumberDocumentValidator validator = new NumberDocumentValidator(document, callback);
        final int digits = parseParam1(dataType, -1);
        final int decimalPlaces = parseParam2(dataType, 0);
        if (digits > 0) {
          validator.setPrecision(digits, decimalPlaces);
        }
        return validator;
      }
      else if (dataType.equals("INTEGER")) {
        return new IntegerNumberDocumentValidator(document, callback);
      }
      else if (dataType.startsWith("VARCHAR(")) {
        TextDocumentValidator validator = new TextDocumentValidator(document, callback);
        final int maxChars = parseParam1(dataType, -1);
        if (maxChars >= 0) {
          validator.setMaxLength(maxChars);
        }
        return validator;
      }
    } catch (RuntimeException e) {
      logger.log(Level.WARNING, "illegal data type specification: " + dataType, e);
    }
    return null;
  }
  
  /**
   * Returns the text between '(' and the first comma after it, or the closing ')' when there is no
   * comma, e.g. "NUMBER(10,2)" gives 10 and "VARCHAR( 40 )" gives 40 after trimming. A missing ')'
   * or a non-numeric value yields the default.
   */
  private static int parseParam1(String dataType, int defaultValue) {
    if (!dataType.endsWith(")")) {
      return defaultValue;
    }
    int pos = dataType.indexOf('(');
    if (pos == -1) {
      return defaultValue;
    }
    int end = dataType.indexOf(',', pos);
    if (end == -1) {
      end = dataType.length() - 1;
    }
    try {
      return Integer.parseInt(dataType.substring(pos + 1, end).trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
  
  /**
   * Returns the text between the first comma after '(' and the final ')', e.g. "NUMBER(10,2)"
   * gives 2, while "NUMBER(10)" has no comma and gives the default.
   */
  private static int parseParam2(String dataType, int defaultValue) {
    if (!dataType.endsWith(")")) {
      return defaultValue;
    }
    int pos = dataType.indexOf('(');
    if (pos == -1) {
      return defaultValue;
    }
    pos = dataType.indexOf(',', pos);
    if (pos == -1) {
      return defaultValue;
    }
    int end = dataType.length() - 1;
    try {
      return Integer.parseInt(dataType.substring(pos + 1, end).trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  
  @Override
  protected void createComponents() {
    // textField stays null when headless, which is why other methods check isHeadless or null
    // before using it.
    if (xmlEditor.isHeadless()) {
      return;
    }
    // The field shares the validating document, so every edit passes through the data-type checks.
    component = textField = createTextFieldComponent();
    int textAlign = style.getTextAlign();
    if (textAlign != 10) {
      // Otherwise keep the text field's default alignment.
      textField.setHorizontalAlignment(textAlign);
    }
    CSSwingUtilities.setupTextComponentNavigationAdditions(textField);
    applyStyles(component);
    // Registering the focus listener is what lets focusLost flush typed text into the model.
    textField.addFocusListener(this);
  }
  
  protected JTextField createTextFieldComponent() {
    if (cueText != null) {
      // The resolver is stored instead of a string, so the cue text is recomputed from the current
      // slot context whenever it is painted.
      CueTextField field = new CueTextField(document, "", 10);
      field.getCueTextPainter().setCueText(new WidgetCueTextResolver(this, cueText));
      return field;
    } else {
      return new JTextField(document, "", 10);
    }
  }

  
  /**
   * Removes our focus and document listeners.
   */
  @Override
  public void destroy(boolean removeFromTree) {
    // textField is null in headless mode, but the document always exists.
    if (textField != null) {
      textField.removeFocusListener(this);
    }
    document.removeDocumentListener(this);
    super.destroy(removeFromTree);
  }
  
  @Override
  protected void renderWidgetState(Value value, boolean checkEnabledStates) {
    // Enabled state is decided here rather than by the superclass: a deleted object disables the
    // field, while read-only only makes it non-editable.
    super.renderWidgetState(value, false);
    boolean widgetEnabled = !value.isDeletedObject();
    if (widgetEnabled != textField.isEnabled()) {
      textField.setEnabled(widgetEnabled);
    }
    textField.setEditable(!isReadonly());
  }
  
  @Override
  protected void updateContent(boolean force) {
    if (xmlEditor.isHeadless()) {
      return;
    }
		String oldText = textField.getText();
		// Unsaved typing makes the field text differ from currentText, and the model value is then
		// not pushed, so the user's edits are not overwritten.
		if (!TypeConversion.equals(currentText, oldText)) {
			return;
		}
		String newText = model.getSourceValue().toDialog();
		
		// Note: If value has not changed in field: Do not touch the field.
		if (!newText.equals(oldText)) {
			// currentText is updated together with the field so later comparisons treat field and
			// model as in sync; select(0, 0) clears any selection.
			document.setText(newText);
			currentText = newText;
			textField.select(0, 0);
		}
    if (cueText != null) {
      // repaint so that an active cue text follows changes of the source value
      textField.repaint();
    }
	}
  
  @Override
  protected boolean isValidValue(Value value) {
    // Empty and multi-valued values are accepted without asking the document; any other value is
    // checked as a string against the data-type rules.
    if (value.isEmpty() || value.isMultiValue()) {
      return true;
    }
    return document.isValid(value.toString());
  }
  
  @Override
  protected Value getCurrentValue() {
    Value value = model.getSourceValue();
    if (xmlEditor.isHeadless()) {
      return value;
    }
    String text = textField.getText();
    // Only unflushed typing changes the result; the value is cloned so the model's own value is
    // left untouched, and nothing is written back here.
    if (!text.equals(currentText)) {
      if (setNullIfEmpty && text.length() == 0) {
        text = null;
      }
      value = value.clone();
      value.setValue(text);
      value.setMultivalue(false);
      value.setValid(document.isValid());
    }
    return value;
  }
  
  @Override
  protected void stopEditing() {
    flushContentIntoModel();
  }
	
  private void flushContentIntoModel() {
	  // Writes only when the field is editable and enabled; currentText is set before the model
	  // write so that a later updateContent finds the field in sync.
	  if (!xmlEditor.isHeadless() && !isReadonly() && textField.isEnabled()) {
      String text = textField.getText();
      if (!text.equals(currentText)) {
        currentText = text;
        if (setNullIfEmpty && text.length() == 0) {
          text = null;
        }
        model.setSourceValueWithCorrectContext(text);
      }
	  }
	}
	
  @Override
  public void focusGained(FocusEvent e) {
    if (xmlEditor.isHeadless()) {
      return;
    }
    // Selecting all text on focus is skipped before editing starts, during content updates and
    // after destroy.
    if (editingStarted && !contentUpdateActive && !isDestroyed()) {
      textField.selectAll();
    }
    if (!isDestroyed()) {
      changeFocus(this, e);
    }
  }
  
  @Override
  public void focusLost(FocusEvent e) {
    // Leaving the field is the usual moment edits reach the model when flush-on-keystroke is off.
    if (editingStarted && !contentUpdateActive && !isDestroyed()) {
      flushContentIntoModel();
    }
  }
	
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
    // Document events are ignored before editing has started, while contentUpdateActive is set,
    // and after destroy.
    if (!editingStarted || contentUpdateActive || isDestroyed()) {
      return;
    }
    if (validateOnKeystroke) {
      // Validation runs within the widget's slot context; any Throwable is logged rather than
      // propagated into the document event, and the context is always restored.
      WidgetModel.SlotContext slotContext = model.setSlotContext();
      try {
        validate();
      } catch (Throwable e) {
        logger.log(Level.WARNING, "can't validate content of widget: " + widgetXml.cloneMutableFlat() + ": " + e.getMessage(), e);
      } finally {
        model.restoreSlotContext(slotContext);
      }
    }
    // Flushing runs after validation, so with both options set each keystroke is first validated
    // and then written to the model.
    if (flushOnKeystroke) {
      flushContentIntoModel();
    }
  }
  
  
  @Override
  public Font getDefaultFont() {
    return DEFAULT_FONT;
  }

  @Override
  public JTextComponent getTextComponent() {
    return textField;
  }
}
