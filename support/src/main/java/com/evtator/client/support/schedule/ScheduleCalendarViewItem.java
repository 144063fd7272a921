/*
 * Builds one calendar entry from a schedule asset. The constructor keeps the asset's schedule
 * steps whose type passes the filter and wraps each in a Step. It then packs them into separate
 * row lists for target, deadline and actual dates, so steps whose periods overlap land in
 * different rows. calcHeight and layout stack the visible row groups with gaps, plus an optional
 * auxiliary text block below them; layout also stores each row's y and height and lays out its
 * items. paint and getScheduleStepItemAt read those stored positions, so layout must run before
 * them.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.support.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Calendar item based on a schedule asset.
 * 
 */
public class ScheduleCalendarViewItem implements CalendarViewItem {
	private static Logger logger = Logger.getLogger(ScheduleCalendarViewItem.class.getName());

	private Asset scheduleAsset;
	private Calendar calendar;
	private CalendarView view;
	/**
	 * Steps that passed the type filter, in the asset's order; filled once in the constructor and
	 * read by getRows and the date-range methods.
	 */
	private Step[] scheduleSteps;
	
	/**
	 * One row list per date type; within a row no two items have overlapping periods for that date
	 * type.
	 */
	private List<Row> targetRows;
	private List<Row> deadlineRows;
	private List<Row> actualRows;
	
	/**
	 * Set by layout: the item's top, its width, and the height returned by calcHeight.
	 */
	private int y;
	private int width;
	private int height;
	
	/**
	 * Stays null until layout finds auxiliary text; paint and paintBackground skip the text band
	 * while it is null.
	 */
	private GraphicsUtil.MultiLineTextLayout infoTextLayout;
	private int infoTextY;
	
	private FilteredCachedTables filteredCachedTables;
	
	public ScheduleCalendarViewItem(ApplicationSession appSession, boolean isDayModePref, Asset scheduleAsset, Set<String> filterScheduleStepTypes, Calendar calendar, FilteredCachedTables filteredCachedTables) {
		this.scheduleAsset = scheduleAsset;
		this.calendar = calendar;
		this.filteredCachedTables = filteredCachedTables;
		

		List<Step> scheduleStepList = new ArrayList<Step>();
		
		// The same set is passed to every ScheduleUtil.check call for this asset.
		Set<Integer> checkedSet = new HashSet<>();
		for (ScheduleStep scheduleStep : scheduleAsset.getAll(ScheduleStep.class)) {
			// Runs for every step, including steps the type filter then drops.
			ScheduleUtil.check(scheduleStep, isDayModePref, appSession, checkedSet, filteredCachedTables);
			// A null filter keeps steps of every type.
			if (filterScheduleStepTypes == null) { 
				scheduleStepList.add(new Step(scheduleStep, isDayModePref, appSession, filteredCachedTables));
			} else {
				String type = scheduleStep.getType();
				// A step without a type is matched as "", so a filter set containing "" keeps
				// untyped steps.
				if (type == null) {
					type = "";
				}
				
				if (filterScheduleStepTypes.contains(type)) {
					scheduleStepList.add(new Step(scheduleStep, isDayModePref, appSession, filteredCachedTables));
				}
			}
		}	
		scheduleSteps = scheduleStepList.toArray(new Step[scheduleStepList.size()]);
		
		// Must follow the scheduleSteps assignment, because getRows iterates that array.
		targetRows = getRows(DateType.TARGET);
		deadlineRows = getRows(DateType.DEADLINE);
		actualRows = getRows(DateType.ACTUAL);
		logger.finer("target rows: " + targetRows);
		logger.finer("deadline rows: " + deadlineRows);
		logger.finer("actualRows: " + actualRows);
	}
	
	public Asset getScheduleAsset() {
		return this.scheduleAsset;
	}
	
	
	/**
	 * Looks only at the first item of the first actual row and of the first deadline row. It
	 * returns true when that actual item ends after that deadline item, and false when either
	 * group is empty.
	 */
	public boolean checkrow(){
		Row actual = (actualRows != null && actualRows.size() > 0) ? actualRows.get(0) : null;
		Row deadLine = (deadlineRows != null && deadlineRows.size() > 0) ? deadlineRows.get(0) : null;
		
		return actual != null && deadLine != null && 
				actual.get(0) != null && deadLine.get(0) != null &&
				actual.get(0).getEndDate().after(deadLine.get(0).getEndDate());
	}
	
	@Override
	public void setView(CalendarView view) {
		this.view = view;
	}
	
