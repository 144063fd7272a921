/*
 * Swing views for a date widget, each building its own input components, filling them from an
 * XsDateTime and reading them back as a DateTimeValueObject of raw, unparsed strings. Every view
 * follows the same cycle: createComponents builds the fields and must run before
 * getFieldComponents, updateContentInternal or getCurrentValuesFromView, because the fields are
 * null until then. An empty field is reported as null rather than as a value object. Views with a
 * calendar icon, and the read-only dialog views, share the static openCalendarDialog helper. That
 * helper seeds a Calendar from the view's current text through widget.convertDateTime, shows a
 * DateEditorDialog, and hands any chosen calendar to widget.setCurrentValueFromCalendar instead of
 * writing the field directly.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.Resource;
import com.evtator.client.uisupport.dateeditor.DateEditorDialog;
import com.evtator.client.uisupport.swing.CueTextField;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.validation.IntegerTextDocument;
import com.evtator.client.uisupport.xmleditor2.validation.StringTextDocument;
import com.evtator.client.uisupport.xmleditor2.widgets.DateWidget.DateTimeValueObject;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.XsDateTime.XsDateTimeType;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Date widget views used by {@link DateWidget}.
 *
 */
class DateWidgetViews {

    /*======================================================================================
     * XsDate view (details of input fields)
     *====================================================================================*/

    static class YearMonthView extends DateWidget.View {

        /**
         * Document behind dateField; it is created in createComponents and registered there with
         * the inherited document listeners.
         */
        private StringTextDocument dateDocument;
        private CueTextField dateField;

        protected YearMonthView(DateWidget widget) {
            super(widget);
        }

        @Override
        public Iterable<JComponent> getFieldComponents() {
            // Wraps dateField in a one-element list; before createComponents has run the list
            // holds a single null element.
            return IterableFj.cast(Arrays.asList(dateField));
        }

        @Override
        public JComponent createComponents() {
            JComponent panel = new TransparentPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            // Date field
            dateDocument = new StringTextDocument(this);
            String s = "YYYY/MM";
            // The column count 7 equals the length of the seven-character sample "YYYY/MM".
            dateField = new CueTextField(dateDocument, s, 7);
            // Optimum sizing
            dateField.setText(s);//TODO best use the special column separated version
            // The preferred size is measured while the sample text is in place, then the field is
            // cleared and the size is pinned, so the width no longer follows the field's content.
            Dimension dim = dateField.getPreferredSize();
            dateField.setText("");
            dateField.setPreferredSize(dim);
            Resource r = widget.getXmlEditor();
            dateField.setCueText(r.getLocalizedString("cue-text-year-month"));

            // Listeners are attached only after the sample text has been set and cleared above, so
            // that sizing step never reaches them.
            addDocumentListeners(this, dateDocument);
            setupTextComponents(dateField);
            applyTextFieldStyles(dateField);

            // The colours are read after applyTextFieldStyles so the inherited background and
            // foreground fields hold the styled values.
            background = dateField.getBackground();
            foreground = dateField.getForeground();

            panel.add(dateField);
            // Focus listeners go on the text field only; the surrounding panel gets none.
            addFocusListeners(this, dateField);

            return panel;
        }

        @Override
        public void updateContentInternal(XsDateTime value) {
            // A null value clears the field, which getCurrentValuesFromView then reports as null
            // again.
            if (value == null) {
                dateField.setText("");
            }
            else {
                // The display pattern comes from the inherited getDefaultFormat, not from the
                // sizing sample; a fresh SimpleDateFormat formats the Date from toDate2 on each
                // call.
                String format = getDefaultFormat();
                DateFormat dateFormat = new SimpleDateFormat(format);
                dateField.setText(dateFormat.format(value.toDate2()));
            }
        }

