/*
 * Shows the schedules of a calendar as two tables inside a split pane: the left table lists
 * schedule names with coloured target/deadline/actual markers, and the right table has one column
 * per schedule step type, each holding up to three date cell rows. setup() builds both tables and
 * wires them together. They share one ETableModel and one selection model, and their viewports
 * scroll together vertically. setup(container) then fills the rows from a Calendar and copies the
 * controller's selection into the table. Two selection listeners keep the table and the
 * controller's selection model in step, and each one switches off the other while it writes, so
 * neither event loops back. The public getters turn visible cell rows, dates, names and colours
 * into text and colours for the printer built in getPrintDocument.
 */
package com.evtator.client.javaclient.calendarcommon;

import com.evtator.client.javaclient.calendar.CalendarComponent;
import com.evtator.client.javaclient.calendar.CalendarModel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.print.HasPageable;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.support.schedule.Calendar;
import com.evtator.client.support.schedule.CalendarViewItem;
import com.evtator.client.support.schedule.CalendarViewItem.DateType;
import com.evtator.client.support.schedule.CalendarViewItemContainer;
import com.evtator.client.support.schedule.ScheduleCalendarViewItem;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.etable.DefaultRendererFactory.CalendarColumnInETable;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.etable.ETableModel;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.ScheduleStepTypedef;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.util.dialogdef.LengthAttribute.Unit;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.Pageable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Tabular view of a calendar: schedule names on the left, step dates per step type on the right.
 */
public class TabularCalendarView extends JPanel implements HasPageable, PrintDocumentCreator {
	
	private static final Logger logger = Logger.getLogger(TabularCalendarView.class.getName());
	
	/**
	 * Controller that supplies the session, context, selection model, view items, display flags
	 * and the step type filter. It is set only in the constructor.
	 */
	private AbstractCalendarScheduleComponent component;
	
	/**
	 * Both scroll panes are recreated on every setup() call. The split pane is created once and
	 * receives the new panes each time.
	 */
	private EScrollPane scrollPane;
	private EScrollPane lhsScrollPane;
	private SplitPane splitPane;
	
	/**
	 * lhsTable shares its model and selection model with table, so row i shows the same element in
	 * both tables.
	 */
	private ETable lhsTable;
	private ETable table;
	
	/**
	 * Kept as fields so each listener can switch off the other through its disabled flag, and so a
	 * repeated setup() can unregister the old calendar listener.
	 */
	private TableSelectionListener tableSelectionListener;
	private CalendarSelectionListener calendarSelectionListener;
	
	 // the divider (between lhs table and rhs table) location in the split pane
	 // stored as a member to remember around re-setup
	int dividerLocation = -1;
	
	/**
	 * Passed to ScheduleUtil.getCorrectScheduleDate when dates are read. It stays null until
	 * setFilteredCachedTables is called.
	 */
	private FilteredCachedTables filteredCachedTables;
	
	/**
	 * Create instance. 
	 * @param component The controller 
	 * @param preferences The preferences, from which the divider location is read
	 */
	public TabularCalendarView(AbstractCalendarScheduleComponent component, AXml preferences) {
		super(new BorderLayout());
		this.component = component;
		
		splitPane = new SplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// The stored preference defaults to -1, meaning nothing was saved. For example, a stored
		// 250 gives a 250 px divider, while a missing value gives 100 px. The 100 is not written
		// back into the field.
		if (preferences != null) {
			dividerLocation = preferences.getInt("@tabular-view-divider-location", -1);
		}
		if (dividerLocation >= 0) {
			splitPane.setDividerLocation(dividerLocation);
		} else {
			splitPane.setDividerLocation(100);
		}
		
		add(splitPane, BorderLayout.CENTER);
	}
	
