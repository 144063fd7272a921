/*
 * Shows a graphical calendar in a panel split left and right. On the right, a header sits over a
 * scrollable body, and on the left a list lines up with the body's rows. All three share one
 * CalendarView, which setup creates and setCalendarView passes on. After that, mode, date and
 * visibility changes go to the view and then trigger layoutViews. Viewport change listeners keep
 * the list's vertical position, the body's position and the header's horizontal offset in step.
 * Printing builds a separate CalendarPrinter from the owning component's print item container and
 * the current mode and start date.
 */
package com.evtator.client.javaclient.calendarcommon;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.print.HasPageable;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.support.schedule.CalendarPrinter;
import com.evtator.client.support.schedule.CalendarView;
import com.evtator.client.support.schedule.CalendarViewItemContainer;
import com.evtator.client.support.schedule.ViewColumnHeader;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.print.Pageable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GraphicalCalendarView extends JPanel 
implements HasPageable, PrintDocumentCreator {
    /**
     * The owning schedule component, which supplies the session, selection model, view-mode and
     * show-date preferences, and the item containers.
     */
    private final AbstractCalendarScheduleComponent component;

    protected CalendarView view;
    /**
     * The last chosen mode, kept apart from the view so setup and showNow can use it; it starts as
     * week.
     */
    protected CalendarView.Mode viewMode = CalendarView.Mode.CALENDAR_VIEW_WEEK;

    protected GraphicalCalendarViewHeader headerComponent;
    protected EScrollPane headerScrollPane;

    protected GraphicalCalendarViewBody bodyComponent;
    protected EScrollPane bodyScrollPane;

    protected GraphicalCalendarViewList listComponent;
    protected EScrollPane listScrollPane;

    protected SplitPane splitPane;
    
    private DomainAccess assetDomainAccess;
    
    /**
     * Builds all sub-components and wires their scrolling together, but creates no CalendarView.
     * setup must run before any method that uses view without a null check, such as setViewMode,
     * setStartDate, changePage, isPossibleMode or printing.
     */
    public GraphicalCalendarView(final AbstractCalendarScheduleComponent component, AXml prefs,
    		DomainAccess assetDomainAccess) {
        super(new BorderLayout());
        this.component = component;
        this.assetDomainAccess = assetDomainAccess;
        
        // Create the main body view
        bodyComponent = new GraphicalCalendarViewBody(component);
        bodyScrollPane = new EScrollPane(bodyComponent);
        // The body always shows both scroll bars; the list hides its vertical bar and follows the
        // body's vertical position instead.
        bodyScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        bodyScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        AppletUtil.removeVisualMargin(bodyScrollPane);
        
        // Remove these accelerator key bindings from the body scroll pane.
        KeyStroke[] keyStrokeArray = {
                    KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, getToolkit().getMenuShortcutKeyMask()),
                    KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, getToolkit().getMenuShortcutKeyMask()),
                    KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, getToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK),
                    KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, getToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK),
                    KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, getToolkit().getMenuShortcutKeyMask()),
                    KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, getToolkit().getMenuShortcutKeyMask())
        };
        // Removes the menu-shortcut plus and minus bindings and the shortcut and shortcut-shift
        // left and right arrows from the body scroll pane, so it does not act on those key
        // strokes.
        UIUtilities.removeKeyBindings(bodyScrollPane, keyStrokeArray);

        // Create the list view
        listComponent = new GraphicalCalendarViewList(component, bodyComponent, null);
        listScrollPane = new EScrollPane(listComponent);
        listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        listScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        AppletUtil.removeVisualMargin(listScrollPane);
        final JViewport listViewport = listScrollPane.getViewport();

        // Create the header view
        headerComponent = new GraphicalCalendarViewHeader(component, bodyComponent);
        // Starts the header shifted left by the body scroll pane's left inset, so header columns
        // line up with body content drawn inside that border.
        headerComponent.setViewPosition(-bodyScrollPane.getInsets().left);

        // Bundle list and header with the body for the split pane
        Box lhsBox = Box.createVerticalBox();
        // The strut reserves the header's height above the list, so list rows start level with
        // body rows.
        lhsBox.add(new LHSVerticalStrut());
        lhsBox.add(listScrollPane);
        Box rhsBox = Box.createVerticalBox();
        rhsBox.add(headerComponent);
        rhsBox.add(bodyScrollPane);

        // Create the split pane
        splitPane = new SplitPane(JSplitPane.HORIZONTAL_SPLIT, lhsBox, rhsBox);
        splitPane.setBackground(Colors.getBackground());
        splitPane.setOpaque(true);

        // Divider position comes from the "@divider-location" preference. A missing preference or
        // a negative value (default -1) falls back to 100 pixels.
        int dividerLocation = -1;
        if (prefs != null) {
            dividerLocation = prefs.getInt("@divider-location", -1);
        }
        if (dividerLocation >= 0) {
            splitPane.setDividerLocation(dividerLocation);
        } else {
            splitPane.setDividerLocation(100);
        }

        // Update scrolling (if necessary)
        bodyScrollPane.getViewport().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // When the body scrolls, the list takes the body's y but keeps its own x, and the
                // header is moved to the body's x less the left inset, the same offset used at
                // start-up.
                int x = listViewport.getViewPosition().x;
                int y = bodyScrollPane.getViewport().getViewPosition().y;
                listViewport.setViewPosition(new Point(x, y));

                x = bodyScrollPane.getViewport().getViewPosition().x;
                headerComponent.setViewPosition(x - bodyScrollPane.getInsets().left);
            }

        });

        listViewport.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // When the list scrolls, for example through its own horizontal bar or a
                // programmatic move, the body takes the list's y while keeping its own x, so both
                // stay vertically aligned.
                int x = bodyScrollPane.getViewport().getViewPosition().x;
                int y = listViewport.getViewPosition().y;
                bodyScrollPane.getViewport().setViewPosition(new Point(x, y));
            }

        });

        // Reset selection if clicked on empty space in calendar view.
        bodyScrollPane.getViewport().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) { // 'super.mouseClicked(e)' is not needed.

                // Get rid of possible item selection
                component.getSelectionModel().clearSelection();
            }
        });

        // Bundle all into this panel
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Return the main calendar view component.
     * 
     * @return Main view component.
     */
    public GraphicalCalendarViewBody getViewComponent() {
        return bodyComponent;
    }

    /**
     * Return the side list component.
     * 
     * @return List component.
     */
    public GraphicalCalendarViewList getListComponent() {
        return listComponent;
    }

    /**
     * Set a new calendar view.
     * 
     * @param view New calendar view.
     */
    public void setCalendarView(CalendarView view) {
        bodyComponent.setView(view);
        headerComponent.setView(view);
        listComponent.setView(view);
        view.setAssetDomainAccess(assetDomainAccess);
    }

    /**
     * Layout all inner views.
     */
    protected void layoutViews() {
        // getGraphics returns null for a component that is not displayable, so addNotify is forced
        // first to get a FontRenderContext for measuring text.
        if (!isDisplayable()) {
            addNotify();
        }
        FontRenderContext frc = ((Graphics2D) getGraphics()).getFontRenderContext();
        // Sizes the view to the body component's current pixel size, so a change of mode or date
        // is laid out for the visible area before the sub-components revalidate.
        view.setSize(bodyComponent.getWidth(), bodyComponent.getHeight(), frc);

        // Revalidate everything
        bodyComponent.revalidate();
        headerComponent.revalidate();
        listComponent.revalidate();
        splitPane.repaint();
    }

    /**
     * Stores the split pane's divider location in the given preferences.
     * 
     * @param prefs
     *            Preferences to write to.
     */
    public void savePrefs(AXml prefs) {
        // Writes the same "@divider-location" attribute the constructor reads, so the divider is
        // restored next time.
        prefs.put("@divider-location", splitPane.getDividerLocation());
    }

    /**
     * Set up a new calendar view for the given item container, keeping the current start date.
     * 
     * @param viewItemContainer
     *            Container providing the calendar items.
     */
    public void setup(CalendarViewItemContainer viewItemContainer) {
    	// Keeps the start date of the view being replaced. On the first call there is no view yet
    	// and null is passed on.
    	Calendar startDate = null;
    	if (view != null) {
    		startDate = view.getStartDate();
    	}

    	// The component's mode wins when it has one; otherwise the mode last held in viewMode is
    	// reused.
    	if (component.getViewMode().calendarViewMode != null) {
            viewMode = component.getViewMode().calendarViewMode;
		}

		view = new CalendarView(component.getSession(), viewMode, component.isDayModePref());

        view.setSelectionBgColor(Colors.getListSelectionBackground());
        view.setSelectionFgColor(Colors.getListSelectionForeground());

        view.setShowTargetDate(component.isShowTarget());
        view.setShowDeadlineDate(component.isShowDeadline());
        view.setShowActualDate(component.isShowActual());

        // Set a new ItemContainer, to calc/determine the calendar items for the different view modes/dates.
        viewItemContainer.setView(view);
        // Container and view are linked both ways before setMode, so the container is in place
        // when the mode and date are applied.
        view.setViewItemContainer(viewItemContainer);

        view.setMode(viewMode, startDate);
        view.setAssetDomainAccess(assetDomainAccess);

        // Set the new view
        setCalendarView(view);

        // Revalidate 
        revalidateAll();
	}
    
    private void revalidateAll() {
        // Revalidate everything
        bodyComponent.revalidate();
        headerComponent.revalidate();
        listComponent.revalidate();
        splitPane.repaint();
    }


    /**
     * @return Get the calendar view.
     */
    public CalendarView getView() {
        return view;
    }

    /**
     * @return Get current view mode.
     */
    public CalendarView.Mode getViewMode() {
        // Before setup there is no view, so week is reported, which matches the field's initial
        // value.
        if (view == null)
            return CalendarView.Mode.CALENDAR_VIEW_WEEK;
        return view.getMode();
    }

    public boolean isPossibleMode(CalendarView.Mode mode) {
        // Every mode other than "all" is accepted at once; only "all" asks the view whether it can
        // be shown.
        if (!CalendarView.Mode.CALENDAR_VIEW_ALL.equals(mode)) {
            return true;
        }
        return view.isAllModePossible();
    }

    /**
     * Set a new view mode (day, week, month etc). This will layout the views.
     * 
     * @param mode
     *            View mode.
     */
    public void setViewMode(CalendarView.Mode mode) {
        viewMode = mode;
        view.setMode(mode);
        layoutViews();
    }

    /**
     * Set new start date. This will layout the views.
     * 
     * @param startDate
     *            New start date.
     */
    public void setStartDate(Calendar startDate) {
        view.setMode(viewMode, startDate);
        layoutViews();
    }

    /**
     * Set new view mode from details of clicked view header column. This will layout the views.
     * 
     * @param header
     *            Clicked header column.
     */
    public void setViewMode(ViewColumnHeader header) {
        // A clicked month, week or day header switches to that mode, starting at the column's
        // start time. Any other header type returns early without changing the mode or laying out.
        Calendar startDate = header.getStartTime();
        switch (header.getType()) {
        case MONTH:
            viewMode = CalendarView.Mode.CALENDAR_VIEW_MONTH;
            view.setMode(viewMode, startDate);
            break;
        case WEEK:
            viewMode = CalendarView.Mode.CALENDAR_VIEW_WEEK;
            view.setMode(viewMode, startDate);
            break;
        case DAY:
            viewMode = CalendarView.Mode.CALENDAR_VIEW_DAY;
            view.setMode(viewMode, startDate);
            break;
        default:
            return;
        }

        layoutViews();
    }

    /**
     * Advance forward/backward a page and update the views. The page size depends on the current view mode.
     * 
     * @param count
     *            Pages count.
     */
    public void changePage(int count) {
        view.changePage(count);
        layoutViews();
    }

    /**
     * Reset view to display current time.
     */
    public void showNow() {
        // The "all" mode has no page anchored to a date, so jumping to now does nothing there.
        if (CalendarView.Mode.CALENDAR_VIEW_ALL.equals(viewMode)) {
            return;
        }

        // Starts from the current date and time and moves it to the start of the current unit: the
        // locale's first weekday for week, day 1 for month, and hour 0 for day. Other modes keep
        // the current time as it is.
        Calendar startDate = new GregorianCalendar();
        switch (viewMode) {
            case CALENDAR_VIEW_WEEK:
                // Moves to the locale calendar's first day of the current week.
                startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());
                break;
            case CALENDAR_VIEW_MONTH:
                startDate.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case CALENDAR_VIEW_DAY:
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                break;
            default:
                break;
        }

        setStartDate(startDate);
    }

    /**
     * These show toggles do nothing before setup, when there is no view; otherwise each updates
     * the view and re-lays it out.
     */
    public void setShowTarget(boolean flag) {
        if (view == null)
            return;
        view.setShowTargetDate(flag);
        layoutViews();
    }

    public void setShowDeadline(boolean flag) {
        if (view == null)
            return;
        view.setShowDeadlineDate(flag);
        layoutViews();
    }

    public void setShowActual(boolean flag) {
        if (view == null)
            return;
        view.setShowActualDate(flag);
        layoutViews();
    }

    @Override
    public Pageable getPageable(Action action) {
        // Printing through a Pageable always builds a non-PDF document.
        PrintDocument doc = getPrintDocument(action, false);
        return doc.getPageable();
    }
    
    private PrintDocument getPrintDocument(Action action, boolean isPDFDocument) {
        Asset asset = component.getAssetRef().getAsset();
        // Printing uses the component's print item container rather than the on-screen one, while
        // taking the mode and start date from the current view.
        CalendarViewItemContainer viewItemContainer = component.getPrintViewItemContainer();
        
        CalendarPrinter printer = new CalendarPrinter(component.getSession(), asset, 
                viewItemContainer, AbstractUIApplication.getUIInstance().getPrintPageFormat(),
                viewMode, view.getStartDate());
        printer.setShowTarget(component.isShowTarget());
        printer.setShowDeadline(component.isShowDeadline());
        printer.setShowActual(component.isShowActual());

        return printer.createDocument(action, isPDFDocument, component.isDayModePref(), assetDomainAccess);
    }
    
    @Override
    public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
        return getPrintDocument(action, isPDFDocument);
    }

    /**
     * An invisible spacer whose height follows the view's header height, placed above the list.
     */
    private class LHSVerticalStrut extends JComponent {
        @Override
        public Dimension getMinimumSize() {
            // Minimum and maximum take the preferred height, so the vertical box cannot stretch or
            // shrink it vertically; the maximum width of 10000 lets it fill the left side
            // horizontally.
            return new Dimension(0, getPreferredSize().height);
        }

        @Override
        public Dimension getPreferredSize() {
            if (view == null) {
                // Fake value
                return new Dimension(0, 100); 
            }
            
            // The header height depends on text metrics, so it is measured with this component's
            // FontRenderContext on each call.
            FontRenderContext frc = ((Graphics2D) getGraphics()).getFontRenderContext();
            int height = view.getHeaderHeight(frc);
            return new Dimension(0, height);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(10000, getPreferredSize().height);
        }
    }

}
