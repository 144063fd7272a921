package com.evtator.client.uisupport.dateeditor;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.Resource;
import com.evtator.client.support.misc.EventHandler;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.XsDateTime;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog for edit of Date values. 
 */
public class DateEditorDialog extends JDialog implements ActionListener {

    private static Logger logger = Logger.getLogger(DateEditorDialog.class.getName());

    private Resource resource;

    private String fixedTime;
    private int fixedTimeHours; // only when fixedTime != null
    private int fixedTimeMinutes; // only when fixedTime != null

    private DateModel model;

    private boolean result;

    private DateSelector dateSelector;
    private DateSelector timeSelector;
    private CalendarMonth calendarMonth;

    /**
     * Constructs a DateEditorDialog with the specified parameters. The owner can be either a Frame or a Dialog.
     * @param owner the owner of the dialog
     * @param dateSpec date in format like "2005-10-31T00:00:00.0+02:00"
     * @param resource resource object
     * @param fixedTime if not null, time can't be changed, format like "12:30"
     */
    public static DateEditorDialog create(Window owner, String dateSpec, String fixedTime, Resource resource) {
        if (owner instanceof Frame) {
            return new DateEditorDialog((Frame) owner, dateSpec, fixedTime, resource);
        }
        else if (owner instanceof Dialog) {
            return new DateEditorDialog((Dialog) owner, dateSpec, fixedTime, resource);
        }
        else {
        	// Any other owner, including null, gives a dialog without an owner.
        	return new DateEditorDialog((Dialog) null, dateSpec, fixedTime, resource);
        }
    }

    /**
     * Constructs a DateEditorDialog with the specified parameters. The owner can be either a Frame or a Dialog.
     * @param owner the owner of the dialog
     * @param calendar the default date
     * @param resource resource object
     * @param fixedTime if not null, time can't be changed, format like "12:30"
     */
    public static DateEditorDialog create(Window owner, Calendar calendar, String fixedTime, Resource resource) {
        if (owner instanceof Frame) {
            return new DateEditorDialog((Frame) owner, calendar, fixedTime, resource);
        }
        else if (owner instanceof Dialog) {
            return new DateEditorDialog((Dialog) owner, calendar, fixedTime, resource);
        }
        else {
        	return new DateEditorDialog((Dialog) null, calendar, fixedTime, resource);
        }
    }

    /**
     * Constructs a DateEditorDialog with the specified parameters.
     * @param parent the Frame from which the dialog is displayed
     * @param dateSpec date in format like "2005-10-31T00:00:00.0+02:00"
     * @param resource resource object
     * @param fixedTime if not null, time can't be changed, format like "12:30"
     */
    public DateEditorDialog(Frame parent, String dateSpec, String fixedTime, Resource resource) {
        super(parent, resource.getLocalizedString("dateeditor-title-normal"), true);
        init(dateSpec, null, fixedTime, resource);
    }

    /**
     * Constructs a DateEditorDialog with the specified parameters.
     * @param parent the Dialog from which the dialog is displayed
     * @param dateSpec date in format like "2005-10-31T00:00:00.0+02:00"
     * @param resource resource object
     * @param fixedTime if not null, time can't be changed, format like "12:30"
     */
    public DateEditorDialog(Dialog parent, String dateSpec, String fixedTime, Resource resource) {
        super( parent, resource.getLocalizedString("dateeditor-title-normal"), true);
        init(dateSpec, null, fixedTime, resource);
    }

    /**
     * Constructs a DateEditorDialog with the specified parameters.
     * @param parent the Frame from which the dialog is displayed
     * @param calendar the default date
     * @param fixedTime if not null, time can't be changed 
     * @param resource resource object
     */
    private DateEditorDialog(Frame parent, Calendar calendar, String fixedTime, Resource resource) {
        super(parent, resource.getLocalizedString("dateeditor-title-normal"), true);
        init(null, calendar, fixedTime, resource);
    }

    /**
     * Constructs a DateEditorDialog with the specified parameters.
     * @param parent the Dialog from which the dialog is displayed
     * @param calendar the default date
     * @param fixedTime if not null, time can't be changed
     * @param resource resource object
     */
    private DateEditorDialog(Dialog parent, Calendar calendar, String fixedTime, Resource resource) {
        super( parent, resource.getLocalizedString("dateeditor-title-normal"), true);
        init(null, calendar, fixedTime, resource);
    }

