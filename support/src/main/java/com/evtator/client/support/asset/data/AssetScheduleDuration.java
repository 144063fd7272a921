/*
 * Holds a duration in years, months, days, hours and minutes, copied from a schedule step's target
 * or deadline fields, and applies it backwards to calendar dates while skipping days the
 * application session reports as free. subtractFromDate moves a Calendar back in place, and
 * getCalculatedDays counts working days for the year and month part before an end date. add and
 * normalize change the counts by borrowing from larger units.
 */
package com.evtator.client.support.asset.data;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.model.corpus.impl.ScheduleStep;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AssetScheduleDuration {
	private ApplicationSession appSession;

	private int countYears;

	private int countMonths;

	private int countDays;

	private int countHours;

	private int countMinutes;

	/**
	 * ACTUAL_DATE has no duration fields here and throws IllegalArgumentException.
	 */
	public AssetScheduleDuration(ApplicationSession appSession, ScheduleStep scheduleStep, ScheduleUtil.DateType dateType) {
		this.appSession = appSession;

		switch (dateType) {
		case TARGET_DATE:
			this.countYears = scheduleStep.getTargetDurationYear();
			this.countMonths = scheduleStep.getTargetDurationMonth();
			this.countDays = scheduleStep.getTargetDurationDay();
			this.countHours = scheduleStep.getTargetDurationHour();
			this.countMinutes = scheduleStep.getTargetDurationMinute();
			break;
		case DEADLINE_DATE:
			this.countYears = scheduleStep.getDeadlineDurationYear();
			this.countMonths = scheduleStep.getDeadlineDurationMonth();
			this.countDays = scheduleStep.getDeadlineDurationDay();
			this.countHours = scheduleStep.getDeadlineDurationHour();
			this.countMinutes = scheduleStep.getDeadlineDurationMinute();
			break;
		case ACTUAL_DATE:
			throw new IllegalArgumentException("Actual date not supported");
		}
	}

	public int getCountDays() {
		return countDays;
	}

	public int getCountYears() {
		return countYears;
	}

	public int getCountMonths() {
		return countMonths;
	}

	public int getCountHours() {
		return countHours;
	}

	public int getCountMinutes() {
		return countMinutes;
	}

	public void subtractFromDate(Calendar d, FilteredCachedTables filteredCachedTables) {
		if (countYears > 0 || countMonths > 0) {
			// A time of 23:00 or later is moved to midnight of the next day, so that hour counts
			// as the end of its day before subtracting.
			if (d.get(Calendar.HOUR_OF_DAY) >= 23) {
				d.add(Calendar.DAY_OF_YEAR, 1);
				d.set(Calendar.HOUR_OF_DAY, 0);
				d.set(Calendar.MINUTE, 0);
			}
			d.add(Calendar.YEAR, -countYears);
			d.add(Calendar.MONTH, -countMonths);

			// After the year and month shift, the date steps back until it lands on a working day.
			while (appSession.getIsFreeDay(d, filteredCachedTables)) {
				d.add(Calendar.DAY_OF_YEAR, -1);
			}
		}
		// Whole days hidden in hours and minutes are folded into the day count. For example, 2
		// days, 30 hours and 90 minutes give n = 2 + 1 + 0 = 3, leaving 6 hours and 90 minutes for
		// the later steps.
		int n = countDays + countHours / 24 + countMinutes / (24 * 60);
		if (n > 0) {
			if (d.get(Calendar.HOUR_OF_DAY) >= 23) {
				d.add(Calendar.DAY_OF_YEAR, 1);
				d.set(Calendar.HOUR_OF_DAY, 0);
				d.set(Calendar.MINUTE, 0);
			}
			// Each subtracted day must land on a working day, so free days are skipped and not
			// counted.
			for (int i = 0; i < n; ++i) {
				d.add(Calendar.DAY_OF_YEAR, -1);
				while (appSession.getIsFreeDay(d, filteredCachedTables)) {
					d.add(Calendar.DAY_OF_YEAR, -1);
				}
			}
		}
		// Leftover hours and minutes come off the clock; if that reaches a free day, whole days
		// are stepped back until a working day is reached.
		if ((n = countHours % 24) > 0) {
			d.add(Calendar.HOUR_OF_DAY, -n);
			while (appSession.getIsFreeDay(d, filteredCachedTables)) {
				d.add(Calendar.DAY_OF_YEAR, -1);
			}
		}
		if ((n = countMinutes % (24 * 60)) > 0) {
			d.add(Calendar.MINUTE, -n);
			while (appSession.getIsFreeDay(d, filteredCachedTables)) {
				d.add(Calendar.DAY_OF_YEAR, -1);
			}
		}
	}

	public void setCountDays(int value) {
		countDays = value;
	}

	public void setCountHours(int value) {
		countHours = value;
	}

	public void setCountMinutes(int value) {
		countMinutes = value;
	}

	public void setCountMonths(int value) {
		countMonths = value;
	}

	public void setCountYears(int value) {
		countYears = value;
	}

	/**
	 * Returns the working days of the year and month part before endDate plus the day count.
	 *
	 * @return the number of days, or -1 if endDate is null
	 */
	public int getCalculatedDays(Date endDate, FilteredCachedTables filteredCachedTables) {
		if (endDate == null) {
			return -1;
		}
		int result = 0;

		// startCal goes back by the years and months to a working day. The loop then counts
		// non-free days before endDate's instant. countDays is added afterwards without checking
		// for free days.
		if (countYears > 0 || countMonths > 0) {
			Calendar endCal = new GregorianCalendar();
			endCal.setTime(endDate);

			Calendar startCal = new GregorianCalendar();
			startCal.setTime(endDate);
			startCal.add(Calendar.YEAR, -countYears);
			startCal.add(Calendar.MONTH, -countMonths);
			while (appSession.getIsFreeDay(startCal, filteredCachedTables)) {
				startCal.add(Calendar.DAY_OF_YEAR, -1);
			}
			while (startCal.before(endCal)) {
				if (!appSession.getIsFreeDay(startCal, filteredCachedTables)) {
					result++;
				}
				startCal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}

		result += countDays;

		return result;
	}

	public void add(int minutes, int hours, int days, int months, int years) {
		countMinutes += minutes;
		countHours += hours;
		countDays += days;
		countMonths += months;
		countYears += years;
		normalize();
	}

	/**
	 * Borrows in fixed steps: 60 minutes per hour, 24 hours per day, 30 days per month and 12
	 * months per year. For example, 0 years, 0 months, 0 days and 5 hours plus -7 hours gives
	 * hours 22, days 29, months 11 and years -1, so the whole duration is reset to zero. Only
	 * negative values are carried.
	 */
	private void normalize() {
		while (countMinutes < 0) {
			countMinutes += 60;
			countHours--;
		}

		while (countHours < 0) {
			countHours += 24;
			countDays--;
		}

		while (countDays < 0) {
			countDays += 30;
			countMonths--;
		}

		while (countMonths < 0) {
			countMonths += 12;
			countYears--;
		}

		if (countYears < 0) {
			countYears = countMonths = countDays = countHours = countMinutes = 0;
		}

	}


}
