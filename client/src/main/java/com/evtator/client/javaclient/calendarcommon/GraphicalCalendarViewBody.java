/*
 * Paints the body of a CalendarView, keeps the view sized to this component, and maps mouse,
 * keyboard, tooltip and drag-and-drop actions to view rows, which are found by y coordinate alone
 * through getViewItemIndexAt. Setting bounds resizes the view first, then the component, then
 * repaints. Dragging from and dropping onto rows works only when the owning component is a
 * ScheduleComponent. During a drag, handleDrag stores cueRectangle, paintComponent frames it, and
 * the restore manager repaints that area. Selection lives in the owning component's selection
 * model, which ListSelectionManager drives through the inner item container.
 */
package com.evtator.client.javaclient.calendarcommon;

import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.javaclient.schedule.ScheduleStepTransferable;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.schedule.CalendarView;
import com.evtator.client.support.schedule.CalendarViewItem;
import com.evtator.client.support.schedule.ScheduleStepCalendarViewItem;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.util.ListSelectionManager;
import com.evtator.client.uisupport.util.RestoreManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

/**
 * The view body panel.
 *
 */

public class GraphicalCalendarViewBody extends JComponent implements DragItemContainer, Scrollable {

	private AbstractCalendarScheduleComponent component;
	private CalendarView view;
	/**
	 * Row outline shown under a drag; null when no row is targeted.
	 */
	private Rectangle cueRectangle;
	private RestoreManager restoreManager;
	private ListSelectionManager listSelectionManager;
	
	/**
	 * Only this constructor sets up the restore manager, drag recognizer, selection handling,
	 * focus and context menu; the two-argument constructor leaves them unset. The view starts null
	 * until setView is called.
	 */
	public GraphicalCalendarViewBody(AbstractCalendarScheduleComponent component) {
		this(component, null);
		// restore manager for draw cue rectangle
		restoreManager = new RestoreManager(this);
		if (component instanceof ScheduleComponent) {
			// supports dnd
            DnDUtil.createDragGestureRecognizer(this);
		}
		// selection model & listener
		ListSelectionManager.SelectionItemContainer c = new CalendarSelectionItemContainer();
		// Clicks and arrow keys are turned into row indices by the container below and written
		// into the component's shared selection model.
		listSelectionManager = new ListSelectionManager(component.getSelectionModel(), c);
		listSelectionManager.installMouseListener(this);
		listSelectionManager.installKeyboardActions(this, true);

		setFocusable(true);
		component.getContext().installContextMenu(this);
	}

	public GraphicalCalendarViewBody(AbstractCalendarScheduleComponent component, CalendarView view) {
		this.component = component;
		this.view = view;
		
		ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
		toolTipManager.registerComponent(this);

		addMouseListener(new MouseListenerImpl());
	}

	/**
	 * Resizes the new view to the current bounds, then sets the component to the view's width and
	 * body height. setSize reaches setBounds, which resizes the view again if that size differs.
	 * Nothing is resized before the component is displayable.
	 */
	public void setView(CalendarView view) {
		this.view = view;
		if (isDisplayable()) {
			setViewSize(getWidth(), getHeight());
			setSize(view.getWidth(), view.getBodyHeight());
			repaint();
		}
	}

	/**
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		// use better rendering hints
		DesktopRenderingHints.setHints(g);
		super.paint(g);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (view == null) {
			return;
		}
		// paint view
		view.paintBody(g);
        // paint cue rectangle on DnD
		if (cueRectangle != null) {
	        g.setColor(Colors.getForeground());
	        // drawRect covers width + 1 pixels, hence the -1, and the inner pass makes the frame
	        // two pixels thick. For a 100-wide cue the outer line spans x..x+99 and the inner
	        // spans x+1..x+98.
	        g.drawRect(cueRectangle.x, cueRectangle.y, cueRectangle.width - 1, cueRectangle.height - 1);
	        g.drawRect(cueRectangle.x + 1, cueRectangle.y + 1, cueRectangle.width - 3, cueRectangle.height - 3);
		}
	}

	/**
	 * Bounds are ignored while no view is set. The view is resized before the bounds change so the
	 * repaint uses the new layout, and a pure move skips both the resize and the repaint.
	 */
	public void setBounds(int x, int y, int width, int height) {
		if (view == null) {
			return;
		}
		boolean changeSize = width != getWidth() || height != getHeight();
		if (changeSize) {
			setViewSize(width, height);
		}
		super.setBounds(x, y, width, height);
		if (changeSize) {
			repaint();
		}
	}

	/**
	 * Follows the same rules as the int overload.
	 */
	public void setBounds(Rectangle r) {
		if (view == null) {
			return;
		}
		boolean changeSize = r.width != getWidth() || r.height != getHeight();
		if (changeSize) {
			setViewSize(r.width, r.height);
		}
		super.setBounds(r);
		if (changeSize) {
			repaint();
		}
	}