        @Override
        public DateTimeValueObject getCurrentValuesFromView() {
            // Empty text means no value; any other text goes unparsed into the date slot with a
            // null time slot, and conversion happens later, for example in widget.convertDateTime
            // as initCalendar shows.
            String dateS = dateField.getText();
            if (dateS.isEmpty())
                return null;
            else {
                return new DateTimeValueObject(dateS, null);
            }
        }
    }

    /**
     * Same structure as YearMonthView; only the sizing sample, the column count and the cue text
     * key differ.
     */
    static class MonthDayView extends DateWidget.View {

        private StringTextDocument dateDocument;
        private CueTextField dateField;

        protected MonthDayView(DateWidget widget) {
            super(widget);
        }

        @Override
        public Iterable<JComponent> getFieldComponents() {
            return IterableFj.cast(Arrays.asList(dateField));
        }

        @Override
        public JComponent createComponents() {
            JComponent panel = new TransparentPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            // Date field
            dateDocument = new StringTextDocument(this);
            String s = "MM/dd";
            // Nine columns for a five-character sample; the pinned preferred size below fixes the
            // width from this field's measurement.
            dateField = new CueTextField(dateDocument, s, 9);
            // Optimum sizing
            dateField.setText(s);//TODO best use the special column separated version
            Dimension dim = dateField.getPreferredSize();
            dateField.setText("");
            dateField.setPreferredSize(dim);
            Resource r = widget.getXmlEditor();
            dateField.setCueText(r.getLocalizedString("cue-text-month-day"));

            addDocumentListeners(this, dateDocument);
            setupTextComponents(dateField);
            applyTextFieldStyles(dateField);

            background = dateField.getBackground();
            foreground = dateField.getForeground();

            panel.add(dateField);
            addFocusListeners(this, dateField);

            return panel;
        }

        @Override
        public void updateContentInternal(XsDateTime value) {
            if (value == null) {
                dateField.setText("");
            }
            else {
                String format = getDefaultFormat();
                DateFormat dateFormat = new SimpleDateFormat(format);
                dateField.setText(dateFormat.format(value.toDate2()));
            }
        }

        @Override
        public DateTimeValueObject getCurrentValuesFromView() {
            // Empty text yields null; otherwise the raw month-day text fills the date slot with no
            // time part.
            String dateS = dateField.getText();
            if (dateS.isEmpty())
                return null;
            else {
                return new DateTimeValueObject(dateS, null);
            }
        }
    }

    /**
     * Base for views that consist of one integer-validated text field; subclasses supply only the
     * column count and the cue text. Unlike the other views, it returns the field itself without a
     * wrapping panel.
     */
    private abstract static class AbstractSingleTextFieldView extends DateWidget.View {
        /**
         * Integer-validating document used in place of the StringTextDocument of the other views.
         */
        protected IntegerTextDocument document;
        protected CueTextField field;

        private final int columns;
        private final String cueText;

        protected AbstractSingleTextFieldView(DateWidget widget, int columns, String cueText) {
            super(widget);
            this.columns = columns;
            this.cueText = cueText;
        }

        @Override
        public Iterable<JComponent> getFieldComponents() {
            // Collections.singleton gives an unmodifiable one-element set holding field, which is
            // null before createComponents.
            return IterableFj.cast(Collections.singleton(field));
        }

        @Override
        public JComponent createComponents() {
            document = new IntegerTextDocument(this);
            // Negative integers are enabled on this document before the field is built on it.
            document.setAcceptNegativeValues(true);
            // Builds a string of zeros as long as the column count, for example columns 4 gives
            // "0000", and passes it as the field's text argument.
            char[] buf = new char[columns];
            Arrays.fill(buf, '0');
            field = new CueTextField(document, new String(buf), columns);
            field.setCueText(cueText);
            // The listeners are registered after the constructor has placed the zero string in the
            // field.
            addDocumentListeners(this, document);
            setupTextComponents(field);
            applyTextFieldStyles(field);
            background = field.getBackground();
            foreground = field.getForeground();

            addFocusListeners(this, field);
            // The field is the whole view component; no separator or icon is added.
            return field;
        }

