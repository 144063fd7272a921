/*
 * Scroll pane that replaces Swing's built-in wheel scrolling with its own listener. Every
 * constructor ends in the three-argument one, which disables the built-in handling, registers
 * wheelListener, sets both unit increments and, on bright schemes only, installs a focus border.
 * Each wheel event moves the vertical bar, or the horizontal one with shift, by a step from
 * computeScrollAmount. When the bar is hidden or already at the limit in that direction, the event
 * is converted and dispatched to the nearest enclosing JScrollPane that has a wheel listener.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.AppEnvironment;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * ScrollPane with its own mouse wheel scrolling:
 * This implementation passes scrolling events to the next enclosing ScrollPane after reaching the scrolling limit.
 * Holding the meta key (MacOSX) or the control key (other platforms) scrolls by blocks instead of units.
 */
public class EScrollPane extends JScrollPane {

    /**
     * Default unit increment in pixels, applied to both bars by the constructor; wheel steps use
     * it only when the view is not Scrollable.
     */
    private int scrollAmount = 20;

    /**
     * Set to this pane in the constructor; the wheel listener reaches the scroll bars through it.
     */
    private EScrollPane scrollPane;

    /**
     * Tri-state flag, null allowed, that this class only stores and returns.
     */
    private Boolean showBorderWhenViewNotFocused;