	private void setViewSize(int w, int h) {
		if (view == null || getGraphics() == null) {
			return;
		}
		// The view is two pixels narrower and shorter than the bounds, so bounds of 400 x 300 give
		// a view of 398 x 298. Without a Graphics the call does nothing.
		int viewWidth = w - 2;
		int viewHeight = h - 2;
		FontRenderContext frc = ((Graphics2D) getGraphics()).getFontRenderContext();
		view.setSize(viewWidth, viewHeight, frc);
	}

	/**
	 * Uses the view's minimum when text can be measured; otherwise it falls back to the JComponent
	 * default.
	 */
	public Dimension getMinimumSize() {
		if (view == null || getGraphics() == null) {
			return super.getMinimumSize();
		}
		FontRenderContext frc = ((Graphics2D) getGraphics()).getFontRenderContext();
		return view.getMinimumSize(frc);
	}

	/**
	 * Returns 0 x 0 until a Graphics exists. With a parent, such as a scroll viewport, the size
	 * fills the parent less one pixel but never drops below the minimum: parent 500 x 400 and
	 * minimum 300 x 600 give 499 x 600.
	 */
	public Dimension getPreferredSize() {
		if (getGraphics() == null) {
			return new Dimension();
		}
		// get min
		Dimension dim = getMinimumSize();
		// check if inside scroll pane
		if (getParent() != null) {
			Dimension d = getParent().getSize();
			dim = new Dimension(Math.max(d.width - 1, dim.width), Math.max(d.height - 1, dim.height));
		}
		else {
			// return calendar preferred size
			FontRenderContext frc = ((Graphics2D) getGraphics()).getFontRenderContext();
			// Without a parent, the view's own preferred size is used.
			dim = view.getPreferredSize(frc);
		}
		return dim;
	}

	public Dimension getMaximumSize() {
		if (view == null || getGraphics() == null) {
			return super.getMaximumSize();
		}
		// Like getMinimumSize, this falls back to the default size when there is no Graphics.
		FontRenderContext frc = ((Graphics2D) getGraphics()).getFontRenderContext();
		return view.getMaximumSize(frc);
	}

	/**
	 * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
	 */
	public String getToolTipText(MouseEvent event) {
		// Null means no tooltip; otherwise the view resolves the text from the point, using a
		// Graphics for measuring.
		if (view == null) {
			return null;
		}
		int x = event.getX();
		int y = event.getY();
		return view.getTooltipText(x, y, getGraphics());
	}

