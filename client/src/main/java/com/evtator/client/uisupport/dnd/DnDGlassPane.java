/*
 * Paints an application-drawn drag image over a window and routes that window's drop events during
 * an internal drag. For each event it first looks for a DropContainer under the pointer, walking
 * from the deepest component up through its parents and finally to the window itself. A container
 * found this way gets handleDrag and handleDrop calls in its own coordinates. Otherwise the event
 * is rebuilt for the nearest component DropTarget below and forwarded as enter, over, exit or
 * drop. The last container and last target are remembered so that leaving them can be signalled,
 * and two Swing timers drive AutoScroller instances that scroll a container while the pointer
 * stays near its visible edge.
 */
package com.evtator.client.uisupport.dnd;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.uisupport.util.RestoreManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The DnDGlassPane is set active for specific top level containers while an application internal DnD operation
 * is active. Then the DnDGlassPane handles all drop target events and forwards them to the drop containers
 * or to the drop targets of the components below.
 */
public class DnDGlassPane extends JPanel implements DropTargetListener {

    /**
     * Client property read from a container's component; when it holds Boolean.TRUE, dragOver
     * starts no auto scrolling for that container.
     */
    public static final String DISABLE_AUTOSCROLLING_KEY = "disable-autoscrolling";

    /**
     * Window whose content pane is searched for containers and targets. A window that is neither a
     * JFrame nor a JDialog has no content pane here, so only the fallback of the window itself
     * being a DropContainer can apply.
     */
    private Window frame;
    private boolean isActive;
    /**
     * Pane-relative pointer location used for painting and for the dirty rectangle; while it is
     * null nothing is drawn.
     */
    private Point dragLocation;

    private AutoScroller verticalAutoScroller;
    private Timer verticalAutoScrollTimer;

    private AutoScroller horizontalAutoScroller;
    private Timer horizontalAutoScrollTimer;
    
    /**
     * Distance in pixels from a visible edge inside which auto scrolling starts; the step grows as
     * the pointer nears the edge.
     */
    private static final int DRAG_AUTOSCROLL_RANGE = 30;

    /**
     * Last point seen by dragOver, so the shared drag location is only pushed when the pointer
     * actually moved.
     */
    private Point lastDragPoint;
    /**
     * Container and target that received the last forwarded drag, kept so each can be told when
     * the pointer leaves it.
     */
    private DropContainer lastDropContainer;
    private DropTarget lastDropTarget;
    private RestoreManager restoreManager;
    			
    private DnDWindowRaiser windowRaiser;

    private boolean dropEnabled = true;

	/**
	 * Latest enter or over event, probed by isDragInProgress and cleared on exit and drop.
	 */
	private DropTargetDragEvent currentDropTargetDragEvent;

    public DnDGlassPane(Window frame, boolean dropEnabled) {
        this.frame = frame;
        this.dropEnabled = dropEnabled;

        restoreManager = new RestoreManager(this);

        setOpaque(false);
        // The DropTarget constructor attaches itself to this pane, so the instance need not be
        // stored; the pane then receives drop events for the area it covers.
        new DropTarget(this, this);

        verticalAutoScroller = new AutoScroller(AutoScroller.VERTICAL);
        // Both timers fire every 25 ms and repeat until dragOver, dragExit, drop or the scroller
        // itself stops them.
        verticalAutoScrollTimer = new Timer(25, verticalAutoScroller);
        verticalAutoScrollTimer.setRepeats(true);

        horizontalAutoScroller = new AutoScroller(AutoScroller.HORIZONTAL);
        horizontalAutoScrollTimer = new Timer(25, horizontalAutoScroller);
        horizontalAutoScrollTimer.setRepeats(true);

        setActive(false);
    }

    /**
     * Sets the drag location and repaints the area of the drag image.
     */
    public void setDragLocation(Point dragLocation) {
        // The field is set before restore() because restore builds the dirty rectangle from the
        // new location.
        this.dragLocation = dragLocation;
        restore();
    }

