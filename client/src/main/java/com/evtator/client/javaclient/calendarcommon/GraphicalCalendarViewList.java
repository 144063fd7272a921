/*
 * Draws the vertical list of view item names that sits beside the calendar body, with the
 * selection highlight, separator lines and a drop cue frame, and sizes itself to the widest name.
 * Selection runs through a ListSelectionManager bound to the owning component's selection model.
 * The inner CalendarSelectionItemContainer maps mouse positions and arrow keys to row indices and
 * forwards showItem to the body. When the owner is a ScheduleComponent, the list is also a drag
 * source and drop target: getDragItems and getItemAt pick the row under the pointer, handleDrag
 * keeps cueRectangle for painting, and handleDrop passes the row to the owner. The cached minimum
 * size is cleared by setup and revalidate and rebuilt lazily.
 */
package com.evtator.client.javaclient.calendarcommon;

import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.javaclient.schedule.ScheduleStepTransferable;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.schedule.CalendarView;
import com.evtator.client.support.schedule.CalendarViewItem;
import com.evtator.client.support.schedule.CalendarViewItemContainer;
import com.evtator.client.support.schedule.ScheduleStepCalendarViewItem;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.util.ListSelectionManager;
import com.evtator.client.uisupport.util.RestoreManager;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Renders the left vertical column with the names of the columns of a view.
 *
 */
public class GraphicalCalendarViewList extends JComponent implements DragItemContainer
{

    /**
     * Owning component; it supplies the selection model, the context menu, the read-only flag and
     * the open and template handling, and its runtime type decides whether drag and drop is
     * active.
     */
    private AbstractCalendarScheduleComponent component;
    /**
     * Body component that keyboard navigation scrolls, through showItem.
     */
    private GraphicalCalendarViewBody graphicalViewComponent;
    /**
     * Supplies rows, row heights, colours, text gap and the y-to-row lookup; when null,
     * paintComponent draws nothing of its own.
     */
    private CalendarView view;

    /**
     * Lazily computed size; null means it must be measured again on the next getMinimumSize call.
     */
    private Dimension minimumSize;
    /**
     * Row frame drawn while something is dragged over the list; null means no frame.
     */
    private Rectangle cueRectangle;
    private RestoreManager restoreManager;
    /**
     * Handles click and keyboard selection against the owner's selection model.
     */
    private ListSelectionManager listSelectionManager;

    public GraphicalCalendarViewList(AbstractCalendarScheduleComponent component,
                                     GraphicalCalendarViewBody graphicalViewComponent, CalendarView view)
    {
        this.component = component;
        this.graphicalViewComponent = graphicalViewComponent;
        this.view = view;

        // Adds right-click selection and double-click opening on top of the selection manager's
        // own mouse handling.
        addMouseListener(new MouseListenerImpl());
        restoreManager = new RestoreManager(this);

        // Drags start only for ScheduleComponent owners, which matches the instanceof checks in
        // the DragItemContainer methods below.
        if (component instanceof ScheduleComponent)
            DnDUtil.createDragGestureRecognizer(this);

        // install selection manager
        CalendarSelectionItemContainer selectionItemContainer = new CalendarSelectionItemContainer();
        // Row indices of this list are used directly as indices in the owner's selection model, as
        // mousePressed does as well.
        listSelectionManager = new ListSelectionManager(component.getSelectionModel(), selectionItemContainer);
        listSelectionManager.installMouseListener(this);
        listSelectionManager.installKeyboardActions(this, true);
        // Keyboard focus is needed so the key actions installed above can receive arrow-key
        // events.
        setFocusable(true);

        // Does nothing while the component is not yet displayable.
        setup();
        
        component.getContext().installContextMenu(this);
    }

    /**
     * Sets the view.
     * @param view the view
     */
    public void setView(CalendarView view)
    {
        this.view = view;
        setup();
    }

