package com.evtator.client.uisupport.dateeditor;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * RelativeDateModel is the model that hold a relative Date specified as
 * differences from a reference date.
 * It always refers to an absolute date and keeps it in sync with these differences.
 *
 */
public class RelativeDateModel implements DateModelListener {

	/**
	 * Listeners notified of changes.
	 */
	private List<RelativeDateModelListener> listeners = new ArrayList<RelativeDateModelListener>();
	/**
	 * The reference is kept as given; setReference replaces it, and the differences are computed
	 * against it.
	 */
	private Calendar relativeReference;
	private DateModel absoluteDate;
	/**
	 * If "true", the next update from absolute date is ignored. This flag
	 * prevents the relative date from processing firing changes twice:
	 * one from the relative model itself (relative model calls set() on absolute model)
	 * and one from the absolute model as its listener.
	 */
	private boolean ignoreNextUpdateFromAbsolute = false;
	/**
	 * These fields hold the difference from the relative reference time.
	 * <code>normalize()</code> carries overflows from the lower fields to the higher ones.
	 */
	private int yearDiff, monthDiff, dayDiff, hourDiff, minuteDiff;

	/**
	 * @param absoluteDate Relative date refers to this date
	 * @param relativeReference The date from which the relative differences would be calculated.
	 */
	public RelativeDateModel(DateModel absoluteDate, Calendar relativeReference) {
		this.absoluteDate = absoluteDate;
		this.relativeReference = relativeReference;
		calcDiffAndNormalize();

		absoluteDate.addDateModelListener(this);
	}

	/**
	 * @param absoluteDate Relative date refers to this date
	 *			The current date of absoluteDate is used as reference
	 */
	public RelativeDateModel(DateModel absoluteDate) {
		this.absoluteDate = absoluteDate;
		int y =  absoluteDate.getYear();
		int m =  absoluteDate.getMonth();
		int d =  absoluteDate.getDay();
		int h =  absoluteDate.getHour();
		int min =  absoluteDate.getMinute();
		relativeReference = new GregorianCalendar(y,m,d,h,min);
		set(0,0,0,0,0);

		absoluteDate.addDateModelListener(this);
	}

	/**
	 * Sets all differences and updates the absolute date accordingly.
	 * This fires change listeners.
	 */
	public void set(int yearDiff, int monthDiff, int dayDiff, int hourDiff, int minuteDiff) {
		// Without a change, nothing is written to the absolute date and no event is fired.
		if (this.yearDiff == yearDiff && this.monthDiff == monthDiff && this.dayDiff == dayDiff
				&& this.hourDiff == hourDiff && this.minuteDiff == minuteDiff)
			return;
		this.yearDiff = yearDiff;
		this.monthDiff = monthDiff;
		this.dayDiff = dayDiff;
		this.hourDiff = hourDiff;
		this.minuteDiff = minuteDiff;

		// Sums can go past a field's range (for example month 11 + 2); the absolute DateModel
		// receives them unnormalized.
		int absYear  = relativeReference.get(Calendar.YEAR)         + yearDiff;
		int absMonth = relativeReference.get(Calendar.MONTH)        + monthDiff;
		int absDay   = relativeReference.get(Calendar.DAY_OF_MONTH) + dayDiff;
		int absHour  = relativeReference.get(Calendar.HOUR_OF_DAY)  + hourDiff;
		int absMinute= relativeReference.get(Calendar.MINUTE)       + minuteDiff;

		// The absolute model reports this set() back through dateChanged; the flag swallows that
		// single echo so the differences just stored are not recomputed.
		ignoreNextUpdateFromAbsolute = true;
		absoluteDate.set(absYear, absMonth, absDay, absHour, absMinute);
		fireRelativeDateChanged();
	}

	/**
	 * Convenience method: like set(existing yearDiff, existing monthDiff, existing dayDiff, hourDiff, minuteDiff).
	 * @param hourDiff
	 * @param minuteDiff
	 */
	public void setHourMinuteDiff(int hourDiff, int minuteDiff) {
		set(yearDiff, monthDiff, dayDiff, hourDiff, minuteDiff);
	}

