/*
 * Provides a label showing an icon, which the user drags at the bottom of a column's scroll bar
 * strip to change that column's width. A drag moves the column width by the horizontal mouse
 * movement measured in screen coordinates. The optional handler is told each target width before
 * it is applied and is notified when the drag ends. A left double-click resets the column to its
 * natural width and scrolls it into view.
 */
package com.evtator.client.uisupport.browser.impl;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.browser.ColumnResizeHandler;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ColumnResizeHandle extends JLabel {

  private final ColumnPanel columnPanel;
  private final ColumnResizeHandler resizeHandler;
  
  public ColumnResizeHandle(ColumnPanel columnPanel, ColumnResizeHandler resizeHandler, Color bgColor) {
    super(icon(bgColor));
    setBorder(null);
    this.columnPanel = columnPanel;
    this.resizeHandler = resizeHandler;
    MouseHandler mouseHandler = new MouseHandler();
    addMouseListener(mouseHandler);
    addMouseMotionListener(mouseHandler);
  }

  private static Icon icon(Color bgColor) {
    return AbstractUIApplication.getInstance().getIcon("browser-column-resize");
  }
  
  private class MouseHandler extends MouseAdapter {
    
    private Point lastDragLoc;
    
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
        // The natural width is still clamped by setColumnWidth to the column minimum.
        columnPanel.setColumnWidth(columnPanel.getNaturalColumnWidth());
        columnPanel.scrollColumnToVisible();
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      Point p = new Point(e.getPoint());
      // Screen coordinates are used because the handle itself moves as the column resizes, so
      // points relative to it would drift during the drag.
      SwingUtilities.convertPointToScreen(p, ColumnResizeHandle.this);
      lastDragLoc = p;
    }
    
    @Override
    public void mouseDragged(MouseEvent e) {
      Point p = new Point(e.getPoint());
      SwingUtilities.convertPointToScreen(p, ColumnResizeHandle.this);
      
      // Example: a previous x of 500 and a current x of 512 give dx = 12, so a 200-pixel column is
      // asked to become 212. The handler sees this unclamped value.
      int dx = p.x - lastDragLoc.x;
      if (resizeHandler != null) {        
        resizeHandler.handleColumnWillBeResized(columnPanel, columnPanel.getColumnWidth() + dx);
      }
      columnPanel.setColumnWidth(columnPanel.getColumnWidth() + dx);
      
      // The reference point advances each time, so each drag event applies only its own increment.
      lastDragLoc = p;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      lastDragLoc = null;
      if (resizeHandler != null) {
        resizeHandler.handleColumnResizeEnded(columnPanel);
      }
    }
  
  }
  
}