	/**
	 * Handles mouse actions beyond the selection manager: context-menu selection and opening by
	 * double-click.
	 */
	private class MouseListenerImpl extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			int y = e.getY();
			int index = view.getViewItemIndexAt(y);
			// Right-clicking a row outside the selection makes it the only selected row, so the
			// context menu acts on it. Right-clicking inside a multi-row selection keeps that
			// selection.
			if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
				// on right click, reset selection if item not in selection
				if (index >= 0 && !view.getViewItemContainer().isSelected(index)) {
					component.getSelectionModel().setSelectionInterval(index, index);
				}
			}
		}
		public void mouseClicked(MouseEvent e) {
			int y = e.getY();
			int index = view.getViewItemIndexAt(y);
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
				// Opens the whole current selection, not only the clicked row; a double-click on
				// empty space does nothing.
				if (index >= 0) {
					component.openSelectedItems();
				}
			}
		}
	}
	
	//------------------------------------------------------------------------------------
	//--- DragItemContainer
	//------------------------------------------------------------------------------------

	public Transferable createTransferable(Object[] items) {
		// Only the first dragged item is used, and getDragItems supplies at most one.
		if (component instanceof ScheduleComponent && items != null && items.length != 0) {
			ScheduleStepCalendarViewItem item = (ScheduleStepCalendarViewItem) items[0];
			return new ScheduleStepTransferable((ScheduleComponent) component, item);
		}
		return null;
	}

	public boolean useActualDropLocationInDestination() {
		return false;
	}

	public boolean useVisibleRectangleForDragImage() {
		return true;
	}
	
	public Point getActualDropLocation(Transferable t, Rectangle r, Point p) {
		return null;
	}

	public JComponent getComponent() {
		return this;
	}
	
	public DragSourceInfo getCustomDragSourceInfo(Point p) {
		return null;
	}
	
	/**
	 * Returns a one-element array holding the row under the drag origin, or null when there is no
	 * row or the component is not a ScheduleComponent.
	 */
	public Object[] getDragItems(Point origin) {
		if (!(component instanceof ScheduleComponent)) {
			return null;
		}
		ScheduleStepCalendarViewItem item = (ScheduleStepCalendarViewItem) getItemAt(origin.x, origin.y);
		if (item == null) {
			return null;
		}
		return new ScheduleStepCalendarViewItem[] { item };
	}
	
	public Object getItemAt(int x, int y) {
		if (!(component instanceof ScheduleComponent)) {
			return null;
		}
		// x is ignored because a row spans the full width.
		int index = view.getViewItemIndexAt(y);
		if (index < 0) {
			return null;
		}
		return view.getViewItemContainer().get(index);
	}
	
	/**
	 * Bounds span the visible width at the item's y and height, so the drag image covers the
	 * visible part of the row.
	 */
	public Rectangle getItemBounds(Object o) {
		if (!(o instanceof ScheduleStepCalendarViewItem)) {
			return null;
		}
		ScheduleStepCalendarViewItem item = (ScheduleStepCalendarViewItem) o;
		Rectangle r = getVisibleRect();
		return new Rectangle(r.x, item.getY(), r.width, item.getHeight());
	}
	
	public AbstractCalendarScheduleComponent getCalendarScheduleComponent() {
		return component;
	}
	
	public void handleDrag(int x, int y) {
		// Read-only components show no cue. Otherwise, negative x and y together clear the cue,
		// and any other point puts the cue across the full view width on the row under y, or
		// clears it over empty space.
		if (component.isReadOnly()) {
			return;
		}
		// cursor outside?
		if (x < 0 && y < 0) {
			// restore
			cueRectangle = null;
		}
		else {
			int index = view.getViewItemIndexAt(y);
			if (index >= 0) {
				// set cue rectangle;
				CalendarViewItem item = view.getViewItemContainer().get(index);
				cueRectangle = new Rectangle(0, item.getY(), view.getWidth(), item.getHeight());
			}
			else {
				cueRectangle = null;
			}
		}
		// repaint
		restoreManager.restore(cueRectangle);					
	}
	
	public boolean handleDrop(Transferable transferable, int x, int y, int dropAction, int dropModifiers) {
		// Template-tree drops are checked before the read-only test, so they reach the component
		// whatever its read-only state.
		if (transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)) {
			// DnD from templates tree
			component.handleTemplate(transferable);
        	return true;
		}
		if (component instanceof ScheduleComponent && !component.isReadOnly()) {
			// A drop must land on a row; over empty space it is refused with false.
			ScheduleStepCalendarViewItem item = (ScheduleStepCalendarViewItem) getItemAt(x, y);
			if (item == null) {
				return false;
			}
			((ScheduleComponent) component).handleDrop(item, transferable, dropModifiers);
        	return true;
		}		
		return false;
	}

	/**
	 * Scrolls vertically to the row at index while keeping the current horizontal offset and
	 * width.
	 */
	public void showItem(int index) {
		CalendarViewItem item = component.getViewItemContainer().get(index);
		Rectangle r0 = getVisibleRect();
		Rectangle r = new Rectangle(r0.x, item.getY(), r0.width, item.getHeight());
        scrollRectToVisible(r);
	}

	//------------------------------------------------------------------------------------
	//--- Scrollable
	//------------------------------------------------------------------------------------

	/**
	 * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
	 */
	public Dimension getPreferredScrollableViewportSize() {
		// Asks for a fixed 1000 x 1000 viewport.
		return new Dimension(1000, 1000);
	}

	/**
	 * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
	 */
	public boolean getScrollableTracksViewportHeight() {
		// Neither dimension tracks the viewport, so the body keeps its own size and the scroll
		// pane scrolls it.
		return false;
	}

	/**
	 * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
	 */
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	/**
	 * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Each unit scroll moves 20 pixels, whatever the orientation or direction.
		return 20;
	}

	/**
	 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A block scroll is the visible extent less one unit, leaving 20 pixels of overlap: a
		// 500-pixel-high viewport pages by 480.
		if (orientation == SwingConstants.VERTICAL) {
			return visibleRect.height - getScrollableUnitIncrement(visibleRect, orientation, direction);
		}
		return visibleRect.width - getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	/**
	 * Reapplies list selection colors from Colors after a look-and-feel change; this is skipped
	 * when no view is set.
	 */
	public void updateUI() {
		super.updateUI();
		if (view == null) {
			return;
		}
		view.setSelectionBgColor(Colors.getListSelectionBackground());
		view.setSelectionFgColor(Colors.getListSelectionForeground());
	}

	/**
	 * Navigation model for ListSelectionManager. It moves vertically only, over the component's
	 * item container, and -1 means no item.
	 */
	private class CalendarSelectionItemContainer implements ListSelectionManager.SelectionItemContainer {
		
		public int itemCount() {
			return component.getViewItemContainer().getItemCount();
		}

		public int itemIndexAt(int x, int y) {
			int yy = y;
			return view.getViewItemIndexAt(yy);
		}
		
		public int left(int column) {
			return -1;
		}
		
		public int right(int column) {
			return -1;
		}
		
		/**
		 * With nothing selected, down goes to the first row and up to the last; past either end -1
		 * is returned. With 5 rows, down(2) is 3, down(4) is -1 and up(0) is -1.
		 */
		public int down(int index) {
			if (index < 0) {
				return 0;
			}
			if (index >= itemCount() - 1) {
				return -1;
			}
			return index + 1;
		}
		
		public int up(int index) {
			if (index < 0) {
				return itemCount() - 1;
			}
			return index - 1;
		}
		
		public void handleSelectionChange() {
			// no implementation
		}
		
		public void showItem(int index) {
			GraphicalCalendarViewBody.this.showItem(index);
		}
			
	}
	
}
