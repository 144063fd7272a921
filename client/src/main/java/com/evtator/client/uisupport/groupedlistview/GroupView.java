/*
 * Displays one group of items as a vertical panel: an optional title label with two one-pixel
 * lines under it, then an inner component that paints each item as a row of fixed height. All item
 * geometry comes from rowHeight, so row i starts at i * rowHeight inside the inner component; hit
 * testing, scrolling, bounds and painting share this rule. A listener on the group's items
 * relayouts and repaints on every model change, and dispose must be called to unregister it. Rows
 * are painted selected from the view's own ListSelectionModel, but while focusedItems is set,
 * every row is painted unselected and outlines are drawn around runs of focused indices instead.
 */
package com.evtator.client.uisupport.groupedlistview;

import com.evtator.client.support.applet.misc.BoxUtil;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.Group;
import com.evtator.support.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Group view for the GroupedListView
 *
 * @param <T> the item type
 */
public class GroupView<T> extends TransparentPanel implements GroupViewInterface<T> {

	private Group<T> group;
	private ItemRenderer<T> renderer;
	private int rowHeight = 20;
	private int iconGap = 3;
	private ItemListComponent itemListComponent;
	private ListSelectionModel listSelectionModel = new DefaultListSelectionModel();
	private ListModel.GenericListModelListener modelListener;
	private int [] focusedItems;
	private boolean isContextMenuShown;
    private Color background;
	private Color foreground;
	private Color selectionBackgroundActive;
	private Color selectionBackgroundInactive;
	private Color selectionForegroundFocused;
	private Color selectionForegroundNonfocused;
	private Color titleForeground;
	private JLabel titleLabel;

	/**
	 * Constructor
	 * @param group	the group
	 * @param renderer the renderer for the items
	 */
	public GroupView(Group<T> group, ItemRenderer<T> renderer) {
		this.group = group;
		this.renderer = renderer;

		// Must run before the title is built, because the label and lines read titleForeground and
		// background; otherwise they would get null colors.
		initUI();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if (group.title != null) {
			titleLabel = new JLabel(group.title, SwingConstants.LEFT);
			titleLabel.setFont(CSSwingUtilities.getSmallSystemFont());
			titleLabel.setBorder(BorderFactory.createEmptyBorder(5, iconGap, 2, iconGap));
			titleLabel.setForeground(titleForeground);
			BoxUtil.addToVBox(this, titleLabel, 2);
			BoxUtil.addToVBox(this, BoxUtil.createHLine(1, titleForeground));
			BoxUtil.addToVBox(this, BoxUtil.createHLine(1, background));
		}
		itemListComponent = new ItemListComponent();
		add(itemListComponent);
		
		// Every event is handled the same way: revalidate because the item count fixes the inner
		// component's height, then repaint.
		modelListener = new ListModel.GenericListModelListener() {
			@Override
			public void dataChanged(ListModel<?> model) {
				GroupView.this.revalidate();
				GroupView.this.repaint();
			}

			@Override
			public void elementsAdded(ListModel<?> model, int startIndex, int endIndex) {
				GroupView.this.revalidate();
				GroupView.this.repaint();
			}

			@Override
			public void elementsChanged(ListModel<?> model, int startIndex, int endIndex) {
				GroupView.this.revalidate();
				GroupView.this.repaint();
			}

			@Override
			public void elementsRemoved(ListModel<?> model, int startIndex, int endIndex) {
				GroupView.this.revalidate();
				GroupView.this.repaint();
			}
		};
		group.items.addListener(modelListener);
	}

	@Override
	public Component getComponent() {
		return this;
	}

	private void initUI() {
		background = Colors.getListBackground();
		foreground = Colors.getListForeground();
	    selectionBackgroundActive = Colors.getListSelectionBackground();
	    selectionBackgroundInactive = Colors.getListSelectionBackgroundInactive();
	    selectionForegroundFocused = Colors.getListSelectionForeground();
	    selectionForegroundNonfocused = Colors.getListSelectionForegroundInactive();
	    titleForeground = Colors.getGroupTitleForeground();
	}

	public void setRowHeight(int rowHeight) {
		// Relayout happens only on a real change, since every size and hit-test result depends on
		// rowHeight.
		if (rowHeight != this.rowHeight) {
			this.rowHeight = rowHeight;
	    	revalidate();
			repaint();
		}
	}

	/**
	 * Neither revalidates nor repaints; the title border keeps the gap given at construction, and
	 * rows use the new gap only at their next size query or paint.
	 */
	public void setIconGap(int iconGap) {
		this.iconGap = iconGap;
	}

	/**
	 * The array is kept as given and sorted in place during paint, so the caller's order changes;
	 * null returns to normal selection painting.
	 */
	public void setFocusedItems(int[] focusedItems) {
	    this.focusedItems = focusedItems;
    	repaint();
	}

