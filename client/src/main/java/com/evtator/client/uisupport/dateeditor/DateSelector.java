package com.evtator.client.uisupport.dateeditor;

import com.evtator.client.support.application.Resource;

import java.awt.FlowLayout;
import java.text.ParseException;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel of number spinners that edits either a DateModel (absolute mode) or a RelativeDateModel
 * (relative mode), one at a time; spinner edits are written back to whichever model is attached.
 */
public class DateSelector extends JPanel implements DateModelListener, RelativeDateModelListener {

	/**
	 * Mode for editing dates like '2011-Feb-19'
	 */
	public final static int MODE_DATE = 0;
	/**
	 * Mode for editing times like '08:30'
	 */
	public final static int MODE_TIME = 1;

	private Resource resource;
	/**
	 * Control only absolute date. May be <code>null</code>
	 */
	private DateModel absoluteModel;
	/**
	 * Control only relative date. May be <code>null</code>
	 */
	private RelativeDateModel relativeModel;
	/**
	 * sign of the relative date, can be +1 or -1, use only if {@link #relativeModel} != null
	 */
	private int relativeSign;
	/**
	 * Display mode of this component.
	 * @see #MODE_DATE
	 * @see #MODE_TIME
	 */
	private int mode;
	private boolean isRelativeMode; /* true, if selector shows a RelativeDate */

	private SpinnerNumberModel dayModel;
	private SpinnerNumberModel monthModel;
	private SpinnerNumberModel yearModel;
	private SpinnerNumberModel hourModel;
	private SpinnerNumberModel minuteModel;
	private JSpinner daySpinner;
	private JSpinner monthSpinner;
	private JSpinner yearSpinner;
	private JSpinner hourSpinner;
	private JSpinner minuteSpinner;
	/**
	 * Guards the spinner listeners: while true, spinner value changes made from model data are not
	 * written back to a model, so a model update cannot loop back into itself.
	 */
	private boolean sendNoUpdates; // true while recursion (calling model change firing these spinners which will change the model again and so on)

	public DateSelector(DateModel absoluteModel, int mode, Resource resource) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.resource = resource;
		this.mode = mode;