	public boolean isDragInProgress() {
		// Asking the stored event for its transferable is the liveness test, because AWT throws
		// once the drag is over; the stale event is then dropped, so later calls return false at
		// once.
		if (currentDropTargetDragEvent == null) {
			return false;
		}

		try {
			currentDropTargetDragEvent.getTransferable();
			return true;
		}
		catch (Exception e) {
			// the event is no longer usable once the drag has ended
			currentDropTargetDragEvent = null;
			return false;
		}
	}

    /**
     * Draws the current dragged image
     */
    @Override
    public void paint(Graphics g) {

        // Nothing is painted outside an active DnD operation.
        if (!DnDContext.isActive()) {
            return;
        }

        Image dragImage = DnDContext.getDragImage();
        Point dragImageOffset = DnDContext.getDragImageOffset();

        // The native drag image is used when the platform supports it, unless the drag origin asks
        // for the actual drop location in the destination; then this pane paints its own image,
        // which can sit at a snapped position set by dragOver.
        boolean useActualDropLocation = false;
        if (DnDContext.getDragSourceInfo() != null && DnDContext.getDragSourceInfo().getDragOrigin() != null) {
        	useActualDropLocation = DnDContext.getDragSourceInfo().getDragOrigin().useActualDropLocationInDestination();
        }

        if (!useActualDropLocation && DragSource.isDragImageSupported()) {
        	// if Drag image is supported don't paint our own dragimage
            return;
        }

        if (dragImage != null && dragLocation != null) {
            Graphics2D g2 = (Graphics2D) g;
            // The image is drawn translucent at location plus offset: with location (100, 50) and
            // offset (-10, -5) it starts at (90, 45).
            g2.setComposite(DnDUtil.DRAG_IMAGE_ALPHA_COMPOSITE);
            g2.drawImage(dragImage, dragLocation.x + dragImageOffset.x, dragLocation.y + dragImageOffset.y, null);
        }
    }

    /**
     * Restores the pixels under the dragged image
     */
    private void restore() {
        Image dragImage = DnDContext.getDragImage();
        if (dragLocation != null && dragImage != null) {

            Point dragImageOffset = DnDContext.getDragImageOffset();

            // The dirty area is the image bounds at the current location: a 40x20 image at (100,
            // 50) with offset (-10, -5) gives (90, 45, 40, 20). Without an image or location the
            // RestoreManager is only reset.
            Rectangle newDirtyRectangle = new Rectangle(dragLocation.x + dragImageOffset.x, dragLocation.y
                    + dragImageOffset.y,
                    dragImage.getWidth(null), dragImage.getHeight(null));

            restoreManager.restore(newDirtyRectangle);
        } else {
        	// just reset 
        	restoreManager.clean();
        }
    }

    /**
     * Activates or deactivates the pane for taking drop events. The pane itself always paints the image.
     */
    public void setDropEnabled(boolean dropEnabled) {
        this.dropEnabled = dropEnabled;
    }

    /**
     * Shows or hides the pane.
     * 
     * @param isActive
     */
    public void setActive(boolean isActive) {
        // Repeated calls with the same value change nothing.
        if (this.isActive == isActive) {
            return;
        }

        if (isActive) {
            setVisible(true);
        } else {
            setVisible(false);
        }
        this.isActive = isActive;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
    	// The event is stored even when drops are disabled, so isDragInProgress still reports the
    	// drag.
    	this.currentDropTargetDragEvent = dtde;
        if (!dropEnabled) {
            return;
        }
        DnDContext.setDragLocation(dtde.getLocation(), this);
        DnDContext.setReceivedTransferable(dtde.getTransferable());

        Window window = SwingUtilities.getWindowAncestor(dtde.getDropTargetContext().getComponent());
        // Any raiser from an earlier enter is cancelled before a new one starts for the window
        // under the pointer, so at most one raiser is held.
        if (windowRaiser != null) {
            windowRaiser.cancel();
        }
        windowRaiser = DnDWindowRaiser.createAndStart(window);

        // check for drop container
        DropContainer dropContainer = findDropContainer(dtde.getLocation());
        // A container found here gets no call on enter; its first handleDrag comes from dragOver.
        // Without a container, the nearest component DropTarget gets a relocated dragEnter and is
        // remembered for later over and exit events.
        if (dropContainer == null) {
            // search for other DropTargets
            DropTarget dt = getDropTargetAt(dtde.getLocation());
            if (dt != null) {
                dt.dragEnter(relocate(dtde, dt));
            }
            lastDropTarget = dt;
        }
    }

