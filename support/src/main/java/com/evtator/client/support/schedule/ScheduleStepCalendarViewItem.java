/*
 * Shows one schedule step as a calendar row of up to three stacked bars, one each for the target,
 * deadline and actual dates, held as ScheduleStepItem objects built in the constructor. The
 * CalendarView given through setView decides which kinds are shown. Every method re-reads those
 * flags, so sizing, layout, painting, hit testing and the start/end range all use the same visible
 * set in the same order: target, deadline, actual. calcHeight and layout must agree on the 8-pixel
 * top margin and the per-row gap. layout stores y and height, which paint uses to skip rows
 * outside the clip.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.data.FilteredCachedTables;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.util.Date;

/**
 * Represents a Schedule step; holds three ScheduleStepItems for target, deadline and actual values.
 *
 * TODO create a common superclass with ScheduleStepItem
 *
 * The filteredCachedTables reference is used to calculate schedule end dates with filter.
 */
public class ScheduleStepCalendarViewItem implements CalendarViewItem {

	/**
	 * Assigned only by setView; calcHeight, layout, the date range methods, paint and
	 * getScheduleStepItemAt all read it, so setView must be called before any of them.
	 */
	private CalendarView view;

	private Step scheduleStep;
	/**
	 * Passed to ScheduleUtil.getCorrectScheduleDate when getEndDate adjusts each end date.
	 */
	private FilteredCachedTables filteredCachedTables;

	/**
	 * Stored and returned as given; nothing in this class reads it.
	 */
	private ScheduleStepCalendarViewItem[] predecessors;

	/**
	 * One sub-item per date kind; all three always exist, but only those whose kind the view shows
	 * are laid out, painted or hit tested.
	 */
	private ScheduleStepItem targetStepItem, deadlineStepItem, actualStepItem;

	/** Y-Value in parent component */
	private int y;
	/** Height in parent component */
	private int height;

	public ScheduleStepCalendarViewItem(Step scheduleStep, FilteredCachedTables filteredCachedTables) {
		this.scheduleStep = scheduleStep;
		this.filteredCachedTables = filteredCachedTables;
		targetStepItem = new ScheduleStepItem(scheduleStep, CalendarViewItem.DateType.TARGET, view);
		deadlineStepItem = new ScheduleStepItem(scheduleStep, CalendarViewItem.DateType.DEADLINE, view);
		actualStepItem = new ScheduleStepItem(scheduleStep, CalendarViewItem.DateType.ACTUAL, view);
	}

	public Step getScheduleStep() {
		return scheduleStep;
	}

	public void setPredecessors(ScheduleStepCalendarViewItem[] predecessors) {
		this.predecessors = predecessors;
	}

	public ScheduleStepCalendarViewItem[] getPredecessors() {
		return predecessors;
	}

    @Override
    public void setView(CalendarView view) {
		this.view = view;
    }

    @Override
    public int calcHeight(FontRenderContext frc, int width) {
		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();

		int rowCount = 0;
		if (useTarget) rowCount++;
		if (useDeadline) rowCount++;
		if (useActual) rowCount++;

		// With row height 16 and gap 2 and all three kinds shown this gives 3*16 + 3*2 = 54, then
		// 62 after the margin; with no kind shown the max keeps one empty row, so the height is 16
		// + 8 = 24.
		int h = rowCount * view.getViewItemRowHeight(frc) + rowCount * view.getGap();
		h = Math.max(h, view.getViewItemRowHeight(frc));

		// 8-pixel top margin; layout starts the first sub-item at y + 8 to match.
		h += 8;

		return h;
    }

    @Override
    public void layout(int y, FontRenderContext frc, int width) {

		this.y = y;
		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();
		// Same value calcHeight returns, stored so paint can clip by it and getHeight can report
		// it.
		height = calcHeight(frc, width);

		int yy = y + 8;

		// Shown sub-items are stacked downward, each moving yy on by one row plus one gap, in the
		// order calcHeight counts them; for y = 100, row height 16 and gap 2 with all kinds shown,
		// rows start at 108, 126 and 144.
		if (useTarget) {
			targetStepItem.layout(view, yy, view.getViewItemRowHeight(frc));
			yy += view.getViewItemRowHeight(frc) + view.getGap();
		}
		if (useDeadline) {
			deadlineStepItem.layout(view, yy, view.getViewItemRowHeight(frc));
			yy += view.getViewItemRowHeight(frc) + view.getGap();
		}
		if (useActual) {
			actualStepItem.layout(view, yy, view.getViewItemRowHeight(frc));
			yy += view.getViewItemRowHeight(frc) + view.getGap();
		}
    }

    @Override
    public int getY() {
		return y;
    }

    @Override
    public int getHeight() {
		return height;
    }

