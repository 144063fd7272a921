/*
 * Shows a date, a query-by-example date spec or a query condition as read-only text, and lets the
 * user change it through a dialog opened by a click or the space key. The mode attribute (edit,
 * qbe or search; edit by default) decides how the source is read for display and which dialog
 * opens. It also decides whether the result is written as one value or as query condition
 * attributes. Before rendering, updateContent may move the model's date to the fixed time.
 * flushContentIntoModel and flushQueryConditionIntoModel write dialog results back and fire the
 * optional action. The static helpers turn query-by-example specs and date differences into
 * localized text.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.Ref;
import com.evtator.client.support.application.Localize;
import com.evtator.client.uisupport.dateeditor.DateEditorDialog;
import com.evtator.client.uisupport.dateeditor.DateSearchDialog;
import com.evtator.client.uisupport.swing.CueTextField;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.EnumAttribute;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.XsDateTime;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Input field for a date/datetime value.
 * Shows the formatted value, which can be 
 * changed using a date editor or a query by example dialog.
 * Supports a fixed time (e.g. "23:59" for end dates).
 * 
 * @evtator-layout-attribute mode "{@link com.evtator.client.uisupport.xmleditor2.widgets.EditDateWidget.Mode}"
 * The mode for this edit widget (search, qbe or edit). Defines also what kind of value source can be used.
 *  
 * @evtator-layout-attribute @fixed-time "String"
 * Fixed time in format HH:mm, like "23:59"
 * 
 * @evtator-layout-attribute source "JXPath"
 * The source path, can be:
 * <ul>
 * <li><tt>mode="edit"</tt>:
 * a node or an attribute holding a date/datetime value.</li>
 * <li><tt>mode="qbe"</tt>:
 * a node or an attribute holding a query by example value.</li>
 * <li><tt>mode="search"</tt>:
 * a query condition node with the attributes op, value, op2 and value2.</li>
 * </ul>
 * 
 * @evtator-layout-attribute action "String"
 * If such an action is defined it will be fired after the value has been changed.
 */
public class EditDateWidget extends XMLWidget implements FocusListener {


    /**
     * The font of a fresh JTextField is taken once at class load and returned by getDefaultFont.
     */
    private static final Font DEFAULT_FONT = new JTextField().getFont();

    private enum Mode {
        SEARCH,
        QBE,
        EDIT,
    }
    
    /**
     * The mode of the widget (defaults to EDIT).
     */
    private EnumAttribute<Mode> mode = new EnumAttribute<>();

    /**
     * Fixed time in format HH:mm, like "23:59"
     */
    private String fixedTime;
    
    /**
     * Action fired after the value has been changed.
     */
    private String action;

    
    /**
     * Remains null in headless mode, because createComponents returns before creating it.
     */
    private JTextField textField;

    
    /**
     * Kept in a field so renderWidgetState can detach and reattach it as the readonly state
     * changes.
     */
    private TextFieldMouseListener mouseListener;
    
    
    /**
     * The cue text, either a string or an expression evaluated against the XML.
     */
    private final Object cueText;
    
    
    public EditDateWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("editdate", widgetXml, xmlEditor, dialogPart, model, false);
        