	@Override
	public void dragExit(DropTargetEvent dte) {
		this.currentDropTargetDragEvent = null;
        if (!dropEnabled) {
            return;
        }

		// mouse is outside DnDGlassPane
		handleDragExit();

        DnDContext.setDragLocation(null, this);
        
        // Stop auto scrolling
        if (verticalAutoScrollTimer != null) {
            // The timers are stopped so that no scroll step fires after the pointer has left the
            // pane.
            verticalAutoScrollTimer.stop();
        }
        if (horizontalAutoScrollTimer != null) {
            horizontalAutoScrollTimer.stop();
        }

        // check for other DropTarget
        if (lastDropTarget != null) {
            // The exit event is passed on unchanged, because it carries no location to convert.
            lastDropTarget.dragExit(dte);
        }
        lastDropTarget = null;

		// The raiser is cancelled only if it belongs to the window being left.
		Window window = SwingUtilities.getWindowAncestor(dte.getDropTargetContext().getComponent());
        // cancel the raiser of the window that has been left
        if (windowRaiser != null && windowRaiser.getWindow() == window) {
            windowRaiser.cancel();
            windowRaiser = null;
        }
    }

    @Override
    public void dragOver(DropTargetDragEvent e) {
		this.currentDropTargetDragEvent = e;
        if (!dropEnabled) {
            return;
        }

        // update lastLocation
        if (!e.getLocation().equals(lastDragPoint)) {
            DnDContext.setDragLocation(e.getLocation(), this);
        }
        lastDragPoint = e.getLocation();

        // give the dragOver-Event to the currently activated DropContainer
        // if any (or none)
        DropContainer dropContainer = findDropContainer(e.getLocation());
        // When the pointer moves to another container or to none, the old one gets handleDrag(-1,
        // -1) as its leave signal and any running scroll stops, so scrolling never acts on a
        // container the pointer has left.
        if (lastDropContainer != null && dropContainer != lastDropContainer) {
            lastDropContainer.handleDrag(-1, -1);
            if (verticalAutoScrollTimer.isRunning()) {
                verticalAutoScrollTimer.stop();
            }
            if (horizontalAutoScrollTimer.isRunning()) {
                horizontalAutoScrollTimer.stop();
            }
        }
        lastDropContainer = dropContainer;

        if (dropContainer != null) {
            JComponent component = dropContainer.getComponent();

            // Relocate the location to the target component
            Point dragLoc = SwingUtilities.convertPoint(this, e.getLocation().x, e.getLocation().y, component);

            // By default, the drop accepts the action proposed by
            // the source (which is e.getDropAction()).
            DnDContext.setCurrentDragAction(null);
            int dropAction = e.getDropAction();

            // The handleDrag method of DropContainer may set currentDragAction to a fix
            // DragAction (-1, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY, ...)
            dropContainer.handleDrag(dragLoc.x, dragLoc.y);

			// Outlook data is checked only when an application instance exists. The same check
			// applies on every platform. When such data is present,
			// a proposed MOVE is downgraded to COPY.
			boolean isOutlookDataAvailable =
				AbstractApplication.getInstance() == null
					? false
					: AbstractApplication.getInstance().isOutlookDataAvailable();
			if (isOutlookDataAvailable && dropAction == DnDConstants.ACTION_MOVE) {
				dropAction = DnDConstants.ACTION_COPY;
			}

            // A non-negative action set by the container is accepted as it is, and a negative one
            // such as -1 rejects the drag. This override takes precedence over the proposed
            // action, including one downgraded from move to copy.
            if (DnDContext.getCurrentDragAction() != null) {
            	if (DnDContext.getCurrentDragAction() >= 0) {
                	e.acceptDrag(DnDContext.getCurrentDragAction());
            	}
            	else {
            		e.rejectDrag();
            	}
            } else {
                e.acceptDrag(dropAction);
            }

            // now ask dropContainer to possibly adapt position to snap
            if (DnDContext.isActive() && DnDContext.getDragImage() != null && DnDContext.getDragImageOffset() != null) {
                Rectangle dragBounds = new Rectangle(dragLoc.x + DnDContext.getDragImageOffset().x, dragLoc.y
                        + DnDContext.getDragImageOffset().y, DnDContext.getDragImage().getWidth(null),
                        DnDContext.getDragImage().getHeight(null));

                Point snapLoc = null;
                Transferable t = DnDContext.getTransferable();
                // Without a transferable no snap location is requested, and the image stays at the
                // pointer.
                if (t != null) {
                    snapLoc = dropContainer.getActualDropLocation(t, dragBounds, dragLoc);
                }

                // The snap location is the image's top-left corner, so the offset is subtracted to
                // get a pointer location. With snap (50, 40) and offset (-10, -5) this gives (60,
                // 45) in component coordinates, which is then converted to pane coordinates.
                if (snapLoc != null) {
                    Point newDragLoc = new Point(snapLoc.x - DnDContext.getDragImageOffset().x, snapLoc.y
                            - DnDContext.getDragImageOffset().y);
                    Point newDragLocAbsolute = SwingUtilities.convertPoint(component, newDragLoc.x, newDragLoc.y,this);
                    DnDContext.setDragLocation(newDragLocAbsolute, this);
                }
            }

            Rectangle visibleRect = component.getVisibleRect();
            Rectangle boundingRect = component.getBounds();
            boolean doAutoScroll = true;
            if (Boolean.TRUE.equals(component.getClientProperty(DISABLE_AUTOSCROLLING_KEY)))
            {
                doAutoScroll = false;
            }

            // Example: a visible area starting at y=200 with height 300 and the pointer at y=210
            // gives topDiff 10 and increment 20, so the view scrolls up 20 pixels every 25 ms.
            // With the pointer at y=490, botDiff is 10 and the view scrolls down 20 pixels per
            // tick.
            int topDiff = dragLoc.y - visibleRect.y;
            int botDiff = visibleRect.y + visibleRect.height - dragLoc.y;
            if (doAutoScroll && topDiff < DRAG_AUTOSCROLL_RANGE && visibleRect.y != boundingRect.y) {
                int increment = DRAG_AUTOSCROLL_RANGE - topDiff;
                verticalAutoScroller.setScrolledItemcontainer(dropContainer);
                verticalAutoScroller.setIncrement(-increment);
                verticalAutoScroller.setMouseLocation(dragLoc);
                if (!verticalAutoScrollTimer.isRunning()) {
                    verticalAutoScrollTimer.start();
                }
            } else if (doAutoScroll && botDiff < DRAG_AUTOSCROLL_RANGE && visibleRect.height != boundingRect.y + boundingRect.height) {
                int increment = DRAG_AUTOSCROLL_RANGE - botDiff;
                verticalAutoScroller.setScrolledItemcontainer(dropContainer);
                verticalAutoScroller.setIncrement(increment);
                verticalAutoScroller.setMouseLocation(dragLoc);
                if (!verticalAutoScrollTimer.isRunning()) {
                    verticalAutoScrollTimer.start();
                }
            } else {
                // Outside both bands the scroller is reset and its timer stopped.
                verticalAutoScroller.setScrolledItemcontainer(null);
                verticalAutoScroller.setIncrement(0);
                verticalAutoScrollTimer.stop();
            }

            // The left and right edges follow the same rule independently of the vertical one, so
            // near a corner both timers can run at once.
            int leftDiff = dragLoc.x - visibleRect.x;
            int rightDiff = visibleRect.x + visibleRect.width - dragLoc.x;
            if (doAutoScroll && leftDiff < DRAG_AUTOSCROLL_RANGE && visibleRect.x != boundingRect.x) {
                int increment = DRAG_AUTOSCROLL_RANGE - leftDiff;
                horizontalAutoScroller.setScrolledItemcontainer(dropContainer);
                horizontalAutoScroller.setIncrement(-increment);
                horizontalAutoScroller.setMouseLocation(dragLoc);
                if (!horizontalAutoScrollTimer.isRunning()) {
                    horizontalAutoScrollTimer.start();
                }
            } else if (doAutoScroll && rightDiff < DRAG_AUTOSCROLL_RANGE && visibleRect.width != boundingRect.x + boundingRect.width) {
                int increment = DRAG_AUTOSCROLL_RANGE - rightDiff;
                horizontalAutoScroller.setScrolledItemcontainer(dropContainer);
                horizontalAutoScroller.setIncrement(increment);
                horizontalAutoScroller.setMouseLocation(dragLoc);
                if (!horizontalAutoScrollTimer.isRunning()) {
                    horizontalAutoScrollTimer.start();
                }
            } else {
                horizontalAutoScroller.setScrolledItemcontainer(null);
                horizontalAutoScroller.setIncrement(0);
                horizontalAutoScrollTimer.stop();
            }

            // was there another dt (@see previous else branch) at
            // last position?
            if (lastDropTarget != null) {
                // A target entered earlier through the no-container branch is told it was left,
                // now that a container owns the pointer.
                lastDropTarget.dragExit(relocate(e, lastDropTarget));
            }
            lastDropTarget = null;

        } else {
            // search for other DropTargets
            DropTarget dt = getDropTargetAt(e.getLocation());
            // On a change of target the old one gets an exit and the new one an enter; an
            // unchanged target gets a dragOver. Each event is rebuilt in that target's
            // coordinates.
            if (dt != lastDropTarget) {
                // Notice the exit
                if (lastDropTarget != null) {
                    lastDropTarget.dragExit(relocate(e, lastDropTarget));
                }
                // Notice an entry 
                if (dt != null) {
                    dt.dragEnter(relocate(e, dt));
                }
                lastDropTarget = dt;
            } else {
                // Forward a dragOver to current dt
                if (dt != null) {
                    dt.dragOver(relocate(e, dt));
                }
            }
        }
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
		this.currentDropTargetDragEvent = null;

        // With drops disabled the raiser and timers are left as they are and the DnD operation is
        // not finished here.
        if (!dropEnabled) {
            return;
        }
        // if there is a windowRaiser started, stop it
        if (windowRaiser != null) {
            windowRaiser.cancel();
            windowRaiser = null;
        }

        DnDContext.setDnDWindowsActive(false);

        // clear the drag location
        DnDContext.setDragLocation(null, this);

        // stop scrolling on drop
        if (verticalAutoScrollTimer.isRunning())
            verticalAutoScrollTimer.stop();
        if (horizontalAutoScrollTimer.isRunning())
            horizontalAutoScrollTimer.stop();

        //forward to handler
        DropContainer dc = findDropContainer(dtde.getLocation());
        // Without a container the drop goes to the nearest component DropTarget; success only
        // means a target was found, not that it took the data.
        if (dc == null) {
            boolean success = false;

            DropTarget dt = getDropTargetAt(dtde.getLocation());

            if (dt != null) {
                dt.drop(relocate(dtde, dt));
                success = true;
            }

			handleDragExit();
			DnDContext.finishDnDOperation(success);
            return;
        }

        // Relocate the drop location to the container component
        Point pt = SwingUtilities.convertPoint(this, dtde.getLocation().x, dtde.getLocation().y, dc.getComponent());

        // The drop is accepted before handleDrop runs, with a proposed move turned into a copy
        // under the same application check as in dragOver.
        int action = dtde.getDropAction();

		boolean isOutlookDataAvailable =
			AbstractApplication.getInstance() == null
				? false
				: AbstractApplication.getInstance().isOutlookDataAvailable();
		if (isOutlookDataAvailable && action == DnDConstants.ACTION_MOVE) {
			action = DnDConstants.ACTION_COPY;
		}
        dtde.acceptDrop(action);

        boolean success = false;
        // finishDnDOperation runs in finally, so the shared operation ends even if handleDrop
        // throws; in that case success stays false and dropComplete is not reached.
        try {
            success = dc.handleDrop(dtde.getTransferable(), pt.x, pt.y, action, DnDContext.getModifiers());
			handleDragExit();
        	dtde.dropComplete(success);
        } finally {
            DnDContext.finishDnDOperation(success);
        }
    }