        @Override
        public void updateContentInternal(XsDateTime value) {
            if (value == null) {
                field.setText("");
            }
            else {
                // Formatting uses getDefaultFormat on the Date from toDate2, exactly as in the
                // other single-field views.
                String format = getDefaultFormat();
                DateFormat df = new SimpleDateFormat(format);
                Date date = value.toDate2();
                String s = df.format(date);
                field.setText(s);
            }
        }

        @Override
        public DateTimeValueObject getCurrentValuesFromView() {
            // Empty text maps to null; otherwise the text is passed unparsed in the date slot.
            String valueS = field.getText();
            if (valueS.isEmpty()) {
                return null;
            }
            else {
                DateTimeValueObject vo = new DateTimeValueObject(valueS, null);
                return vo;
            }
        }
    }

    static class YearView extends AbstractSingleTextFieldView {
        protected YearView(DateWidget widget) {
            // Four columns, with cue text resolved once here through the widget's XMLEditor, so a
            // later change of language does not reach an existing view.
            super(widget, 4, widget.getXmlEditor().getLocalizedString("cue-text-year"));
        }
    }

    static class MonthView extends AbstractSingleTextFieldView {
        protected MonthView(DateWidget widget) {
            // Two columns, with the localized cue-text-month string.
            super(widget, 2, widget.getXmlEditor().getLocalizedString("cue-text-month"));
        }
    }

    static class DayView extends AbstractSingleTextFieldView {
        protected DayView(DateWidget widget) {
            // Two columns, with the localized cue-text-day string.
            super(widget, 2, widget.getXmlEditor().getLocalizedString("cue-text-day"));
        }
    }

    /**
     * A date text field followed by a separator and a calendar icon; clicking the icon opens the
     * date-only dialog.
     */
    static class DateView extends DateWidget.View {

        private StringTextDocument dateDocument;
        private CueTextField dateField;

        protected DateView(DateWidget widget) {
            super(widget);
        }

        @Override
        public Iterable<JComponent> getFieldComponents() {
            return IterableFj.cast(Arrays.asList(dateField));
        }

