package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer2;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.Timer;

/**
 * The panel that contains the toolbar items.
 */
public class ToolbarPanel extends JToolBar implements DragItemContainer2 {

    private static Logger logger = Logger.getLogger(ToolbarPanel.class.getName());

    private ToolBar toolbar;
    private JPopupMenu restMenu;
	private JButton restMenuButton;
	private boolean isRestMenuButtonShown;
	private GapController gapController;
    /** The horizontal gap at both ends of the toolbar. */
    private static final int HGAP = 2;
    private MouseListener contextMenuShower;

    /**
     * Constructor.
     */
    public ToolbarPanel(ToolBar toolbar) {
        // BoxLayout along the X axis lays components out in add order, so the order of add() calls
        // in setup() is the visual order: leading strut, items, glue or rest button, trailing
        // strut.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setFloatable(false);
    	this.toolbar = toolbar;
    	restMenu = new JPopupMenu();
    	restMenuButton = createRestMenuButton();
    	gapController = new GapController();
    	// Lets a drag start on the panel itself; getDragItems decides whether anything is actually
    	// dragged, and that only happens in editing mode.
    	DnDUtil.createDragGestureRecognizer(this);
        contextMenuShower = new ContextMenuShower();
        // The same listener is added to each toolbar component in setup(), so a popup trigger
        // works on the panel and on the items alike.
        addMouseListener(contextMenuShower);
        
        if (!Colors.isDarkLookAndFeel()) {
        	setBackground(Colors.getActiveTabComponentBackground());
        	setOpaque(true);
        }
    }

    /**
     * Setup the components of the toolbar panel.
     */
    public void setup() {
    	// dispose() sets toolbar to null, so a setup() triggered after disposal, for example by
    	// dragCanceled, must not touch the model.
    	if (toolbar == null) {
    		// toolbar is already disposed
    		return;
    	}
        // Every call rebuilds from scratch: old components, old rest menu items and the
        // rest-button flag are all reset, so calling it repeatedly never duplicates anything.
        removeAll(); // remove old toolbar components
        restMenu.removeAll();
        isRestMenuButtonShown = false;

        ToolbarModel model = toolbar.getModel();

        // The rest button's width is kept in reserve for every item except the last. If the last
        // item fits, no rest button is needed at all.
        int menuButtonWidth = restMenuButton.getMinimumSize().width;
        int minimumSize = 0;
        // Calculate total panel width, must be called every time
        int width = getSize().width;
        // if there is a space filler:
        boolean hasFiller = false;

        // leading strut
        minimumSize += HGAP;
        // minimumSize already counts this strut, so the width checks below include the leading
        // gap.
        add(Box.createHorizontalStrut(HGAP));

        for (int i = 0; i < model.getSize(); i++) {
        	boolean isLast = (i == model.getSize() - 1);

        	ToolbarElement element = model.get(i);
            if (element.isFiller()) {
            	hasFiller  = true;
            }
            // get the component from the model
            JComponent component = element.createComponent(toolbar, i);

            // In editing mode every element is added regardless of width, and nothing goes into
            // the rest menu, so all items stay draggable.
            if (toolbar.isEditing()) {
                add(component);
            } else {
                component.addMouseListener(contextMenuShower);

                // measure the min size needed by the toolbar component
                minimumSize += component.getMinimumSize().width;

                boolean fits;
                // Example: with width 200, menuButtonWidth 16 and 180 already used, a non-last
                // item of width 10 gives 190 + 16 > 200, so it overflows. As the last item it
                // gives 190 <= 200, so it fits.
                if (isLast) {
                	// If the last button fits the replacement menu button is removed.
                	fits = minimumSize <= width;
                } else {
                	// Check if the minimumSize+menuButtonWidth fits width. If not the
                	// replacement menu has to be shown.
                	fits = (minimumSize + menuButtonWidth) <= width;
                }

                // the rest menu is not shown
                if (!isRestMenuButtonShown && fits) {
                    // Once the rest button is shown, every later item goes to the menu even if it
                    // would fit, so the toolbar order is preserved.
                    add(component);
                } else {
                	// An element whose createMenuItem returns false is dropped from both the bar
                	// and the menu. The rest button only appears once some menu item exists.
                	boolean menuItemsCreated = element.createMenuItem(toolbar, restMenu);
                	// The menu is already showing - do nothing.
	                if (menuItemsCreated && !isRestMenuButtonShown) {
	                	// Add menu button
	                    add(Box.createHorizontalGlue());
	                	add(restMenuButton);
	                	isRestMenuButtonShown = true;
	                }
                }
            }
        }
        /* if there was no rest menu button and also no filler glue */
        if (!hasFiller && !isRestMenuButtonShown) {
        	// Without a filler or a rest button, the glue pushes the items to the left and absorbs
        	// the spare space.
        	add(Box.createGlue());
        }
        // trailing strut, except on Macintosh
        if (!AppEnvironment.isMacintosh()) {
        	add(Box.createHorizontalStrut(HGAP));
        }
        // force recalculation of the preferred size
        toolbar.setSize(toolbar.getWidth(), toolbar.getPreferredSize().height);
        // validate() lays out the rebuilt children, and repaint() is needed because removeAll/add
        // do not repaint by themselves.
        validate();
        repaint();
    }
    