		init();
		setAbsoluteMode(absoluteModel);
	}

	public DateSelector(RelativeDateModel relativeModel, int relativeSign, int mode, Resource resource) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.resource = resource;
		this.mode = mode;

		init();
		setRelativeMode(relativeModel, relativeSign);
	}

	/**
	 * Init this panel which can edit a date by a DateModel
	 */
	private void init() {
		// Initial ranges only; setAbsoluteMode or setRelativeMode always replaces minimum and
		// maximum before the spinners are used.
		dayModel   = new SpinnerNumberModel(  0, 0, 32, 1);
		monthModel = new SpinnerNumberModel(  1, 0, 13, 1);
		yearModel  = new SpinnerNumberModel(  1, -999, 9999, 1);
		dayModel.addChangeListener(new DayChangeListener());
		monthModel.addChangeListener(new MonthChangeListener());
		yearModel.addChangeListener(new YearChangeListener());

		// Hour and minute spinners are created in both modes and kept in sync, but only MODE_TIME
		// puts them on screen.
		hourModel   = new SpinnerNumberModel(  1, -1, 24, 1);
		minuteModel = new SpinnerNumberModel(  1, -1, 60, 1);
		hourModel.addChangeListener(new HourChangeListener());
		minuteModel.addChangeListener(new MinuteChangeListener());

		// Create texts ..
		String dayText    = resource.getLocalizedString("dateeditor-day");
		String monthText  = resource.getLocalizedString("dateeditor-month");
		String yearText   = resource.getLocalizedString("dateeditor-year");
		String hourText   = resource.getLocalizedString("dateeditor-hour");
		String minuteText = resource.getLocalizedString("dateeditor-minute");

		// Any mode other than MODE_DATE shows the time spinners, and then the date spinners stay
		// null.
		if (mode == MODE_DATE) {
			daySpinner   = new JSpinner(dayModel);   daySpinner.setEditor(new JSpinner.NumberEditor(daySpinner , "##"));
			monthSpinner = new JSpinner(monthModel); monthSpinner.setEditor(new JSpinner.NumberEditor(monthSpinner , "##"));
			yearSpinner  = new JSpinner(yearModel);  yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner , "####"));

			add(new LabelledComponent(dayText, daySpinner));
			add(new LabelledComponent(monthText, monthSpinner));
			add(new LabelledComponent(yearText, yearSpinner));
		} else {
			hourSpinner = new JSpinner(hourModel); hourSpinner.setEditor(new JSpinner.NumberEditor(hourSpinner , "##"));
			minuteSpinner = new JSpinner(minuteModel); minuteSpinner.setEditor(new JSpinner.NumberEditor(minuteSpinner , "##"));

			add(new LabelledComponent(hourText, hourSpinner));
			add(new LabelledComponent(minuteText, minuteSpinner));
		}
	}

	/**
	 * Gets the absolute date model that was set in the constructor or by {@link #setAbsoluteMode(DateModel)}.
	 * @return Returns <code>null</code>, if this selector was initialized for a {@link RelativeDateModel}
	 */
	public DateModel getAbsoluteDateModel() {
		return absoluteModel;
	}

	/**
	 * Gets the relative date model that was set in the constructor or by {@link #setRelativeMode(RelativeDateModel, int)}.
	 * @return Returns <code>null</code>, if this selector was initialized for a {@link DateModel}
	 */
	public RelativeDateModel getRelativeModel() {
		return relativeModel;
	}

	/**
	 * Called by absoluteModel
	 */
	public void dateChanged(DateModel model) {
		// Ignores notifications once the selector has switched to relative mode, because
		// detachFromModels has set absoluteModel to null.
		if (absoluteModel != null) {
			sendNoUpdates = true;
			yearModel.setValue(new Integer(model.getYear()));
			// The model keeps months zero-based; the spinner shows them one-based, so a model
			// month of 0 appears as 1.
			monthModel.setValue(new Integer(model.getMonth() + 1));
			dayModel.setValue(new Integer(model.getDay()));
			hourModel.setValue(new Integer(model.getHour()));
			minuteModel.setValue(new Integer(model.getMinute()));
			sendNoUpdates = false;
		}
	}
	/**
	 * Called by relativeModel
	 */
	public void relativeDateChanged(RelativeDateModel model) {
		if (relativeModel != null) {
			sendNoUpdates = true;
			// Spinners show magnitudes only; the direction is kept in relativeSign and applied
			// again in updateModelRelative.
			yearModel.setValue(new Integer(Math.abs(model.getYearDiff())));
			monthModel.setValue(new Integer(Math.abs(model.getMonthDiff())));
			dayModel.setValue(new Integer(Math.abs(model.getDayDiff())));
			hourModel.setValue(new Integer(Math.abs(model.getHourDiff())));
			minuteModel.setValue(new Integer(Math.abs(model.getMinuteDiff())));
			sendNoUpdates = false;
		}
	}

	/**
	 * Initializes this instance to edit and display the <code>absoluteModel</code>.
	 * Using this method allows to switch between RelativeDate edit mode and DateModel edit mode.
	 * Switching edit mode changes the internally used DateModel.
	 * @param absoluteModel The new DateModel. This is the model which will be changed
	 * by spinner updates.
	 */
	public void setAbsoluteMode(DateModel absoluteModel) {
		// Must come first so that the old model stops calling this selector and the old reference
		// is cleared before the new one is set.
		detachFromModels();

		this.absoluteModel = absoluteModel;
		isRelativeMode = false;
		// Suppresses write-back while the bounds and values below are changed; changing a bound or
		// value can fire the spinner listeners.
		sendNoUpdates = true;

		// Allowing one step below and above the valid range (day 0, month 0, hour 24 and so on)
		// lets the model roll the value into the next unit.
		dayModel  .setMinimum(new Integer(   0));  dayModel  .setMaximum(new Integer(absoluteModel.getMaxAllowableDay() + 1));
		dayModel  .setValue(new Integer(    absoluteModel.getDay()));
		monthModel.setMinimum(new Integer(   0));  monthModel.setMaximum(new Integer(13));
		// This value is zero-based and unshifted, unlike in dateChanged; the dateChanged call
		// below overwrites it with the shifted value.
		monthModel.setValue(new Integer(    absoluteModel.getMonth()));
		yearModel .setMinimum(new Integer(-999));  yearModel .setMaximum(new Integer(9999));
		yearModel .setValue(new Integer(    absoluteModel.getYear()));
		hourModel  .setMinimum(new Integer( -1));  hourModel  .setMaximum(new Integer(24));
		hourModel  .setValue(new Integer(    absoluteModel.getHour()));
		minuteModel.setMinimum(new Integer( -1));  minuteModel.setMaximum(new Integer(60));
		minuteModel.setValue(new Integer(    absoluteModel.getMinute()));

		sendNoUpdates = false;

		// Refreshes all spinners from the model before listening, so the display matches the model
		// even if a setValue above was clamped.
		dateChanged(absoluteModel);
		absoluteModel.addDateModelListener(this);
	}

	/**
	 * Initializes this instance to edit and display the <code>relativeModel</code>.
	 * Using this method allows to switch between RelativeDate edit mode and DateModel edit mode.
	 * Switching edit mode changes the internally used DateModel.
	 * @param relativeModel The new RelativeDateModel. This is the model which will be changed
	 * by spinner updates.
	 * @param newRelativeSign The sign of the differences in <code>relativeModel</code>.
	 * Must be +1 or -1.
	 * @throws IllegalArgumentException if newRelativeSign was not +1 or -1.
	 */
	public void setRelativeMode(RelativeDateModel relativeModel, int newRelativeSign) {
		detachFromModels();

		this.relativeModel = relativeModel;
		this.relativeSign = newRelativeSign;
		// The sign is stored before the check, so an invalid sign stays in the field even though
		// the exception is thrown.
		if (relativeSign != -1 && relativeSign != 1)
			throw new IllegalArgumentException("Illegal relative sign: " + relativeSign + " not in {-1, 1}");
		isRelativeMode = true;
		sendNoUpdates = true;

		// Relative spinners hold magnitudes, so the minimum is 0 and there is no wrap margin.
		dayModel   .setMinimum(new Integer(  0));  dayModel  .setMaximum(new Integer(999));
		// A negative difference here is outside the new minimum; relativeDateChanged below then
		// sets the absolute value.
		dayModel   .setValue(new Integer(relativeModel.getDayDiff()));
		monthModel .setMinimum(new Integer(  0));  monthModel.setMaximum(new Integer(999));
		monthModel .setValue(new Integer(relativeModel.getMonthDiff()));
		yearModel  .setMinimum(new Integer(  0));  yearModel .setMaximum(new Integer(9999));
		yearModel  .setValue(new Integer(relativeModel.getYearDiff()));
		hourModel  .setMinimum(new Integer(  0));  hourModel  .setMaximum(new Integer(999));
		hourModel  .setValue(new Integer(relativeModel.getHourDiff()));
		minuteModel.setMinimum(new Integer(  0));  minuteModel.setMaximum(new Integer(999));
		minuteModel.setValue(new Integer(relativeModel.getMinuteDiff()));

		sendNoUpdates = false;

		relativeDateChanged(relativeModel);
		relativeModel.addRelativeDateModelListener(this);
	}

	private class DayChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (sendNoUpdates)
				return;

			if (absoluteModel != null) {
				int day = ((Integer)dayModel.getValue()).intValue();
				// Writes the raw spinner value; an out-of-range day such as 0 or max+1 is passed
				// to the DateModel as given.
				absoluteModel.setDay(day);
			} else if (relativeModel != null) {
				updateModelRelative();
			}
		}
	}

	private class MonthChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (sendNoUpdates)
				return;

			if (absoluteModel != null) {
				int month = ((Integer)monthModel.getValue()).intValue();
				// Converts the one-based spinner month back to the model's zero-based month.
				absoluteModel.setMonth(month - 1);
			} else if (relativeModel != null) {
				updateModelRelative();
			}
		}
	}

	private class YearChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (sendNoUpdates)
				return;

			if (absoluteModel != null) {
				int year = ((Integer)yearModel.getValue()).intValue();
				absoluteModel.setYear(year);
			} else if (relativeModel != null) {
				updateModelRelative();
			}
		}
	}

	private class HourChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (sendNoUpdates)
				return;

			if (absoluteModel != null) {
				int hour = ((Integer)hourModel.getValue()).intValue();
				absoluteModel.setHour(hour);

			} else if (relativeModel != null) {
				updateModelRelative();
			}
		}
	}

	private class MinuteChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (sendNoUpdates)
				return;

			if (absoluteModel != null) {
				int minute = ((Integer)minuteModel.getValue()).intValue();
				absoluteModel.setMinute(minute);
			} else {
				updateModelRelative();
			}
		}
	}

	/**
	 * Update relative model
	 */
	public void updateModelRelative() {
		int yearDiff   = ((Integer)yearModel.getValue()).intValue()     * relativeSign;
		int monthDiff  = ((Integer)monthModel.getValue()).intValue()    * relativeSign;
		int dayDiff    = ((Integer)dayModel.getValue()).intValue()      * relativeSign;
		int hourDiff   = ((Integer)hourModel.getValue()).intValue()     * relativeSign;
		int minuteDiff = ((Integer)minuteModel.getValue()).intValue()   * relativeSign;

		relativeModel.set(yearDiff, monthDiff, dayDiff, hourDiff, minuteDiff);
	}

	/**
	 * Clears both references, so that after a switch only the newly set model is non-null and the
	 * listener branches choose it.
	 */
	private void detachFromModels() {
		if (absoluteModel != null)
			absoluteModel.removeDateModelListener(this);
		if (relativeModel != null)
			relativeModel.removeRelativeDateModelListener(this);
		absoluteModel = null;
		relativeModel = null;
	}

	/**
	 * Puts a left-aligned label above a component.
	 */
	public static class LabelledComponent extends JPanel {
		public LabelledComponent(String labelText, JComponent component) {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(new JLabel(labelText, SwingConstants.LEFT));
			add(component);

			// Left-aligns the component within the vertical BoxLayout so it lines up with the
			// label.
			component.setAlignmentX(0);
		}
	}

	public int getRelativeSign() {
		return relativeSign;
	}

	public boolean isRelativeMode() {
		return isRelativeMode;
	}

	/**
	 * Commit the inputs of the edit fields in the model if Enter is pressed after editing.
	 */
	public void commitEdit() throws ParseException {
		if (mode == MODE_DATE) {
			daySpinner.commitEdit();
			monthSpinner.commitEdit();
			yearSpinner.commitEdit();
		} else {
			hourSpinner.commitEdit();
			minuteSpinner.commitEdit();
		}
	}
}