    /**
     * Sets up (after view is changed).
     */
    public void setup()
    {
        // Before the component is displayable there is nothing to lay out or repaint.
        if (!isDisplayable())
            return;
        
        // Drops the cached size so that the names of the new view are measured.
        minimumSize = null;
        revalidate();
        repaint();
    }

    /** Overriden to clean cached minimum size. */
    @Override
    public void revalidate()
    {
        // Any revalidation clears the cache too, so a size change coming from elsewhere is also
        // measured again.
        minimumSize = null;
        super.revalidate();
    }

    @Override
    public void paint(Graphics g)
    {
        // The hints are set on the Graphics before super.paint, so paintComponent draws with them.
        DesktopRenderingHints.setHints(g);
        super.paint(g);
    }
    
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (view == null)
            return;

        // helper variables for positioning
        int x = 0;
        int y = 0;

        // fill background
        g.setColor(Colors.getBackground());
        // Fills the full body height first, so the area below the last row also gets the
        // background colour.
        g.fillRect(x, y, getWidth(), view.getBodyHeight());

        // The text baseline is placed ascent pixels below the row top plus the text gap.
        int ascent = g.getFontMetrics().getAscent();

        // draw all view items
        CalendarViewItemContainer viewItemContainer = view.getViewItemContainer();
        int count = viewItemContainer.getItemCount();
        // Rows are stacked from the top using each item's own height; with heights 20 and 30, the
        // rows cover y 0–19 and 20–49 and their separators are drawn at y 19 and 49.
        for (int i = 0; i < count; i++)
        {
            CalendarViewItem item = viewItemContainer.get(i);

            // draw (selected) background
            if (viewItemContainer.isSelected(i))
                g.setColor(view.getSelectionBgColor());
            else
                g.setColor(Colors.getBackground());
            g.fillRect(x, y, getWidth(), item.getHeight());

            // draw (selected) foreground
            if (viewItemContainer.isSelected(i))
                g.setColor(view.getSelectionFgColor());
            else
                g.setColor(view.getTextColor());

            // draw name
            g.drawString(item.getName(), x + view.getTextGap(), y + view.getTextGap() + ascent);

            // Only the first row gets a top border; every other row's top edge is the separator at
            // the bottom of the row above it.
            if (i == 0)
            {
                // first line
                g.setColor(view.getLineColor());
                g.drawLine(x, y, getWidth(), y);
            }

            // advance to next
            y += item.getHeight();

            // separator line
            g.setColor(view.getLineColor());
            // The separator lies on the last pixel row of the item (y - 1), so it stays inside the
            // item's own height.
            g.drawLine(x, y - 1, getWidth(), y - 1);
        }
        
        
        // Draws a frame two pixels thick inside the cue bounds; the widths are reduced by 1 and 3
        // because drawRect covers width + 1 pixels.
        if (this.cueRectangle != null)
        {
            g.setColor(Colors.getForeground());
            g.drawRect(this.cueRectangle.x, this.cueRectangle.y, this.cueRectangle.width - 1, this.cueRectangle.height - 1);
            g.drawRect(this.cueRectangle.x + 1, this.cueRectangle.y + 1, this.cueRectangle.width - 3, this.cueRectangle.height - 3);            
        }
    }

    public Dimension getMinimumSize()
    {
        if (minimumSize == null)
        {
            // minimum width is at least 80 pixels; height 80 as default
            int width = 80;
            // Falls back to 80 by 80 when there is no view.
            int height = 80;

            // determine max width of names
            FontMetrics fm = getGraphics().getFontMetrics();

            if (view != null)
            {
                // iterate over items
                CalendarViewItemContainer viewItemContainer = view.getViewItemContainer();
                int count = viewItemContainer.getItemCount();
                for (int i = 0; i < count; i++)
                {
                    CalendarViewItem item = viewItemContainer.get(i);
                    // The width is the widest name, but never less than 80; a widest name of 100
                    // with a text gap of 4 gives 100 + 8 = 108.
                    width = Math.max(width, fm.stringWidth(item.getName()));
                }

                // add padding
                width += 2 * view.getTextGap();

                // determine height
                FontRenderContext frc = ((Graphics2D)getGraphics()).getFontRenderContext();
                // The height comes from the view's own measurement, using the current font render
                // context.
                height = view.getMinimumSize(frc).height;
            }
            
            minimumSize = new Dimension(width, height);
        }

        return minimumSize;
    }

    public Dimension getPreferredSize()
    {
        // The preferred size equals the measured minimum, so the layout gives the list exactly the
        // width of its names.
        return getMinimumSize();
    }

    public Dimension getMaximumSize()
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }


    /**
     * Right-click selection and double-click opening for rows; y positions are resolved to rows
     * through the view.
     */
    private class MouseListenerImpl extends MouseAdapter
    {
        
        public MouseListenerImpl()
        {
        }

        public void mousePressed(MouseEvent e)
        {
            // check for item under mouse
            int y = e.getY();
            // The index is negative when no row lies at that y.
            int itemIndex = view.getViewItemIndexAt(y);

            // A single right click on an unselected row replaces the selection with that row;
            // right-clicking a row that is already selected keeps the current selection.
            if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3 && itemIndex >= 0 &&
                    !view.getViewItemContainer().isSelected(itemIndex))
            {
                // select on right mouse button
                component.getSelectionModel().setSelectionInterval(itemIndex, itemIndex);
            }
        }

        public void mouseClicked(MouseEvent e)
        {
            // check for item under mouse
            int y = e.getY();
            int itemIndex = view.getViewItemIndexAt(y);

            // A double left click on any row opens the component's current selection.
            if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && itemIndex >= 0)
            {
                // double click -> open selected items
                component.openSelectedItems();
            }
        }
    }


    // *****************************************************
    //
    // DragItemContainer
    //
    // *****************************************************


    /**
     * {@inheritDoc}
     */
    public Transferable createTransferable(Object[] items)
    {
        // Only the first item is transferred; owners that are not schedules, or an empty drag,
        // give no transferable.
        if (!(component instanceof ScheduleComponent) || items == null || items.length == 0)
            return null;

        // Items come from getDragItems, which only yields ScheduleStepCalendarViewItem.
        ScheduleStepCalendarViewItem item = (ScheduleStepCalendarViewItem)items[0]; 
        return new ScheduleStepTransferable((ScheduleComponent)component, item);
    }

    /**
     * {@inheritDoc}
     */
    public boolean useActualDropLocationInDestination()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean useVisibleRectangleForDragImage()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc)
    {
        // never invoked, because useActualDropLocationInDestination() returns false 
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public JComponent getComponent()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin)
    {
        // no custom info
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Object[] getDragItems(Point dragOrigin)
    {
        if (!(component instanceof ScheduleComponent))
            return null;

        // The cast expects the rows of a schedule view to be schedule-step items.
        ScheduleStepCalendarViewItem item = (ScheduleStepCalendarViewItem)getItemAt(dragOrigin.x, dragOrigin.y);
        if (item == null)
            return null;

        return new ScheduleStepCalendarViewItem[]{ item };
    }

    /**
     * {@inheritDoc}
     */
    public Object getItemAt(int x, int y)
    {
        // For owners that are not schedules no row is ever reported, so dragging from rows and
        // dropping onto rows stay off.
        if (!(component instanceof ScheduleComponent))
            return null;

        int index = view.getViewItemIndexAt(y);
        if (index < 0)
            return null;
        // Only y matters; a row spans the full width.
        return view.getViewItemContainer().get(index);
    }

    /**
     * {@inheritDoc}
     */
    public Rectangle getItemBounds(Object item)
    {
        // Returns a full-width band at the item's y and height; other item types give null.
        if (!(item instanceof ScheduleStepCalendarViewItem))
            return null;
        ScheduleStepCalendarViewItem scheduleStepItem = (ScheduleStepCalendarViewItem)item; 
        return new Rectangle(0, scheduleStepItem.getY(), getWidth(), scheduleStepItem.getHeight());
    }

    /**
     * Gets the calendar schedule component we are part of. 
     * @return the calendar schedule component we are part of
     */
    public AbstractCalendarScheduleComponent getCalendarScheduleComponent()
    {
        return component;
    }

    /**
     * {@inheritDoc}
     */
    public void handleDrag(int x, int y)
    {
        // cue drawing
        if (this.component.isReadOnly())
            return; // not editable
        
        // Negative coordinates mean the drag has left the list, so the cue is removed.
        if (x < 0 && y < 0)
        {
            // loosing focus
            this.cueRectangle = null;
        }
        else
        {
            int index = view.getViewItemIndexAt(y);
            if (index >= 0)
            {
                CalendarViewItem item = view.getViewItemContainer().get(index);
                // The cue covers the whole row under the pointer.
                this.cueRectangle = new Rectangle(0, item.getY(), getWidth(), item.getHeight());
            }
            else
            {
                this.cueRectangle = null;
            }
        }
        
        // The new cue, or null, is handed to the restore manager after each change.
        restoreManager.restore(cueRectangle);
    }

    /**
     * {@inheritDoc}
     */
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers)
    {
        // check for template drop
        if (transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR))
        {
            // Template drops are accepted before the owner type and read-only checks are made.
            component.handleTemplate(transferable);
            return true;
        }

        if (!(component instanceof ScheduleComponent) || this.component.isReadOnly())
            return false;

        // The drop target is the row at y; a drop outside every row is refused.
        ScheduleStepCalendarViewItem item = (ScheduleStepCalendarViewItem)getItemAt(x, y);
        if (item == null)
            return false;

        ((ScheduleComponent)component).handleDrop(item, transferable, modifiers);
        return true;
    }



    /**
     * Tells the selection manager how many rows there are, which row lies at a point, and where
     * the arrow keys move; -1 means no move.
     */
    private class CalendarSelectionItemContainer implements ListSelectionManager.SelectionItemContainer
    {

        /** Constructor. */
        public CalendarSelectionItemContainer()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int itemCount()
        {
            // Counts the rows of the owning component's item container, while positions are looked
            // up in this list's view.
            return component.getViewItemContainer().getItemCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int itemIndexAt(int x, int y)
        {
            int yy = y;
            return view.getViewItemIndexAt(yy);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int left(int itemIndex)
        {
            // Only vertical navigation exists in a single column.
            return -1; // left not supported
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int right(int itemIndex)
        {
            return -1; // right not supported
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int down(int itemIndex)
        {
            // With no current row, Down goes to row 0; with 5 rows, index 2 moves to 3 and index 4
            // stays put (-1).
            if (itemIndex < 0)
                return 0;

            // if already last one -> noop
            if (itemIndex >= itemCount() - 1)
                return -1;

            return itemIndex + 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int up(int itemIndex)
        {
            // With no current row, Up goes to the last row (4 of 5); from row 0 it gives -1, which
            // means no move.
            if (itemIndex < 0)
                return itemCount() - 1;
            return itemIndex - 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleSelectionChange()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void showItem(int index)
        {
            // forward to graphical body
            graphicalViewComponent.showItem(index);
        }

    }

    // *****************************************************
    //
    // Scrollable
    //
    // *****************************************************

    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        // One page is the visible extent minus one 16-pixel unit, so 200 visible pixels scroll by
        // 184 and keep one unit of overlap.
        if (orientation == SwingConstants.VERTICAL)
            return visibleRect.height - getScrollableUnitIncrement(visibleRect, orientation, direction);
        else
            return visibleRect.width - getScrollableUnitIncrement(visibleRect, orientation, direction);
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        return false;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 16; // arbitrarily set to 16 pixel
    }
}