	/**
	 * First-fit packing: each step goes into the first existing row where it overlaps no item,
	 * otherwise into a new row. Example with steps A 1–5, B 3–8, C 5–9: A opens row 0, B overlaps
	 * A and opens row 1, and C touches A at 5 without overlapping, so it joins row 0.
	 */
	private List<Row> getRows(DateType dateType) {
		List<Row> rows = new ArrayList<Row>();
		Date start, end, start2, end2;
		Step step2;
		
		STEPS_LOOP: for (int i=0; i<scheduleSteps.length; i++) {
			Step step = scheduleSteps[i];
			start = step.getStartDate(dateType);
			end = step.getEndDate(dateType);
			// check if start and end is specified
			if (start == null || end == null) {
				continue;
			}
			
			// Rows are tried in creation order, so lower rows fill first.
			ROWS_LOOP: for (int j=0; j<rows.size(); j++) {
				Row row = rows.get(j);

				for (int k=0; k<row.getItemCount(); k++) {
					step2 = row.get(k).step;
					start2 = step2.getStartDate(dateType);
					end2 = step2.getEndDate(dateType);
					
					// if there is an overlap try next row
					if (overlaps(start2, end2, start, end)) {
						continue ROWS_LOOP;
					}
				}
				row.addItem(step, dateType);
				continue STEPS_LOOP;
			}
			
			// no row found, create new
			Row newRow = new Row();
			newRow.addItem(step, dateType);
			rows.add(newRow);
		}

		return rows;
	}
	
	/**
	 * Treats periods as half-open, so periods that only share an endpoint do not overlap. A null
	 * bound counts as no overlap.
	 */
	private boolean overlaps(Date start1, Date end1, Date start2, Date end2) {
		if (start1 == null || end1 == null || start2 == null || end2 == null) {
			return false;
		}
		
		if (start2.after(end1) || start2.equals(end1)) {
			return false;
		}
		if (start1.after(end2) || start1.equals(end2)) {
			return false;
		}
		
		return true;
	}

	@Override
	public int calcHeight(FontRenderContext frc, int width) {
		boolean showTarget = showTarget();
		boolean showDeadline = showDeadline();
		boolean showActual = showActual();

		int h = view.getGap(); // top gap

		if (showTarget) {
			h += targetRows.size() * view.getViewItemRowHeight(frc);
			if (showDeadline || showActual) {
				h += view.getGap();
			}
		}

		if (showDeadline) {
			h += deadlineRows.size() * view.getViewItemRowHeight(frc);
			if (showActual) {
				h += view.getGap();
			}
		}

		if (showActual) {
			h += actualRows.size() * view.getViewItemRowHeight(frc);
		}
		
		h += view.getGap(); // bottom gap
		
		
		// With no visible rows the sum is just two gaps, so the item is raised to one row height
		// plus one gap (24 in the example).
		h = Math.max(h, view.getViewItemRowHeight(frc) + view.getGap());
		
		String auxInfoText = calendar.getAuxInfoText(this);
		if (auxInfoText != null) {
			Font font = view.getBodyFont();
			// A width of zero or less lets the text wrap without a width limit.
			GraphicsUtil.MultiLineTextLayout mltl = GraphicsUtil.getMultiLineTextLayout(frc, font, auxInfoText, (width > 0 ? width - 2*view.getTextGap() : Float.POSITIVE_INFINITY), Float.POSITIVE_INFINITY);
			h += Math.round(mltl.getHeight());
			h += view.getGap(); // bottom gap
		}
		
		return h;
	}
	
	@Override
	public void layout(int y, FontRenderContext frc, int width) {
		this.y = y;
		this.width = width;
		
		boolean showTarget = showTarget();
		boolean showDeadline = showDeadline();
		boolean showActual = showActual();

		// Uses the same show rules as the positions below, so the stored height matches the
		// stacked rows.
		height = calcHeight(frc, width);

		
		// yy walks down the same sequence of gaps and rows that calcHeight sums.
		int yy = y + view.getGap();

		if (showTarget) {
			for (int i=0; i<targetRows.size(); i++) {
				targetRows.get(i).rowY = yy;
				targetRows.get(i).rowHeight = view.getViewItemRowHeight(frc);
				yy += view.getViewItemRowHeight(frc);
			}
			if (showDeadline || showActual) {
				yy += view.getGap();
			}
		}

		if (showDeadline) {
			for (int i=0; i<deadlineRows.size(); i++) {
				deadlineRows.get(i).rowY = yy;
				deadlineRows.get(i).rowHeight = view.getViewItemRowHeight(frc);
				yy += view.getViewItemRowHeight(frc);
			}
			if (showActual) {
				yy += view.getGap();
			}
		}

		if (showActual) {
			for (int i=0; i<actualRows.size(); i++) {
				actualRows.get(i).rowY = yy;
				actualRows.get(i).rowHeight = view.getViewItemRowHeight(frc);
				yy += view.getViewItemRowHeight(frc);
			}
		}

		// Runs for all three groups. Rows in a hidden group keep whatever rowY and rowHeight they
		// last had.
		layoutScheduleStepItems(targetRows, DateType.TARGET);
		layoutScheduleStepItems(deadlineRows, DateType.DEADLINE);
		layoutScheduleStepItems(actualRows, DateType.ACTUAL);
		
		String auxInfoText = calendar.getAuxInfoText(this);
		if (auxInfoText != null) {
			// The text band starts one gap below the last row; infoTextY is where paintBackground
			// and paint draw that band.
			yy += view.getGap();
			infoTextY = yy;
			Font font = view.getBodyFont();
			infoTextLayout = GraphicsUtil.getMultiLineTextLayout(frc, font, auxInfoText, (width > 0 ? width - 2*view.getTextGap() : Float.POSITIVE_INFINITY), Float.POSITIVE_INFINITY);
			yy += infoTextLayout.getHeight();
		}
	}
	
