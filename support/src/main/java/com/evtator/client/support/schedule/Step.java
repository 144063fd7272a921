/*
 * Wraps a ScheduleStep with the day-mode preference, session and filtered tables needed to derive
 * its dates, and computes the start and end date of each date kind on demand. Each getter fills
 * its field on first use through ScheduleStepItem.getStartDate or getEndDate and returns the
 * stored value afterwards. getStartDate and getEndDate pick the getter by DateType. One Step is
 * shared by the three ScheduleStepItem objects of a calendar row.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.model.corpus.impl.ScheduleStep;

import java.util.Date;

public class Step {

	public final ScheduleStep step;

	public final boolean isDayModePref;

	public final ApplicationSession appSession;

	/**
	 * Lazy caches, each filled by its getter; a null result is not stored and is recomputed on
	 * every call, while a non-null value is kept for the life of this object because nothing
	 * resets it, so dates recalculated on the ScheduleStep afterwards only show through a new
	 * Step.
	 */
	private Date targetStartDate;
	private Date targetEndDate;
	private Date deadlineStartDate;
	private Date deadlineEndDate;
	private Date actualStartDate;
	private Date actualEndDate;

	/**
	 * tables used to calculate the schedule end dates
	 */
	private FilteredCachedTables filteredCachedTables;

	/**
	 * Stores the four collaborators; no date is computed until a getter asks for it.
	 */
	public Step(ScheduleStep step, boolean isDayModePref, ApplicationSession appSession, FilteredCachedTables filteredCachedTables) {
		this.step = step;
		this.isDayModePref = isDayModePref;
		this.appSession = appSession;
		this.filteredCachedTables = filteredCachedTables;
	}

	public ScheduleStep getStep() {
		return step;
	}

	/**
	 * Dispatches on kind; any constant other than the three handled throws AssertionError.
	 */
	public Date getStartDate(CalendarViewItem.DateType dateType) {
		switch (dateType) {
			case TARGET:
				return getTargetStartDate();
			case DEADLINE:
				return getDeadlineStartDate();
			case ACTUAL:
				return getActualStartDate();
			default:
				throw new AssertionError("unreachable");
		}
	}

	public Date getEndDate(CalendarViewItem.DateType dateType) {
		switch (dateType) {
			case TARGET:
				return getTargetEndDate();
			case DEADLINE:
				return getDeadlineEndDate();
			case ACTUAL:
				return getActualEndDate();
			default:
				throw new AssertionError("unreachable");
		}
	}

	public Date getTargetStartDate() {
		if (targetStartDate == null) {
			targetStartDate = ScheduleStepItem.getStartDate(step, CalendarViewItem.DateType.TARGET);
		}

		return targetStartDate;
	}

	public Date getTargetEndDate() {
		if (targetEndDate == null) {
			// End dates need the day-mode flag, session and filtered tables; start dates need only
			// the step.
			targetEndDate = ScheduleStepItem.getEndDate(step, CalendarViewItem.DateType.TARGET, isDayModePref, appSession, filteredCachedTables);
		}

		return targetEndDate;
	}

	public Date getDeadlineStartDate() {
		if (deadlineStartDate == null) {
			deadlineStartDate = ScheduleStepItem.getStartDate(step, CalendarViewItem.DateType.DEADLINE);
		}

		return deadlineStartDate;
	}

	public Date getDeadlineEndDate() {
		if (deadlineEndDate == null) {
			deadlineEndDate = ScheduleStepItem.getEndDate(step, CalendarViewItem.DateType.DEADLINE, isDayModePref, appSession, filteredCachedTables);
		}

		return deadlineEndDate;
	}

	public Date getActualStartDate() {
		if (actualStartDate == null) {
			actualStartDate = ScheduleStepItem.getStartDate(step, CalendarViewItem.DateType.ACTUAL);
		}

		return actualStartDate;
	}

	public Date getActualEndDate() {
		if (actualEndDate == null) {
			actualEndDate = ScheduleStepItem.getEndDate(step, CalendarViewItem.DateType.ACTUAL, isDayModePref, appSession, filteredCachedTables);
		}

		return actualEndDate;
	}

}