	// Builds both tables; may be called again to rebuild them.
	public void setup() {
		
		// Unregisters the listener from a previous setup() call, so the controller's selection no
		// longer drives the table that is about to be discarded.
		if (calendarSelectionListener!=null)
			component.getSelectionModel().removeListSelectionListener(calendarSelectionListener);
		
		ColumnDataProvider columnDataProvider = new CalendarColumnDataProvider();
		
		// preferences node shared by both tables
		AXml preferenceXml = component.getContext().getInstancePreferences().create("tableview");
		
		// On a rebuild, the context menus of the old pair of tables are removed before new tables
		// replace them. On the first call, table is still null.
		if (table!=null) {
			component.getContext().deInstallContextMenu(table);
			component.getContext().deInstallContextMenu(lhsTable);
		}
		
		// Columns are derived from the schedules present at this moment, so step types added later
		// only appear after setup() runs again.
		TableDef tableDef = new CalendarTableDefinition();
		
		table = new ETable(tableDef, columnDataProvider, preferenceXml);
		// With resizing off, columns keep their set widths and the horizontal scrollbar is used
		// instead. ColumnWidthChangeListener relies on this when it widens every column.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		scrollPane = new EScrollPane(table);
		// Both panes always show a horizontal scrollbar, so their viewports have the same height
		// and the rows line up. The left pane has no vertical bar because ViewportChangeListener
		// makes it follow the right pane.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		AppletUtil.removeVisualMargin(scrollPane);
		// This must run after the table exists. It attaches only to the columns created by this
		// setup() call.
		addColumnWidthChangeListener();
		
		tableSelectionListener = new TableSelectionListener();
		table.getSelectionModel().addListSelectionListener(tableSelectionListener);
		
		calendarSelectionListener = new CalendarSelectionListener();
		component.getSelectionModel().addListSelectionListener(calendarSelectionListener);
		
		JViewport rhsViewport = scrollPane.getViewport();
		// A click on the empty viewport area outside the rows clears the controller's selection.
		// CalendarSelectionListener then clears the table selection.
		rhsViewport.addMouseListener(new MouseAdapter() {
			// Clears the selection on click (mouse up).
			@Override
			public void mouseClicked(MouseEvent e) {
				component.getSelectionModel().clearSelection();
			}			
		});
		
		table.addMouseListener(new TableMouseListener());
		component.getContext().installContextMenu(table);
		
		// LHS table
		TableDef lhsTableWidgetDef = new LhsTableDefinition();
		
		columnDataProvider = new CalendarNameColumnDataProvider();

		lhsTable = new ETable(lhsTableWidgetDef, columnDataProvider, preferenceXml);
		lhsScrollPane = new EScrollPane(lhsTable);
		lhsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		lhsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		AppletUtil.removeVisualMargin(lhsScrollPane);

		// Sharing the model and the selection model makes both tables show the same elements in
		// the same order, with the same rows selected.
		lhsTable.setETableModel(table.getETableModel());
		lhsTable.setSelectionModel(table.getSelectionModel());
		lhsTable.setShowVerticalLines(false);
		lhsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	
		lhsScrollPane.getViewport().addMouseListener(new MouseAdapter() {
			// Clears the selection on click (mouse up).
			@Override
			public void mouseClicked(MouseEvent e) {
				component.getSelectionModel().clearSelection();
			}			
		});
		
		// sync changes to visible rect:
		JViewport lhsViewport = lhsScrollPane.getViewport();
		// Each viewport copies its vertical position to the other one, so scrolling either table
		// scrolls both.
		ChangeListener rhsViewportChangeListener = new ViewportChangeListener(rhsViewport, lhsViewport);		
		rhsViewport.addChangeListener(rhsViewportChangeListener);
		
		ChangeListener lhsViewportChangeListener = new ViewportChangeListener(lhsViewport, rhsViewport);		
		lhsViewport.addChangeListener(lhsViewportChangeListener);

		lhsTable.addMouseListener(new TableMouseListener());

		component.getContext().installContextMenu(lhsTable);
		
		// force update due to possibly changed isShowActual setting etc.
		setShowActual(component.isShowActual());
		setShowDeadline(component.isShowDeadline());
		setShowTarget(component.isShowTarget());
		

		splitPane.setLeftComponent(lhsScrollPane);
		splitPane.setRightComponent(scrollPane);
		splitPane.setDividerLocation(dividerLocation);
		
	}
	
	/**
	 * Setup view with specific items. Call setup() before.
	 * @param viewItemContainer the items to show
	 */
	public void setup(CalendarViewItemContainer viewItemContainer) {
		// Only Calendar containers are shown. Any other container leaves the previous rows in
		// place.
		if (!(viewItemContainer instanceof Calendar)) {
			return;
		}
		
		// Rows are filled in container order, so before sorting, table row i is container item i.
		// The selection loop below depends on this.
		List<Object> items = new ArrayList<Object>();
		for (int i=0; i<viewItemContainer.getItemCount(); i++)
			items.add(viewItemContainer.get(i));
		
		table.getETableModel().setElements(items);
		
        // Sizes column 0 to fit its content.
        lhsTable.fitColumnWidths(0);
		
		// get selection from controller, but be careful with event feedback:
        tableSelectionListener.disabled = true;
        try {
			// The selection is copied index by index while the table listener is disabled, so it
			// is not pushed back into the controller. The finally block re-enables the listener
			// even if the copy throws.
			ListSelectionModel tableSelectionModel = table.getSelectionModel();
			tableSelectionModel.clearSelection();
			for (int i=0; i<viewItemContainer.getItemCount(); i++) 
				if (viewItemContainer.isSelected(i))
					tableSelectionModel.addSelectionInterval(i, i);
        } finally {
        	tableSelectionListener.disabled = false; 
        } 
		
		table.doSort();
		revalidate();
		repaint();			
	}
	
	public ETable getTable() {
		return table;
	}
	
	/**
	 * Table definition for the right table. Each body row holds three 20 px cell rows, matching
	 * LhsTableDefinition so the rows of the two tables align.
	 */
	private class CalendarTableDefinition extends TableDef {
		
		public CalendarTableDefinition() {
			this.columns = createColumns();
			cellRowCount.set(3);
			rowHeight.set(20f, Unit.PX);
			headerRowCount.set(4);
		}
		