	private void layoutScheduleStepItems(List<Row> rows, DateType dateType) {
		for (int i=0; i<rows.size(); i++) {
			Row row = rows.get(i);

			int count = row.getItemCount();
			for (int j=0; j<count; j++) {
				row.get(j).layout(view, row.rowY, row.rowHeight);
			}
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
		// Returns the earliest non-null start among the date types the view enables, or null when
		// there is none. These flags come from the view alone, whether or not the group has rows,
		// and start dates are used unadjusted.
		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();

		Date startDate = null;
		
		if (useTarget) {
			Date targetStart;
			for (int i=0; i<scheduleSteps.length; i++) {
				targetStart = scheduleSteps[i].getStep().getTargetDateCalcStart();
				if (startDate == null || (targetStart == null ? false : targetStart.before(startDate))) {
					startDate = targetStart;
				}
			}
		}
		if (useDeadline) {
			Date deadlineStart;
			for (int i=0; i<scheduleSteps.length; i++) {
				deadlineStart = scheduleSteps[i].getStep().getDeadlineDateCalcStart();
				if (startDate == null || (deadlineStart == null ? false : deadlineStart.before(startDate))) {
					startDate = deadlineStart;
				}
			}
		}
		if (useActual) {
			Date actualStart;
			for (int i=0; i<scheduleSteps.length; i++) {
				actualStart = scheduleSteps[i].getActualStartDate();
				if (startDate == null || (actualStart == null ? false : actualStart.before(startDate))) {
					startDate = actualStart;
				}
			}
		}
		return startDate;
	}
	
	@Override
	public Date getEndDate() {
		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();
		
		Date endDate = null;
		
		if (useTarget) {
			Date targetEnd;
			for (int i=0; i<scheduleSteps.length; i++) {
				targetEnd = scheduleSteps[i].getStep().getTargetDateCalcEnd();
				// End dates pass through ScheduleUtil.getCorrectScheduleDate with the view's
				// day-mode preference before comparison; start dates in getStartDate do not.
				targetEnd = ScheduleUtil.getCorrectScheduleDate(targetEnd, view.isDayModePref(), view.getAppSession(), filteredCachedTables);
				if (targetEnd != null && (endDate == null || targetEnd.after(endDate))) {
					endDate = targetEnd;
				}
			}
		}
		if (useDeadline) {
			Date deadlineEnd;
			for (int i=0; i<scheduleSteps.length; i++) {
				deadlineEnd = scheduleSteps[i].getStep().getDeadlineDateCalcEnd();
				deadlineEnd = ScheduleUtil.getCorrectScheduleDate(deadlineEnd, view.isDayModePref(), view.getAppSession(), filteredCachedTables);
				if (deadlineEnd != null && (endDate == null || deadlineEnd.after(endDate))) {
					endDate = deadlineEnd;
				}
			}
		}
		if (useActual) {
			Date actualEnd;
			for (int i=0; i<scheduleSteps.length; i++) {
				actualEnd = scheduleSteps[i].getActualEndDate();
				actualEnd = ScheduleUtil.getCorrectScheduleDate(actualEnd, view.isDayModePref(), view.getAppSession(), filteredCachedTables);
				if (actualEnd != null && (endDate == null || actualEnd.after(endDate))) {
					endDate = actualEnd;
				}
			}
		}
		
		return endDate;
	}
	
	@Override
	public String getName() {
		return scheduleAsset.getName();
	}
	
	@Override
	public void paintBackground(Graphics g, Color bgColor) {
		if (infoTextLayout != null) {
			g.setColor(bgColor);
			PrintUtil.fillRectInner(g, 0.0, infoTextY, width, y+height-infoTextY);
		}
	}
	
	@Override
	public void paint(Graphics g) {
		Rectangle clipRect = g.getClipBounds();
		// The intersection test reuses the clip's own x and width, so only the vertical band
		// decides whether anything is painted.
		if (clipRect == null || clipRect.intersects(clipRect.x, y, clipRect.width, height)) {
			Row row;
			
			boolean useTarget = view.getShowTargetDate();
			boolean useDeadline = view.getShowDeadlineDate();
			boolean useActual = view.getShowActualDate();
	
			// first paint bars
			if (useTarget) {
				for (int i=0; i<targetRows.size(); i++) {
					row = targetRows.get(i);
					
					for (int j=0; j<row.getItemCount(); j++) {
						row.get(j).paint(g, view);
					}
					
					// paint mile stones
					for (int j=0; j<row.getItemCount(); j++) {
						row.get(j).paintMileStone(g, view);
					}
				}
			} 
			if (useDeadline) {
				for (int i=0; i<deadlineRows.size(); i++) {
					row = deadlineRows.get(i);

					for (int j=0; j<row.getItemCount(); j++) {
						row.get(j).paint(g, view);
					}

					// paint mile stones
					for (int j=0; j<row.getItemCount(); j++) {
						row.get(j).paintMileStone(g, view);
					}
				}
			} 
			if (useActual) {
				for (int i=0; i<actualRows.size(); i++) {
					row = actualRows.get(i);

					for (int j=0; j<row.getItemCount(); j++) {
						row.get(j).paint(g, view);
					}

					// paint mile stones
					for (int j=0; j<row.getItemCount(); j++) {
						row.get(j).paintMileStone(g, view);
					}
				}
			}
			
			if (infoTextLayout != null) {
				g.setColor(Colors.getBackground());
				g.setFont(view.getBodyFont());
				// Text is inset by the text gap and starts half a gap below the separator line.
				GraphicsUtil.drawTextLines((Graphics2D)g, infoTextLayout, view.getTextGap(), infoTextY+view.getGap()/2, width, Float.POSITIVE_INFINITY, 2, 1);
	
				// Separator line along the top of the text band.
				g.setColor(view.getLineColor());
				PrintUtil.drawLine(g, 0.0, infoTextY, width, infoTextY);
			}
		}
	}
	
	@Override
	public ScheduleStepItem getScheduleStepItemAt(int x, int y) {
		Row row;
		
		boolean useTarget = view.getShowTargetDate();
		boolean useDeadline = view.getShowDeadlineDate();
		boolean useActual = view.getShowActualDate();

		if (useTarget) {
			for (int i=0; i<targetRows.size(); i++) {
				row = targetRows.get(i);
				if (row.rowY <= y && y < row.rowY + row.rowHeight) {
					return getScheduleStepItemAt(row, x);
				}
			}
		} 
		if (useDeadline) {
			for (int i=0; i<deadlineRows.size(); i++) {
				row = deadlineRows.get(i);
				if (row.rowY <= y && y < row.rowY + row.rowHeight) {
					return getScheduleStepItemAt(row, x);
				}
			}
		} 
		if (useActual) {
			for (int i=0; i<actualRows.size(); i++) {
				row = actualRows.get(i);
				if (row.rowY <= y && y < row.rowY + row.rowHeight) {
					return getScheduleStepItemAt(row, x);
				}
			}
		}
		
		return null;
	}
	
	private ScheduleStepItem getScheduleStepItemAt(Row row, int x) {
		for (int i=0; i<row.getItemCount(); i++) {
			ScheduleStepItem item = row.get(i);
			// Horizontal hit range is half-open, from x up to but not including x + width.
			if (item.x <= x && x < item.x + item.width) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Non-static so that addItem can hand the enclosing item's view to each new ScheduleStepItem.
	 */
	private class Row {
		private List<ScheduleStepItem> items = new ArrayList<ScheduleStepItem>();
		/**
		 * Assigned in layout and read by item layout and hit testing.
		 */
		int rowY;
		int rowHeight;

		public void addItem(Step step, DateType dateType) {
			items.add(new ScheduleStepItem(step, dateType, view));
		}
		
		public int getItemCount() {
			return items.size();
		}
		
		public ScheduleStepItem get(int index) {
			return items.get(index);
		}
		
		@Override
		public String toString() {
			return items.toString();
		}
	}
	
	/**
	 * A group is shown only when the view enables it and it has at least one row. calcHeight and
	 * layout use these checks; paint and hit testing read the view flags directly, where empty
	 * lists simply yield nothing.
	 */
	private boolean showTarget() {
		boolean useTarget = view.getShowTargetDate();
		return (useTarget && targetRows.size() > 0);
	}

	private boolean showDeadline() {
		boolean useDeadline = view.getShowDeadlineDate();
		return (useDeadline && deadlineRows.size() > 0); 
	}

	private boolean showActual() {
		boolean useActual = view.getShowActualDate();
		return (useActual && actualRows.size() > 0); 
	}

}