	private void handleDragExit() {
        //send exit to last dropcontainer
        if (lastDropContainer != null) {
            // The leave signal (-1, -1) is sent once and the container is forgotten, so a later
            // exit or drop does not repeat it.
            lastDropContainer.handleDrag(-1, -1);
            lastDropContainer = null;
        }
	}

    @Override
    public void dropActionChanged(DropTargetDragEvent event) {

        // Only a forwarded DropTarget is told of an action change; a container reads the action
        // again on the next dragOver.
        if (lastDropTarget != null) {
            lastDropTarget.dropActionChanged(relocate(event, lastDropTarget));
        }

    }

    /**
     * @param p location in the glass pane.
     * @return null if none available
     */
    private DropContainer findDropContainer(Point p) {
        //search over all panels, the frame can support
        Container contentPane = null;
        // The pane point is converted into content pane coordinates and the deepest component
        // there is taken. Its parents are walked, and the first that is or carries a DropContainer
        // wins, so an inner container shadows an outer one.
        if (frame instanceof JFrame) {
            contentPane = ((JFrame) frame).getContentPane();
        } else if (frame instanceof JDialog) {
            contentPane = ((JDialog) frame).getContentPane();
        }

        if (contentPane == null) {
            return null;
        }

        Point p2 = SwingUtilities.convertPoint(this, p.x, p.y, contentPane);

        Component c = SwingUtilities.getDeepestComponentAt(contentPane, p2.x, p2.y);
        // go up over all parents
        while (c != null) {
            DropContainer dc = getDropContainer(c);
            if (dc != null) {
                return dc;
            }
            c = c.getParent();
        }

        // fall back to the frame itself

        if (frame instanceof DropContainer) {
            // If no component qualifies, the window itself is used when it implements
            // DropContainer.
            return (DropContainer) frame;
        }

        return null;
    }

