/*
 * Holds the geometry, label and colour of one bar in a calendar row, covering one date kind
 * (target, deadline or actual) of a Step. Start and end dates are read from the Step once, in the
 * constructor. layout turns them into pixels through the view, builds the localized description
 * and picks a colour; paint or paintMileStone then draw from those fields. A width of -1, set when
 * either date is missing, marks the item as not drawable for both paint methods and isVisible. The
 * static getStartDate and getEndDate are the date sources Step calls and caches.
 */
package com.evtator.client.support.schedule;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.print.PrintUtil;
import com.evtator.client.support.util.Shadow;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.ScheduleStepTypedef;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.util.Date;

public class ScheduleStepItem {
	/**
	 * Public fields: ScheduleStepCalendarViewItem reads x, y, width and height directly for hit
	 * testing.
	 */
	public Step step;
	/** denotes underlying date value kind (target/deadline/actual) */
	public CalendarViewItem.DateType dateType;
	public CalendarView view;

	/** Description text shown in the view */
	public String description;
	/** Color of rect */
	public Color color;
	/** Coordinates of rectangle */
	public float x, width;
	public float y, height;

	/**
	 * Fixed at construction; later changes to the step's dates only reach a newly built item.
	 */
	private Date startDate;
	private Date endDate;

	/**
	 * Half the diamond's width and height in pixels; a milestone diamond spans 2 * DIAMOND_SIZE =
	 * 12 pixels each way.
	 */
	private final int DIAMOND_SIZE = 6;
	/**
	 * Width of the fixed-end strip on a bar, and both the inset and half-height of the marker
	 * triangle on a milestone.
	 */
	private final int TEXT_PAD = 3;