	/**
	 * Modifies the reference date of the relative date.
	 * The differences between the relative date and the new reference will
	 * be recalculated.
	 * This fires changes.
	 * @param relativeReference A different date
	 */
	public void setReference(Calendar relativeReference) {
		this.relativeReference = relativeReference;
		calcDiffAndNormalize();
		fireRelativeDateChanged();
	}

	/**
	 * @return Gets the absolute date, of which this relative date value is relative to.
	 */
	public DateModel getAbsoluteDate() {
		return absoluteDate;
	}

	public int getYearDiff() {
		return yearDiff;
	}

	public int getMonthDiff() {
		return monthDiff;
	}

	public int getDayDiff() {
		return dayDiff;
	}

	public int getHourDiff() {
		return hourDiff;
	}

	public int getMinuteDiff() {
		return minuteDiff;
	}

	public Calendar getRelativeReference() {
		return relativeReference;
	}

	/**
	 * Get a human-readable string that represents the relative date difference (not counting
	 * the absolute date itself).
	 * @return Example: "-02.02.2003-01:02:00"
	 */
	public String getDiffString() {
		String sign = "+";

		// The sign comes from comparing the dates, not from the fields; every field is printed as
		// an absolute value.
		if (absoluteDate.getCalendar().before(relativeReference))
			sign = "-";

		DecimalFormat f2 = new DecimalFormat("00");
		DecimalFormat f4 = new DecimalFormat("0000");
		return sign + f2.format(Math.abs(dayDiff)) + "."
			+ f2.format(Math.abs(monthDiff)) + "."
			+ f4.format(Math.abs(yearDiff)) + "-"
			+ f2.format(Math.abs(hourDiff)) + ":"
			+ f2.format(Math.abs(minuteDiff)) + ":00";
	}

	/**
	 * Carries overflows of the differences from minutes up to years, so that all
	 * fields share the sign of the whole difference.
	 */
	public void normalize() {
		Calendar tmpCalendar = new GregorianCalendar(relativeReference.get(Calendar.YEAR),
				relativeReference.get(Calendar.MONTH),
				relativeReference.get(Calendar.DAY_OF_MONTH),
				relativeReference.get(Calendar.HOUR_OF_DAY),
				relativeReference.get(Calendar.MINUTE));
		// If the absolute date is later, negative fields borrow from the next larger unit so that
		// all fields become non-negative. Example: hour 1, minute -30 becomes hour 0, minute 30.
		if (isInFuture()) {

			/*
			The carry between days and months is approximate, because months differ in length.
			*/

			while (minuteDiff < 0) {
				minuteDiff += 60;
				hourDiff   -= 1; /* hour reduced at next chance */
			}
			// tmpCalendar is moved along with the carries so that the borrowed day count uses the
			// right month length; it is not read after the method ends.
			tmpCalendar.add(Calendar.MINUTE, minuteDiff);

			while (hourDiff < 0) {
				hourDiff += 24;
				dayDiff  -=  1; /* day reduced at next chance */
			}
			tmpCalendar.add(Calendar.HOUR_OF_DAY, hourDiff);

			while (dayDiff < 0) {
				/* Calculate how many days the month has. Next time, use this month less day of this month plus day */
				dayDiff += tmpCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				monthDiff -= 1;
			}
			tmpCalendar.add(Calendar.DAY_OF_MONTH, dayDiff);

			while (monthDiff < 0) {
				monthDiff += 12;
				yearDiff -=  1;
			}
			tmpCalendar.add(Calendar.MONTH, monthDiff);
			tmpCalendar.add(Calendar.YEAR, yearDiff);

		} else {
			// Past or equal case: the mirror image, so all fields become zero or negative; an
			// all-zero difference is left unchanged.
			if (yearDiff != 0 || monthDiff != 0 || dayDiff != 0
				|| hourDiff != 0 || minuteDiff != 0) {
				// The loop subtracts a full 60 even for small values. Example: minute 30 becomes
				// -30 with one hour carried up.
				while (minuteDiff > 0) {
					minuteDiff -= 60;
					hourDiff   += 1; /* hour increased at next chance */
				}
				tmpCalendar.add(Calendar.MINUTE, minuteDiff);

				while (hourDiff > 0) {
					hourDiff -=  24;
					dayDiff  +=  1; /* day increased at next chance */
				}
				tmpCalendar.add(Calendar.HOUR_OF_DAY, hourDiff);

				while (dayDiff > 0) {
					/* Calculate how many days the month has. Next time, use this month less day of this month plus day */
					Calendar cal = new GregorianCalendar(relativeReference.get(Calendar.YEAR), 0, 1);

					if (yearDiff==0)
						cal.set(Calendar.MONTH, relativeReference.get(Calendar.MONTH) + monthDiff);
					else {
						cal.set(Calendar.YEAR, relativeReference.get(Calendar.YEAR) + yearDiff);
						cal.set(Calendar.MONTH, relativeReference.get(Calendar.MONTH) + monthDiff);
					}
					dayDiff -= cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					monthDiff += 1;
				}
				tmpCalendar.add(Calendar.DAY_OF_MONTH, dayDiff);

				while (monthDiff > 0) {
					monthDiff -=  12;
					yearDiff +=  1;
				}
				tmpCalendar.add(Calendar.MONTH, monthDiff);
				tmpCalendar.add(Calendar.YEAR, yearDiff);
			}
		}
	}

