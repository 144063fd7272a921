/*
 * Pairs a JViewport with a separate vertical JScrollBar, so the bar can be placed apart from the
 * viewport, as ColumnPanel does. An adjustment listener copies the bar's value into the viewport's
 * y position, and a change listener copies the viewport's extent, view height and position back
 * into the bar. Each listener has a disabled flag, because each update fires the other listener
 * and could loop back. A mouse wheel listener on the viewport scrolls through the bar and forwards
 * other wheel events to the viewport's parent.
 */
package com.evtator.client.uisupport.browser.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VerticalComponentScroller {

  public final JViewport viewPort = new JViewport();

  public final JScrollBar scrollBar;

  public VerticalComponentScroller(Component scrolledComponent) {
    viewPort.add(scrolledComponent);
    scrollBar = new JScrollBar(SwingConstants.VERTICAL);
    scrollBar.addAdjustmentListener(new AdjustmentListener() {
      private boolean disabled;

      @Override
      public void adjustmentValueChanged(AdjustmentEvent e) {
        if (disabled) {
          return;
        }
        disabled = true;
        try {
          Point p = viewPort.getViewPosition();
          // Only the y coordinate is replaced, so any horizontal view position is kept.
          p.y = scrollBar.getModel().getValue();
          viewPort.setViewPosition(p);
        }
        finally {
          disabled = false;
        }
      }
    });
    viewPort.addChangeListener(new ChangeListener() {
      private boolean disabled;

      @Override
      public void stateChanged(ChangeEvent e) {
        if (disabled) {
          return;
        }
        disabled = true;
        try {
          Dimension extentSize = viewPort.getExtentSize();
          Dimension viewSize = viewPort.getViewSize();
          Point viewPosition = viewPort.getViewPosition();
          int extent = extentSize.height;
          int max = viewSize.height;
          // The value is clamped into [0, max - extent]: with a view of 1000, an extent of 300 and
          // y=800, it becomes 700. A view shorter than its extent gives 0.
          int value = Math.max(0, Math.min(viewPosition.y, max - extent));
          scrollBar.setValues(value, extent, 0, max);
        }
        finally {
          disabled = false;
        }
      }
    });
    // The listener registers itself on the viewport in its constructor, so no reference needs to
    // be kept.
    new MouseWheelListenerImpl(viewPort, scrollBar);
  }
  
  
  public static class MouseWheelListenerImpl implements MouseWheelListener {

    private final JViewport viewPort;
    private final JScrollBar scrollBar;
    
    public MouseWheelListenerImpl(JViewport viewPort, JScrollBar scrollBar) {
      this.viewPort = viewPort;
      this.scrollBar = scrollBar;
      
      viewPort.addMouseWheelListener(this);
    }
    

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
      // Wheel events with any modifier, or with block scrolling, are passed to the parent
      // component instead of scrolling here.
      if (e.getModifiers() != 0) {
        handleByParent(e);
        return;
      }
      if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
        handleByParent(e);
        return;
      }
      // The amount is made positive and then given the sign of the wheel rotation, so rolling up
      // scrolls up.
      int amount = Math.abs(e.getScrollAmount());
      if (e.getWheelRotation() < 0) {
        amount = -amount;
      }
      
      int unitIncrement = scrollBar.getUnitIncrement();
      // A Scrollable view supplies its own unit increment in place of the scroll bar's.
      if (viewPort.getView() instanceof Scrollable) {
        Scrollable scrollable = (Scrollable) viewPort.getView();
        unitIncrement = scrollable.getScrollableUnitIncrement(viewPort.getVisibleRect(), SwingConstants.VERTICAL, amount);
      }
      
      // Example: 3 units of 16 pixels move the bar by 48 pixels. The bar's model keeps the value
      // within its range, and the adjustment listener then moves the viewport.
      scrollBar.setValue(scrollBar.getValue() + unitIncrement * amount);
      
      // Consuming the event keeps it from also being handled by an enclosing component.
      e.consume();
    }
 
    private void handleByParent(MouseEvent event) {
      if (viewPort.getParent() == null) {
        return;
      }
      // The event is rebuilt in the parent's coordinates before being dispatched there.
      MouseEvent parentMouseEvent = SwingUtilities.convertMouseEvent(viewPort, event, viewPort.getParent());
      viewPort.getParent().dispatchEvent(parentMouseEvent);
    }
    
  }
  
  
}