    /**
     * @return  true, if the rest menu button is currently shown.
     */
    public boolean isRestMenuButtonShown() {
    	return isRestMenuButtonShown;
    }
 
    /**
     * Creates the transferable for toolbar components contained in 'input'.
     */
    @Override
    public Transferable createTransferable(Object[] items) {
        return new ToolbarComponentTransferable(items);
    }

    /**
     * Returns the action drop location at the given point. We use 'useVisibleRectangleForDragImage()' instead.
     */
    @Override
    public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
    	return null;
    }

    /**
     * Returns the drop target container(which is this).
     */
    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Returns the CustomDragSourceInfo for the given drag sourc point.
     * We don't implement custom DragSourceInfo, thus always null is returned.
     */
    @Override
    public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
        return null;
    }

    /**
     * Returns the dragged items at the given drag source point, or null when there is nothing to drag.
     * The dragged items are UI actions.
     */
    @Override
    public Object[] getDragItems(Point dragOrigin) {
    	// Items can only be dragged in editing mode. Outside it, clicks on toolbar items are never
    	// turned into drags.
    	if (!toolbar.isEditing()) {
    		return null;
    	}
    	Object item = getItemAt(dragOrigin.x, dragOrigin.y);
        if (item != null && item instanceof ToolbarComponent) {
        	ToolbarComponent toolbarComponent = (ToolbarComponent)item;
        	int width = toolbarComponent.getBounds().width;
        	// Initial and target width are both the dragged item's width. The gap opens at full
        	// size immediately, so the row does not jump when the item is hidden in handleDrag.
        	setGap(toolbarComponent.getIndex(), width, width);
        	return new Object[] {item};
        }
        return null;
    }

    /**
     * Returns the toolbar component at the given point, or null if there is none.
     */
    @Override
    public Object getItemAt(int x, int y) {
        Component c = getComponentAt(x, y);
        if (c instanceof ToolbarComponent) {
            return c;
        } else {
            return null;
        }
    }

    /**
     * Returns the Rectangle bounds for the toolbar component.
     */
    @Override
	public Rectangle getItemBounds(Object item) {
        if (item instanceof ToolbarComponent) {
            return ((ToolbarComponent)item).getBounds();
        }
        return null;
    }

    /**
     * Sets the gap when a drag is running. This is executed in the drag source delay and need not be handled via a
     * timer.
     */
    @Override
    public void handleDrag(int x, int y) {
    	Transferable transferable = DnDContext.getTransferable();
    	ToolbarComponent draggedComponent = (transferable == null)? null :
    		ToolbarComponentTransferable.getDraggedToolbarComponent(transferable);
    	if (draggedComponent == null) {
    		// Drags that do not carry a toolbar component, such as files, are forwarded to the
    		// parent container.
    		DnDUtil.handleDragAtParent(this, x, y);
    	}

    	// x and y both negative is treated as the drag having left the panel, so any open gap is
    	// closed.
    	if ((x < 0 && y < 0) || draggedComponent == null) {
    		// no drop is possible
    		setGap(-1, 0);
    	} else {
    		Component draggedAsComponent = (Component)draggedComponent;
    		// The source component is hidden only while it is still in a toolbar and visible, so
    		// this runs once per drag; the gap then stands in for it. setup() rebuilds the
    		// components, which makes it visible again.
    		if (draggedComponent.getToolbar() != null && draggedAsComponent.isVisible()) {
    			// Invisible moved toolbar components
    			//
    			// NOTE:
    			// Could destroy the gape mechanism, thought this works quite well, despite there is no gap.
    			// (Maybe conditioned by creation of transferabl.)
    			draggedAsComponent.setVisible(false);
    		}
    		DropLocation dropLocation = getDropLocation(x, y);
    		if (dropLocation != null) {
    			// start gap animation
    			setGap(dropLocation.index, draggedAsComponent.getPreferredSize().width);
    		} else {
    			setGap(-1, 0);
    		}
    	}
    }

    /**
     * Handles the drop into the toolbar.
     */
    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
    	boolean success = false;
    	ToolbarComponent draggedComponent = ToolbarComponentTransferable.getDraggedToolbarComponent(transferable);
    	// A transferable with no ToolbarElement cannot be inserted into the model, so it is
    	// handled like a foreign drop.
    	if (draggedComponent == null || draggedComponent.getToolbarElement() == null) {
    		// no uiactions in the transferable - e.g. because of dropping files into the drop area
    		success = DnDUtil.handleDropAtParent(this, transferable, x, y, action, modifiers);
    	} else {
    		// uiactions are in the transferable
    		DropLocation dropLocation = getDropLocation(x, y);
    		if (dropLocation == null) {
    			// No valid drop location available => no define drop is possible
    			return false;
    		}

    		// Comparing by identity means a drag from a different ToolBar instance inserts a copy,
    		// while a drag within this toolbar reorders it.
    		if (draggedComponent.getToolbar() == toolbar) {
    			// move the dragged component inside the toolbar
    			toolbar.getModel().move(draggedComponent.getIndex(), dropLocation.index);
    		} else {
    			// create a new toolbar component from the dragged ui action
    			toolbar.getModel().insert(draggedComponent.getToolbarElement(), dropLocation.index);
    		}
        	// Any successful drop marks the model as customised.
        	toolbar.getModel().setIsDefault(false);
    		success = true;
    	}
        return success;
    }

    /**
     * Returns whether the drop location is based on the x position of the insert location (true) or based on the actual
     * drop location. We return false.
     */
    @Override
    public boolean useActualDropLocationInDestination() {
        return false;
    }

    /**
     * Returns whether the drag image uses the visible rectangle if the drag source lies outside the visible rectangle
     * (true) or goes back to the drag source location (false). We return true in contrast to compositing panels,
     * because only toolbar components inside the visible rect can be dragged anyway.
     */
    @Override
    public boolean useVisibleRectangleForDragImage() {
    	return true;
    }

    @Override
	public void dragCanceled() {
		// Rebuilding restores the dragged component that handleDrag hid and removes the gap
		// components.
		setup();
	}

	/**
     * Creates the "rest menu" button (»). On click a menu containing all toolbar entries that didn't fit into the
     * toolbar panel pops up.
     */
    private JButton createRestMenuButton() {
        final JButton button = new JButton();

        Icon restMenuButtonIcon = new Icon() {
            private final int BUTTON_WIDTH = 10;
            private final int BUTTON_HEIGHT = 16;
            private final String TEXT = "\u00bb";

            @Override
            public int getIconHeight() {
                return BUTTON_HEIGHT;
            }

            @Override
            public int getIconWidth() {
                return BUTTON_WIDTH;
            }

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                FontMetrics fm = g.getFontMetrics();
                // Centers the » glyph in the 10x16 icon box. yy adds the ascent because drawString
                // takes a baseline y, not a top y.
                int xx = x + (BUTTON_WIDTH / 2) - fm.stringWidth(TEXT)/2;
                int yy = y + ((BUTTON_HEIGHT - fm.getHeight()) / 2) + fm.getAscent();
                 g.drawString(TEXT, xx, yy);
            }
        };

        AbstractAction action = new AbstractAction(null, restMenuButtonIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicking while the menu is open closes it, so the button toggles. The popup is
                // placed at the button's right edge.
                if (!restMenu.isVisible()) {
                    UIUtilities.showPopupMenu(restMenu, button, button.getWidth(), 0);
                } else {
                    restMenu.setVisible(false);
                }
            }
        };
        button.setAction(action);

        button.setMargin(new Insets(0, 2, 0, 2)); // resizes the button
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        return button;
    }

    /**
     * Encapsulates information about the insert location of dragged toolbar components. The index gives the index at
     * which a dragged component will be inserted into the toolbar elements. The x position gives the x position of the
     * the insertion position between two toolbar components.
     */
    private class DropLocation {
        /**
         * Only the index is kept; the x passed to the constructor is not stored.
         */
        int index;

        public DropLocation(int x, int index) {
            this.index = index;
        }
    }

    /**
     * Returns a drop location for the given point which can be used to insert a dragged toolbar component. The index
     * gives the index at which a dragged component will be inserted into the toolbar elements. The x position gives the
     * the x position of the insertion position between two toolbar components.
     */
    private DropLocation getDropLocation(int x, int y) {
        int index = findInsertIndex(x);
        if (index >= 0) {
            return getDropLocation(index);
        }
        return null;
    }

    /**
     * Returns a drop location for the given index which can be used to insert a dragged toolbar component. The index
     * gives the index at which a dragged component will be inserted into the toolbar elements. The x position gives the
     * the x position of the insertion position between two toolbar components.
     */
    private DropLocation getDropLocation(int index) {
        return new DropLocation(getDropLocationX(index), index);
    }

    /**
     * Returns the index at which a dragged toolbar component can be inserted in the toolbar elements. If the toolbar
     * model does not contain any elements the return value is 0.
     */
    private int findInsertIndex(int x) {
        // Returns n when x lies past the midpoint of every component, which appends at the end.
        // With an empty model this gives 0.
        int n = toolbar.getModel().getSize();
        for (int i = 0; i < n; i++) {
            Component toolbarComponent = getToolbarComponent(i);
            if (toolbarComponent == null) {
                logger.warning("toolbar element null for i=" + i);
            } else {
                // The midpoint test means the drop goes before a component once the pointer is on
                // its left half.
                if (x <= toolbarComponent.getX() + (toolbarComponent.getWidth() / 2)) {
                    return i;
                }
            }
        }
        return n;
    }

    /**
     * Returns the x position at which a dragged toolbar component will be inserted - as with a drop location. If the
     * toolbar model does not contain any elements the return value is 0.
     */
    private int getDropLocationX(int index) {
        // Negative indices are clamped to 0. The final -1 return cannot be reached, because the
        // index<size and index>=size branches cover all cases.
        if (index < 0) {
            index = 0;
        }
        int size = toolbar.getModel().getSize();
        if (size == 0) {
            return 0;
        } else if (index < size) {
            Component toolbarComponent = getToolbarComponent(index);
            return (toolbarComponent != null)? toolbarComponent.getX() : 0;
        } else if (index >= size) {
            Component lastComponent = getToolbarComponent(size - 1);
            return (lastComponent != null)? lastComponent.getX() + lastComponent.getWidth() : 0;
        }
        return -1;
    }

    /**
     * Returns the toolbar component at the given toolbar element index, or null if such a component is not found.
     */
    private Component getToolbarComponent(int index) {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof ToolbarComponent) {
                if (((ToolbarComponent)c).getIndex() == index) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Sets a gap at the given toolbar element index with the given target width. If a gap is already set before this
     * method might add or remove a gap presentation component, depending on whether the new index differs from the
     * index of the previous gap or not. The target width sets the actual width of this component after the translation
     * is finished. The gap itself will grow(or shrink) from the initial width as soon as a drag is detected moving over
     * the panel.
     */
    private void setGap(int elementIndex, int targetWidth) {
        gapController.setGap(elementIndex, 0, targetWidth);
    }

    /**
     * Sets a gap at the given toolbar element index with the given initial and target width. If a gap is already set
     * before this method might add or remove a gap presentation component, depending on whether the new index differs
     * from the index of the previous gap or not. The target width sets the actual width of this component after the
     * translation is finished. The gap itself will grow(or shrink) from the initial width as soon as a drag is detected
     * moving over the panel.
     */
    private void setGap(int elementIndex, int initialWidth, int targetWidth) {
        gapController.setGap(elementIndex, initialWidth, targetWidth);
    }

    /**
     * Returns the index of the panel container component at the given toolbar element index. If the element index is
     * beyond the model size, the component count is returned; if no component is found, -1 is returned.
     */
    private int getComponentIndex(int elementIndex) {
        // An element index at or past the model size maps to the end of the container, so a gap
        // there is appended after the last item, including the trailing strut and glue.
        if (elementIndex >= toolbar.getModel().getSize()) {
            return getComponentCount();
        } else {
            Component toolbarComponent = getToolbarComponent(elementIndex);
            // Returns -1 when no component carries this element index, such as an element moved to
            // the rest menu. A gap added with index -1 is appended at the end by Container.add.
            return getIndex(toolbarComponent);
        }
    }

    /**
     * Returns the index of the container component in the panel.
     */
    private int getIndex(Component c) {
        int n = getComponentCount();
        for (int i = 0; i < n; i++) {
            if (getComponentAtIndex(i) == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Controls the gap presentation during a move-drag and drop operation. The gap will be either opened and shrinked.
     * For simplicity there may be only one gap at time. When the gap is opened, this controller manages the
     * translation, i.e. shrinking the previous gap- and growing the new one.
     * This controller reacts very fast but stops the timer when nothing is to do.
     */
    private class GapController implements ActionListener {
        /**
         * Every 20 ms a gap changes by 10 px. A 40 px gap takes four ticks to open.
         */
        private final int ANIMATION_DELAY = 20;
        private final int DELTA_WIDTH = 10;
        private int toolbarElementIndex = -1;
        private GapComponent previousGap = null;
        private GapComponent currentGap = null;
        private int targetWidth;
        private Timer animationTimer;

        /**
         * Constructor.
         */
        public GapController() {
            animationTimer = new Timer(ANIMATION_DELAY, this);
            animationTimer.setRepeats(true);
        }

        /**
         * Sets a gap at the given toolbar element index with the given iniial and target width. The target width sets
         * the actual width of the gap after the translation, the initialWidth is used to increase the gap step by
         * step.
         */
        public void setGap(int toolbarElementIndex, int initialWidth, int targetWidth) {
            this.targetWidth = targetWidth;
            int currentWidth = initialWidth;
            // A repeated call with the same index only updates targetWidth, so a gap that is
            // already open can resize without being re-added.
            if (toolbarElementIndex != this.toolbarElementIndex) {
                this.toolbarElementIndex = toolbarElementIndex;
                if (toolbarElementIndex >= 0) {
                    // toolbar element index valid - set a new gap component
                	if (currentGap != null) {
                		if (previousGap != null) {
                            // At most two gaps exist: the one opening and the one closing. An
                            // older closing gap is removed outright, even if it has not finished
                            // shrinking.
                            remove(previousGap);
                		}
                        previousGap = currentGap;
                	}
                    currentGap = new GapComponent(currentWidth);
                    add(currentGap, getComponentIndex(toolbarElementIndex));
                } else {
                	if (currentGap != null) {
                        if (previousGap != null) {
                            remove(previousGap);
                        }
                		previousGap = currentGap;
                    }
                    currentGap = null;
                }
            }
            // The timer stops itself when nothing changes, so every setGap call restarts it.
            if (!animationTimer.isRunning()) {
                animationTimer.start();
            }
        }

        /**
         * Translates the gap stepwise to get a smooth open or close animation effect.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        	boolean doValidate = false;
            if (previousGap != null && previousGap.getWidth() > 0) {
            	// Closed previous gaps stay in the container at width 0 until replaced or until
            	// setup() calls removeAll().
            	previousGap.setWidth(Math.max(0, previousGap.getWidth() - DELTA_WIDTH));
                doValidate = true;
            }
            if (currentGap != null && currentGap.getWidth() != targetWidth) {
            	// Growth is capped at targetWidth, so the gap never overshoots. A gap above
            	// targetWidth is not shrunk here.
            	currentGap.setWidth(Math.min(targetWidth, currentGap.getWidth() + DELTA_WIDTH));
                doValidate = true;
            }
            if (doValidate) {
            	// invalidate() is needed because GapComponent's size getters read a plain field
            	// without invalidating, so BoxLayout would otherwise keep the old width.
            	invalidate();
            	validate();
            	repaint();
            } else {
            	animationTimer.stop();
            }
        }
    }

    /**
     * The gap component (e.g. used) during a drag operation.
     */
    private static class GapComponent extends JComponent {
        /**
         * This field shadows Component's width. getWidth() returns the requested width, not the
         * laid-out width, which is why the controller can count on it.
         */
        int width;

        /**
         * Constructor.
         */
        public GapComponent(int width) {
            this.width = width;
        }

        /**
         * Sets the width for the gap component.
         */
        public void setWidth(int width) {
            this.width = width;
        }

        /**
         * @return the current width of the gap component.
         */
        @Override
		public int getWidth() {
            return width;
        }

        @Override
        public Dimension getPreferredSize() {
            // Height 0 together with equal min, preferred and max sizes means BoxLayout gives it
            // exactly this width and no more.
            return new Dimension(width, 0);
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    /**
     * Listens for popup triggers on the panel and its toolbar items; no context menu is currently shown.
     */
    private class ContextMenuShower extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showContextMenu(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showContextMenu(e);
            }
        }

        private void showContextMenu(MouseEvent e) {
        }
    }

	public void dispose() {
		// After this, setup() becomes a no-op. The panel cannot be rebuilt once the toolbar
		// reference is cleared.
		removeAll();
		toolbar = null;
	}
}