    private void init(String dateSpecOpt, Calendar calendarOpt, String fixedTime, Resource resource) {
        this.resource = resource;
        this.fixedTime = fixedTime;
        if (fixedTime != null) {
            // set hours/minutes in global variables so they can be used when
            // we change the date
            String[] fixedTimeParts = fixedTime.split(":");
            // These values are used only when parsing fails: 23:59 if the hours are missing or
            // invalid, or the parsed hour with minute 59 if only the minutes fail. A value with no
            // colon leaves the minutes at 59.
            fixedTimeHours = 23;
            fixedTimeMinutes = 59;
            try {
                fixedTimeHours = Integer.parseInt(fixedTimeParts[0]);
                fixedTimeMinutes = Integer.parseInt(fixedTimeParts[1]);
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Invalid format for fixed-time attribute: " + fixedTime, e);
            }
        }

        if (calendarOpt == null) {
            model = new DateModel();
        }
        else {
            // The cast throws ClassCastException for any Calendar that is not a GregorianCalendar.
            model = new DateModel((GregorianCalendar)calendarOpt);
        }
        // When a non-empty dateSpec is given, it overrides the calendar. If it fails to parse, a
        // warning is logged and the model keeps its starting date.
        if (dateSpecOpt != null && dateSpecOpt.length() > 0) {
            try {
                Date d = XsDateTime.fromString(XsDateTime.XsDateTimeType.DATE_TIME, dateSpecOpt);
                model.setTime(d);
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Error parsing date", e);
            }
        }

        Container c = getContentPane();
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));

        JPanel datePanel = new JPanel(new BorderLayout());
        calendarMonth = new CalendarMonth(model);
        calendarMonth.addEventHandler(new EventHandler() {
            @Override
            public void handleEvent(Object sender, Object cmd, Object arg) {
                // simulate press on OK button
                actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
            }
        });
        datePanel.add(calendarMonth, BorderLayout.NORTH);
        dateSelector = new DateSelector(model, 0, resource);
        datePanel.add(dateSelector, BorderLayout.CENTER);
        datePanel.setBorder(BorderFactory.createTitledBorder(resource.getLocalizedString("dateeditor-date")));
        c.add(datePanel);

        if (fixedTime == null) {
            timeSelector = new DateSelector(model, 1, resource);
            timeSelector.setBorder(BorderFactory.createTitledBorder(resource.getLocalizedString("dateeditor-time")));
            c.add(timeSelector);
        }
        else {
            // set the time to the model
            model.setHourMinute(fixedTimeHours, fixedTimeMinutes);
        }

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton okButton = new JButton(resource.getLocalizedString("dialog-ok"));
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        JButton cancelButton = new JButton(resource.getLocalizedString("dialog-cancel"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(this);
        JButton resetDateButton = new JButton(new ResetDateModelAction());
        resetDateButton.setMargin(new Insets(2, 2, 2, 2));
        MacUIUtilities.initIconButton(resetDateButton);
        JButton resetTimeButton = null;
        if (fixedTime == null) {
            resetTimeButton = new JButton(new ResetTimeAction());
            MacUIUtilities.initTextButton(resetTimeButton);
        }
        // The Mac order puts Cancel before OK at the right end; other platforms put OK first at
        // the left.
        if (AppEnvironment.isMacintosh()) {
            buttonPanel.add(resetDateButton);
            if (resetTimeButton != null) {
                buttonPanel.add(resetTimeButton);
            }
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(resetDateButton);
            if (resetTimeButton != null) {
                buttonPanel.add(resetTimeButton);
            }
        }
        MacUIUtilities.setButtonPanelBorder(buttonPanel, true, true);
        c.add(buttonPanel);

        getRootPane().setDefaultButton(okButton);

        setResizable(false);
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // Text typed into the selectors is committed before the dialog closes, even on Cancel.
            // If the text cannot be parsed, an error is shown and the dialog stays open.
            if (dateSelector != null) {
                dateSelector.commitEdit();
            }
            if (timeSelector != null) {
                timeSelector.commitEdit();
            }

        }
        catch (ParseException ex) {
            String title = resource.getLocalizedString("error");
            DialogFactory.showErrorDialog(title, ex.getLocalizedMessage(), this);
            return;
        }
        // Any action command other than "OK" closes the dialog with result false.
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
     * Returns the model's time whether or not the dialog ended with OK; getResult() must be
     * checked by the caller.
     */
    public String getDateSpec() {
        Date d = model.getTime();
        return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, d).toString();
    }

    public Date getResultDate() {
        return model.getTime();
    }

    public Calendar getResultCalendar() {
        return model.getCalendar();
    }

    private class ResetDateModelAction extends AbstractAction {

        public ResetDateModelAction() {
            super(null, resource.getIcon("time"));
        }

        public void actionPerformed(ActionEvent e) {
            // Resets the model to today. The current time of day is used, or the fixed time when
            // one is set.
            Calendar c = new GregorianCalendar();

            int hourOfDay = c.get(GregorianCalendar.HOUR_OF_DAY);
            int minute = c.get(GregorianCalendar.MINUTE);
            if (fixedTime != null) {
                hourOfDay = fixedTimeHours;
                minute = fixedTimeMinutes;
            }
            model.set(c.get(GregorianCalendar.YEAR), c.get(GregorianCalendar.MONTH), c
                    .get(GregorianCalendar.DAY_OF_MONTH), hourOfDay, minute);
        }
    }

    private class ResetTimeAction extends AbstractAction {

        public ResetTimeAction() {
            super("0:00");
        }

        public void actionPerformed(ActionEvent e) {
            // This button is only created when fixedTime is null, so this check is a second guard
            // so that a fixed time is never overwritten.
            if (fixedTime == null) {
                model.setHourMinute(0, 0);
            }
        }
    }
}
