/*
 * Lays out browser columns from left to right in a horizontal BoxLayout, each one a ColumnPanel,
 * and acts as the scrollable view of an enclosing viewport. setColumn and removeColumns cut the
 * column list from an index onward. As many trailing columns as lie outside the visible area are
 * dropped, and the rest become empty placeholder columns that keep their old width, so the visible
 * layout does not jump. paint fills the space right of the last column with the empty-column
 * colour and draws separator lines at initialColumnWidth steps. Column widths can be read out and
 * restored as an int array.
 */
package com.evtator.client.uisupport.browser.impl;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.browser.ColumnResizeHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class BrowserView extends TransparentPanel implements Scrollable {

  private final Color emptyColumnBackground;
  private final int initialColumnWidth;
  private final ColumnResizeHandler columnResizeHandler;
  
  public BrowserView(Color emptyColumnBackground, int initialColumnWidth, ColumnResizeHandler columnResizeHandler) {
    this.emptyColumnBackground = emptyColumnBackground;
    this.initialColumnWidth = initialColumnWidth;
    this.columnResizeHandler = columnResizeHandler;
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));    
  }

  /**
   * Every child is assumed to be a ColumnPanel; a column built without content returns null here,
   * while a placeholder returns its empty panel.
   */
  public JComponent getContentView(int columnIndex) {
    ColumnPanel cp = (ColumnPanel) getComponent(columnIndex);
    return cp.getContentViewOpt();
  }
  
  public void setColumn(int index, JComponent contentViewOpt, ScrollableComponent.TrackViewportSize trackViewportHeight) {
    removeColumnsImpl(index, true);
    // Only a column with real content gets a resize handle.
    ColumnPanel cp = new ColumnPanel(contentViewOpt, trackViewportHeight, initialColumnWidth, (contentViewOpt != null), columnResizeHandler, emptyColumnBackground);
    add(cp, index);
    revalidate();
    repaint();
  }
  
  public void removeColumns(int index) {
    removeColumnsImpl(index, false);
    revalidate();
    repaint();
  }
  
  
  public void scrollColumnToVisible(int column, boolean andFollowingColumn) {
    Rectangle r = getComponent(column).getBounds();
    // The following column is included only if it exists, so both columns can be brought into view
    // together.
    if (andFollowingColumn && (column + 1) < getComponentCount()) {
      r = r.union(getComponent(column + 1).getBounds());
    }
    Rectangle visibleRect = getVisibleRect();
    // Scrolling is skipped when the target is already fully shown, so a visible column never
    // causes a jump.
    if (!visibleRect.contains(r)) {
      scrollRectToVisible(r);
    }
  }
  
  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }
  
  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    if (orientation == SwingConstants.VERTICAL) {
      // One unit increment of overlap is kept, so a block scroll leaves some context visible: a
      // 400-pixel-wide visible area scrolls by 400 - 16 = 384.
      return visibleRect.height - getScrollableUnitIncrement(visibleRect, orientation, direction);
    }
    else {
      return visibleRect.width - getScrollableUnitIncrement(visibleRect, orientation, direction);
    }
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    // Columns always stretch to the viewport height, so only horizontal scrolling happens at this
    // level.
    return true;
  }
  
  @Override
  public boolean getScrollableTracksViewportWidth() {
    if (getParent() instanceof JViewport) {
      // The view fills the viewport while its columns are narrower than it; once they are wider,
      // it keeps its preferred width and scrolls horizontally.
      return getPreferredSize().width < getParent().getWidth();
    }
    return false;
  }
  
  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 16;
  }
  
  private void removeColumnsImpl(int fromIndex, boolean beforeColumnAdded) {
    // columns outside the visible area are removed for real, the others are replaced by empty placeholder columns
    int realRemoveCount = 0;
    for (int j = getComponentCount() - 1; j >= fromIndex; j--) {
      if (!getVisibleRect().intersects(getComponent(j).getBounds())) {
        realRemoveCount++;
      }
    }
    // One extra real removal makes room for the column that setColumn inserts, so the column count
    // doesn't grow by one.
    if (beforeColumnAdded) {
      realRemoveCount++;
    }
    
    for (int j = getComponentCount() - 1; j >= fromIndex; j--) {
      ColumnPanel cp = (ColumnPanel) getComponent(j);
      remove(j);
      if (realRemoveCount-- <= 0) {
        JPanel emptyComponent = new JPanel();
        // A null background leaves the placeholder transparent instead of painting an undefined
        // colour.
        emptyComponent.setOpaque(emptyColumnBackground != null);
        emptyComponent.setBackground(emptyColumnBackground);
        add(new ColumnPanel(emptyComponent, ScrollableComponent.TrackViewportSize.YES, cp.getColumnWidth(), false, columnResizeHandler, emptyColumnBackground), j);
      }
    }
    
  }
  
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    Shape orgClip = g.getClip();
    try {
      int fakeColumnWidth = initialColumnWidth;
      
      // Drawing starts at the right edge of the last column, or at the left inset when there are
      // no columns.
      int x = getInsets().left;
      if (getComponentCount() > 0) {
        Component lastColumn = getComponent(getComponentCount() - 1);
        x = lastColumn.getX() + lastColumn.getWidth();
      }
      
      // empty columns
      g.setColor(emptyColumnBackground);
      g.fillRect(x, 0, getWidth() - x, getHeight());

      // column separator lines
      g.setColor(Colors.getBackground(2));
      // Example: if the last column ends at x=300, the view is 1000 wide and the initial width is
      // 200, lines fall at 500, 700 and 900.
      x += fakeColumnWidth;
      int w = getWidth();
      while (x < w) {
        g.drawLine(x, 0, x, getHeight());
        x += fakeColumnWidth;
      }
    }
    finally {
      g.setClip(orgClip);
    }
  }

  /**
   * Returns the column width list, as used by {@link #setColumnWidthList(int[])}.
   * @return never null.
   */
  public int[] getColumnWidthList() {
    int[] widthList = new int[getComponentCount()];
    for (int i = 0; i < getComponentCount(); i++) {
      ColumnPanel cp = (ColumnPanel) getComponent(i);
      widthList[i] = cp.getColumnWidth();
    }
    return widthList;
  }

  /**
   * Restores the column width list.
   */
  public void setColumnWidthList(int[] columnWidthList) {
    if (columnWidthList == null) {
      return;
    }
    int columnCount = getComponentCount();
    // Only the first min(columns, entries) widths are applied, and extra entries or columns are
    // ignored; setColumnWidth may still clamp each value.
    for (int i = 0; i < Math.min(columnCount, columnWidthList.length); i++) {
      ColumnPanel cp = (ColumnPanel) getComponent(i);
      cp.setColumnWidth(columnWidthList[i]);
    }
  }
  
}
