/*
 * Modal Swing dialog that lets the user build a date search condition: an exact date, before a
 * date, after a date, or a range. init parses an incoming spec string (a "<" or ">" prefix, an
 * "a...b" range, or a plain date) into two RelativeDateModel instances. It then builds a
 * search-mode combo and two DateTimeSelector panels, the second shown only in range mode, plus OK
 * and Cancel buttons. After the dialog closes, the caller checks getResult and then reads
 * getDateSpec or calls setQueryCondition; both rebuild their output from each selector's getSpec.
 * A non-null "HH:MM" fixed time removes the time editor and supplies the hour and minute used for
 * new and reset dates.
 */
package com.evtator.client.uisupport.dateeditor;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.Resource;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.support.util.DateInfo;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Date search dialog.
 */
public class DateSearchDialog extends JDialog implements ActionListener {

    private static Logger logger = Logger.getLogger(DateSearchDialog.class.getName());

    /**
     * Mode codes also serve as indexes into modeStrings, whose order is fixed in init (exact,
     * before, after, range).
     */
    public static final int MODE_EXACT = 0;
    public static final int MODE_BEFORE = 1;
    public static final int MODE_AFTER = 2;
    public static final int MODE_RANGE = 3;

    /**
     * These defaults are overwritten in init with localized labels. ModeChangeActionListener
     * compares the combo's selected item to these fields with ==, so it matches only the exact
     * String instances stored in modeStrings.
     */
    private String EXACT_STR = "Exact";
    private String BEFORE_STR = "Before";
    private String AFTER_STR = "After";
    private String RANGE_STR = "Range";

    private String[] modeStrings;

    private Resource resource;

    /**
     * Null means the time is editable. Otherwise the hours and minutes parsed from it replace the
     * -1 defaults, and ResetDateModelAction uses them only when both are 0 or more.
     */
    private String fixedTime;
    private int fixedTimeHours = -1;
    private int fixedTimeMinutes = -1;

    /**
     * Current search mode, one of the MODE_ constants; setMode updates it, and getDateSpec and
     * setQueryCondition branch on it.
     */
    private int mode;
    /**
     * Backing models for date1 and date2. Both always exist, so switching to range mode later
     * finds a second date ready.
     */
    private RelativeDateModel dateModel1;
    private RelativeDateModel dateModel2;

    private JComboBox modeComboBox;
    private JPanel dateSelectorPanel;
    private DateTimeSelector date1;
    private DateTimeSelector date2;

    /**
     * True only when the dialog was closed with OK; it stays false when the window is closed any
     * other way.
     */
    private boolean result;

    /**
     * JDialog needs a Frame or Dialog owner, so the owner's type picks the constructor. Any other
     * Window, or null, gives an ownerless dialog; the null cast only selects the Dialog
     * constructor.
     */
    public static DateSearchDialog create(Window owner, String dateSpec, String fixedTime, Resource resource) {
        if (owner instanceof Frame) {
            return new DateSearchDialog((Frame)owner, dateSpec, fixedTime, resource);
        } else if (owner instanceof Dialog) {
            return new DateSearchDialog((Dialog)owner, dateSpec, fixedTime, resource);
        } else {
            return new DateSearchDialog((Dialog)null, dateSpec, fixedTime, resource);
        }
    }

    /**
     * Modal dialog with a localized title; init builds the whole content before the size is
     * frozen.
     */
    private DateSearchDialog(Frame owner, String dateSpec, String fixedTime, Resource resource) {
        super(owner, resource.getLocalizedString("dateeditor-title-search"), true);
        init(dateSpec, fixedTime, resource);
        setResizable(false);
    }

    private DateSearchDialog(Dialog owner, String dateSpec, String fixedTime, Resource resource) {
        super(owner, resource.getLocalizedString("dateeditor-title-search"), true);
        init(dateSpec, fixedTime, resource);
        setResizable(false);
    }