        @Override
        public JComponent createComponents() {
            JComponent panel = new TransparentPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            // Date field
            dateDocument = new StringTextDocument(this);
            // Both the sample text and the column count come from getDefaultFormat, so a
            // ten-character pattern gives ten columns.
            String s = getDefaultFormat();
            dateField = new CueTextField(dateDocument, s, s.length());
            // Optimum sizing
            dateField.setText(s);
            Dimension dim = dateField.getPreferredSize();
            dateField.setText("");
            dateField.setPreferredSize(dim);
            Resource r = widget.getXmlEditor();
            dateField.setCueText(r.getLocalizedString("cue-text-date"));

            addDocumentListeners(this, dateDocument);
            setupTextComponents(dateField);
            applyTextFieldStyles(dateField);

            background = dateField.getBackground();
            foreground = dateField.getForeground();

            // The icon is looked up under the key "calendar" from the XMLEditor and shown as a
            // plain label, not a button.
            Icon icon = widget.getXmlEditor().getIcon("calendar");
            JLabel calendarLabel = new JLabel(icon);
            calendarLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicks on the icon do nothing while the widget is read-only.
                    if (widget.isReadonly())
                        return;

                    // withTime false asks for a date-only dialog; a null result, meaning no
                    // selection was confirmed, leaves the current value unchanged.
                    Calendar calendar = DateWidgetViews.openCalendarDialog(widget, DateView.this, false);
                    if (calendar != null) {
                        // The chosen calendar goes to the widget rather than being written into
                        // dateField here.
                        widget.setCurrentValueFromCalendar(calendar);
                    }
                }
            }
            );

            // The layout order is text field, separator, then calendar icon, along the horizontal
            // BoxLayout.
            panel.add(dateField);
            addFieldSeparator(panel);
            panel.add(calendarLabel);

            // Only the text field gets focus listeners; the icon label is not tracked.
            addFocusListeners(this, dateField);

            return panel;
        }

        @Override
        public void updateContentInternal(XsDateTime value) {
            if (value == null) {
                dateField.setText("");
            }
            else {
                String format = getDefaultFormat();
                DateFormat dateFormat = new SimpleDateFormat(format);
                // The text is derived from toDate2 with the default pattern, so it matches what
                // the user is expected to type back.
                String dateS = dateFormat.format(value.toDate2());
                dateField.setText(dateS);
            }
        }

        @Override
        public DateTimeValueObject getCurrentValuesFromView() {
            String dateS = dateField.getText();
            if (dateS.isEmpty())
                return null;
            else {
                // Empty text yields null; otherwise the unparsed text fills the date slot and the
                // time slot is left null.
                DateTimeValueObject vo = new DateTimeValueObject(dateS, null);
                return vo;
            }
        }
    }

    /*======================================================================================
     * XsDateTime view (details of input fields)
     *====================================================================================*/

    static class DateTimeView extends DateWidget.View {

        private StringTextDocument dateDocument;
        /**
         * Separate document for the time field, so date and time edits each reach the view's
         * listeners on their own.
         */
        private StringTextDocument timeDocument;
        private CueTextField dateField;
        private CueTextField timeField;

        protected DateTimeView(DateWidget widget) {
            super(widget);
        }

        @Override
        public Iterable<JComponent> getFieldComponents() {
            // Returns both fields in date-then-time order.
            return IterableFj.cast(Arrays.asList(dateField, timeField));
        }

        @Override
        public JComponent createComponents() {
            JComponent panel = new TransparentPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            // Date filed
            dateDocument = new StringTextDocument(this);
            timeDocument = new StringTextDocument(this);
            // The date and time parts use separate patterns from getFormat with DATE and TIME, and
            // each field is sized to its own pattern length.
            String s = getFormat(XsDateTimeType.DATE);
            dateField = new CueTextField(dateDocument, s, s.length());
            // Optimum sizing
            dateField.setText(s);
            Dimension dim = dateField.getPreferredSize();
            dateField.setText("");
            dateField.setPreferredSize(dim);

            // Time field
            s = getFormat(XsDateTimeType.TIME);
            timeField = new CueTextField(timeDocument, s, s.length());
            // Optimum sizing
            timeField.setText(s);
            // The time field repeats the measure-clear-pin sizing step with its own sample.
            dim = timeField.getPreferredSize();
            timeField.setText("");
            timeField.setPreferredSize(dim);

            // Set cue text
            Resource r = widget.getXmlEditor();
            dateField.setCueText(r.getLocalizedString("cue-text-date"));
            timeField.setCueText(r.getLocalizedString("cue-text-time"));

            // Both documents are registered in one call, so either field's edits notify this view.
            addDocumentListeners(this, dateDocument, timeDocument);
            setupTextComponents(dateField, timeField);
            applyTextFieldStyles(dateField, timeField);

            // The colours are read from the date field only; the time field's colours are not read
            // separately.
            background = dateField.getBackground();
            foreground = dateField.getForeground();

            Icon icon = widget.getXmlEditor().getIcon("calendar");
            JLabel calendarLabel = new JLabel(icon);
            calendarLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (widget.isReadonly())
                        return;

                    // withTime true opens the dialog with time selection; a null result changes
                    // nothing.
                    Calendar calendar = DateWidgetViews.openCalendarDialog(widget, DateTimeView.this, true);
                    if (calendar != null) {
                        widget.setCurrentValueFromCalendar(calendar);
                    }
                }
            }
            );

            // The layout order is date field, separator, time field, separator, calendar icon.
            panel.add(dateField);
            addFieldSeparator(panel);
            panel.add(timeField);
            addFieldSeparator(panel);
            panel.add(calendarLabel);

            addFocusListeners(this, dateField, timeField);

            return panel;
        }

        @Override
        public void updateContentInternal(XsDateTime value) {
            if (value == null) {
                dateField.setText("");
                timeField.setText("");
            }
            else {
                // The date and time parts of the same value are formatted separately, each with
                // its own pattern into its own field.
                String format = getFormat(XsDateTimeType.DATE);
                String dateS = new SimpleDateFormat(format).format(value);
                dateField.setText(dateS);

                format = getFormat(XsDateTimeType.TIME);
                String timeS = new SimpleDateFormat(format).format(value);
                timeField.setText(timeS);
            }
        }

        @Override
        public DateTimeValueObject getCurrentValuesFromView() {
            String dateS = dateField.getText();
            String timeS = timeField.getText();
            // Both parts are required: if either field is empty the whole view reports null, so a
            // typed date with an empty time yields no value.
            if (dateS.isEmpty() || timeS.isEmpty())
                return null;
            else {
                DateTimeValueObject vo = new DateTimeValueObject(dateS, timeS);
                return vo;
            }
        }
    }

    /**
     * Time-only entry with a single field and no calendar icon.
     */
    static class TimeView extends DateWidget.View {

        private StringTextDocument timeDocument;
        private CueTextField timeField;

        protected TimeView(DateWidget widget) {
            super(widget);
        }

        @Override
        public Iterable<JComponent> getFieldComponents() {
            return IterableFj.cast(Arrays.asList(timeField));
        }

        @Override
        public JComponent createComponents() {
            JComponent panel = new TransparentPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            timeDocument = new StringTextDocument(this);
            // Sample text and column count both follow the default pattern's length.
            String s = getDefaultFormat();
            timeField = new CueTextField(timeDocument, s, s.length());
            // Optimum sizing
            timeField.setText(s);
            Dimension dim = timeField.getPreferredSize();
            timeField.setText("");
            timeField.setPreferredSize(dim);
            Resource r = widget.getXmlEditor();
            timeField.setCueText(r.getLocalizedString("cue-text-time"));

            addDocumentListeners(this, timeDocument);
            setupTextComponents(timeField);
            applyTextFieldStyles(timeField);

            background = timeField.getBackground();
            foreground = timeField.getForeground();


            panel.add(timeField);

            addFocusListeners(this, timeField);

            return panel;
        }

        @Override
        public void updateContentInternal(XsDateTime value) {
            if (value == null) {
                timeField.setText("");
            }
            else {
                String format = getDefaultFormat();
                DateFormat dateFormat = new SimpleDateFormat(format);
                // Formats the Date from toDate2 with the default pattern into the single time
                // field.
                String timeS = dateFormat.format(value.toDate2());
                timeField.setText(timeS);
            }
        }

        @Override
        public DateTimeValueObject getCurrentValuesFromView() {
            String timeS = timeField.getText();
            if (timeS.isEmpty())
                return null;
            else {
                // Unlike the date views, the text goes into the second, time slot and the date
                // slot stays null.
                DateTimeValueObject vo = new DateTimeValueObject(null, timeS);
                return vo;
            }
        }
    }

    /*======================================================================================
     * XsDate dialog view (details of input fields)
     *====================================================================================*/

    /** XsDateTime dialog view. Uses simple text field, which opens to date dialog for editing. */
    static class DateTimeDialogView extends DateWidget.View {

        /**
         * Non-editable display field; its text changes only through updateContentInternal after a
         * dialog selection.
         */
        private CueTextField field;

        protected DateTimeDialogView(DateWidget widget) {
            super(widget);
        }

        @Override
        public Iterable<JComponent> getFieldComponents() {
            return IterableFj.cast(Arrays.asList(field));
        }

        @Override
        public JComponent createComponents() {
            // No custom document is used here, so none of the document listener,
            // setupTextComponents or focus listener helpers are applied to this field.
            field = new CueTextField();
            // Keeps the cue text painted even when the field has focus, as it will after a click.
            field.getCueTextPainter().setPaintCueTextWhenFocused(true);
            // Optimum sizing
            String s = getDefaultFormat();
            // The width is measured and pinned from the default pattern, as in the editable views.
            field.setText(s);
            Dimension dim = field.getPreferredSize();
            field.setText("");
            field.setPreferredSize(dim);
            // Not editable
            field.setEditable(false);
            // A click opens the dialog unless the widget is read-only.
            field.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (widget.isReadonly())
                        return;

                    openCalendarDialog();
                }
            }
            );
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Any key pressed while the field has focus opens the dialog; like the mouse
                    // handler this path checks isReadonly first.
                    if (widget.isReadonly())
                        return;

                    openCalendarDialog();
                }
            }
            );

            Resource r = widget.getXmlEditor();
            // The widget's own cueText takes precedence when it is set; when it is null the
            // localized "cue-text-date-time" string is used.
            Object cueText = widget.cueText != null ? widget.cueText : r.getLocalizedString("cue-text-date-time");
            field.getCueTextPainter().setCueText(cueText);

            applyTextFieldStyles(field);

            background = field.getBackground();
            foreground = field.getForeground();
            return field;
        }

        private void openCalendarDialog() {
             // withTime true; a confirmed calendar is passed to the widget, while a null result
             // leaves everything unchanged.
             Calendar calendar = DateWidgetViews.openCalendarDialog(widget, DateTimeDialogView.this, true);
             if (calendar != null) {
                 widget.setCurrentValueFromCalendar(calendar);
             }
       }

        /**
         * Nothing needs committing, because the field cannot be typed into and values arrive only
         * from the dialog.
         */
        @Override
        public void stopEditing() {
            // Nothing to do
        }

        @Override
        public void updateContentInternal(XsDateTime value) {
            String newText;
            if (value == null) {
                newText = "";
            }
            else {
                String format = getDefaultFormat();
                // The value object itself is handed to SimpleDateFormat with the default pattern.
                String s = new SimpleDateFormat(format).format(value);
                newText = s;
            }
            // setText is skipped when the text already matches, so an unchanged value causes no
            // document change on the field.
            if (!newText.equals(field.getText())) {
                field.setText(newText);
            }
        }

        @Override
        public DateTimeValueObject getCurrentValuesFromView() {
            // The displayed text is returned unparsed in the date slot with no separate time part,
            // or null when the field is empty.
            String dateS = field.getText();
            if (dateS.isEmpty()) {
                return null;
            }
            else {
                DateTimeValueObject vo = new DateTimeValueObject(dateS, null);
                return vo;
            }
        }
    }

    /** XsDate dialog view. Uses simple text field, which opens to date dialog for editing. */
    static class DateDialogView extends DateWidget.View {

        /**
         * Same design as DateTimeDialogView, but date-only: the dialog opens with withTime false
         * and the default cue key is "cue-text-date".
         */
        private CueTextField field;

        protected DateDialogView(DateWidget widget) {
            super(widget);
        }

        @Override
        public Iterable<JComponent> getFieldComponents() {
            return IterableFj.cast(Arrays.asList(field));
        }

        @Override
        public JComponent createComponents() {
            field = new CueTextField();
            // Keeps the cue text visible while the field is focused.
            field.getCueTextPainter().setPaintCueTextWhenFocused(true);

            // Optimum sizing
            String s = getDefaultFormat();
            field.setText(s);
            Dimension dim = field.getPreferredSize();
            field.setText("");
            field.setPreferredSize(dim);
            // Not editable
            field.setEditable(false);
            // A mouse click opens the dialog unless the widget is read-only.
            field.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (widget.isReadonly())
                        return;

                    openCalendarDialog();
                }
            }
            );
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Any key pressed while the field has focus opens the dialog; like the mouse
                    // handler this path checks isReadonly first.
                    if (widget.isReadonly())
                        return;

                    openCalendarDialog();
                }
            }
            );

            Resource r = widget.getXmlEditor();
            // The widget's cueText overrides the localized "cue-text-date" default whenever it is
            // not null.
            Object cueText = widget.cueText != null ? widget.cueText : r.getLocalizedString("cue-text-date");
            field.getCueTextPainter().setCueText(cueText);

            applyTextFieldStyles(field);

            background = field.getBackground();
            foreground = field.getForeground();
            return field;
        }

        private void openCalendarDialog() {
             // withTime false gives a date-only dialog with its time fixed, as set in the static
             // helper.
             Calendar calendar = DateWidgetViews.openCalendarDialog(widget, DateDialogView.this, false);
             if (calendar != null) {
                 widget.setCurrentValueFromCalendar(calendar);
             }
       }

        /**
         * Nothing needs committing, because the field is not editable.
         */
        @Override
        public void stopEditing() {
            // Nothing to do
        }

        @Override
        public void updateContentInternal(XsDateTime value) {
            String newText;
            if (value == null) {
                newText = "";
            }
            else {
                String format = getDefaultFormat();
                DateFormat dateFormat = new SimpleDateFormat(format);
                newText = dateFormat.format(value);
            }
            // Only differing text is written, so redisplaying the same value does not touch the
            // field.
            if (!newText.equals(field.getText())) {
                field.setText(newText);
            }
        }

        @Override
        public DateTimeValueObject getCurrentValuesFromView() {
            // Empty text yields null; otherwise the unparsed text goes into the date slot.
            String dateS = field.getText();
            if (dateS.isEmpty()) {
                return null;
            }
            else {
                DateTimeValueObject vo = new DateTimeValueObject(dateS, null);
                return vo;
            }
        }
    }

    /*======================================================================================
     * Helper methods
     *====================================================================================*/

    private static Calendar openCalendarDialog(DateWidget widget, DateWidget.View view, boolean withTime) {
        // Calendar.getInstance starts from the current time; initCalendar overwrites it only when
        // the view's text converts, so an empty or unconvertible field opens the dialog at now.
        Calendar calendar = Calendar.getInstance();
        // Reads the view's current text through its own getCurrentValuesFromView, so the dialog
        // starts from what is displayed even before the widget has taken the value.
        DateTimeValueObject v = view.getCurrentValuesFromView();
        initCalendar(widget, calendar, v, withTime);

        XMLEditor xmlEditor = widget.getXmlEditor();
        Window owner = widget.getXmlEditor().getWindow();
        // Without time, the dialog receives the fixed time "00:00"; with time, null is passed so
        // no fixed time applies.
        String fixedTime = withTime ? null : "00:00";
        DateEditorDialog dialog = DateEditorDialog.create(
                xmlEditor.getWindow(), calendar, fixedTime, xmlEditor);
        // The title key follows the same flag: "select-date-and-time" or "select-date".
        String key = withTime ? "select-date-and-time" : "select-date";
        dialog.setTitle(xmlEditor.getLocalizedString(key));
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        // getResult is read once setVisible returns; when it is true the dialog's calendar is
        // returned, otherwise null so that every caller leaves the value alone.
        if (dialog.getResult()) {
            return dialog.getResultCalendar();
        }
        else {
            return null;
        }
    }

    /**
     * Seeds calendar from the view's value object and leaves it untouched when there is nothing to
     * convert.
     */
    private static void initCalendar(DateWidget widget, Calendar calendar, DateTimeValueObject v, boolean withTime) {
        // A null value object, meaning an empty field, keeps the calendar at the current time.
        if (v == null)
            return;

        // The conversion type follows the dialog mode: DATE_TIME when withTime is true, DATE
        // otherwise. For example, DateView converts its typed text as DATE.
        XsDateTimeType type = withTime ? XsDateTimeType.DATE_TIME : XsDateTimeType.DATE;
        Date dateTime = widget.convertDateTime(v, type, false);
        // If conversion returns null, the calendar keeps the current time instead of failing.
        if (dateTime == null)
            return;

        calendar.setTime(dateTime);
    }

}
