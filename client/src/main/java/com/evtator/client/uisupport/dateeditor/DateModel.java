package com.evtator.client.uisupport.dateeditor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DateModel {

	private GregorianCalendar calendar;
	private List<DateModelListener> dateModelListeners = new ArrayList<DateModelListener>();
		
	public DateModel() {
		this(new GregorianCalendar());
	}

	public DateModel(GregorianCalendar cal) {
		calendar = cal;
		// Seconds and milliseconds are zeroed so the model only tracks minute precision; the
		// passed calendar is kept and changed, not copied.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
	public DateModel(int year, int month, int day, int hour, int minute) {
		// The seconds are left out of the arguments, so this constructor also starts at zero
		// seconds.
		calendar = new GregorianCalendar(year, month, day, hour, minute);
	}

	/**
	 * @return year as an integer
	 */
	public int getYear() {
		return calendar.get(GregorianCalendar.YEAR);
	}

	/**
	 * @return month (0-based) as an integer
	 */
	public int getMonth() {
		return calendar.get(GregorianCalendar.MONTH);
	}

	/**
	 * @return day as an integer
	 */
	public int getDay() {
		return calendar.get(GregorianCalendar.DAY_OF_MONTH);
	}

	/**
	 * @return hour as an integer (0-23)
	 */
	public int getHour() {
		return calendar.get(GregorianCalendar.HOUR_OF_DAY);
	}

	/**
	 * @return minute as an integer
	 */
	public int getMinute() {
		return calendar.get(GregorianCalendar.MINUTE);
	}

	/**
	 * returns a cloned instance of the internal calendar
	 * 
	 * @return internal calendar instance (cloned)
	 */
	public GregorianCalendar getCalendar() {
		return (GregorianCalendar) calendar.clone();
	}

	/**
	 * sets all date/time components at once and fires a changed event
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 */
	public void set(int year, int month, int day, int hour, int minute) {
		// Clearing drops stale fields such as DAY_OF_WEEK so only the values set below decide the
		// result.
		calendar.clear();
		calendar.set(GregorianCalendar.YEAR, year);
		calendar.set(GregorianCalendar.MONTH, month);
		calendar.set(GregorianCalendar.DAY_OF_MONTH, day);
		calendar.set(GregorianCalendar.HOUR_OF_DAY, hour);
		calendar.set(GregorianCalendar.MINUTE, minute);
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		fireDateChanged();
	}

	/**
	 * Unlike the full set, this keeps the time of day and does not clamp the day, so a day past
	 * the month's end rolls over.
	 */
	public void set(int year, int month, int day) {
		calendar.set(GregorianCalendar.YEAR, year);
		calendar.set(GregorianCalendar.MONTH, month);
		calendar.set(GregorianCalendar.DAY_OF_MONTH, day);
		fireDateChanged();
	}

	public void setHourMinute(int hour, int minute) {
		calendar.set(GregorianCalendar.HOUR_OF_DAY, hour);
		calendar.set(GregorianCalendar.MINUTE, minute);
		fireDateChanged();
	}

	/**
	 * sets the year of the internal calendar and fires a changedevent
	 * automatically adjusts day if necessary to not days that would not make
	 * sense in the new month.
	 * 
	 * @param y
	 *            year to set to
	 */
	public void setYear(int y) {
		// Returning early on an unchanged value avoids firing events for no-op edits.
		if (y == getYear()) {
			return;
		}
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Same guard as in setMonth: Feb 29 moved to a non-leap year would roll into March, so the
		// day is clamped to 28 instead.
		calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
		calendar.set(GregorianCalendar.YEAR, y);
		calendar.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		fireDateChanged();
	}

	/**
	 * sets the month of the internal calendar and fires a changedevent
	 * automatically adjusts day if necessary to not days that would not make
	 * sense in the new month.
	 * 
	 * @param m
	 *            month to set to
	 */
	public void setMonth(int m) {
		if (m == getMonth()) {
			return;
		}
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Going to day 1 first keeps a lenient calendar from spilling into the next month, e.g.
		// Jan 31 set to month 1 would become Mar 3 (or Mar 2 in a leap year); the old day is then
		// clamped to 28 or 29.
		calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);// make sure we dont overflow by switching month to a shorter one than the current month 
		calendar.set(GregorianCalendar.MONTH, m);
		calendar.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		fireDateChanged();
	}

	/**
	 * sets the day of the internal calendar and fires a changedevent
	 * Automatically rolls over days < 0 or > number of days in the current
	 * month. this sets actually changes month and day of month at once instead
	 * of "adding" and "subtracting" single days
	 * 
	 * @param day
	 *            day to set to
	 */
	public void setDay(int day) {
		if (day == getDay()) {
			return;
		}
		// Out-of-range values are left to the calendar's lenient roll-over, so 0 gives the last
		// day of the previous month and 32 in January gives Feb 1.
		calendar.set(GregorianCalendar.DAY_OF_MONTH, day);
		fireDateChanged();
	}

	/**
	 * sets the hour of the internal calendar and fires a changed event
	 * 
	 * @param h
	 *            hour to set to
	 */
	public void setHour(int h) {
		if (h == getHour()) {
			return;
		}
		calendar.set(GregorianCalendar.HOUR_OF_DAY, h);
		fireDateChanged();
	}

	/**
	 * sets the minute of the internal calendar and fires a changed event
	 * 
	 * @param minute
	 *            minute to set to
	 */
	public void setMinute(int minute) {
		if (minute == getMinute()) {
			return;
		}
		calendar.set(GregorianCalendar.MINUTE, minute);
		fireDateChanged();
	}

	/**
	 * @return largest day of month value the calendar allows for any month
	 */
	public int getMaxAllowableDay() {
		int maxDayValue = calendar.getMaximum(Calendar.DAY_OF_MONTH);
		return maxDayValue;
	}

	public void addDateModelListener(DateModelListener l) {
		// Duplicates are ignored so one listener is never notified twice per change.
		if (!dateModelListeners.contains(l)) {
			dateModelListeners.add(l);
		}
	}

	public void removeDateModelListener(DateModelListener l) {
		dateModelListeners.remove(l);
	}

	private void fireDateChanged() {
		// The index loop reads size() on each pass, so a listener added during notification is
		// called in the same round; removing one during a round can skip the next listener.
		for (int i = 0; i < dateModelListeners.size(); i++) {
			dateModelListeners.get(i).dateChanged(this);
		}
	}

	/**
	 * @return Date representation of this model
	 */
	public Date getTime() {
		return calendar.getTime();
	}

	/**
	 * sets a new time to the model and sets second and millisecond to 0
	 * 
	 * @param date
	 *            to set
	 */
	public void setTime(Date date) {
		calendar.setTime(date);
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		fireDateChanged();
	}

}