    /**
     * Parses the fixed time and the date spec first, because the layout code below needs the mode
     * and both DateInfo values.
     */
    private void init(String dateSpec, String fixedTime, Resource resource) {
        this.resource = resource;
        this.fixedTime = fixedTime;
        // Splits on ":". "18:30" gives 18 and 30. "18" sets the hours to 18, then fails on the
        // missing second part, leaving 18:59. "abc" keeps the 23:59 defaults. Failures are only
        // logged.
        if (fixedTime != null) {
            String[] fixedTimeParts = fixedTime.split(":");
            fixedTimeHours = 23;	// default values if fixedTime value is invalid
            fixedTimeMinutes = 59;
            try {
                fixedTimeHours = Integer.parseInt(fixedTimeParts[0]);
                fixedTimeMinutes = Integer.parseInt(fixedTimeParts[1]);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Invalid format for fixed-time attribute: " + fixedTime, e);
            }
        }

        dateModel1 = new RelativeDateModel(new DateModel());
        dateModel2 = new RelativeDateModel(new DateModel());
        DateInfo dateInfo1 = null;
        DateInfo dateInfo2 = null;
        int index = -1;
        // With no spec, the dialog opens in exact mode with both dates set to now (the fixed time,
        // if any, comes from DateInfo's hour and minute arguments).
        if (dateSpec == null) {
            mode = MODE_EXACT;
            dateInfo1 = new DateInfo(DateInfo.Type.ABSOLUTE, 1, new Date(), fixedTimeHours, fixedTimeMinutes);
            dateModel1.getAbsoluteDate().setTime(dateInfo1.absoluteDate);
            dateInfo2 = new DateInfo(DateInfo.Type.ABSOLUTE, 1, new Date(), fixedTimeHours, fixedTimeMinutes);
            dateModel2.getAbsoluteDate().setTime(dateInfo2.absoluteDate);
        } else if (dateSpec.startsWith("<")) {
            mode = MODE_BEFORE;
            dateInfo1 = parseDate(dateSpec.substring(1));
            dateModel1.getAbsoluteDate().setTime(dateInfo1.absoluteDate);
            dateInfo2 = new DateInfo(DateInfo.Type.ABSOLUTE, 1, new Date(), fixedTimeHours, fixedTimeMinutes);
            dateModel2.getAbsoluteDate().setTime(dateInfo2.absoluteDate);
        } else if (dateSpec.startsWith(">")) {
            mode = MODE_AFTER;
            dateInfo1 = parseDate(dateSpec.substring(1));
            dateModel1.getAbsoluteDate().setTime(dateInfo1.absoluteDate);
            dateInfo2 = new DateInfo(DateInfo.Type.ABSOLUTE, 1, new Date(), fixedTimeHours, fixedTimeMinutes);
            dateModel2.getAbsoluteDate().setTime(dateInfo2.absoluteDate);
        } else if ((index = dateSpec.indexOf("...")) >= 0) {
            mode = MODE_RANGE;
            String str1 = dateSpec.substring(0, index);
            String str2 = dateSpec.substring(index+3);
            dateInfo1 = parseDate(str1);
            dateInfo2 = parseDate(str2);
            dateModel1.getAbsoluteDate().setTime(dateInfo1.absoluteDate);
            dateModel2.getAbsoluteDate().setTime(dateInfo2.absoluteDate);
        } else {
            mode = MODE_EXACT;
            dateInfo1 = parseDate(dateSpec);
            dateModel1.getAbsoluteDate().setTime(dateInfo1.absoluteDate);
            dateInfo2 = new DateInfo(DateInfo.Type.ABSOLUTE, 1, new Date(), fixedTimeHours, fixedTimeMinutes);
            dateModel2.getAbsoluteDate().setTime(dateInfo2.absoluteDate);
        }

        Container c = getContentPane();

        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));

        // Must run before modeStrings is built, since the identity comparisons in
        // ModeChangeActionListener rely on these exact instances.
        EXACT_STR = this.resource.getLocalizedString("dateeditor-search-exact");
        BEFORE_STR = this.resource.getLocalizedString("dateeditor-search-before");
        AFTER_STR = this.resource.getLocalizedString("dateeditor-search-after");
        RANGE_STR = this.resource.getLocalizedString("dateeditor-search-range");
        modeStrings = new String[] { EXACT_STR, BEFORE_STR, AFTER_STR, RANGE_STR };
        modeComboBox = new JComboBox(modeStrings);
        // The mode code doubles as the index of its label.
        modeComboBox.setSelectedItem(modeStrings[mode]);
        // Added only after the initial selection, so selecting the item does not run setMode while
        // dateSelectorPanel is still null.
        modeComboBox.addActionListener(new ModeChangeActionListener());
        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        modePanel.add(new JLabel(this.resource.getLocalizedString("dateeditor-searchtype")));
        modePanel.add(modeComboBox);
        c.add(modePanel);

        dateSelectorPanel = new JPanel();
        dateSelectorPanel.setLayout(new BoxLayout(dateSelectorPanel, BoxLayout.Y_AXIS));

        date1 = new DateTimeSelector(dateModel1);
        date1.setBorder(BorderFactory.createTitledBorder(resource.getLocalizedString("dateeditor-search-datetitle1")));

        date2 = new DateTimeSelector(dateModel2);
        date2.setBorder(BorderFactory.createTitledBorder(resource.getLocalizedString("dateeditor-search-datetitle2")));

        // Puts each selector into the absolute or relative mode that matches the parsed spec. A
        // relativeSign of 0 makes the selector derive the sign from whether its model lies in the
        // past.
        date1.setMode(getDateTimeSelectorMode(dateInfo1), dateInfo1.relativeSign);
        date2.setMode(getDateTimeSelectorMode(dateInfo2), dateInfo2.relativeSign);

        // Both selectors are added here; setMode(mode) at the end of init removes date2 again
        // unless the mode is range.
        dateSelectorPanel.add(date1);
        dateSelectorPanel.add(date2);

        c.add(dateSelectorPanel);

        c.add(Box.createVerticalGlue());

        JButton okButton = new JButton(this.resource.getLocalizedString("dialog-ok"));
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);

        JButton cancelButton = new JButton(this.resource.getLocalizedString("dialog-cancel"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(this);

        JComponent buttonPanel = CSSwingUtilities.createButtonPanel(okButton, cancelButton);
        MacUIUtilities.setButtonPanelBorder(buttonPanel, true, true);

        c.add(buttonPanel);

        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);

        // Applies the initial mode, which also packs the dialog to its final size.
        setMode(mode);
    }

    /**
     * Parse failures are logged and fall back to an absolute "now" carrying the fixed time. Only
     * IllegalArgumentException is caught; other exceptions propagate to init.
     */
    private DateInfo parseDate(String str) {
        try {
            return new DateInfo(str, fixedTimeHours, fixedTimeMinutes);
        } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING, "Error parsing date '" + str + "'", e);
            return new DateInfo(DateInfo.Type.ABSOLUTE, 0, new Date(), fixedTimeHours, fixedTimeMinutes);
        }
    }

    /**
     * Rejects unknown codes before changing any state. Removing date2 and then re-adding it only
     * for range leaves it present exactly in range mode. pack is needed because the dialog is not
     * resizable and must grow or shrink to fit.
     */
    private void setMode(int mode) {
        if (mode != MODE_EXACT && mode != MODE_BEFORE && mode != MODE_AFTER && mode != MODE_RANGE) {
            throw new IllegalArgumentException("Illegal mode: " + mode);
        }
        this.mode = mode;
        dateSelectorPanel.remove(date2);
        if (mode == MODE_RANGE) {
            dateSelectorPanel.add(date2);
        }
        dateSelectorPanel.revalidate();
        dateSelectorPanel.repaint();
        pack();
    }

    /**
     * Maps the selected label back to a mode by reference identity; an item that matches none
     * leaves the mode unchanged.
     */
    private class ModeChangeActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object item = modeComboBox.getSelectedItem();

            if (item == EXACT_STR) {
                setMode(MODE_EXACT);
            } else if (item == BEFORE_STR) {
                setMode(MODE_BEFORE);
            } else if (item == AFTER_STR) {
                setMode(MODE_AFTER);
            } else if (item == RANGE_STR) {
                setMode(MODE_RANGE);
            }
        }

    }

    /**
     * Panel that edits one RelativeDateModel: a calendar month on the east, the mode and sign
     * combos on the north, and the date (and optional time) editors in the center. It listens to
     * the model so the sign combo follows edits.
     */
    private final class DateTimeSelector extends JPanel implements RelativeDateModelListener {

        private String absoluteStr;
        private String relativeNowStr;
        private String relativeMidnightStr;
        private String plusStr;
        private String minusStr;
        private JComboBox dateTimeModeComboBox;
        private JComboBox relativeModeComboBox;
        private RelativeDateModel model;
        private DateSelector dateSelector;
        private DateSelector timeSelector;
        /**
         * 0 is absolute, 1 is relative to now, 2 is relative to midnight; getSpec chooses its
         * output format from this.
         */
        private int dateTimeMode;

        public DateTimeSelector(RelativeDateModel model) {
            super(new BorderLayout());
            this.model = model;
            absoluteStr = resource.getLocalizedString("dateeditor-mode-absolute");
            relativeNowStr = resource.getLocalizedString("dateeditor-mode-relative-now");
            relativeMidnightStr = resource.getLocalizedString("dateeditor-relative-midnight");
            plusStr = resource.getLocalizedString("dateeditor-mode-relative-plus");
            minusStr = resource.getLocalizedString("dateeditor-mode-relative-minus");

            // The calendar, the date editors and the reset actions all share the model's absolute
            // date, so an edit in one is seen by the others.
            CalendarMonth calendarMonth = new CalendarMonth(model.getAbsoluteDate());
            JPanel calendarMonthPanel = new JPanel();
            calendarMonthPanel.setLayout(new BoxLayout(calendarMonthPanel, BoxLayout.Y_AXIS));
            calendarMonthPanel.add(Box.createVerticalGlue());
            calendarMonthPanel.add(calendarMonth);
            add(calendarMonthPanel, BorderLayout.EAST);

            // Combo item order matters: the mode combo's indexes 0 to 2 equal dateTimeMode, and
            // the sign combo uses index 0 for plus and 1 for minus, as the update methods below
            // assume.
            dateTimeModeComboBox = new JComboBox<>(new String[] { absoluteStr, relativeNowStr, relativeMidnightStr });
            dateTimeModeComboBox.addActionListener(new ModeSelectedAction());
            relativeModeComboBox = new JComboBox<>(new String[] { plusStr, minusStr });
            // Preselects minus for a past date before the listener is attached, so this selection
            // does not trigger setMode.
            if (model.isInPast()) {
                relativeModeComboBox.setSelectedIndex(1);
            }
            relativeModeComboBox.addActionListener(new RelativeModeSelectedAction());
            JPanel modeSelector = new JPanel(new FlowLayout(FlowLayout.LEFT));
            modeSelector.add(new JLabel(resource.getLocalizedString("dateeditor-dateselectmode")));
            modeSelector.add(dateTimeModeComboBox);
            modeSelector.add(relativeModeComboBox);
            add(modeSelector, BorderLayout.NORTH);
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            // Both DateSelector instances edit the same absolute date; the second one and the
            // reset-time button exist only when no fixed time is set.
            dateSelector = new DateSelector(model.getAbsoluteDate(), 0, resource);
            panel.add(dateSelector);

            if (fixedTime == null) {
                timeSelector = new DateSelector(model.getAbsoluteDate(), 1, resource);
                panel.add(timeSelector);
            }

            JPanel resetTimeButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

            JButton resetDateButton = new JButton(new ResetDateModelAction(model));
            resetDateButton.setMargin(new Insets(2, 2, 2, 2));
            MacUIUtilities.initIconButton(resetDateButton);

            if (fixedTime == null) {
                JButton resetTimeButton = new JButton(new ResetTimeAction(model));
                MacUIUtilities.initTextButton(resetTimeButton);
                resetTimeButtonPanel.add(resetTimeButton);
            }
            resetTimeButtonPanel.add(resetDateButton);

            panel.add(resetTimeButtonPanel);

            add(panel, BorderLayout.CENTER);

            // Gives the panel a consistent initial state from the combos (absolute, sign chosen
            // above); init then applies the parsed mode through setMode(int, int).
            setMode();

            // Registered last, so change notifications never reach a half-built panel.
            model.addRelativeDateModelListener(this);
        }

        /**
         * Translates the combo selections into a mode and a sign by identity. Unmatched items fall
         * back to absolute and plus.
         */
        private void setMode() {
            int mode = 0;
            Object selectedItem = dateTimeModeComboBox.getSelectedItem();
            if (selectedItem == absoluteStr) {
                mode = 0;
            } else if (selectedItem == relativeNowStr) {
                mode = 1;
            } else if (selectedItem == relativeMidnightStr) {
                mode = 2;
            }
            int relativeSign = 1;
            Object selectedRelativeSign = relativeModeComboBox.getSelectedItem();
            if (selectedRelativeSign == plusStr) {
                relativeSign = 1;
            } else if (selectedRelativeSign == minusStr) {
                relativeSign = -1;
            }
            setMode(mode, relativeSign);
        }

        /**
         * Set mode and sign of the component.
         * @param mode Mode of component. Possible values are 0 (absolute), 1 (relative to now)
         * or 2 (relative to midnight).
         * @param relativeSign Sign to use for relative datetimes.
         */
        public void setMode(int mode, int relativeSign) {
            // The combos are set to match even when the call comes from code rather than the user,
            // so the visible state always mirrors dateTimeMode.
            dateTimeMode = mode;
            if (relativeSign == 0) {
                relativeSign = model.isInPast() ? -1 : 1;
            }
            updateModeComboboxSelection(dateTimeMode);
            updateSignComboboxSelection(relativeSign);
            if (mode == 0) {
                dateSelector.setAbsoluteMode(model.getAbsoluteDate());
                if (timeSelector != null)
                    timeSelector.setAbsoluteMode(model.getAbsoluteDate());
            } else if (mode == 1) {
                // The reference is now, truncated to the minute. If the model lies 2 hours ahead
                // while minus is selected, the offset contradicts the sign and is zeroed before
                // the editors switch to relative mode.
                GregorianCalendar now = new GregorianCalendar();
                now.set(Calendar.MILLISECOND, 0);
                now.set(Calendar.SECOND, 0);
                model.setReference(now);
                if (model.isInFuture() && relativeSign == -1 || !model.isInFuture() && relativeSign == 1) {
                    model.set(0, 0, 0, 0, 0); // offset contradicts the selected sign -> reset it
                }
                dateSelector.setRelativeMode(model, relativeSign);
                if (timeSelector != null)
                    timeSelector.setRelativeMode(model, relativeSign);
            } else if (mode == 2) {
                // Same as the relative-now case, but the reference is today at 00:00.
                GregorianCalendar midnight = new GregorianCalendar();
                midnight.set(Calendar.MILLISECOND, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                model.setReference(midnight);
                if (model.isInFuture() && relativeSign == -1 || !model.isInFuture() && relativeSign == 1) {
                    model.set(0, 0, 0, 0, 0); // offset contradicts the selected sign -> reset it
                }
                dateSelector.setRelativeMode(model, relativeSign);
                if (timeSelector != null)
                    timeSelector.setRelativeMode(model, relativeSign);
            }
            // The sign only matters for relative modes, so the sign combo is disabled in absolute
            // mode.
            if (mode == 0) {
                relativeModeComboBox.setEnabled(false);
            } else {
                relativeModeComboBox.setEnabled(true);
            }
        }

        /**
         * Codes outside 0 to 2 are logged and leave the selection unchanged.
         */
        private void updateModeComboboxSelection(int dateTimeMode) {
            switch (dateTimeMode) {
            case 0:
                dateTimeModeComboBox.setSelectedIndex(0);
                break;
            case 1:
                dateTimeModeComboBox.setSelectedIndex(1);
                break;
            case 2:
                dateTimeModeComboBox.setSelectedIndex(2);
                break;
            default:
                logger.warning("DateTimeSelector.updateModeCombobox: Illegal datTimeMode " + dateTimeMode);
                break;
            }
        }

        /**
         * Zero or a positive sign selects plus; a negative sign selects minus.
         */
        private void updateSignComboboxSelection(int relativeSign) {
            if (relativeSign < 0)
                relativeModeComboBox.setSelectedIndex(1);
            else
                relativeModeComboBox.setSelectedIndex(0);
        }

        private class ModeSelectedAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                setMode();
            }
        }

        private class RelativeModeSelectedAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                setMode();
            }
        }

        /**
         * Relative modes produce "n" (now) or "m" (midnight) followed by the model's diff string.
         * Absolute mode formats the date as an XML Schema dateTime through XsDateTime.
         */
        public String getSpec() {
            if (dateTimeMode == 1) {
                return "n" + model.getDiffString();
            } else if (dateTimeMode == 2) {
                return "m" + model.getDiffString();
            } else {
                Date d = model.getAbsoluteDate().getTime();
                return XsDateTime.fromDate(XsDateTime.XsDateTimeType.DATE_TIME, d).toString();
            }
        }

        /**
         * The sign derived from the model is overridden by whatever the combo currently holds, so
         * this listener re-selects the user's chosen sign and changes it only when neither label
         * is selected.
         */
        @Override
        public void relativeDateChanged(RelativeDateModel model) {
            int relativeSign = model.isInPast() ? -1 : 1;
            Object selectedRelativeSign = relativeModeComboBox.getSelectedItem();
            if (selectedRelativeSign == plusStr) {
                relativeSign = 1;
            } else if (selectedRelativeSign == minusStr) {
                relativeSign = -1;
            }
            updateSignComboboxSelection(relativeSign);
        }

    }

    /**
     * Both buttons close the dialog; only the "OK" command sets result to true.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        result = false;
        if (e.getActionCommand().equals("OK")) {
            result = true;
        }
        dispose();
    }

    public boolean getResult() {
        return result;
    }

    /**
     * Uses the same "<", ">" and "..." markers that init recognizes. For example, before mode
     * yields "<" followed by date1's spec. date2 is read only in range mode.
     */
    public String getDateSpec() {
        if (mode == MODE_EXACT) {
            return date1.getSpec();
        } else if (mode == MODE_BEFORE) {
            return "<" + date1.getSpec();
        } else if (mode == MODE_AFTER) {
            return ">" + date1.getSpec();
        } else if (mode == MODE_RANGE) {
            return date1.getSpec() + "..." + date2.getSpec();
        } else {
            return "";
        }
    }

    /**
     * Writes the operator and value(s) into the condition node; single-date modes clear op2 and
     * value2 by setting them to null. Range mode becomes an inclusive pair, >= date1 and <= date2.
     * Unlike getDateSpec, the operator goes in "op" and the values carry no prefix.
     */
    public void setQueryCondition(AXml conditionNd) {
        if (mode == MODE_EXACT) {
            conditionNd.setAttr("op", "=");
            conditionNd.setAttr("value", date1.getSpec());
            conditionNd.setAttr("op2", null);
            conditionNd.setAttr("value2", null);
        } else if (mode == MODE_BEFORE) {
            conditionNd.setAttr("op", "<");
            conditionNd.setAttr("value", date1.getSpec());
            conditionNd.setAttr("op2", null);
            conditionNd.setAttr("value2", null);
        } else if (mode == MODE_AFTER) {
            conditionNd.setAttr("op", ">");
            conditionNd.setAttr("value", date1.getSpec());
            conditionNd.setAttr("op2", null);
            conditionNd.setAttr("value2", null);
        } else if (mode == MODE_RANGE) {
            conditionNd.setAttr("op", ">=");
            conditionNd.setAttr("value", date1.getSpec());
            conditionNd.setAttr("op2", "<=");
            conditionNd.setAttr("value2", date2.getSpec());
        }
    }

    private Icon createResetIcon() {
        return resource.getIcon("time");
    }

    /**
     * Resets the date to today. The time comes from the fixed time when both parts are 0 or more
     * (for example 18:30 gives today at 18:30); otherwise the current hour and minute are used.
     * The reference is also moved to the current instant, without the minute truncation that
     * setMode applies.
     */
    public final class ResetDateModelAction extends AbstractAction {
        private RelativeDateModel model;

        public ResetDateModelAction(RelativeDateModel model) {
            super(null, createResetIcon());

            this.model = model;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Calendar c = new GregorianCalendar();
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);
            if (fixedTimeHours >= 0 && fixedTimeMinutes >= 0) {
                h = fixedTimeHours;
                m = fixedTimeMinutes;
            }
            model.getAbsoluteDate().set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), h, m);
            model.setReference(c);
        }
    }

    /**
     * Keeps the date and sets the time to 00:00; the button is labelled "0:00".
     */
    public final class ResetTimeAction extends AbstractAction {
        private RelativeDateModel model;

        public ResetTimeAction(RelativeDateModel model) {
            super("0:00");
            this.model = model;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            model.getAbsoluteDate().setHourMinute(0, 0);
        }
    }

    /**
     * Converts a DateInfo type into the selector's mode code. Note that relative-now maps to 1 and
     * relative-midnight to 2, which differs from the order of the case labels.
     */
    private int getDateTimeSelectorMode(DateInfo dateInfo) {
        switch (dateInfo.type) {
        case ABSOLUTE:
            return 0;
        case RELATIVE_MIDNIGHT:
            return 2;
        case RELATIVE_NOW:
            return 1;
        default:
            throw new IllegalStateException("Unreachable");
        }
    }

}