    /** Creates a new scrollpane. */
    public EScrollPane() {
        this(null, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    public EScrollPane(Component view) {
        this(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    public EScrollPane(int vsbPolicy, int hsbPolicy) {
        this(null, vsbPolicy, hsbPolicy);
    }

    public EScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        scrollPane = this;

        // disable internal scrolling mechanisms of the JScrollPane - it's replaced by WheelListener below.
        setWheelScrollingEnabled(false);
        // Field initializers run after super(...) returns, so wheelListener is already assigned
        // here.
        addMouseWheelListener(wheelListener);

        setUnitScrollAmountHorizontal(scrollAmount);
        setUnitScrollAmountVertical(scrollAmount);
        // focus dependent border for bright schemes
        if (!Colors.isDarkLookAndFeel()) {
            // The border is chosen once, at construction; a later look-and-feel switch does not
            // add or remove it.
            setBorder(new FocusScrollPaneBorder(this, Colors.getBrightFocusBorderColor(), 2));
        }
    }

    public void setShowBorderWhenViewNotFocused(Boolean f) {
        showBorderWhenViewNotFocused = f;
    }

    public Boolean showBorderWhenViewNotFocused() {
        return showBorderWhenViewNotFocused;
    }

    public void setUnitScrollAmountHorizontal(int scrollAmount) {
        getHorizontalScrollBar().setUnitIncrement(scrollAmount);
    }

    public void setBlockScrollAmountHorizontal(int scrollAmount) {
        getHorizontalScrollBar().setBlockIncrement(scrollAmount);
    }

    public void setUnitScrollAmountVertical(int scrollAmount) {
        getVerticalScrollBar().setUnitIncrement(scrollAmount);
    }

    public void setBlockScrollAmountVertical(int scrollAmount) {
        getVerticalScrollBar().setBlockIncrement(scrollAmount);
    }

    /**
     * Returns a signed step whose sign is the wheel direction. Without the block modifier, a
     * Scrollable view gives its unit increment for the visible rectangle, and any other view uses
     * the bar's unit increment. With the modifier, the block increment is used instead, or one
     * whole viewport extent when the view is not Scrollable; for a plain panel 300 pixels tall, a
     * downward event then gives +300.
     */
    private int computeScrollAmount(
            JScrollBar bar,
            MouseWheelEvent e,
            boolean vertical, int direction) {
        int incrementBy;
        if (bar == null) {
            return 0;
        }
        // Unit scrolling applies when the platform's block modifier is not held: meta on Mac,
        // control elsewhere.
        if ((AppEnvironment.isMacintosh() && !e.isMetaDown()) || (!AppEnvironment.isMacintosh() && !e.isControlDown())) {
            JViewport vp = getViewport();
            if (vp != null && vp.getView() instanceof Scrollable) {
                Scrollable view = (Scrollable)vp.getView();
                Rectangle vr = vp.getViewRect();
                if(vertical) {
                    incrementBy = view.getScrollableUnitIncrement(vr, SwingConstants.VERTICAL, direction);
                } else {
                    incrementBy = view.getScrollableUnitIncrement(vr, SwingConstants.HORIZONTAL, direction);
                }
            } else {
                incrementBy = bar.getUnitIncrement();
            }
        } else {
            JViewport vp = getViewport();
            if (vp == null) {
                incrementBy = bar.getBlockIncrement();
            } else {
                if (vp.getView() instanceof Scrollable) {
                    Scrollable view = (Scrollable)vp.getView();
                    Rectangle vr = vp.getViewRect();
                    if (vertical) {
                        incrementBy = view.getScrollableBlockIncrement(vr, SwingConstants.VERTICAL, direction);
                    } else {
                        incrementBy = view.getScrollableBlockIncrement(vr, SwingConstants.HORIZONTAL, direction);
                    }
                } else {
                    if (vertical) {
                        incrementBy = vp.getExtentSize().height;
                    } else {
                        incrementBy = vp.getExtentSize().width;
                    }
                }
            }
        }
        return incrementBy * direction;
    }

    MouseWheelListener wheelListener = new MouseWheelListener() {
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Events whose integer rotation is 0 are ignored. Only the sign is used, so one event
            // moves one increment however many notches it carries.
            if (e.getSource() instanceof JScrollPane && e.getWheelRotation() != 0) {
                int direction = e.getWheelRotation() < 0 ? -1 : 1;
                // Shift switches the wheel to horizontal scrolling.
                boolean isVertical = !e.isShiftDown();
                JScrollBar scrollbar = isVertical ? scrollPane.getVerticalScrollBar() : scrollPane.getHorizontalScrollBar();
                if (scrollbar != null) {
                    int incrementBy = computeScrollAmount(scrollbar, e, isVertical, direction);
                    int currentValue = scrollbar.getValue();
                    int newValue = currentValue + incrementBy;
                    // The highest value the bar can take, since the value marks the start of the
                    // visible range. The test below scrolls unless the bar is hidden or already
                    // resting on the limit it moves toward. A step that overshoots from elsewhere
                    // still scrolls, because JScrollBar clamps it: with maximum 500 and visible
                    // amount 100 the limit is 400, so from 390 a step of +20 lands on 400, and
                    // only the next downward event is passed on.
                    int maxValue = scrollbar.getMaximum() - scrollbar.getVisibleAmount();
                    // is scrolled to the limit? Only pass on/dispatch wheel event if scrolled to the limit.
                    // scroll => change scrollbar(s)
                    if (scrollbar.isVisible() &&
                            ((newValue < maxValue || currentValue != maxValue) && (newValue > scrollbar.getMinimum() || currentValue != scrollbar.getMinimum()))) {
                        scrollbar.setValue(newValue);
                    }
                    else {
                        // pass the event on to an enclosing scrollpane
                        JScrollPane source = (JScrollPane) e.getSource();
                        Component nextArea = findNextScrollArea(source);
                        if (nextArea != null) {
                            // Conversion maps the point into the target's coordinates and makes
                            // the target the event source, so an enclosing EScrollPane handles the
                            // event as its own and can pass it further up.
                            nextArea.dispatchEvent(SwingUtilities.convertMouseEvent(source, e, nextArea));
                        }
                    }
                }
            }
        }

        // Recurses through the parents to the nearest JScrollPane with at least one wheel
        // listener, and returns null at the top of the hierarchy.
        private Component findNextScrollArea(Component currentComponent) {
            Component parentComponent = currentComponent.getParent();
            if (parentComponent == null) {
                return null;
            }

            if (parentComponent instanceof JScrollPane && parentComponent.getMouseWheelListeners().length > 0) {
                return parentComponent;
            }
            return findNextScrollArea(parentComponent);
        }
    };
}