    private DropContainer getDropContainer(Component c) {
        // A component qualifies either by implementing DropContainer or by holding one under the
        // client property, which lets plain Swing components delegate.
        if (c instanceof DropContainer) {
            return (DropContainer) c;
        }
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;

            Object value = jc.getClientProperty("com.evtator.client.dropcontainer-property");
            if (value instanceof DropContainer) {
                return (DropContainer) value;

            }
        }
        return null;
    }

    /**
     * Timer for horizontal and vertical auto scrolling.
     */
    class AutoScroller implements ActionListener {
        public static final int VERTICAL = 1;
        public static final int HORIZONTAL = 0;        
        
        /**
         * The container notified after each step and the component that is scrolled;
         * setScrolledItemcontainer sets both together.
         */
        private DropContainer dropContainer;
        private JComponent scrolledComponent; 
        private int direction;
        private int increment;

        private Point mouseLocation;

        public AutoScroller(int direction) {
            this.direction = direction;
        }

        public void setScrolledItemcontainer(DropContainer dropContainer) {
            this.dropContainer = dropContainer;
            if (dropContainer != null) {
                scrolledComponent = dropContainer.getComponent();
            } else {
                scrolledComponent = null;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each tick moves the visible rectangle by increment, clamped to the component. With
            // y=10, height 300, component height 1000 and increment -20, newY is clamped from -10
            // to 0 and the actual step is -10. A zero step means an edge was reached and stops the
            // timer.
            Rectangle visibleRect = scrolledComponent.getVisibleRect();
            if (direction == VERTICAL) {
                int newY = visibleRect.y + increment;
                if (newY < 0) {
                    newY = 0;
                }
                if (newY + visibleRect.height > scrolledComponent.getHeight()) {
                    newY = scrolledComponent.getHeight() - visibleRect.height;
                }
                int actualIncrement = newY - visibleRect.y;
                if (actualIncrement != 0) {
                    visibleRect.y = newY;
                    scrolledComponent.scrollRectToVisible(visibleRect);

                    // The stored point moves with the content, so the container sees the pointer
                    // at the same on-screen spot. dragOver hands the same Point to both scrollers,
                    // and each shifts only its own axis of that object.
                    mouseLocation.y += actualIncrement;

                    // and the dropContainer forwarded the new location
                    dropContainer.handleDrag(mouseLocation.x, mouseLocation.y);
                } else {
                    verticalAutoScrollTimer.stop();
                    setIncrement(0);
                }
            } else {
                // The horizontal direction mirrors the vertical one, using x and width.
                int newX = visibleRect.x + increment;

                if (newX < 0) {
                    newX = 0;
                }
                if (newX + visibleRect.width > scrolledComponent.getWidth()) {
                    newX = scrolledComponent.getWidth() - visibleRect.width;
                }
                int actualIncrement = newX - visibleRect.x;
                if (actualIncrement != 0) {
                    visibleRect.x = newX;
                    scrolledComponent.scrollRectToVisible(visibleRect);
                    mouseLocation.x += actualIncrement;

                    dropContainer.handleDrag(mouseLocation.x, mouseLocation.y);
                } else {
                    horizontalAutoScrollTimer.stop();
                    setIncrement(0);
                }
            }
        }

        public void setIncrement(int increment) {
            this.increment = increment;
        }

        public int getIncrement() {
            return increment;
        }

        /**
         * Defines the mouse location, which should be given to the dropContainer after the scrolling has been done
         * 
         * @param mouseLocation
         *            the mouse location in the coordinates of the scrolled component
         */
        public void setMouseLocation(Point mouseLocation) {
            this.mouseLocation = mouseLocation;
        }
    }

    /**
     * @param p
     *            location based on pane.
     * @return null if none available
     */
    private DropTarget getDropTargetAt(Point p) {
        //search over all panels, the frame can support
        Container contentPane = null;
        // The content pane is looked up as in findDropContainer, and the walk up the parents stops
        // at the first component that has a DropTarget.
        if (frame instanceof JFrame) {
            contentPane = ((JFrame) frame).getContentPane();
        } else if (frame instanceof JDialog) {
            contentPane = ((JDialog) frame).getContentPane();
        }

        if (contentPane == null) {
            return null;
        }

        Point p2 = SwingUtilities.convertPoint(this, p.x, p.y, contentPane);

        Component c = SwingUtilities.getDeepestComponentAt(contentPane, p2.x, p2.y);
        
        // go up over all parents to the deepest component with a DropTarget
        while (c != null && c.getDropTarget() == null) {
            c = c.getParent();
        }

        if (c != null) {
            return c.getDropTarget();
        }

        return null;
    }

    private DropTargetDragEvent relocate(DropTargetDragEvent e, DropTarget dt) {
        Component c = dt.getComponent();

        // A new drag event is built for the target's context, with the point converted from pane
        // coordinates to the target component's coordinates and the drop and source actions kept.
        Point location = SwingUtilities.convertPoint(this, e.getLocation(), c);

        DropTargetDragEvent newDropTargetDragEvent = new DropTargetDragEvent(dt.getDropTargetContext(), location, e
                .getDropAction(), e.getSourceActions());

        return newDropTargetDragEvent;
    }

    private DropTargetDropEvent relocate(DropTargetDropEvent e, DropTarget dt) {
        Component c = dt.getComponent();
        // This is the drop version of the same conversion; the forwarded target accepts or rejects
        // the drop through its own context.
        Point location = SwingUtilities.convertPoint(this, e.getLocation(), c);
        return new DropTargetDropEvent(dt.getDropTargetContext(), location, e.getDropAction(), e.getSourceActions());
    }

   }