	public void setIsContextMenuShown(boolean contextMenuShown) {
		if (contextMenuShown != isContextMenuShown) {
			isContextMenuShown = contextMenuShown;
			repaint();
		}
	}

	@Override
	public Group<T> getGroup() {
		return group;
	}

	@Override
	public int getItemIndex(Point p, Component component) {
		return getItemIndexAt(SwingUtilities.convertPoint(component, p, this));
	}

	// Point relative to GroupView
	private int getItemIndexAt(Point p) {
		// Example with rowHeight 20 and 3 items: y 45 gives 45 / 20 = 2, and y 65 gives 3, which
		// is -1. The y < 0 test is needed because integer division truncates toward zero, so y -5
		// would otherwise map to item 0.
		p = SwingUtilities.convertPoint(this, p, itemListComponent);
		if (p.x < 0 || p.x >= itemListComponent.getWidth()) {
			return -1;
		}
		if (p.y < 0) {
			return -1;
		}
		int index = p.y / rowHeight;
		if (index < 0 || index >= group.items.size()) {
			return -1;
		}
		return index;
	}

	@Override
	public boolean isOnHeader(Point p, Component component) {
		if (titleLabel == null || titleLabel.getParent() == null) {
			return false;
		}
		// The label's x and y are relative to its parent, so the point is converted into that
		// parent before the bounds test.
		p = SwingUtilities.convertPoint(component, p, titleLabel.getParent());
		return titleLabel.getX() <= p.x && p.x < titleLabel.getX() + titleLabel.getWidth() 
        	&& titleLabel.getY() <= p.y && p.y < titleLabel.getY() + titleLabel.getHeight();
	}

	/**
	 * Scroll an item into view
	 * @param index the index of the item within the group
	 */
	@Override
	public void show(int index) {
		// The rectangle is one pixel wide, so the scroll only moves far enough to show the row
		// vertically.
		itemListComponent.scrollRectToVisible(new Rectangle(0, index * rowHeight, 1, rowHeight));
	}

	/**
	 * returns the bounds of a single item relative to this view
	 * @param index the index of the item within the group
	 * @return the bounds of the item
	 */
	public Rectangle itemBounds(int index) {
		Point itemListLocation = itemListComponent.getLocation();
		// The width is that of the whole view, not the inner component, offset by the inner
		// component's position.
		return new Rectangle(itemListLocation.x, itemListLocation.y + (rowHeight * index), getWidth(), rowHeight);
	}

	public ListSelectionModel getListSelectionModel() {
		return listSelectionModel;
	}

	@Override
    public int getItemPreferedWidth(int index) {
        // Color.WHITE stands in for a row background during measuring. With icon 16, gap 3 and
        // text 50 the width is 16 + 6 + 50 = 72; if getGraphics returns null, the text width is
        // left out.
        ItemRenderData data = renderer.getRenderData(group.items.get(index), listSelectionModel.isSelectedIndex(index), Color.WHITE);
        int w = 0;
        if (data.icon != null) {
        	w += data.icon.getIconWidth() + 2 * iconGap;
        }
        if (data.text != null) {
            Graphics graphics = getGraphics();
            if (graphics != null) {
                FontMetrics fm = graphics.getFontMetrics(data.font);
                w += fm.stringWidth(data.text);
            }
        }
        if (data.rhsIcon != null) {
        	w += data.rhsIcon.getIconWidth() + 2 * iconGap;
        }
        return w;
    }

    @Override
    public String getItemText(int index) {
        // Render data depends on the selection state, so the text may differ between selected and
        // unselected items.
        ItemRenderData data = renderer.getRenderData(group.items.get(index), listSelectionModel.isSelectedIndex(index), Color.WHITE);
        if (data.text != null) {
            return data.text;
        }        
        return null;
    }
	
	/**
	 * The <code>JComponent</code> which actually renders the items
	 */
	private class ItemListComponent extends JComponent {

        @Override
        public Dimension getMinimumSize() {
            // Height is exactly one row per item, and zero for an empty group.
            return new Dimension(10, rowHeight * group.items.size());
        }

        @Override
        public Dimension getPreferredSize() {
            // Width is at least 10, else the widest item; each call measures every item again.
            int prefWidth = 10;
            for (int i = 0; i < group.items.size(); i++) {
                prefWidth = Math.max(prefWidth, getItemPreferedWidth(i));
            }
            return new Dimension(prefWidth, rowHeight * group.items.size());
        }

		@Override
		public Dimension getMaximumSize() {
			// Unbounded width lets BoxLayout stretch the rows across the view, while the height
			// stays fixed.
			return new Dimension(Short.MAX_VALUE, rowHeight * group.items.size());
		}

