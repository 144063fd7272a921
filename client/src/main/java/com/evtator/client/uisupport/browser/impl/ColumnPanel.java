/*
 * Builds one browser column. Its content view sits in a ScrollableComponent inside a
 * VerticalComponentScroller's viewport, with the scroll bar on the east side and, for a resizable
 * column, a resize handle below it. The chosen width is held in columnWidth and reported as the
 * minimum, preferred and maximum width, so the horizontal BoxLayout in BrowserView gives the
 * column exactly that width. setup rebuilds all children whenever the content changes.
 */
package com.evtator.client.uisupport.browser.impl;

import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.uisupport.browser.ColumnResizeHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ColumnPanel extends TransparentPanel {

  private static final int MIN_COLUMN_WIDTH         = 50;
  
  private JComponent contentViewOpt;
  private ScrollableComponent.TrackViewportSize trackViewportHeight;
  private boolean resizable;
  private ColumnResizeHandle resizeHandle;
  private int columnWidth;
  
  public ColumnPanel(JComponent contentViewOpt, ScrollableComponent.TrackViewportSize trackViewportHeight, int initialWidth, boolean resizable, ColumnResizeHandler resizeHandler, Color bgColor) {
    this.contentViewOpt = contentViewOpt;
    this.trackViewportHeight = trackViewportHeight;
    this.resizable = resizable;
    columnWidth = initialWidth;
    // The handle is created once and reused by every later setup call.
    resizeHandle = new ColumnResizeHandle(this, resizeHandler, bgColor);
    setup();
  }
    
  public void setContentView(JComponent contentView, ScrollableComponent.TrackViewportSize trackViewportHeight, boolean resizable) {
    this.contentViewOpt = contentView;
    this.trackViewportHeight = trackViewportHeight;
    this.resizable = resizable;
    setup();
  }
  
  public JComponent getContentViewOpt() {
    return contentViewOpt;
  }
  
  private void setup() {
    // Clearing first stops repeated setup calls from stacking old scrollers next to new ones.
    removeAll();
    setLayout(new BorderLayout());

    // A null content view is replaced by an empty component, so the scroller always has a view.
    JComponent actualContentView = (contentViewOpt != null ? contentViewOpt : new EmptyContentComponent());
    
    ScrollableComponent sc = new ScrollableComponent(actualContentView);
    // The content is forced to the column width, so it scrolls only vertically.
    sc.setTrackViewportWidth(true);
    sc.setTrackViewportHeight(trackViewportHeight);
    
    VerticalComponentScroller vcs = new VerticalComponentScroller(sc);
    add(vcs.viewPort, BorderLayout.CENTER);
    
    JPanel rhsPanel = new JPanel(new BorderLayout());
    rhsPanel.add(vcs.scrollBar, BorderLayout.CENTER);
    if (resizable) {
      rhsPanel.add(resizeHandle, BorderLayout.SOUTH);
    }
    add(rhsPanel, BorderLayout.EAST);
  }

  private static class EmptyContentComponent extends JComponent {
  }
  
  public int getNaturalColumnWidth() {
    // This bypasses the overridden getPreferredSize and asks the layout for the width the children
    // want, ignoring columnWidth.
    return super.getPreferredSize().width;
  }
  
  public int getColumnWidth() {
    return columnWidth;
  }
  
  public void setColumnWidth(int w) {
    // The width is clamped to at least 50 and to the layout's own minimum: a request of 30 becomes
    // 50. An unchanged width skips revalidation.
    w = Math.max(MIN_COLUMN_WIDTH, w);
    w = Math.max(super.getMinimumSize().width, w);
    if (w == columnWidth) {
      return;
    }
    columnWidth = w;
    revalidate();
    repaint();
  }
  
  @Override
  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    d.width = columnWidth;
    return d;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    d.width = columnWidth;
    return d;
  }
  
  @Override
  public Dimension getMaximumSize() {
    Dimension d = super.getMaximumSize();
    d.width = columnWidth;
    return d;
  }
  
  public void scrollColumnToVisible() {
    // scroll horizontal only
    Rectangle r = getBounds();
    Rectangle visibleRect = getVisibleRect();
    // The current vertical position and height are kept, so only the horizontal position changes.
    r = new Rectangle(r.x, visibleRect.y, r.width, visibleRect.height);
    scrollRectToVisible(r);
  }
  
  public void dispose() {
    MiscUtil.dispose(contentViewOpt);
  }

}