        // Parse errors are only logged. EDIT is passed as the default, and the null check below
        // forces it when nothing is set.
        this.mode.set(widgetXml, "mode", Mode.class, Mode.EDIT, new LogErrorHandler(logger));
        if (this.mode.getValue() == null) {
            // setting constant default value if no value returned (cannot be set in the "set" method)
            this.mode.set(Mode.EDIT);
        }
        // Null when the attribute is absent, which turns off the time adjustment in updateContent.
        this.fixedTime = widgetXml.get("@fixed-time", null);
        this.cueText = widgetXml.getAttrObject("cuetext");
    }

    
    @Override
    protected void createComponents() {
        if (xmlEditor.isHeadless()) {
            return;
        }
        // In headless mode no Swing parts are built, and action stays null.
        component = textField = createTextFieldComponent();        
        textField.addFocusListener(this);
        
        applyStyles(component);
        // The field is measured with a long sample text, and that size is fixed as preferred and
        // minimum size. Clearing the text afterwards does not shrink it.
        textField.setText("30.09.06, 23:59x"); // most likely longest text (size calculation)
        Dimension dim = textField.getPreferredSize();
        textField.setText("");
        textField.setPreferredSize(dim);
        textField.setMinimumSize(dim);
        
        backgroundColor = textField.getBackground();
        foregroundColor = textField.getForeground();
         
        // The text can't be typed; values change only through the dialogs opened by mouse or space
        // key.
        textField.setEditable(false);
        mouseListener = new TextFieldMouseListener();
        textField.addMouseListener(mouseListener);
        // This key listener stays attached in every state. The flush methods check readonly and
        // enabled state before writing anything.
        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    openDateDialog();
                }
            }
        });
        
        // The action is read here, so it stays null when the component is never created.
        this.action = widgetXml.getAttr("action");
    }


    /**
     * Create the {@link javax.swing.JTextField} component.<br/>
     * In case the attribute "cuetext" is defined the {@link CueTextField}
     * is created instead of the plain {@link JTextField}.
     * 
     * @return The concrete {@link javax.swing.JTextField} component.
     */
    protected JTextField createTextFieldComponent() {
        // When a cue text is given, it is painted even while focused and resolved against this
        // widget on each paint.
        if (this.cueText != null) {
            CueTextField field = new CueTextField();
            field.getCueTextPainter().setPaintCueTextWhenFocused(true);
            field.getCueTextPainter().setCueText(new EditFieldWidget.WidgetCueTextResolver(this, this.cueText));
            return field;
        }
        
        return new JTextField();
    }


    @Override
    public void destroy(boolean removeFromTree) {
        if (textField != null) {
            textField.removeMouseListener(mouseListener); 
        }
        super.destroy(removeFromTree);
    }


    @Override
    protected void renderWidgetState(Value vals, boolean checkEnabledStates) {
        super.renderWidgetState(vals, false);  // don't change the enabled state even when the sourceValue is globally readonly
        
        // The field is disabled only for a deleted object. A readonly source leaves it enabled but
        // without click handling.
        boolean widgetEnabled = vals.isDeletedObject()? false: true;
        if (widgetEnabled != textField.isEnabled()) {
            textField.setEnabled(widgetEnabled);
        }
        
        // Removing before adding keeps the listener from being registered twice across repeated
        // renders.
        textField.removeMouseListener(mouseListener);
        if (!isReadonly()) {
            textField.addMouseListener(mouseListener);
        }
    }
    
    


    @Override
    protected void updateContent(boolean force) {
        if (xmlEditor.isHeadless()) {
            return;
        }
        // The fixed time is applied only when editing has not started and the source holds a date.
        // With fixedTime "23:59" and a source date of 30 Sep 2006 10:15:30, the model becomes 30
        // Sep 2006 23:59:00 as an xs:dateTime string. A malformed fixed time such as "23" (no
        // colon) throws and is only logged.
        if (!isEditingStarted() && fixedTime != null) {
            Date d = model.getSourceValue().toDate();
            if (d != null) {
                try {
                    String[] fixedTimeParts = fixedTime.split(":");
                    int fixedTimeHours = Integer.parseInt(fixedTimeParts[0]);
                    int fixedTimeMinutes = Integer.parseInt(fixedTimeParts[1]);
                    
                    // The calendar uses the default time zone and locale, so the hour is set in
                    // local time.
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(d);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MINUTE, fixedTimeMinutes);
                    cal.set(Calendar.HOUR_OF_DAY, fixedTimeHours);
                    d = cal.getTime();
                    model.setSourceValue(XsDateTime.fromDate(XsDateTime.XsDateTimeType.DATE_TIME, d).toString());  // not via DateFormatUtil!
                    logger.info("Adjusted date to " + d);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not set fixed time", e);
                }
            }
        }
        
        // update dialog
        String newText = null;
        // In search mode the first source XML that contains the condition node provides the text.
        // With no source XMLs the field shows an empty string.
        if (Mode.SEARCH == mode.getValue()) {
            if (model.getRefPathSourceXmls() != null) {
                // query condition display handling
                String sourceKey = model.getSourceNodeKey();
                for (AXml sourceXml: model.getRefPathSourceXmls()) {
                    if (sourceXml != null) {
                        AXml conditionNd = sourceXml.find(sourceKey);
                        if (conditionNd != null) {
                            newText = getDialogString(conditionNd);
                            break;
                        }
                    }
                }
            }
        } else {
            // Edit and qbe modes render the source value string directly.
            newText = getDialogString(model.getSourceValue().toString());
        }
        if (newText == null) {
            newText = "";
        }
        // The text is set only when it differs, which avoids needless repaints and caret resets.
        if (!newText.equals(textField.getText())) {
            textField.setText(newText);
        }
        if (this.cueText != null) {
            // the cue text may depend on the model, so repaint
            textField.repaint();
        }
    }
    

    private void flushContentIntoModel(String xmlValue) {
        // Nothing is written while the widget is readonly or disabled; the field then keeps its
        // old text.
        if (!isReadonly() && textField.isEnabled()) {
            // update model only in a non-readonly context
            String dialogValue = getDialogString(xmlValue);
            if (dialogValue == null) {
                dialogValue = "";
            }
            // The model is written with the raw spec, while the field shows its formatted form.
            // The caret is put at 0 so a long text shows its start.
            model.setSourceValueWithCorrectContext(xmlValue);
            textField.setText(dialogValue);
            textField.setCaretPosition(0);
            if (action != null) {
                xmlEditor.fireActionPerformed(this, action, null);
            }
        }
    }
    

    private void flushQueryConditionIntoModel(final DateSearchDialog dialog) {
        if (!isReadonly() && textField.isEnabled()) {
            // update model only in a non-readonly context
            
            // get query condition node of the target of this field
            final Ref<AXml> condition = new Ref<AXml>();
            
            // The slot context is saved and restored in finally, so it is reset even if the
            // handler throws.
            WidgetModel.SlotContext slotContext = model.setSlotContext();
            try {
                model.setSourceValues(new WidgetModel.SourceHandler() {
                    @Override
                    public void handle(String sourceKey, AXml[] sourceXmls) {
                        if (sourceXmls == null) {
                            // ignore source values which cannot be evaluated
                            return;
                        }
                        // The attribute part of the key is removed, so the condition is created as
                        // an element. Each source XML gets the dialog's condition, and the
                        // reference keeps the last one for display.
                        sourceKey = CXmlUtil.stripAttributeFromKey(sourceKey);
                        for (AXml sourceXml: sourceXmls) {
                            if (sourceXml != null) {
                                AXml conditionNd = sourceXml.create(sourceKey);
                                dialog.setQueryCondition(conditionNd);
                                condition.set(conditionNd);
                            }
                        }
                    }
                });
            } finally {
                model.restoreSlotContext(slotContext);
            }
            textField.setText(getDialogString(condition.get()));
            textField.setCaretPosition(0);
            if (action != null) {
                xmlEditor.fireActionPerformed(this, action, null);
            }
        }
    }

    
    /**
     * Null passes through. In QBE mode a "..." splits the value into a range: for "x...y", from is
     * built from "x" and to from the text three characters after the dots. SEARCH mode throws, so
     * this overload must only be used outside search mode.
     */
    private String getDialogString(String value) {
        if (value == null) {
            return value;
        }
        switch (mode.getValue()) {
        case QBE: {
            int idx = value.indexOf("...");
            if (idx < 0) {
                return getSearchPartDialogString(value, this.xmlEditor);
            } else {
                String from = getSearchPartDialogString(value.substring(0, idx), this.xmlEditor);
                String to = getSearchPartDialogString(value.substring(idx + 3), this.xmlEditor);
                return from + " " + xmlEditor.getLocalizedString("xmleditor-upto") + " " + to;
            }
        }
        case EDIT: {
            Date d = TypeConversion.toDate(value);
            if (d != null) {
                // In EDIT mode an unparsable value shows as an empty string rather than null.
                return DateFormatUtil.format(d, "short", "short");
            }
            return "";
        }
        default: throw new IllegalStateException();
        }
    }    
    

    /**
     * Op defaults to "=". Whenever op2 is present the range text is produced regardless of op. Any
     * other single op, such as ">=" alone, shows "?".
     */
    private String getDialogString(AXml conditionNd) {
        if (conditionNd == null) {
            return null;
        }
        // from/smaller than/greater than
        String op1 = conditionNd.getAttr("op", "=");
        String op2 = conditionNd.getAttr("op2");
        String value1 = conditionNd.getAttr("value");
        String value2 = conditionNd.getAttr("value2");
        String from = getSearchPartDialogString(value1, this.xmlEditor);
        String to = getSearchPartDialogString(value2, this.xmlEditor);
        if (op1 != null && op2 != null) {
            return from + " " + xmlEditor.getLocalizedString("xmleditor-upto") + " " + to;
        } else if ("=".equals(op1)) {
            return from;
        } else if ("<".equals(op1)) {
            return xmlEditor.getLocalizedString("xmleditor-smallerthan") + " " + from;
        } else if (">".equals(op1)) {
            return xmlEditor.getLocalizedString("xmleditor-greaterthan") + " " + from;
        } else {
            return "?";
        }
    }




    /**
     * Returns the localized display text of a single query by example date value,
     * or null if the date difference cannot be parsed.
     */
    public static String getSearchPartDialogString(String value, Localize localize) {
        // Returns null when no value is given.
        if (value == null) {
            return null;
        }
        
        StringBuffer buf = new StringBuffer();
        
        // leading flags up to the first digit
        String flagPart = null;
        // The flag part is everything before the first digit, or the whole value if it has no
        // digit at all.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                flagPart = value.substring(0, i);
                break;
            }
        }
        if (flagPart == null) {
            flagPart = value;
        }
        
        // Only one comparison word is added, and "<" wins over ">" when both occur.
        if (flagPart.indexOf('<') >= 0) {
            buf.append(localize.getLocalizedString("xmleditor-smallerthan", new Object[0]) + " ");
        } else if (flagPart.indexOf('>') >= 0) {
            buf.append(localize.getLocalizedString("xmleditor-greaterthan", new Object[0]) + " ");
        }
        if (flagPart.indexOf('n') >= 0) {
            buf.append(localize.getLocalizedString("xmleditor-now", new Object[0]) + " ");
        }
        if (flagPart.indexOf('m') >= 0) {
            buf.append(localize.getLocalizedString("xmleditor-today", new Object[0]) + " ");
        }
        
        String datePart = value.substring(flagPart.length());
        
        boolean isPlus = flagPart.indexOf('+') >= 0;
        boolean isMinus = flagPart.indexOf('-') >= 0;
        
        // Without a sign the rest is read as an absolute date. If it does not parse, only the flag
        // words remain.
        if (!isPlus && !isMinus) {
            Date d = TypeConversion.toDate(datePart);
            if (d != null) {
                buf.append(DateFormatUtil.format(d, "short", "short"));
            }
        } else {
            if (isPlus) {
                buf.append("+ ");
            } else {
                buf.append("- ");
            }
            // A difference whose fields are not numeric makes the whole result null. For
            // "m+03.00.0000 00:00" the result is the xmleditor-today text, "+ ", then "3" and the
            // xmleditor-days text.
            try {
                buf.append(formatDateDiff(datePart, localize));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return buf.toString();
    }
    

    /**
     * Formats a date difference given as "dd.MM.yyyy HH:mm" into localized text, leaving out zero parts.
     */
    public static String formatDateDiff(String diffStr, Localize localize) {
        // The fields are read at fixed positions: day 0-2, month 3-5, year 6-10, hour 11-13 and
        // minute 14-16. For "02.01.0000 12:00" the result is 1 month, 2 days, 12 hours with the
        // localized unit words, and the zero year is left out.
        int diffDay = Integer.parseInt(diffStr.substring(0, 2));
        int diffMonth = Integer.parseInt(diffStr.substring(3, 5));
        int diffYear = Integer.parseInt(diffStr.substring(6, 10));
        int diffHour = Integer.parseInt(diffStr.substring(11, 13));
        int diffMinute = Integer.parseInt(diffStr.substring(14, 16));
        
        StringBuffer buf = new StringBuffer();
        if (diffYear != 0) {
            buf.append(diffYear + " " + localize.getLocalizedString("xmleditor-years", new Object[0]) + " ");
        }
        if (diffMonth != 0) {
            buf.append(diffMonth + " " + localize.getLocalizedString("xmleditor-months", new Object[0]) + " ");
        }
        if (diffDay != 0) {
            buf.append(diffDay + " " + localize.getLocalizedString("xmleditor-days", new Object[0]) + " ");
        }
        if (diffHour != 0) {
            buf.append(diffHour + " " + localize.getLocalizedString("xmleditor-hours", new Object[0]) + " ");
        }
        if (diffMinute != 0) {
            buf.append(diffMinute + " " + localize.getLocalizedString("xmleditor-minutes", new Object[0]) + " ");
        }
        String result = buf.toString();
        // Only the trailing separator is removed. An all-zero difference yields an empty string.
        if (result.endsWith(" ")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    
    private final class TextFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Every click, whatever the click count, opens the dialog.
            openDateDialog();
        }
    }

    private void openDateDialog() {
        Window owner = SwingUtilities.getWindowAncestor(textField);
        String currentDateSpec = null;
        // Outside search mode the current value is passed only when it is one non-empty value;
        // otherwise the dialog starts with a null spec.
        if (mode.getValue() != Mode.SEARCH) {
            Value currentValue = model.getSourceValue();
            if (!currentValue.isEmpty() && !currentValue.isMultiValue()) {
                currentDateSpec = currentValue.toString();
            }
        } else {
            String sourceKey = model.getSourceNodeKey();
            AXml[] sourceXmls = model.getRefPathSourceXmls();
            // In search mode a current spec is passed only when there is exactly one source XML.
            if (sourceKey != null && sourceXmls != null && sourceXmls.length == 1) {
                AXml conditionNd = sourceXmls[0].find(sourceKey);
                if (conditionNd != null) {
                    currentDateSpec = getDateSpecFromQueryCondition(conditionNd);
                }
            }

        }

        String title = widgetXml.getAttr("title", "");

        switch (mode.getValue()) {
        case QBE: {
            // The QBE dialog is placed relative to the field, while the edit dialog below is
            // placed relative to the owner window.
            DateSearchDialog dialog = DateSearchDialog.create(owner, currentDateSpec, fixedTime, xmlEditor);
            dialog.setTitle(title);
            dialog.setLocationRelativeTo(textField);
            dialog.setVisible(true);
            boolean result = dialog.getResult();
            if (result) {
                String dateSpec = dialog.getDateSpec();
                // A confirmed dialog that returns a null spec leaves the model unchanged.
                if (dateSpec != null) {
                    flushContentIntoModel(dateSpec);
                }
            }
            break;
        }
        case EDIT: {
            DateEditorDialog dialog = DateEditorDialog.create(owner, currentDateSpec, fixedTime, xmlEditor);
            dialog.setTitle(title);
            dialog.setLocationRelativeTo(owner);
            dialog.setVisible(true);
            boolean result = dialog.getResult();
            if (result) {
                String dateSpec = dialog.getDateSpec();
                if (dateSpec != null) {
                    flushContentIntoModel(dateSpec);
                }
            }
            break;
        }
        // Only SEARCH reaches this branch, since QBE and EDIT are handled above.
        default: {
            // search mode: the dialog writes the query condition into the model
            DateSearchDialog dialog = DateSearchDialog.create(owner, currentDateSpec, fixedTime, xmlEditor);
            dialog.setTitle(title);
            dialog.setLocationRelativeTo(textField);
            dialog.setVisible(true);
            boolean result = dialog.getResult();
            if (result) {
                flushQueryConditionIntoModel(dialog);
            }
        }
        }
    }
    
    
    /**
     * This turns a stored condition back into a spec string that the dialog accepts. "=" gives the
     * value, "<" or ">" gives it with the sign, ">=" with "<=" gives "value...value2", and any
     * other combination gives null. A missing value always gives null.
     */
    private String getDateSpecFromQueryCondition(AXml conditionNd) {
        String value = conditionNd.getAttr("value", null);
        if (value == null) {
            return null;
        }
        String op = conditionNd.getAttr("op", "=");
        String op2 = conditionNd.getAttr("op2");

        if ("=".equals(op)) {
            return value;
        } else if ("<".equals(op)) {
            return "<" + value;
        } else if (">".equals(op)) {
            return ">" + value;
        } else if (">=".equals(op) && "<=".equals(op2)) {
            return value + "..." + conditionNd.getAttr("value2");
        } else {
            return null;
        }
    }


    @Override
    public Font getDefaultFont() {
        return DEFAULT_FONT;
    }


    @Override
    public void focusGained(FocusEvent e) {
        // Focus events that arrive after destruction are ignored.
        if (!this.isDestroyed()) {
            changeFocus(this, e);
        }
    }


    @Override
    public void focusLost(FocusEvent e) {
        // not needed
    }

}