    @Override
    public Date getStartDate() {
		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();

		// Result is the earliest start among the shown kinds that have one, or null if none does;
		// target and deadline starts are the raw calculated values on the ScheduleStep, while the
		// actual start comes from Step, which caches it.
		Date startDate = null;
		Date targetDateCalcStart = scheduleStep.getStep().getTargetDateCalcStart();
		if (useTarget && targetDateCalcStart != null) {
			startDate = targetDateCalcStart;
		}
		Date deadlineDateStart = scheduleStep.getStep().getDeadlineDateCalcStart();
		if (useDeadline && deadlineDateStart != null &&
			(startDate == null || deadlineDateStart.before(startDate)))
		{
			startDate = deadlineDateStart;
		}
		Date actualDateStart = scheduleStep.getActualStartDate();
		if (useActual && actualDateStart != null &&
			(startDate == null || actualDateStart.before(startDate)))
		{
			startDate = actualDateStart;
		}
		return startDate;
    }


    @Override
    public Date getEndDate() {
		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();

		// Mirror of getStartDate that keeps the latest end instead; each raw end is first passed
		// through ScheduleUtil.getCorrectScheduleDate, even for kinds the view hides.
		Date endDate = null;
		Date targetDateCalcEnd = scheduleStep.getStep().getTargetDateCalcEnd();
        targetDateCalcEnd = ScheduleUtil.getCorrectScheduleDate(targetDateCalcEnd, view.isDayModePref(), view.getAppSession(), filteredCachedTables);
		if (useTarget && targetDateCalcEnd != null) {
			endDate = targetDateCalcEnd;
		}
		Date deadlineDateEnd = scheduleStep.getStep().getDeadlineDateCalcEnd();
        deadlineDateEnd = ScheduleUtil.getCorrectScheduleDate(deadlineDateEnd, view.isDayModePref(), view.getAppSession(), filteredCachedTables);
		if (useDeadline && deadlineDateEnd != null &&
			(endDate == null || deadlineDateEnd.after(endDate)))
		{
			endDate = deadlineDateEnd;
		}
		Date actualDateEnd = scheduleStep.getActualEndDate();
        actualDateEnd = ScheduleUtil.getCorrectScheduleDate(actualDateEnd, view.isDayModePref(), view.getAppSession(), filteredCachedTables);
		if (useActual && actualDateEnd != null &&
			(endDate == null || actualDateEnd.after(endDate)))
		{
			endDate = actualDateEnd;
		}
		return endDate;
    }

    @Override
    public String getName() {
		return MiscUtil.dflt(scheduleStep.getStep().getName(), "");
    }

    @Override
    public void paintBackground(Graphics g, Color bgColor) {
		// no background
    }

    @Override
    public void paint(Graphics g) {
		Rectangle clipRect = g.getClipBounds();
		// Only the vertical band from y to y + height is tested, by reusing the clip's own x and
		// width; a null clip paints everything.
		if (clipRect != null && !clipRect.intersects(clipRect.x, y, clipRect.width, height)) {
			return;
		}

		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();

		// For each shown kind, paint draws only non-milestone bars and paintMileStone only
		// milestone diamonds, so just one of the two draws anything for a given step.
		if (useTarget) {
			targetStepItem.paint(g, view);
			// so milestones are on top
			targetStepItem.paintMileStone(g, view);
		}
		if (useDeadline) {
			deadlineStepItem.paint(g, view);
			// so milestones are on top
			deadlineStepItem.paintMileStone(g, view);
		}
		if (useActual) {
			actualStepItem.paint(g, view);
			// so milestones are on top
			actualStepItem.paintMileStone(g, view);
		}
    }


    @Override
    public ScheduleStepItem getScheduleStepItemAt(int x, int y) {
		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();

		// Bounds are half-open, so a point on the right or bottom edge misses; kinds are tried in
		// stacking order, the first hit wins, and null means no shown sub-item contains the point.
		if (useTarget &&
			targetStepItem.y <= y && y < targetStepItem.y+targetStepItem.height &&
			targetStepItem.x <= x && x < targetStepItem.x+targetStepItem.width)
		{
			return targetStepItem;
		}
		if (useDeadline &&
			deadlineStepItem.y <= y && y < deadlineStepItem.y+deadlineStepItem.height &&
			deadlineStepItem.x <= x && x < deadlineStepItem.x+deadlineStepItem.width)
		{
			return deadlineStepItem;
		}
		if (useActual &&
			actualStepItem.y <= y && y < actualStepItem.y+actualStepItem.height &&
			actualStepItem.x <= x && x < actualStepItem.x+actualStepItem.width)
		{
			return actualStepItem;
		}

		return null;
    }

	public ScheduleStepItem getTargetScheduleStepItem() {
		return targetStepItem;
	}

	public ScheduleStepItem getDeadlineScheduleStepItem() {
		return deadlineStepItem;
	}

	public ScheduleStepItem getActualScheduleStepItem() {
		return actualStepItem;
	}

	@Override
	public String toString() {
		return "View item for step: " + scheduleStep.getStep().getStep();
	}

}