	/**
	 * Returns <code>true</code>, if the absoluteDate is later than the reference date that was
	 * specified by this relative date.
	 * If "absoluteDate" and "referenceTime" are equal, it is treated as not
	 * in future.
	 */
	public boolean isInFuture() {
		// Compares full calendar instants, including seconds and milliseconds, of the model and
		// the reference.
		return absoluteDate.getCalendar().after(relativeReference);
	}

	/**
	 * Returns <code>true</code>, if the absoluteDate is ealier than the reference date that was
	 * specified by this relative date.
	 * If "absoluteDate" and "referenceTime" are equal, it is treated as not in past.
	 */
	public boolean isInPast() {
		return absoluteDate.getCalendar().before(relativeReference);
	}

	/**
	 * Notify the listeners that the relative date changed
	 */
	protected void fireRelativeDateChanged() {
		RelativeDateModelListener l;
		// Index loop over the live list; a listener that adds or removes listeners during
		// notification changes which ones are reached.
		for (int i = 0; i < listeners.size(); i++) {
			l = listeners.get(i);
			l.relativeDateChanged(this);
		}
	}
	/**
	 * Add a listener that is notified of changes.
	 */
	public void addRelativeDateModelListener(RelativeDateModelListener listener) {
		// Duplicate registrations are ignored, so each listener is notified once per change.
		if (listeners.indexOf(listener) < 0)
			listeners.add(listener);
	}

	/**
	 * Remove a listener to notification of changes.
	 */
	public void removeRelativeDateModelListener(RelativeDateModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Called by the absolute date if it is changed. This recalculates the
	 * differences and fires changes.
	 */
	public void dateChanged(DateModel model) {
		if (ignoreNextUpdateFromAbsolute) {
			ignoreNextUpdateFromAbsolute = false;
			return;
		}
		calcDiffAndNormalize();
		fireRelativeDateChanged();
	}

	/**
	 * Calculates the yearDiff, monthDiff etc. from the current absolute date and
	 * relativeReference.
	 * It also normalizes the fields so that hours are less than 24, minutes
	 * less than 60 etc.
	 */
	private void calcDiffAndNormalize() {
		yearDiff   = absoluteDate.getYear() - relativeReference.get(Calendar.YEAR);
		monthDiff  = absoluteDate.getMonth() - relativeReference.get(Calendar.MONTH);
		dayDiff    = absoluteDate.getDay() - relativeReference.get(Calendar.DAY_OF_MONTH);
		hourDiff   = absoluteDate.getHour() - relativeReference.get(Calendar.HOUR_OF_DAY);
		minuteDiff = absoluteDate.getMinute() - relativeReference.get(Calendar.MINUTE);
		normalize();
	}
}