	public ScheduleStepItem(Step step, CalendarViewItem.DateType dateType, CalendarView view) {
		this.step = step;
		this.dateType = dateType;
		this.view = view;
		startDate = step.getStartDate(dateType);
		endDate = step.getEndDate(dateType);
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void paintMileStone(Graphics g, CalendarView view) {

		Graphics2D g2 = (Graphics2D)g;

		// Non-milestones are drawn by paint instead; the two methods split the work on this flag.
		if (!step.getStep().isMilestone()) {
			return;
		}

		if (width < 0) {
			// outside view
			return;
		}

		// Clip test covers the 12 by 12 square around the diamond, centred vertically on the row.
		if (!PrintUtil.hitClip(g2, x, y + height / 2 - DIAMOND_SIZE, (float)2 * DIAMOND_SIZE, (float)2 * DIAMOND_SIZE)) {
			return;
		}

		g.setColor(color);
		// Points go left, top, right, bottom: for x = 94, y = 100 and height 16 they are (94,108),
		// (100,102), (106,108) and (100,114).
		GeneralPath path = new GeneralPath();
		path.moveTo(x, y + height / 2);
		path.lineTo(x + DIAMOND_SIZE, y + height / 2 - DIAMOND_SIZE);
		path.lineTo(x + 2 * DIAMOND_SIZE, y + height / 2);
		path.lineTo(x + DIAMOND_SIZE, y + height / 2 + DIAMOND_SIZE);
		path.closePath();
		g2.fill(path);

		// paint fixed endDate marker
		switch (dateType) {
			// Only target (red) and deadline (yellow) items get a marker, and only when the step
			// has a fixed end date of that kind; actual items have none.
			case TARGET:
				if (step.getStep().getTargetDateEnd() != null) {
					paintMileStoneFixedEndDateMarker(g2, Color.RED, x, y);
				}
				break;
			case DEADLINE:
				if (step.getStep().getDeadlineDateEnd() != null) {
					paintMileStoneFixedEndDateMarker(g2, Color.YELLOW, x, y);
				}
				break;
		}

		// outline path
		g2.setColor(Color.BLACK);
		// The black outline is drawn last so it stays visible over the fill and the marker.
		g2.draw(path);
	}

	private void paintMileStoneFixedEndDateMarker(Graphics2D g, Color c, float x, float y) {

		GeneralPath path = new GeneralPath();
		// Right-pointing triangle in the diamond's right half: with x = 94, y = 100 and height 16
		// its corners are (103,105) and (103,111), with the tip at (106,108), the diamond's right
		// point.
		path.moveTo(x + DIAMOND_SIZE + TEXT_PAD, y + height / 2 - TEXT_PAD);
		path.lineTo(x + DIAMOND_SIZE + TEXT_PAD, y + height / 2 + TEXT_PAD);
		path.lineTo(x + 2 * DIAMOND_SIZE, y + height / 2);
		path.closePath();

		g.setColor(c);
		g.fill(path);

	}

    public void paint(Graphics g, CalendarView view) {
		if (step.getStep().isMilestone()) {
			return;
		}

		if (width < 0) {
			// outside view
			return;
		}

		Graphics2D g2 = (Graphics2D)g;
		FontRenderContext frc = ((Graphics2D)g).getFontRenderContext();

		// The clip test and the filled rectangle use the view's row height, not the height field.
		if (!PrintUtil.hitClip(g2, x, y, width + 1, view.getViewItemRowHeight(frc))) {
			return;
		}

		g.setColor(color);

		// Rounded to whole pixels for the fill, overlay and shadows; the print border below still
		// uses the float coordinates.
		int xx = Math.round(x);
		int yy = Math.round(y);
		int ww = Math.round(width);
		int hh = view.getViewItemRowHeight(frc);

		PrintUtil.fillRect(g, xx, yy, ww, hh);
		paintFixedEndDateMarker(g, view);

		// On screen the bar gets a glossy overlay image and shadows; when printing these give way
		// to a border in the foreground colour PrintUtil picks for the bar colour.
		if (!PrintUtil.isPrinting()) {
			Image glossyOverlayImage = AbstractApplication.getInstance().getIconImage("glossy-overlay");
			g.drawImage(glossyOverlayImage, xx, yy, ww, hh, null);
			Shadow.drawShadows(g, xx, yy, ww, hh);
		} else {
			g.setColor(PrintUtil.getForegroundColor(color));
			PrintUtil.drawRect(g2, x, y, width, hh);
		}

		// TODO when does the width get < 0 ???
		if (width >= 0) {
			// the text is fitted into the rectangle's width
			int horTextPadding = 3;
			g.setFont(view.getBodyFont());

			FontMetrics fm = g.getFontMetrics();

			// Text starts at the left view edge when the bar begins off-screen: for x = -50 and
			// width 200, textX is 0, the usable width is 150 - 0 - 6 = 144, and the text is drawn
			// from x 3.
			float textX = Math.max(x, 0);
			float textWidth = x + width - textX - 2 * horTextPadding;
			Color fgColor = PrintUtil.getForegroundColor(color);
			g.setColor(fgColor);

			// The baseline at y plus the font ascent puts the top of the text at the bar's top
			// edge; drawStringFit2D is given only the width worked out above.
			PrintUtil.drawStringFit2D(g, description, textX + horTextPadding, y + fm.getAscent(), textWidth);
		}

    }

	/**
	 * Paint fixed endDate marker, if the step item has a fixed endDate date
	 */
	private void paintFixedEndDateMarker(Graphics g, CalendarView view) {
		FontRenderContext frc = ((Graphics2D)g).getFontRenderContext();
		switch (dateType) {
			case TARGET:
				if (step.getStep().getTargetDateEnd() != null) {
					g.setColor(Color.RED);
					// A TEXT_PAD-wide strip at the bar's right end, one row high.
					PrintUtil.fillRect(g, x + width - TEXT_PAD, y, (double)TEXT_PAD, view.getViewItemRowHeight(frc));
				}
				break;
			case DEADLINE:
				if (step.getStep().getDeadlineDateEnd() != null) {
					g.setColor(Color.YELLOW);
					PrintUtil.fillRect(g, x + width - TEXT_PAD, y, (double)TEXT_PAD, view.getViewItemRowHeight(frc));
				}
				break;
		}
	}

    public static Date getStartDate(ScheduleStep step, CalendarViewItem.DateType dateType) {

		// Start dates are the step's calculated target or deadline start, or its actual start,
		// each converted with ScheduleUtil.transformToLocalTime; any other constant throws
		// AssertionError.
		switch (dateType) {
			case TARGET:
				return ScheduleUtil.transformToLocalTime(step.getTargetDateCalcStart());
			case DEADLINE:
				return ScheduleUtil.transformToLocalTime(step.getDeadlineDateCalcStart());
			case ACTUAL:
				return ScheduleUtil.transformToLocalTime(step.getActualDateStart());
			default:
				throw new AssertionError("Unreachable");
		}
    }

    public static Date getEndDate(ScheduleStep step, CalendarViewItem.DateType dateType, boolean isDayModePref, ApplicationSession appSession, FilteredCachedTables filteredCachedTables) {
		// End dates go through ScheduleUtil.getCorrectScheduleDate with the day-mode flag, session
		// and filtered tables, not through transformToLocalTime.
		switch (dateType) {
			case TARGET:
                return ScheduleUtil.getCorrectScheduleDate(step.getTargetDateCalcEnd(), isDayModePref, appSession, filteredCachedTables);
			case DEADLINE:
                return ScheduleUtil.getCorrectScheduleDate(step.getDeadlineDateCalcEnd(), isDayModePref, appSession, filteredCachedTables);
			case ACTUAL:
				Date d = step.getActualDateEnd();
                return ScheduleUtil.getCorrectScheduleDate(d, isDayModePref, appSession, filteredCachedTables);
			default:
				throw new AssertionError("Unreachable");
		}
    }


    public void layout(CalendarView view, int y, int height) {
		// Without both dates the item gets x 0, width -1 and an empty description, which paint,
		// paintMileStone and isVisible treat as not drawable; color, y and height keep their
		// earlier values.
		if (startDate == null || endDate == null) {
			this.x = 0;
			this.width = -1;
			this.description = "";
			return;
		}

		int x1 = view.dateToX(startDate);
		int x2 = view.dateToX(endDate);

		// center milestones around start/end
		if (step.getStep().isMilestone()) {
			// A milestone ignores its end date: x1 moves back by DIAMOND_SIZE and the width
			// becomes 12, so for a start at pixel 100 the diamond spans 94 to 106 with its centre
			// on 100.
			x1 -= DIAMOND_SIZE;
			x2 = x1 + 2 * DIAMOND_SIZE;
		}

		int width = x2 - x1;

		this.x = x1;
		this.width = width;
		this.y = y;
		this.height = height;
		ApplicationSession appSession = view.getAppSession();

		// Each kind uses its own message key, with the step name and the start and end dates as
		// arguments.
		description = null;
		switch(dateType) {
			case TARGET:
				description = appSession.getLocalizedString("calendar-viewitem-descr-target",
					MiscUtil.dflt(step.getStep().getName(), ""), startDate, endDate);
				break;
			case DEADLINE:
				description = appSession.getLocalizedString("calendar-viewitem-descr-deadline",
					MiscUtil.dflt(step.getStep().getName(), ""), startDate, endDate);
				break;
			case ACTUAL:
				description = appSession.getLocalizedString("calendar-viewitem-descr-actual",
					MiscUtil.dflt(step.getStep().getName(), ""), startDate, endDate);
				break;
			default:
				throw new AssertionError("Unexpected case: " + dateType);
		}

		// Colour falls back in order: the step's own colour, then the colour of its step type from
		// the session's cached tables, then white.
		color = ScheduleUtil.getAWTColor(step.getStep());
		if (color == null) {
			String typeID = step.getStep().getType();
			if (typeID != null) {
				ScheduleStepTypedef type =
					appSession.getCachedTables().getEntry(ScheduleStepTypedef.newPk(typeID));
				if (type != null) {
					color = type.getAWTColor();
				}
			}
			if (color == null) {
				color = Color.WHITE;
			}
		}
    }

	/**
	 * Before the first layout, width is still 0, so this reports true.
	 */
	public boolean isVisible() {
		return width >= 0;
	}

}