		/**
		 * Collects the distinct step types across all schedule assets in discovery order and sorts
		 * them. It then builds one column per type that passes the filter, plus a trailing column
		 * for untyped steps if any exist. The result is empty when the controller is not a
		 * CalendarComponent.
		 */
		private List<ColumnDef> createColumns() {
			List<ColumnDef> columnList = new ArrayList<ColumnDef>();
			
			if (component instanceof CalendarComponent) {
				final ApplicationSession appSession = component.getSession();
				final CachedTable<ScheduleStepTypedef> scheduleStepTypedefTable = appSession.getCachedTables().getTable(ScheduleStepTypedef.class);
				CalendarModel m = ((CalendarComponent)component).getModel();
				AssetRef[] childAssetRefs = m.getScheduleAssetRefs();
				List<String> typeList = new ArrayList<String>();
				boolean stepsWithoutTypePresent = false;
				
				for (AssetRef assetRef : childAssetRefs) {
					Asset asset = assetRef.getAsset();
					List<ScheduleStep> scheduleStepList = asset.getAll(ScheduleStep.class);
					for (ScheduleStep step : scheduleStepList) {
						String type = step.getType();
						if (type != null && !typeList.contains(type)) {
							typeList.add(type);
						}
						if (type == null) {
							stepsWithoutTypePresent = true;
						}
					}
				}

				// Orders types by their typedef sorting value, ascending. For example, sorting
				// values 10 and 5 return 1, so the type with 5 comes first. A type with no typedef
				// compares as equal and logs a warning; Collections.sort is stable, so such types
				// keep their discovery order.
				Collections.sort(typeList, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						ScheduleStepTypedef type1 = scheduleStepTypedefTable.getEntry(ScheduleStepTypedef.newPk(o1));
						ScheduleStepTypedef type2 = scheduleStepTypedefTable.getEntry(ScheduleStepTypedef.newPk(o2));
						if (type1 != null && type2 != null) {
							int s1 = type1.getSorting();
							int s2 = type2.getSorting();
							int result = 0;
							if (s1 < s2) result = -1;
							else if (s1 > s2) result = 1;
							return result;
						} else {
							logger.log(Level.WARNING, "ScheduleStepTypedef null. o1: " + o1 + " / o2: " + o2);
							return 0;
						}
					}
				});