		@Override
		public void paint(Graphics g) {
			AppletUtil.setDesktopRenderingHints(g);
			int width = getWidth();
			Rectangle clipBounds = g.getClipBounds();
			Rectangle itemBounds = new Rectangle();
			int y = 0;
			// y advances for every row, but only rows that meet the clip are painted; a null clip
			// paints all.
			for (int i = 0; i < group.items.size(); i++) {
				itemBounds.setBounds(0, y, width , rowHeight);
				if (clipBounds == null || clipBounds.intersects(itemBounds)) {
					// While focused items are shown, no row is painted selected, so the outlines
					// replace selection colors.
					boolean isSelected = focusedItems == null && listSelectionModel.isSelectedIndex(i);
					paintRow(group.items.get(i), isSelected, g, y, width);
				}
				y += rowHeight;
			}
			
			if (focusedItems != null) {
				Color origColor = g.getColor();
				g.setColor(selectionBackgroundActive);
 				// Sorting makes adjacent indices form runs: each run gets a two-pixel top edge at
 				// its first row, side edges on every row and a bottom edge at its last. Example
 				// {5,2,3} becomes {2,3,5}: rows 2-3 share one frame and row 5 gets its own.
 				Arrays.sort(focusedItems);
 				boolean paintTop = true;
				for (int i = 0; i < focusedItems.length; i++) {
					int yy = rowHeight * focusedItems[i];
					if (paintTop) {
						g.drawLine(0, yy, width, yy);
						g.drawLine(0, yy + 1, width, yy + 1);
						paintTop = false;
					}
					g.drawLine(0, yy, 0, yy + rowHeight - 1);
					g.drawLine(1, yy, 1, yy + rowHeight - 1);
					g.drawLine(width - 1, yy, width - 1, yy + rowHeight - 1);
					g.drawLine(width - 2, yy, width - 2, yy + rowHeight - 1);
					
					if (i == focusedItems.length - 1 || focusedItems[i + 1] > focusedItems[i] + 1) {
						g.drawLine(0, yy + rowHeight - 1, width, yy + rowHeight - 1);
						g.drawLine(0, yy + rowHeight - 2, width, yy + rowHeight - 2);
						paintTop = true;
					}
				}
				g.setColor(origColor);
			}
		}

		private void paintRow(T item, boolean isSelected, Graphics g, int y, int width) {

			// Read once per row; this decides active or inactive selection colors.
			boolean isInFocusedComponent = GroupView.this.isInFocusedComponent(this);
			Color bg = background;
			if (isSelected) {
				if (isInFocusedComponent) {
					bg = selectionBackgroundActive;
				} else {
					bg = selectionBackgroundInactive;
				}
			}
			g.setColor(bg);
			g.fillRect(0, y, width, rowHeight);

			Color fg = foreground;
			if (isSelected) {
				if (isInFocusedComponent) {
					fg = selectionForegroundFocused;
				} else {
					fg = selectionForegroundNonfocused;
				}
			}
			g.setColor(fg);

			ItemRenderData renderData = renderer.getRenderData(item, isSelected, bg);
			// Space left for text after each icon and its two gaps; the text is drawn fit into it.
			int textWidth = width;
			if (renderData.icon != null) {
				textWidth -= renderData.icon.getIconWidth() + 2 * iconGap;
			}
			Icon symbol = renderData.rhsIcon;
			if (symbol != null) {
				textWidth -= symbol.getIconWidth() + 2 * iconGap;
			}

			int x = 0;
			if (renderData.icon != null) {
				x += iconGap;
				// Icons are centred vertically: rowHeight 20 and icon 16 give an offset of 2.
				renderData.icon.paintIcon(this, g, x, y + (rowHeight - renderData.icon.getIconHeight()) / 2);
				x += renderData.icon.getIconWidth() + iconGap;
			}
			if (renderData.text != null) {
				g.setFont(renderData.font);
				int ascent = g.getFontMetrics().getAscent();
				int descent = g.getFontMetrics().getDescent();
				int textHeight = ascent + descent;
				// Baseline centres the text box: rowHeight 20, ascent 12 and descent 3 give y + 2
				// + 12.
				GraphicsUtil.drawStringFit(g, renderData.text, x, y + (rowHeight - textHeight) / 2 + ascent, textWidth);
				// Advancing by the full textWidth puts the right icon at width - its width -
				// iconGap; without text it instead follows the left icon directly.
				x += textWidth;
			}
			if (symbol != null) {
				x += iconGap;
				symbol.paintIcon(this, g, x, y + (rowHeight - symbol.getIconHeight()) / 2);
			}
		}
	}

	/**
	 * False while the view is not in a hierarchy; true while a context menu is shown, so selected
	 * rows keep active colors; otherwise the parent's focus decides.
	 */
	private boolean isInFocusedComponent(Component c) {
		if (getParent() == null) {
			return false;
		}
		if (isContextMenuShown) {
			return true;
		}
		return getParent().isFocusOwner();
	}

	public void dispose() {
		// Without this, the group's model keeps a reference to this view through the listener.
		group.items.removeListener(modelListener);
	}

}