				int colIdx = 0;
				for (String type : typeList) {
					// A null filter shows every type. Otherwise only listed type codes get a
					// column, and the empty string "" in the filter stands for the untyped column.
					if (component.filterScheduleStepTypes == null || component.filterScheduleStepTypes.contains(type)) {
						ScheduleStepTypedef scheduleStepType = scheduleStepTypedefTable.getEntry(ScheduleStepTypedef.newPk(type));
						ColumnDef row1 = new CalendarColumnRow(scheduleStepType, CalendarViewItem.DateType.TARGET);
						ColumnDef row2 = new CalendarColumnRow(scheduleStepType, CalendarViewItem.DateType.DEADLINE);
						ColumnDef row3 = new CalendarColumnRow(scheduleStepType, CalendarViewItem.DateType.ACTUAL);
						List<? extends ColumnDef> rows = Arrays.asList(row1, row2, row3);
						// colIdx counts only the columns actually added and becomes the column
						// key. For example, types A, B, C with B filtered out get keys "0" and
						// "1".
						ColumnDef column = new CalendarColumn(scheduleStepType, rows, colIdx);
						columnList.add(column);						
						colIdx++;
					}
				}
				// Untyped steps share a single column, created with a null typedef. It always
				// comes last, after all typed columns.
				if(stepsWithoutTypePresent && (component.filterScheduleStepTypes == null || component.filterScheduleStepTypes.contains(""))) {
					ScheduleStepTypedef type=null;
					ColumnDef row1 = new CalendarColumnRow(type, CalendarViewItem.DateType.TARGET);
					ColumnDef row2 = new CalendarColumnRow(type, CalendarViewItem.DateType.DEADLINE);
					ColumnDef row3 = new CalendarColumnRow(type, CalendarViewItem.DateType.ACTUAL);
					List<? extends ColumnDef> rows = Arrays.asList(row1, row2, row3);
					ColumnDef column = new CalendarColumn(type, rows, colIdx);
					columnList.add(column);						
					colIdx++;
				}
			}
			return columnList;
		}
		
	}

	/**
	 * Multiline header column for one step type. Its three row definitions carry the dates.
	 */
	private class CalendarColumn extends ColumnDef {
		final ScheduleStepTypedef scheduleStepType;
		
		public CalendarColumn(ScheduleStepTypedef scheduleStepType, List<? extends ColumnDef> rows, int col) {
			this.scheduleStepType = scheduleStepType;
			this.rows = rows;
			this.type.set(ColumnType.MULTILINE);
			this.width.set(70f, Unit.PX);
			this.minWidth.set(20f, Unit.PX);
			if (scheduleStepType != null) {
				this.label.set(scheduleStepType.getName());
			} else {
				// A null typedef marks the untyped column, which gets a localized label instead of
				// a type name.
				this.label.set(component.getSession().getLocalizedString("calendar-table-notype-label"));
			}
			this.key.set(Integer.toString(col));
			bodyFont.set(getBodyFont());
			headerFont.set(getHeaderFont());
		}
	}
	
	/**
	 * One date cell row inside a step type column. Its key is shared by every column, so
	 * setCellRowVisible("deadline", …) hides the deadline row in all columns at once.
	 */
	private class CalendarColumnRow extends ColumnDef implements CalendarColumnInETable {
		final ScheduleStepTypedef scheduleStepType;
		final DateType dateType;
		
		public CalendarColumnRow(ScheduleStepTypedef scheduleStepType, DateType dateType) {
			this.scheduleStepType = scheduleStepType;
			this.dateType = dateType;
			this.type.set(ColumnType.DATE);
			// Defaults to "target", then is overwritten for deadline and actual.
			this.key.set("target");
			if (DateType.DEADLINE.equals(dateType)) {
				this.key.set("deadline");
			} else if (DateType.ACTUAL.equals(dateType)) {
				this.key.set("actual");
			}
			this.align.set(DialogDefConstants.HAlign.LEFT);
			isCellRow.set(true);
			// Date and time formats are read once, at construction, so a changed format preference
			// needs a new setup() call.
			this.dateFormat.set(getDateFormat());
			this.timeFormat.set(getTimeFormat());
			headerFont.set(getHeaderFont());
			bodyFont.set(getBodyFont());
		}

		@Override
		public DateType getDateType() {
			return dateType;
		}
	}
	
	/**
	 * Supplies the date for each date cell row by reading the row element's schedule asset.
	 */
	private class CalendarColumnDataProvider extends ColumnDataProvider {

		@Override
		public Object getValue(Object element, ColumnDef column) {

			// The parent CalendarColumn itself has no value; only its cell rows carry dates.
			if(!(column instanceof CalendarColumnRow))
			    return null;
			
			CalendarColumnRow calendarColumnRow = (CalendarColumnRow)column;
			// A null type string selects the untyped column and is compared with each step's type
			// through MiscUtil.isEqual.
			String scheduleStepType = null;
			if(calendarColumnRow.scheduleStepType!=null)
				scheduleStepType = calendarColumnRow.scheduleStepType.getType();
			Asset scheduleAsset = ((ScheduleCalendarViewItem)element).getScheduleAsset();
			
			// if a schedule has more than one schedule step of a specific schedule step type, show the maximum date
			Date d = null; 
			List<ScheduleStep> scheduleStepList = scheduleAsset.getAll(ScheduleStep.class);
			for (ScheduleStep scheduleStep : scheduleStepList) {

				if (MiscUtil.isEqual(scheduleStepType, scheduleStep.getType())) {
					d = maxDate(d, scheduleStep, calendarColumnRow.dateType);
				}
			}
			return d;
		}
		
		/**
		 * Returns the later of currentMax and the step's corrected end date for the given DateType.
		 */
		private Date maxDate(Date currentMax, ScheduleStep scheduleStep, DateType dateType) {
			Date d = null;
			switch (dateType) {
			case TARGET:
				d = scheduleStep.getTargetDateCalcEnd();
				d = ScheduleUtil.getCorrectScheduleDate(d, component.isDayModePref(), component.getSession(), TabularCalendarView.this.filteredCachedTables);
				break;
			case DEADLINE:
				d = scheduleStep.getDeadlineDateCalcEnd();
				d = ScheduleUtil.getCorrectScheduleDate(d, component.isDayModePref(), component.getSession(), TabularCalendarView.this.filteredCachedTables);
				break;
			case ACTUAL:
				d = scheduleStep.getActualDateEnd();
				d = ScheduleUtil.getCorrectScheduleDate(d, component.isDayModePref(), component.getSession(), TabularCalendarView.this.filteredCachedTables);
				break;
			}
			if (d == null) {
				return currentMax;
			}
			if (currentMax == null || d.after(currentMax)) {
				return d;
			}
			return currentMax;
		}
		
		@Override
		public void setValue(Object value, Object element, ColumnDef column) {
		}
	}
	
	/**
	 * Left table definition. It uses the same cell row count, row height and header row count as
	 * the right table, so every left row lines up with its right row.
	 */
	private class LhsTableDefinition extends TableDef {

		public LhsTableDefinition() {
			// The name column comes first, followed by the narrow column of coloured markers.
			this.columns = Arrays.asList(new ColumnDef[] { new CalendarNameColumn(), new CalendarDateTypeColumn() });
			cellRowCount.set(3);
			rowHeight.set(20f, Unit.PX);
			headerRowCount.set(4);
		}
		
	}
	
	private class CalendarNameColumn extends ColumnDef {
		
		public CalendarNameColumn() {
			this.type.set(ColumnType.TEXT);
			width.set(200f, Unit.PX);
			minWidth.set(50f, Unit.PX);
			label.set(component.getSession().getLocalizedString("calendar-name"));
			bodyFont.set(getBodyFont());
			headerFont.set(getHeaderFont());
		}
		
	}
	
	/**
	 * One marker row in the left table. Its keys match CalendarColumnRow, so each setShow* call
	 * hides the marker together with the dates.
	 */
	private class CalendarDateTypeColumnRow extends ColumnDef {
		final DateType dateType;
		
		/**
		 * Sub column for "left hand side table", where target/deadline/actual indicators appear as columns.
		 * @param dateType the date type shown by this row
		 */
		public CalendarDateTypeColumnRow(DateType dateType) {
			this.dateType = dateType;
			this.type.set(ColumnType.ICON);
			width.set(2f, Unit.PX);
			isFixedWidth.set(true);
			isCellRow.set(true);
			this.key.set("target");
			if (DateType.DEADLINE.equals(dateType)) { 
				this.key.set("deadline");
			} else
			if (DateType.ACTUAL.equals(dateType)) {
				this.key.set("actual");
			}
		}
		
	}

	/**
	 * Fixed 4 px column that holds the three marker rows.
	 */
	private class CalendarDateTypeColumn extends ColumnDef {
		
		public CalendarDateTypeColumn() {
			this.type.set(ColumnType.MULTILINE);
			width.set(4f, Unit.PX);
			isFixedWidth.set(true);
			this.rows = Arrays.asList(
					new CalendarDateTypeColumnRow(DateType.TARGET),
					new CalendarDateTypeColumnRow(DateType.DEADLINE),
					new CalendarDateTypeColumnRow(DateType.ACTUAL)
					);
		}
		
	}
	/**
	 * Supplies names and marker icons for the left table.
	 */
	private class CalendarNameColumnDataProvider extends ColumnDataProvider {
		
		// one icon instance per date type, shared by all rows
		private final Icon targetIcon = new CalendarDateTypeIcon(Color.RED);
		/**
		 * These colours match getCellRowColor, so printed rows use the same red/yellow/green
		 * coding.
		 */
		private final Icon deadlineIcon = new CalendarDateTypeIcon(Color.YELLOW);
		private final Icon actualIcon = new CalendarDateTypeIcon(Color.GREEN);
		
		@Override
		public Object getValue(Object element, ColumnDef column) {
			// Marker rows get their icon. Every other column, including the multiline parent
			// column, gets the schedule asset's name.
			if (column instanceof CalendarDateTypeColumnRow) {
				CalendarDateTypeColumnRow dtColumn = (CalendarDateTypeColumnRow)column;
				switch (dtColumn.dateType) {
				case TARGET: return targetIcon;
				case DEADLINE: return deadlineIcon;
				case ACTUAL: return actualIcon;
				}
				return null;
			}
			Asset scheduleAsset = ((ScheduleCalendarViewItem)element).getScheduleAsset();
			return scheduleAsset.getName();
		}
		
		@Override
		public void setValue(Object value, Object row, ColumnDef column) {
		}

	}
	
	/**
	 * Update graphical schedules selection when table selection changes.
	 */
	private class TableSelectionListener implements ListSelectionListener {
		
		/**
		 * Set while the table selection is changed programmatically, to avoid event feedback.
		 */
		boolean disabled = false;
		
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (disabled)
				return;
			logger.fine("TableSelectionListener: update graphical selection");

			// The table selection is mirrored into the controller by element identity. The
			// calendar listener is switched off meanwhile, so clearing and re-adding does not echo
			// back into the table.
			calendarSelectionListener.disabled = true;
			try {
				CalendarViewItemContainer itemContainer = component.getViewItemContainer();

				ListSelectionModel windowSelectionModel = component.getSelectionModel();
				windowSelectionModel.clearSelection();

				// Each selected element is matched by == against the container items, and the
				// first matching index is selected. Elements not found in the container are
				// skipped.
				Object[] selectedElements = table.getSelectedElements();
			    for (int i=0; i<selectedElements.length; i++) {
			    	Object element = selectedElements[i];
			    	for (int j=0; j<itemContainer.getItemCount(); j++) {
			    		if (element==itemContainer.get(j)) {
			    			windowSelectionModel.addSelectionInterval(j, j);
			    			break;
			    		}
			    	}
			    }
			} finally {
				calendarSelectionListener.disabled = false;
			}
		}
	}
	/**
	 * Update table selection when graphical schedules selection changes.
	 */
	private class CalendarSelectionListener implements ListSelectionListener {
		/**
		 * Set while the calendar selection is changed programmatically, to avoid event feedback.
		 */
		boolean disabled = false;
		
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (disabled)
				return;
			logger.fine("CalendarSelectionListener: update table selection");
			
			// Container indices are mapped to table rows by identity because the table may be
			// sorted. Items with no table row (index -1) are skipped.
			tableSelectionListener.disabled = true;
			try {
				table.clearSelection();
				ListSelectionModel calendarSelectionModel = component.getSelectionModel();
				CalendarViewItemContainer viewItemContainer = component.getViewItemContainer();
				for (int i=0; i<viewItemContainer.getItemCount(); i++) {
					if (calendarSelectionModel.isSelectedIndex(i)) {
						int tableIndex = tableIndex(viewItemContainer.get(i));
						if (tableIndex>=0)
							table.getSelectionModel().addSelectionInterval(tableIndex, tableIndex);
					}
				}
				
			} finally {
				tableSelectionListener.disabled = false;
			}
		}
		
		/**
		 * @param item The item for which the table index shall be determined
		 * @return Table index or -1 if not found
		 */
		private int tableIndex(CalendarViewItem item) {
			ETableModel model = table.getETableModel();
			for (int i=0; i<model.getSize(); i++) 
				if (item==model.getElement(i))
					return i;
			return -1;
		}
	}
	
	/**
	 * Installed on both tables. It always uses table.rowAtPoint, which also fits clicks on
	 * lhsTable because both tables share row heights and vertical position.
	 */
	private class TableMouseListener extends MouseAdapter {
		
		@Override
		public void mousePressed(MouseEvent e) {
			// A popup click on an unselected row makes that row the only selection. A click on an
			// already selected row keeps a multi-selection, so the context menu acts on all
			// selected rows.
			if (UIUtilities.isPopupEvent(e)) {
				int index = table.rowAtPoint(e.getPoint());
				if (index>=0) {
					ListSelectionModel selectionModel = table.getSelectionModel();
					if (!selectionModel.isSelectedIndex(index)) {
						selectionModel.clearSelection();
						selectionModel.addSelectionInterval(index, index);
					}
				}
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a double click with the first mouse button opens the selected items.
			if (e.getClickCount()==2 && e.getButton()==MouseEvent.BUTTON1) {
				// double-click on table row: open the selected items
				component.openSelectedItems();
			}
		}
	}

	/**
	 * Writes to the same attribute the constructor reads, so the divider position carries over to
	 * the next view.
	 */
	public void savePrefs(AXml prefs) {
		prefs.put("@tabular-view-divider-location", splitPane.getDividerLocation());
	}
	
	/**
	 * Does nothing before setup(). Afterwards it toggles the target cell rows in both tables by
	 * key.
	 */
	public void setShowTarget(boolean isShow) {
		if (table==null || lhsTable==null) {
			return;
		}
		table.setCellRowVisible("target", isShow);
		lhsTable.setCellRowVisible("target", isShow);
	}
	
	public void setShowDeadline(boolean isShow) {
		if (table==null || lhsTable==null) {
			return;
		}
		table.setCellRowVisible("deadline", isShow);
		lhsTable.setCellRowVisible("deadline", isShow);
	}
	
	public void setShowActual(boolean isShow) {
		if (table==null || lhsTable==null) {
			return;
		}
		table.setCellRowVisible("actual", isShow);
		lhsTable.setCellRowVisible("actual", isShow);
	}
	
	/**
	 * Solid 4×20 px coloured bar used as a marker. Its height matches the 20 px cell row.
	 */
	private class CalendarDateTypeIcon implements Icon {
		Color color;
		private static final int W = 4;
		private static final int H = 20;

	
		
		public CalendarDateTypeIcon(Color color) {
			this.color = color;
		}
		
		@Override
		public int getIconHeight() {
			return H;
		}

		@Override
		public int getIconWidth() {
			return W;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y, W, H);			
		}
		
	}
	
	
	/**
	 * Listener on both viewports (LHS table and RHS table) and update the 
	 * position of the other viewport on position change of the event-viewport.
	 */
	private static class ViewportChangeListener implements ChangeListener {
		
		private final JViewport viewport;
		private final JViewport otherViewport;
		
		/**
		 * Stops this listener from re-entering. When it moves the other viewport, the other
		 * listener sends the same y back, and that return call must not start another round.
		 */
		private boolean disabled;
		
	    private ViewportChangeListener(JViewport viewport, JViewport otherViewport) {
	    	this.viewport = viewport;
	    	this.otherViewport = otherViewport;
	    }
	    
		@Override
		public void stateChanged(ChangeEvent e) {
			if (disabled)
				return;
			disabled = true; 
			try {
				// Only the vertical position is copied; each viewport keeps its own x, so
				// horizontal scrolling stays independent.
				int x = otherViewport.getViewPosition().x;
				int y = viewport.getViewPosition().y;
				otherViewport.setViewPosition(new Point(x, y));
			} finally {
				disabled = false;
			}
		}
	}
	
	/**
	 * One shared listener is attached to every column that exists at this point.
	 */
	private void addColumnWidthChangeListener() {
		TableColumnModel colModel = table.getColumnModel();
		PropertyChangeListener columnWidthChangeListener = new ColumnWidthChangeListener(colModel);		
		for (int i=0; i<colModel.getColumnCount(); i++) {
			colModel.getColumn(i).addPropertyChangeListener(columnWidthChangeListener);
		}
	}
	
	/**
	 * <p>Listens to column width changes of the RHS table and sets the width of all RHS columns
	 * to the user modified width.</p>
	 */
	private class ColumnWidthChangeListener implements PropertyChangeListener {
		
		TableColumnModel columnModel;
		/**
		 * Cleared while the listener sets widths itself, so its own setWidth calls do not trigger
		 * it again.
		 */
		boolean enabled = true;
		
		public ColumnWidthChangeListener(TableColumnModel columnModel) {
			this.columnModel = columnModel;
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (!enabled) return;
			if ("width".equals(evt.getPropertyName())) { // $NON-NLS-1$
				// For example, dragging one column to 90 px sets every column to 90. Both the
				// width and the preferred width are set so a later layout does not undo the
				// change.
				int newWidth = (Integer)evt.getNewValue();
				
				enabled = false;
				try {
					int n = columnModel.getColumnCount();
					for (int i=0; i<n; i++) {
						TableColumn column = columnModel.getColumn(i);
						column.setWidth(newWidth);
						column.setPreferredWidth(newWidth);
					}
				} finally {
					enabled = true;
				}
				scrollPane.repaint();
			}			
		}
		
	}
	
	/**
	 * Returns null when the preference is absent (-1), leaving the column's default font in place.
	 * For example, a size of 12 gives plain Dialog at 12.
	 */
	private Font getBodyFont() {
		UserPreferences prefs = component.getSession().getUserPreferences();
		int customFontSize = prefs.getXml().getInt("calendar@table-font-size", -1); // $NON-NLS-1$
		Font bodyFont = null;
		if (customFontSize >= 0) {
			bodyFont = new Font("Dialog", Font.PLAIN, customFontSize);
		}
		return bodyFont;
	}

	/**
	 * Reads the same preference key as getBodyFont, so headers and bodies always share one font
	 * size.
	 */
	private Font getHeaderFont() {
		UserPreferences prefs = component.getSession().getUserPreferences();
		int customFontSize = prefs.getXml().getInt("calendar@table-font-size", -1); // $NON-NLS-1$
		Font headerFont = null;
		if (customFontSize >= 0) {
			headerFont = new Font("Dialog", Font.PLAIN, customFontSize);
		}
		return headerFont;
	}

	/**
	 * A "custom" setting becomes ":" plus the user's pattern, or falls back to "short" when no
	 * pattern is stored. Any other value, such as "short", is returned unchanged. The default is
	 * "short".
	 */
	public String getDateFormat() {
		String dateFormat = component.getSchedulePreferenceXml(true).get("@view-date-format", "short");
		if ("custom".equals(dateFormat)) {
			UserPreferences prefs = component.getSession().getUserPreferences();
			String customDateFormat = prefs.getXml().get("calendar@custom-date-format", null); // $NON-NLS-1$
			if (customDateFormat != null && customDateFormat.length() > 0) {
				dateFormat = ":" + customDateFormat;
			} else {
				// default if no custom date format defined 
				dateFormat = "short";
			}
		}
		return dateFormat;
	}

	/**
	 * Defaults to "none" when the schedule preference is absent.
	 */
	public String getTimeFormat() {
		String timeFormat = component.getSchedulePreferenceXml(true).get("@view-time-format", "none");
		return timeFormat; 
	}

	//---------------------------------------------------------------------------------------------------------
	// methods for PDF export / printing
	//---------------------------------------------------------------------------------------------------------

	@Override
	public Pageable getPageable(Action action) {
		// Builds a non-PDF document and returns null if creation failed.
		PrintDocument printDocument = getPrintDocument(action, false);
		return printDocument == null ? null : printDocument.getPageable();
	}
	
	/**
	 * Any Throwable, including errors from the printer, is logged and turned into null, so callers
	 * only need to check for null.
	 */
	private PrintDocument getPrintDocument(Action action, boolean isPDFDocument) {
		try {
			Asset asset = component.getAssetRef().getAsset();
			CalendarTablePrinter printer = new CalendarTablePrinter(this, component.getSession(), asset, AbstractUIApplication.getInstance().getPrintPageFormat());
			return printer.createDocument(action, isPDFDocument);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Error creating print document", t); // $NON-NLS-1$
			return null;
		}
	}

	@Override
	public PrintDocument createPrintDocument(Action action,	boolean isPdfDocument) {
		return getPrintDocument(action, isPdfDocument);
	}
	
	/**
	 * @param colIdx column index of RHS table
	 * @return the column header text
	 */
	public String getRhsTableHeaderText(int colIdx) {
		// colIdx indexes the table definition's column list, the same list createColumns built.
		ColumnDef column = table.getTableDef().getColumns().get(colIdx);
		return column.label.getValue();
	}
	
	/**
	 * 
	 * @param colIdx the RHS table column index
	 * @param rowIdx the RHS table row index
	 * @param cellRowIdx the index among the visible cell rows
	 * @return the formatted cell date, or null if there's no corresponding schedule step or date
	 */
	public String getRhsTableCellText(int colIdx, int rowIdx, int cellRowIdx) {

		// The cast relies on createColumns adding only CalendarColumn instances to the right
		// table.
		CalendarColumn column = (CalendarColumn)table.getTableDef().getColumns().get(colIdx);
		String scheduleStepType = null;
		if(column.scheduleStepType!=null)
			scheduleStepType = column.scheduleStepType.getType();
		// rowIdx is a model row. Like the table cells, the text shows the latest date among the
		// matching steps for the chosen cell row.
		Asset scheduleAsset = getScheduleAsset(rowIdx);
		List<ScheduleStep> scheduleStepList = scheduleAsset.getAll(ScheduleStep.class);
		ScheduleStep scheduleStep = null;
		Date date = null;
		// steps without a type only match the column for steps without a type
		for (ScheduleStep s : scheduleStepList) {
			// A step with no type matches only the no-type column and a typed step only its own
			// type; like the table cells, this shows the latest date over all matching steps.
			if (scheduleStepType == null && s.getType() == null || scheduleStepType != null && scheduleStepType.equals(s.getType())) {
				scheduleStep = s;
				Date d = getDate(s, cellRowIdx);
				if (d != null && (date == null || d.after(date))) {
					date = d;
				}
			}
		}
		// Returns null both when no step matches the column and when the matching steps have no
		// date for this cell row.
		if (scheduleStep == null) {
			return null;
		}
		
		if (date != null) {
			String dateFormat = getDateFormat();
			String timeFormat = getTimeFormat();
			// Uses the same format strings as the table cells, so the printed text matches what
			// the table shows.
			return DateFormatUtil.format(date, dateFormat, timeFormat);
		} else {
			return null;
		}
		
	}
	
	/**
	 * 
	 * @param row the row index
	 * @return the text in the LHS table (Calendar name)
	 */
	public String getName(int row) {
		Asset scheduleAsset = getScheduleAsset(row);
		return scheduleAsset.getName();
	}
		
	/**
	 * row is a model index, and the cast requires every row element to be a
	 * ScheduleCalendarViewItem.
	 */
	public Asset getScheduleAsset(int row) {
		ScheduleCalendarViewItem item = (ScheduleCalendarViewItem)table.getETableModel().getElement(row);
		return item.getScheduleAsset();
	}
	
	/**
	 * Counts the visible cell rows, from 0 to 3. It bounds the cellRowIdx values accepted by
	 * getDateType, getDate and getCellRowColor.
	 */
	public int getCellRowCount() {
		int count = 0;
		if (table.isCellRowVisible("target")) {
			count++;
		}
		if (table.isCellRowVisible("deadline")) {
			count++;
		}
		if (table.isCellRowVisible("actual")) {
			count++;
		}
		return count;
	}
	
	/**
	 * Maps an index among visible cell rows to its key. For example, with target hidden and
	 * deadline and actual shown, 0 gives "deadline", 1 gives "actual", and 2 gives null.
	 */
	private String getDateType(int cellRowIdx) {
		int count = 0;
		if (table.isCellRowVisible("target")) {
			if (cellRowIdx == count) {
				return "target";
			}
			count++;
		}
		if (table.isCellRowVisible("deadline")) {
			if (cellRowIdx == count) {
				return "deadline";
			}
			count++;
		}
		if (table.isCellRowVisible("actual")) {
			if (cellRowIdx == count) {
				return "actual";
			}
			count++;
		}
		return null;
	}
	
	/**
	 * Target and deadline dates are corrected through ScheduleUtil, while the actual date is
	 * returned as stored. An out-of-range index returns null.
	 */
	public Date getDate(ScheduleStep scheduleStep, int cellRowIdx) {
		String dateType = getDateType(cellRowIdx);
		if ("target".equals(dateType)) {
			Date d = scheduleStep.getTargetDateCalcEnd();
			return ScheduleUtil.getCorrectScheduleDate(d, component.isDayModePref(), component.getSession(), filteredCachedTables);
		} else
		if ("deadline".equals(dateType)) {
			Date d = scheduleStep.getDeadlineDateCalcEnd();
			return ScheduleUtil.getCorrectScheduleDate(d, component.isDayModePref(), component.getSession(), filteredCachedTables);
		} else
		if ("actual".equals(dateType)) {
			return scheduleStep.getActualDateEnd();
		}
		return null;
	}
	
	/**
	 * Uses the same colours as the marker icons. Returns null for an index beyond the visible
	 * rows.
	 */
	public Color getCellRowColor(int cellRowIdx) {
		String dateType = getDateType(cellRowIdx);
		if ("target".equals(dateType)) {
			return Color.RED;
		}
		if ("deadline".equals(dateType)) {
			return Color.YELLOW;
		}
		if ("actual".equals(dateType)) {
			return Color.GREEN;
		}
		return null;
	}

	/**
	 * Should be set before dates are read; until then, null is passed to getCorrectScheduleDate.
	 */
	public void setFilteredCachedTables(FilteredCachedTables filteredCachedTables) {
		this.filteredCachedTables = filteredCachedTables;
	}
	
}
